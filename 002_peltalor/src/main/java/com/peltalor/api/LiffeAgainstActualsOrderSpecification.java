package com.peltalor.api;

public class LiffeAgainstActualsOrderSpecification {
}
