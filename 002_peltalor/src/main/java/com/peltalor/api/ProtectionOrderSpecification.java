package com.peltalor.api;

public class ProtectionOrderSpecification {
}
