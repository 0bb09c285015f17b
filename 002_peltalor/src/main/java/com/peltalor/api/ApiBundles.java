package com.peltalor.api;

public class ApiBundles {
}
