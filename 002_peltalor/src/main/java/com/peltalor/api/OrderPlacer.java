package com.peltalor.api;

public interface OrderPlacer {
}
