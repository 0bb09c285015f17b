package com.peltalor.api;

public class LiffeBasisOrderSpecification {
}
