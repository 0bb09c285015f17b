/*
 * Stateless iterator over a series with no bars, shared through one static instance. Movement
 * always fails and it reports being at the head. The current-bar getters must not be reached, and
 * the indexed getters return sentinel values instead.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;

public final class EmptyTimeSeriesIterator implements TimeSeriesIterator {
    public static final TimeSeriesIterator EMPTY = new EmptyTimeSeriesIterator();

    public final boolean moveForward() {
        return false;
    }

    public final boolean moveBackward() {
        return false;
    }

    /**
     * Sets the caller's time to a fixed date rather than to any bar time, since no bar exists.
     */
    public final void seekTo(DateTime anInOutTime) {
        anInOutTime.setDate2(1, 1, 1);
    }

    public final boolean isAtHead() {
        return true;
    }

    /**
     * Any of the three current-value getters trips an assertion in debug builds; otherwise they
     * return null or zero.
     */
    public final Object getValue(TimeSeriesField aField) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue( false);
        }
        return null;
    }

    public final int getIntValue(TimeSeriesField aField) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue( false);
        }
        return 0;
    }

    public final double getDoubleValue(TimeSeriesField aField) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue( false);
        }
        return 0;
    }

    public final boolean isHistoryAvailable() {
        return false;
    }

    /**
     * The indexed getters return missing-value sentinels without asserting: null,
     * Integer.MIN_VALUE and NaN.
     */
    public final Object getValueAt(TimeSeriesField aField, int anIndexDiff) {
        return null;
    }

    public final int getIntValueAt(TimeSeriesField aField, int anIndexDiff) {
        return Integer.MIN_VALUE;
    }

    public final double getDoubleValueAt(TimeSeriesField aField, int anIndexDiff) {
        return Double.NaN;
    }

    public final TimeSeriesIterator copy() {
        /* This has no state so we just return ourselves */
        return this;
    }

    /**
     * With no bar there is no index, reported as Integer.MIN_VALUE.
     */
    public final int getBarIndex() {
        return Integer.MIN_VALUE;
    }
}
