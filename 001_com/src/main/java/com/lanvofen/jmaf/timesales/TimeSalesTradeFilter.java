/*
 * Accepts a time-and-sales entry only when it is non-null and its long type reads TRADE in any
 * letter case.
 */
package com.lanvofen.jmaf.timesales;

public final class TimeSalesTradeFilter extends TimeSalesFilterBase {

    @Override
    public final boolean accepts(TimeSalesInfo timeSalesData, TimeSalesProvider provider) {
        if (timeSalesData != null) {
            return "TRADE".equalsIgnoreCase(timeSalesData.getLongType());
        }
        return false;
    }
}
