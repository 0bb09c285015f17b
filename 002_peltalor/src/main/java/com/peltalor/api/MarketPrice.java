package com.peltalor.api;

/**
 * The price "at market" rather than a limit.
 */
public interface MarketPrice extends Price {
}
