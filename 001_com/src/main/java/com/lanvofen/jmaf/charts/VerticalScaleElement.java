/*
 * Immutable value record for one pending logarithmic scale range; its package-private final fields
 * are read directly by the code that queues it.
 */
package com.lanvofen.jmaf.charts;

/**
 * A range of a logarithmic vertical scale waiting for its ticks: the bounds, the tick step
 * (change of magnitude) and the denominator level it was queued at.
 */
final class VerticalScaleElement {
    /**
     * All four fields are final and set once by the constructor.
     */
    final long min;
    final long max;
    final long changeOfMagnitude;
    final int level;

    VerticalScaleElement(long min, long max, long changeOfMagnitude, int level) {
        this.min = min;
        this.max = max;
        this.changeOfMagnitude = changeOfMagnitude;
        this.level = level;
    }
}
