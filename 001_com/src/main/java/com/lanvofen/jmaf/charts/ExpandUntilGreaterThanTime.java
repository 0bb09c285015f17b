/*
 * Accepts only when the given time is strictly later than the stored time; equal times are
 * rejected and x is ignored.
 */
package com.lanvofen.jmaf.charts;

final class ExpandUntilGreaterThanTime implements ExpandCondition {
    private long time;

    public ExpandUntilGreaterThanTime(long time) {
        this.time = time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final boolean accept(long t, int x) {
        if (t > time) {
            return true;
        }
        return false;
    }
}
