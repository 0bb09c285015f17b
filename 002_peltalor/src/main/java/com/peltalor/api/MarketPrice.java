package com.peltalor.api;

public interface MarketPrice extends Price {
}
