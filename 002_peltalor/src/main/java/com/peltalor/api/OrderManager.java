package com.peltalor.api;

public interface OrderManager {
}
