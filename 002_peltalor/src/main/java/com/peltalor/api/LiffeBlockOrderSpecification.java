package com.peltalor.api;

public class LiffeBlockOrderSpecification {
}
