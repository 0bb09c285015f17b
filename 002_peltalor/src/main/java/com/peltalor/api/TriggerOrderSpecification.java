package com.peltalor.api;

public class TriggerOrderSpecification {
}
