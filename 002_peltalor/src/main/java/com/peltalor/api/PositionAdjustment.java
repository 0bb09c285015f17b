package com.peltalor.api;

public interface PositionAdjustment {
}
