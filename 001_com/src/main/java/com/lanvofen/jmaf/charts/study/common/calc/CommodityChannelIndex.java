/*
 * Computes the Commodity Channel Index in two stages: initialize adds a child series driven by
 * TPCalc, which holds each bar's typical price minus its moving average, and calculate divides the
 * current deviation by 0.015 times the mean absolute deviation over the same period. initialize
 * must run before calculate, because calculate reads the child series it creates.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;

/**
 * Commodity Channel Index (CCI) study
 */
public final class CommodityChannelIndex extends StudyCalculator {
    /**
     * Package-private so TPCalc can read the owner's period.
     */
    int period;

    private CommonStudySeries typicalPriceSeries;

    /**
     * Constructor for study Commodity Channel Index
     *
     * @param period - number of bars that should be considered in calculation.
     */
    public CommodityChannelIndex(int period) {
        this.period = period;

        setSourceSeriesRequiredBars(period);
    }

    @Override
    public final void initialize(IStudyInitializationContext initContext) {
        typicalPriceSeries = initContext.createSeries(new TPCalc(this));
    }

    @Override
    public final StudyCalcResult calculate(StudyCalculationContext context) {
        final DateTime current = context.getDateTime();

        double mdSum = 0.0;

        // Averages the absolute deviation stored at each of the last period bars, each taken from
        // that bar's own moving average.
        for (int i = 0; i < period; i++) {
            final double tp = typicalPriceSeries.getDoubleAt(0, current, -i);
            mdSum += Math.abs(tp);
        }

        final double md = mdSum / period; // mean deviation
        final double tp = typicalPriceSeries.getNumericValue(priceField, current);

        // E.g. a current deviation of 3 and a mean absolute deviation of 2 give 3 / 0.03 = 100.
        return new StudyCalcResult(tp / (md * 0.015));
    }

    /**
     * Calculates deviation of the Typical Price from its moving average
     */
    static final class TPCalc extends StudyCalculator {
        private CommodityChannelIndex owner;

        TPCalc(CommodityChannelIndex owner) {
            super();

            this.owner = owner;
        }

        @Override
        public final StudyCalcResult calculate(StudyCalculationContext context) {
            double smaSum = 0.0;
            double tp = Double.NaN;

            // Runs from the oldest bar to the current one, so tp ends holding the current bar's
            // typical price; invalid prices count as zero.
            for (int i = -owner.period + 1; i <= 0; i++) {
                final double hi = Price.validOrZero(context.getDouble(highField, i), 0.0);
                final double lo = Price.validOrZero(context.getDouble(lowField, i), 0.0);
                final double cl = Price.validOrZero(context.getDouble(closeField, i), 0.0);

                tp = (hi + lo + cl) / 3.0;
                smaSum += tp;
            }

            return new StudyCalcResult(tp - smaSum / owner.period);
        }
    }
}
