/*
 * Computes the Choppiness index: the sum of each bar's high–low range over period bars, divided by
 * the highest high minus the lowest low of those bars, taken as a base-period logarithm times 100.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

/**
 * Calculates Choppiness study
 */
public final class Choppiness extends StudyCalculator {
    private int period;

    public Choppiness(int period) {
        this.period = period;
        
        setSourceSeriesRequiredBars(period);
    }

    @Override
    public final StudyCalcResult calculate(StudyCalculationContext context) {
        // Gives NaN until the series holds more than period bars.
        if (context.getCurrentBarCount() <= period) {
            return new StudyCalcResult(Double.NaN);
        }

        double sum = 0;
        double minLow = 0.0;
        double maxHigh = 0.0;

        for (int i = period - 1; i >= 0; i--) {
            final double high = context.getDouble(highField, -i);
            final double low = context.getDouble(lowField, -i);

            sum += high - low;

            if (maxHigh < high) {
                maxHigh = high;
            }

            // Zero marks minLow as unset, so the first low always replaces it.
            if ((minLow == 0.0) || (minLow > low)) {
                minLow = low;
            }
        }

        final double priceRange = maxHigh - minLow;

        // E.g. period 2 with high/low bars 10/8 and 11/9 gives a ratio of 4 / 3 and log₂(1.33) ×
        // 100 ≈ 41.5; a non-positive ratio gives NaN.
        final double divider = sum / priceRange;
        
        return new StudyCalcResult((divider <= 0.0) ? (Double.NaN) : (Math.log(divider) / Math.log(period) * 100.0));
    }
}
