package com.peltalor.api;

public interface TradingContext {
}
