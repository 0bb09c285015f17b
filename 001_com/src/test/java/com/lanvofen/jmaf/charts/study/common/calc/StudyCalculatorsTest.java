/*
 * Runs each StudyCalculator over six bars through a StudyCalculationContext that serves fixed
 * closes and collects the results. The chosen result slot on every bar is compared with
 * hand-worked values. run steps the bar index forward, calls calculate and only then appends the
 * result, so during a calculation getCalcResult sees the results of earlier bars but none for the
 * current one. An expected NaN marks a bar before the calculator has enough history.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.BarState;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.runtime.SymbolRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Each calculator run bar by bar over six bars, as the study cache runs it (results of earlier
 * bars are handed back through getCalcResult), against values worked by hand.
 * Closes 10 11 12 11 13 14; each high is close + 1, each low close - 1.
 */
public class StudyCalculatorsTest {
    private static final double[] CLOSE = { 10, 11, 12, 11, 13, 14 };
    private static final double N = Double.NaN;
    /**
     * Four decimal places, matching the precision of the hand-worked values.
     */
    private static final double EPS = 1e-4;

    /** The bars and the results so far, positioned on one bar. */
    private static final class Bars extends StudyCalculationContext {
        /**
         * Index of the bar being calculated; the offsets passed to the getters count back from it.
         */
        int current;
        final List<StudyCalcResult> results = new ArrayList<StudyCalcResult>();

        public TimeSeries getSourceTimeSeries() { return null; }
        public DateTime getDateTime() { return new DateTime(2020, 1, 1 + current); }
        /** Like the client's series, which answers only object fields here. */
        public Object getValue(TimeSeriesField field, int offset) { return null; }

        /**
         * Any field other than high and low, volume included, reads the close. Offsets past the
         * current bar or before bar 0 read NaN, so no calculator can look ahead.
         */
        public double getDouble(TimeSeriesField field, int offset) {
            int i = current + offset;
            if (i < 0 || i > current) {
                return Double.NaN;
            }
            if (field.equals(StandardFields.high)) {
                return CLOSE[i] + 1;
            }
            if (field.equals(StandardFields.low)) {
                return CLOSE[i] - 1;
            }
            return CLOSE[i];
        }

        public double getLast(TimeSeriesField field) { return getDouble(field, 0); }
        public double getRawValue(TimeSeriesField field, int offset) { return getDouble(field, offset); }
        public BarState getBarState() { return BarState.allbars; }
        public int getBarCount() { return CLOSE.length; }
        public int getCurrentBarCount() { return current + 1; }
        public SymbolRecord getSymbolRecord() { return null; }
        public Aggregation getAggregation() { return Aggregation.daily; }
        public CanonicalSession[] getSessions() { return new CanonicalSession[0]; }
        public int getIntradayMinutesAggregation() { return 0; }

        /**
         * Offset 0 gives null, because run appends the current bar's result only after calculate
         * returns; offset -1 gives the previous bar's result.
         */
        public StudyCalcResult getCalcResult(int offset) {
            int i = current + offset;
            return (i >= 0 && i < results.size()) ? results.get(i) : null;
        }
    }

    /** Slot of each bar's result. */
    private static double[] run(StudyCalculator calculator, int slot) {
        // A new Bars on each call starts with an empty result list, and the calculator is then
        // called once per bar, in bar order.
        Bars bars = new Bars();
        double[] values = new double[CLOSE.length];
        for (bars.current = 0; bars.current < CLOSE.length; bars.current++) {
            StudyCalcResult result = calculator.calculate(bars);
            bars.results.add(result);
            values[bars.current] = result.getDouble(slot);
        }
        return values;
    }

    private static void assertValues(double[] expected, double[] actual) {
        for (int i = 0; i < expected.length; i++) {
            // For bars expected to be NaN, only isNaN is checked, and the message shows the value
            // actually produced.
            if (Double.isNaN(expected[i])) {
                assertTrue("bar " + i + ": " + actual[i], Double.isNaN(actual[i]));
            } else {
                assertEquals("bar " + i, expected[i], actual[i], EPS);
            }
        }
    }

    /**
     * Period 2 compares each close with the one two bars back, so bars 0 and 1 have no value.
     */
    @Test
    public void rateOfChangeIsThePercentChangeOverThePeriod() {
        // (12 - 10) / 10, (11 - 11) / 11, (13 - 12) / 12, (14 - 11) / 11
        assertValues(new double[] { N, N, 20, 0, 8.3333, 27.2727 },
                     run(new RateOfChange(StandardFields.close, 2), 0));
    }

