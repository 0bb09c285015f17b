package com.peltalor.api;

/**
 * The book of order entries per tradable that a price feed fills in.
 */
public interface OrderBook {
}
