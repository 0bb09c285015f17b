package com.peltalor.api;

public interface OrderPoint {
}
