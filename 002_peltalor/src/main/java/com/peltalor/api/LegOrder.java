package com.peltalor.api;

public interface LegOrder {
}
