/*
 * Passes prices to the shared value-filter logic as scaled longs, after rounding them with the
 * format definition when one is set.
 */
package com.lanvofen.jmaf.timesales;

public final class TimeSalesPriceFilter extends TimeSalesValueFilterBase {
    
    public TimeSalesPriceFilter() {
        scale = 100000;
    }
    
    @Override
    protected final long getValue(TimeSalesInfo tsi) {
        double value = tsi.getPrice();
        if(formatDefinition != null) {
            value = formatDefinition.roundValue(value, false, false);
        }
        // Scales by 100000 and truncates, so 1.5 becomes 150000.
        return (long)(value*scale);
    }
    
}
