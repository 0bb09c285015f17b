package com.peltalor.api;

public interface OrderBook {
}
