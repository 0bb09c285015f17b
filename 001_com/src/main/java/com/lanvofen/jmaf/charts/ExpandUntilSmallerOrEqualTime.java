/*
 * Accepts while the given time is at or before the stored time, equality included, which is the
 * exact complement of the strictly-later test; x is ignored.
 */
package com.lanvofen.jmaf.charts;

final class ExpandUntilSmallerOrEqualTime implements ExpandCondition
{
    private long time;

    public ExpandUntilSmallerOrEqualTime(long time) {
        this.time = time;
    }

    public final void setTime(long time)
    {
        this.time = time;
    }

    public final boolean accept(long t, int x) {
        if (t <= time) {
            return true;
        }
        return false;
    }
}
