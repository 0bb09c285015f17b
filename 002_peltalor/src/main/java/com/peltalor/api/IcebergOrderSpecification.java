package com.peltalor.api;

public class IcebergOrderSpecification {
}
