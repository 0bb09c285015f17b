package com.peltalor.api;

public interface StrategyLeg {
}
