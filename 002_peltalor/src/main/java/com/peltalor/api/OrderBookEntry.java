package com.peltalor.api;

public interface OrderBookEntry {
}
