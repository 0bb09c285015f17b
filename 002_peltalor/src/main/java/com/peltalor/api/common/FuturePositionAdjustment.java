package com.peltalor.api.common;

import com.peltalor.api.PositionAdjustment;

/**
 * An adjustment of a position in a future, which positions count in their future totals.
 */
public interface FuturePositionAdjustment extends PositionAdjustment {
}