    /**
     * Period 3 needs three changes, so bar 3 is the first bar with a value. Each later bar keeps
     * two thirds of the previous average and adds a third of the new change.
     */
    @Test
    public void relativeStrengthIndexSmoothsGainsAndLossesTheWilderWay() {
        // Changes +1 +1 -1 +2 +1. Bar 3: gain 2/3, loss 1/3 -> 66.67. Bar 4: gain (4/3 + 2) / 3
        // = 10/9, loss 2/9 -> RS 5 -> 83.33. Bar 5: gain 29/27, loss 4/27 -> RS 7.25 -> 87.88.
        assertValues(new double[] { N, N, N, 66.6667, 83.3333, 87.8788 },
                     run(new RelativeStrengthIndex(StandardFields.close, 3), 0));
    }

    @Test
    public void stochasticGivesPercentKAndItsAverage() {
        // %K over 3 bars: (12-9)/(13-9), (11-10)/(13-10), (13-10)/(14-10), (14-10)/(15-10).
        StudyCalculator stochastic = new Stochastic(3, 2);
        // %D is the two-bar average of %K: (75 + 33.3333) / 2 = 54.1667 at bar 3 and (75 + 80) / 2
        // = 77.5 at bar 5.
        assertValues(new double[] { N, N, 75, 33.3333, 75, 80 }, run(stochastic, 0));
        assertValues(new double[] { N, N, N, 54.1667, 54.1667, 77.5 }, run(new Stochastic(3, 2), 1));
        // The second field is percentD, which is why slot 1 holds the average.
        assertEquals(Stochastic.percentD, stochastic.getFields()[1]);
    }

    @Test
    public void slowStochasticAveragesTheFastLine() {
        // Slow %K = average of two fast %K, slow %D = average of two slow %K.
        assertValues(new double[] { N, N, N, 54.1667, 54.1667, 77.5 }, run(new SlowStochastic(3, 2, 2), 0));
        // Slow %D first appears a bar later, at bar 4, because it needs two slow %K values:
        // (54.1667 + 77.5) / 2 = 65.8333 at bar 5.
        assertValues(new double[] { N, N, N, N, 54.1667, 65.8333 }, run(new SlowStochastic(3, 2, 2), 1));
    }

    /**
     * The oscillator first has a value at bar 2, where the longer average starts: 11.25 - 11 =
     * 0.25.
     */
    @Test
    public void smoothedAveragesAndTheirOscillator() {
        // SMMA 3: 11, (22 + 11) / 3, (22 + 13) / 3 = 35/3, (70/3 + 14) / 3 = 112/9.
        assertValues(new double[] { N, N, 11, 11, 11.6667, 12.4444 },
                     run(new SmoothMovingAverage(StandardFields.close, 3), 0));
        // SMMA 2: 10.5, 11.25, 11.125, 12.0625, 13.03125, minus SMMA 3.
        assertValues(new double[] { N, N, 0.25, 0.125, 0.3958, 0.5868 },
                     run(new SmoothedOscillator(StandardFields.close, 2, 3), 0));
    }

    @Test
    public void variableMovingAverageDrawsEachLineOfItsType() {
        VariableMovingAverage vma = new VariableMovingAverage(StandardFields.close, "MA", 2, "EMA", 3, "SMA", 3);
        // Slot 0 is the two-bar simple average: (10 + 11) / 2 = 10.5 at bar 1 and (13 + 14) / 2 =
        // 13.5 at bar 5.
        assertValues(new double[] { N, 10.5, 11.5, 11.5, 12, 13.5 }, run(vma, 0));
        // EMA 3 (K = 0.5) seeded with the average 11: 11, 12, 13.
        assertValues(new double[] { N, N, 11, 11, 12, 13 },
                     run(new VariableMovingAverage(StandardFields.close, "MA", 2, "EMA", 3, "SMA", 3), 1));
        // The "SMA" line gives the same values as SmoothMovingAverage of period 3 in the test
        // above.
        assertValues(new double[] { N, N, 11, 11, 11.6667, 12.4444 },
                     run(new VariableMovingAverage(StandardFields.close, "MA", 2, "EMA", 3, "SMA", 3), 2));
    }

    /**
     * With no negative flow, the ratio has no divisor and the index reads 100, as at bars 2 and 5.
     * Bar 3 is 100 * 144 / (144 + 121) = 54.3396.
     */
    @Test
    public void moneyFlowIndexComparesPeriodFlowsAndIsFullWithNoNegativeFlow() {
        // Typical price = close, flow = close * close (the volume read is the close too).
        // Bar 3: +144 -121; bar 4: -121 +169; bars 2 and 5 only rise.
        assertValues(new double[] { N, N, 100, 54.3396, 58.2759, 100 },
                     run(new MoneyFlowIndex(2), 0));
    }

    @Test
    public void simpleFieldsCalculatorCopiesTheFieldsGiven() {
        SimpleFieldsCalculator copy = new SimpleFieldsCalculator(StandardFields.high, StandardFields.close);
        // Slot 0 is the high, each close plus one; slot 1 is the close itself.
        assertValues(new double[] { 11, 12, 13, 12, 14, 15 }, run(copy, 0));
        assertValues(new double[] { 10, 11, 12, 11, 13, 14 }, run(copy, 1));
    }
}
