package com.peltalor.api;

/**
 * A point at which a price feed reports the orders of a tradable.
 */
public interface OrderPoint {
}
