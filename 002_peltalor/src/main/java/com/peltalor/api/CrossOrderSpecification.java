package com.peltalor.api;

public class CrossOrderSpecification {
}
