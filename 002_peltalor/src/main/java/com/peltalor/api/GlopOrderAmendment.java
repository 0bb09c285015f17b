package com.peltalor.api;

public class GlopOrderAmendment {
}
