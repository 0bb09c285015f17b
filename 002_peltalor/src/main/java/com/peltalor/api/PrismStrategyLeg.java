package com.peltalor.api;

public interface PrismStrategyLeg {
}
