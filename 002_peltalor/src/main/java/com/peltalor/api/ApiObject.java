package com.peltalor.api;

/**
 * Marker of the objects that the trading API hands out (orders, tradables).
 */
public interface ApiObject {
}
