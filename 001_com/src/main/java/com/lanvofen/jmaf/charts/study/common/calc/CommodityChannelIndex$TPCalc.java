package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;

/**
 * Calculates deviation of the Typical Price from its moving average
 */
final class CommodityChannelIndex$TPCalc extends StudyCalculator {
    private CommodityChannelIndex owner;

    CommodityChannelIndex$TPCalc(CommodityChannelIndex owner) {
        super();

        this.owner = owner;
    }

    @Override
    public final StudyCalcResult calculate(StudyCalculationContext context) {
        double smaSum = 0.0;
        double tp = Double.NaN;

        // The loop walks from oldest to newest, so tp ends as the typical price of the current
        // bar.
        for (int i = -owner.period + 1; i <= 0; i++) {
            // Every bar counts in the divisor owner.period, whatever Price.validOrZero returns for
            // a missing price.
            final double hi = Price.validOrZero(context.getDouble(highField, i), 0.0);
            final double lo = Price.validOrZero(context.getDouble(lowField, i), 0.0);
            final double cl = Price.validOrZero(context.getDouble(closeField, i), 0.0);

            tp = (hi + lo + cl) / 3.0;
            smaSum += tp;
        }

        // For example, with period 3 and typical prices 10, 11, 12, the result is 12 − 11 = 1.
        return new StudyCalcResult(tp - smaSum / owner.period);
    }
}
