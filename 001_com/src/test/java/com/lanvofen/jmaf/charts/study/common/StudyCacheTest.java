/*
 * Drives CommonStudySeries over a TimeSeries built as a dynamic proxy on an array of closes. The
 * Bars iterator walks that array. Each test reads every bar once so the study computes, then
 * changes a close in place and notifies the study of the changed range. assertLikeFresh compares
 * the result bar by bar with a new study over the changed closes.
 */
package com.lanvofen.jmaf.charts.study.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.study.common.calc.HighLowMovingAverage;
import com.lanvofen.jmaf.charts.study.common.calc.SmoothMovingAverage;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A study over six daily bars, recalculated after a correction to an older bar.
 */
public class StudyCacheTest {

    /** Daily bars from 2020-01-01 holding only closes. */
    private static final class Bars implements TimeSeriesIterator {
        /**
         * Shared with the proxy and the test, so a write to the array is seen by every iterator
         * and copy.
         */
        final double[] close;
        int index;

        /**
         * Index -1 stands before the first bar, as the head iterator starts.
         */
        Bars(double[] close, int index) { this.close = close; this.index = index; }

        static long time(int i) { return new DateTime(2020, 1, 1 + i).millis; }

        /**
         * Stops at the last bar and returns false there, leaving the index unchanged.
         */
        public boolean moveForward() { if (index + 1 >= close.length) return false; index++; return true; }
        public boolean moveBackward() { if (index < 0) return false; index--; return true; }
        /**
         * Writes the current bar's time into the given DateTime rather than moving.
         */
        public void seekTo(DateTime t) { t.setTo(time(index)); }
        public boolean isAtHead() { return index < 0; }
        public Object getValue(TimeSeriesField f) { return null; }
        public int getIntValue(TimeSeriesField f) { return Integer.MIN_VALUE; }
        public double getDoubleValue(TimeSeriesField f) { return getDoubleValueAt(f, 0); }
        public boolean isHistoryAvailable() { return true; }
        public Object getValueAt(TimeSeriesField f, int offset) { return null; }
        public int getIntValueAt(TimeSeriesField f, int offset) { return Integer.MIN_VALUE; }
        /**
         * Only the current bar and earlier ones have values: offset 0 or below within the array,
         * NaN otherwise, including any positive offset.
         */
        public double getDoubleValueAt(TimeSeriesField f, int offset) {
            int i = index + offset;
            return (i >= 0 && i <= index) ? close[i] : Double.NaN;
        }
        public TimeSeriesIterator copy() { return new Bars(close, index); }
        public int getBarIndex() { return index; }
    }

    /**
     * Only getHead, getSmallerOrEqualIterator, getBarCount and the identity methods answer. Every
     * other method returns false when it returns boolean and null otherwise.
     */
    private static TimeSeries source(final double[] close) {
        return (TimeSeries) Proxy.newProxyInstance(TimeSeries.class.getClassLoader(), new Class[] { TimeSeries.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getHead": return new Bars(close, -1);
                    // Walks back from the last bar to the last one whose time is not after the
                    // given time, giving index -1 when every bar is later.
                    case "getSmallerOrEqualIterator": {
                        int i = close.length - 1;
                        while (i >= 0 && Bars.time(i) > ((ConstDateTime) args[0]).millis) i--;
                        return new Bars(close, i);
                    }
                    case "getBarCount": return close.length;
                    // Identity hashCode and equals make each proxy equal only to itself.
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }
            });
    }

    /**
     * Reads the first output field at each bar's time, which also makes the study compute up to
     * that bar.
     */
    private static double[] values(CommonStudySeries study, int bars) {
        double[] values = new double[bars];
        for (int i = 0; i < bars; i++)
            values[i] = study.getNumericValue(study.getFields()[0], new DateTime(Bars.time(i)));
        return values;
    }

    @Test
    public void correctionToAnOlderBarRecalculatesTheLaterBarsAsAFreshStudyWould() {
        double[] close = { 10, 11, 12, 11, 13, 14 };
        TimeSeries bars = source(close);
        CommonStudySeries study = new CommonStudySeries(bars, null, null, new SmoothMovingAverage(StandardFields.close, 3), null);
        // The first read computes and keeps every bar before the correction.
        values(study, close.length);

        close[3] = 20;
        // With a 3 bar average, the change at bar 3 reaches bars 3 to 5, which is the range
        // reported.
        study.onSeriesChanged(bars, new DateTime(Bars.time(3)), new DateTime(Bars.time(5)));
        assertLikeFresh(study, close);
    }

    @Test
    public void aLaterTickBeforeRecalculationKeepsTheEarlierCorrection() {
        double[] close = { 10, 11, 12, 11, 13, 14 };
        TimeSeries bars = source(close);
        CommonStudySeries study = new CommonStudySeries(bars, null, null, new SmoothMovingAverage(StandardFields.close, 3), null);
        values(study, close.length);

        close[2] = 20;
        study.onSeriesChanged(bars, new DateTime(Bars.time(2)), new DateTime(Bars.time(5)));
        close[5] = 15;
        // The study is not read between the two notifications. If the narrower range of bar 5
        // replaced the earlier one, bars 2 to 4 would keep values computed from the old close of
        // 12.
        study.onSeriesChanged(bars, new DateTime(Bars.time(5)), new DateTime(Bars.time(5)));
        assertLikeFresh(study, close);
    }

    @Test
    public void aSecondOutputFieldIsReadByItsSeriesIndex() {
        double[] close = { 10, 11, 12, 11, 13, 14 };
        CommonStudySeries study = new CommonStudySeries(source(close), null, null, new HighLowMovingAverage(StandardFields.close, StandardFields.close, 1, 3), null);
        values(study, close.length);
        // Field 0 gives 14, the close of bar 5 alone, and field 1 gives 38/3, the mean of 11, 13
        // and 14, the last three closes.
        assertEquals(14, study.getDoubleAt(0, new DateTime(Bars.time(5)), 0), 1e-9);
        assertEquals(38 / 3.0, study.getDoubleAt(1, new DateTime(Bars.time(5)), 0), 1e-9);
    }

    private static void assertLikeFresh(CommonStudySeries study, double[] close) {
        CommonStudySeries fresh = new CommonStudySeries(source(close), null, null, new SmoothMovingAverage(StandardFields.close, 3), null);
        double[] expected = values(fresh, close.length);
        double[] actual = values(study, close.length);
        // JUnit counts two NaNs as equal, so this check keeps the comparison from passing when
        // neither study has a value at the last bar.
        assertFalse(Double.isNaN(expected[5]));
        for (int i = 0; i < close.length; i++)
            assertEquals("bar " + i, expected[i], actual[i], 1e-9);
    }
}
