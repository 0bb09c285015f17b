/*
 * Accepts only rows whose long type is "ASK", ignoring case; null rows are rejected.
 */
package com.lanvofen.jmaf.timesales;

public final class TimeSalesAskFilter extends TimeSalesFilterBase {

    @Override
    public final boolean accepts(TimeSalesInfo tsi, TimeSalesProvider provider) {
        return tsi != null && "ASK".equalsIgnoreCase(tsi.getLongType()); //NON-NLS
    }
    
}
