/*
 * Accepts when the layout x is strictly greater than the stored x, which the parameter x shadows;
 * time is ignored.
 */
package com.lanvofen.jmaf.charts;

final class ExpandUntilGreaterThanX implements ExpandCondition {
    private int x;

    public ExpandUntilGreaterThanX(int x) {
        this.x = x;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final boolean accept(long t, int x) {
        if (x > this.x) {
            return true;
        }
        return false;
    }
}
