package com.peltalor.api;

/**
 * The trading settings a session runs under.
 */
public interface TradingContext {
}
