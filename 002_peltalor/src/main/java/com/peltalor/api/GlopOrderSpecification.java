package com.peltalor.api;

public class GlopOrderSpecification {
}
