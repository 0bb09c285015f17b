/*
 * Accepts when the layout x is at or below the stored x, equality included; time is ignored and
 * the parameter shadows the field.
 */
package com.lanvofen.jmaf.charts;

final class ExpandUntilSmallerOrEqualX implements ExpandCondition
{
    private int x;

    public ExpandUntilSmallerOrEqualX(int x) {
        this.x = x;
    }

    public final void setX(int x)
    {
        this.x = x;
    }

    public final boolean accept(long t, int x) {
        if (x <= this.x) {
            return true;
        }
        return false;
    }
}
