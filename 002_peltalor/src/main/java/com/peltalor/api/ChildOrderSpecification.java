package com.peltalor.api;

public class ChildOrderSpecification {
}
