/*
 * Passes each row's size, unscaled, to the shared value-filter logic.
 */
package com.lanvofen.jmaf.timesales;

public final class TimeSalesSizeFilter extends TimeSalesValueFilterBase {


    @Override
    protected final long getValue(TimeSalesInfo tsi) {
        return tsi.getSize();
    }
}
