package com.peltalor.api;

public class PrismSpecification {
}
