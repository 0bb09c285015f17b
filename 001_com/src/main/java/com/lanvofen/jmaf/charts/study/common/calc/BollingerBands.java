/*
 * Computes Bollinger Bands over the last periods values of one source field: a moving average plus
 * and minus a multiple of the population standard deviation, returned as upper, middle and lower
 * in that order to match the three output fields.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

/**
 * Bollinger Band's study.
 */
public final class BollingerBands extends StudyCalculator {
    /**
     * Indexes 0 to 2 match the order of values in the result built by calculate.
     */
    public final static TimeSeriesField highField2 = new TimeSeriesField("Hi", double.class, 0);
    public final static TimeSeriesField middleField = new TimeSeriesField("MA", double.class, 1);
    public final static TimeSeriesField lowField2 = new TimeSeriesField("Lo", double.class, 2);

    private TimeSeriesField sourceField;
    private int periods;
    private double deviations;

    public BollingerBands(TimeSeriesField sourceField, int periods, double deviations) {
        super();
        
        this.sourceField = sourceField;
        this.periods = periods;
        this.deviations = deviations;

        setSourceSeriesRequiredBars(periods);
    }

    @Override
    public final StudyCalcResult calculate(StudyCalculationContext context) {
        double sumValue = 0.0;
        double sumSquare = 0.0;


        // Offsets run from 0 back to -(periods-1); a NaN value enters both sums and so turns every
        // band into NaN.
        for (int i = 0; i < periods; i++) {
            final double value = context.getDouble(sourceField, -i);
            sumValue += value;
            sumSquare += value * value;
        }

        final double ma = sumValue / periods;
        // Expands the sum of (x − ma)², e.g. values 1, 2, 3 give 14 − 24 + 12 = 2, so sd = √(2/3)
        // ≈ 0.82.
        final double variance = sumSquare - 2 * sumValue * ma + periods * ma * ma;
        final double sd = Math.sqrt(variance / periods);

        final double upper = ma + deviations * sd;
        final double lower = ma - deviations * sd;

        return new StudyCalcResult(upper, ma, lower);
    }

    @Override
    public final TimeSeriesField[] getFields() {
        return new TimeSeriesField[] { highField2, middleField, lowField2 };
    }
}
