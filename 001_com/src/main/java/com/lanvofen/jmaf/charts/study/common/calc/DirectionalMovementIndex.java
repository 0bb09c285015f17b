/*
 * Computes +DI, −DI and ADX by replaying Wilder-style smoothing over five times period bars on
 * every call, from the oldest bar to the current one, and returns them in the order of the three
 * output fields.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;

/**
 * Directional Movement Index study (+DI, -DI and ADX).
 */
public final class DirectionalMovementIndex extends StudyCalculator {
    public final static TimeSeriesField plusDiField = new TimeSeriesField("+DI", double.class, 0);
    public final static TimeSeriesField minusDiField = new TimeSeriesField("-DI", double.class, 1);
    public final static TimeSeriesField adxField = new TimeSeriesField("ADX", double.class, 2);

    private final static TimeSeriesField[] fields = {plusDiField, minusDiField, adxField};

    private int period;

    public DirectionalMovementIndex(int period) {
        this.period = period;

        setSourceSeriesRequiredBars(period);
    }

    @Override
    public final StudyCalcResult calculate(StudyCalculationContext context) {
        // Fewer than period bars gives NaN for all three values.
        if (context.getCurrentBarCount() < period) {
            return new StudyCalcResult(Double.NaN, Double.NaN, Double.NaN);
        }

        final int period_2 = period * 5;

        double smoothPlusDm = 0.0;
        double smoothMinusDm = 0.0;
        double smoothTr = 0.0;
        double adx = 0.0;

        // E.g. period 14 walks i from 69 down to 0; the first 14 bars (i ≥ 56) build the seed
        // sums.
        for (int i = period_2 - 1; i >= 0; i--) {
            final double curHi = context.getDouble(highField, -i);
            final double prevHi = context.getDouble(highField, -i - 1);
            final double curLo = context.getDouble(lowField, -i);
            final double prevLo = context.getDouble(lowField, -i - 1);
            final double prevCl = context.getDouble(closeField, -i - 1);

            double plusDm = 0;
            double minusDm = 0;
            double tr = 0;

            // Summing the five inputs lets one validity check cover them all; a bar failing it
            // contributes zero movement and zero true range.
            if (Price.isValid(curHi + prevHi + curLo + prevLo + prevCl)) {
                final double diffHi = Math.max(curHi - prevHi, 0.0);
                final double diffLo = Math.max(prevLo - curLo, 0.0);

                // Only the larger of the up-move and down-move counts; a tie counts as neither.
                plusDm = (diffHi > diffLo) ? diffHi : 0;
                minusDm = (diffLo > diffHi) ? diffLo : 0;

                // True range extends the bar to the previous close, e.g. high 12, low 10 and
                // previous close 9 give 3.
                tr = Price.max(curHi, prevCl) - Price.min(curLo, prevCl);
            }

            if (Price.isValid(smoothPlusDm) && Price.isValid(smoothMinusDm) && Price.isValid(smoothTr)) {

                if (Price.isValid(plusDm) && Price.isValid(minusDm) && Price.isValid(tr)) {
                    if (i >= period_2 - period) {
                        smoothPlusDm += plusDm;
                        smoothMinusDm += minusDm;
                        smoothTr += tr;
                    } else {
                        // After seeding, each smoothed sum loses one period-th of itself and gains
                        // the new value.
                        smoothPlusDm = smoothPlusDm - smoothPlusDm / period + plusDm;
                        smoothMinusDm = smoothMinusDm - smoothMinusDm / period + minusDm;
                        smoothTr = smoothTr - smoothTr / period + tr;
                    }

                    final double diPlus = (smoothTr != 0) ? (100.0 * smoothPlusDm / smoothTr) : Double.NaN;
                    final double diMinus = (smoothTr != 0) ? (100.0 * smoothMinusDm / smoothTr) : Double.NaN;

                    // ADX updates from the first seeded bar on; e.g. +DI 30 and −DI 10 give 20 /
                    // 40 × 100 = 50, and with adx at 0 and period 14 the running ADX becomes 50 /
                    // 14 ≈ 3.57.
                    final double dx = ((diPlus + diMinus) != 0)
                                      ? Math.abs(diPlus - diMinus) / (diPlus + diMinus) * 100.0
                                      : Double.NaN;

                    if (Price.isValid(dx)) {
                        adx = (adx * (period - 1) + dx) / (double)period;
                    }
                }
            } else {
                // Reached only when a smoothed sum has become invalid; restarts the sums from the
                // current bar scaled by period.
                smoothPlusDm = plusDm * period;
                smoothMinusDm = minusDm * period;
                smoothTr = tr * period;
            }
        }

        // DI values are recomputed from the final smoothed sums, since the loop's values are local
        // to it.
        final double diPlus = (smoothTr != 0) ? (100.0 * smoothPlusDm / smoothTr) : Double.NaN;
        final double diMinus = (smoothTr != 0) ? (100.0 * smoothMinusDm / smoothTr) : Double.NaN;

        return new StudyCalcResult(diPlus, diMinus, adx);
    }

    @Override
    public final TimeSeriesField[] getFields() { return fields; }
}
