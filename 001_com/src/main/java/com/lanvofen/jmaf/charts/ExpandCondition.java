package com.lanvofen.jmaf.charts;

/**
 * Per-step test used while expanding a layout; implementations hold a mutable threshold.
 */
interface ExpandCondition {
    // Parameters: time and current x coordinate of the layout
    public boolean accept(long longTime, int x);
}
