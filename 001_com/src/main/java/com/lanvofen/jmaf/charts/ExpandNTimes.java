/*
 * Ignores time and x and counts n down on each call, so n of 3 accepts on the third call.
 */
package com.lanvofen.jmaf.charts;

final class ExpandNTimes implements ExpandCondition
{
    private int n;

    public ExpandNTimes(int n) {
        this.n = n;
    }

    public final void setN(int n)
    {
        this.n = n;
    }

    public final boolean accept(long t, int x) {
        if (--n == 0) {
            return true;
        }
        return false;
    }

}
