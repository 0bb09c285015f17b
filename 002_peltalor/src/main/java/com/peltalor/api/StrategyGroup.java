package com.peltalor.api;

public interface StrategyGroup {
}
