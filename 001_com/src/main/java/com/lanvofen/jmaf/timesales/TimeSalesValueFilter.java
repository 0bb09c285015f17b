package com.lanvofen.jmaf.timesales;

public final class TimeSalesValueFilter extends TimeSalesValueFilterBase {

    /**
     * Keeps five decimals: a value of 12.345678 becomes 1,234,567 after scaling and truncation.
     */
    public TimeSalesValueFilter() {
        scale = 100000;
    }

    /**
     * Get Value for filtration
     * @param timeSalesData a TimeSalesInfo instance
     * @return value for filtration
     */
    @Override
    protected final long getValue(TimeSalesInfo timeSalesData) {
        // Price times size, rounded by the format when one is set.
        double value = timeSalesData.getPrice() * timeSalesData.getSize();
        if (formatDefinition != null) {
            value = formatDefinition.roundValue(value, false, false);
        }
        return (long)(value * scale);
    }
}
