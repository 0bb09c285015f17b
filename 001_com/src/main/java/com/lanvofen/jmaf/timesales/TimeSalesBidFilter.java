/*
 * Accepts only rows whose long type is "BID", ignoring case; null rows are rejected.
 */
package com.lanvofen.jmaf.timesales;

public final class TimeSalesBidFilter extends TimeSalesFilterBase {

    @Override
    public final boolean accepts(TimeSalesInfo tsi, TimeSalesProvider provider) {
        return tsi != null && "BID".equalsIgnoreCase(tsi.getLongType()); //NON-NLS
    }

}
