/*
 * A time series with no bars that also acts as its own schedule, so a chart can still lay out a
 * time axis without data. Every bar iterator is the shared empty iterator. Time iterators are
 * simulated from a last time fixed at construction and from the aggregation read live from the
 * chart properties, which also selects the field set. Instances are reference counted: clone hands
 * out the same object, and only the dispose that brings the count to zero unregisters the listener
 * that relays property changes to observers.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartPropertiesListener;
import com.lanvofen.jmaf.charts.Schedule;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeIterator;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

/**
 * getSessions returns the static session array shared by all instances, built once when the class
 * loads through CanonicalSession.fromTradingSessions.
 */
public final class EmptyTimeSeries implements Schedule, TimeSeries {
    /* A dummy schedule that ignores holidays etc. */
    private static CanonicalSession[] sessions =
        CanonicalSession.fromTradingSessions(
          new TradingSession[] { new TradingSession(0, 6, 0, 0) });

    /**
     * Taken from the current UTC time at construction; nothing in this class changes it
     * afterwards, so every time query is anchored here.
     */
    private DateTime lastTime =
        DateTime.getCurrentUTCTime();

    private SimpleStatusSource statusSource;
    private ChartProperties chartProperties;

    /**
     * Left package-visible so the nested listener can walk it; entries are TimeSeriesObserver
     * instances added and removed only through addObserver and removeObserver.
     */
    FastVector observers = new FastVector();

    /**
     * Starts at 1 for the creator; clone increments it and dispose decrements it, and the debug
     * assertions require it to be positive before each.
     */
    private int referenceCount = 1;

    /**
     * Used for any aggregation other than tick or intraday, so these bars expose open, high, low,
     * close, volume and open interest.
     */
    private static final TimeSeriesField[] allFields =
        { StandardFields.defaultValue,
          StandardFields.open,
          StandardFields.high,
          StandardFields.low,
          StandardFields.close,
          StandardFields.volume,
          StandardFields.openInterest,
          StandardFields.split,
          StandardFields.hasSplit,
          StandardFields.opinion,
          StandardFields.hasOpinion,
          StandardFields.dividend,
          StandardFields.hasDividend,
          StandardFields.earnings,
          StandardFields.hasEarnings,
          StandardFields.yearlyHigh,
          StandardFields.hasYearlyHigh,
          StandardFields.yearlyLow,
          StandardFields.hasYearlyLow };

    /**
     * Returned for intraday aggregation: the same price fields as allFields, but without volume
     * and open interest.
     */
    private static final TimeSeriesField[] dailyFields =
        { StandardFields.defaultValue,
          StandardFields.open,
          StandardFields.high,
          StandardFields.low,
          StandardFields.close,
          StandardFields.split,
          StandardFields.hasSplit,
          StandardFields.opinion,
          StandardFields.hasOpinion,
          StandardFields.dividend,
          StandardFields.hasDividend,
          StandardFields.earnings,
          StandardFields.hasEarnings,
          StandardFields.yearlyHigh,
          StandardFields.hasYearlyHigh,
          StandardFields.yearlyLow,
          StandardFields.hasYearlyLow};

    /**
     * Returned for tick aggregation, with last, bid and ask in place of open, high, low and close.
     */
    private static final TimeSeriesField[] intradayFields =
        { StandardFields.defaultValue,
          StandardFields.last,
          StandardFields.bid,
          StandardFields.ask,
          StandardFields.volume,
          StandardFields.split,
          StandardFields.hasSplit,
          StandardFields.opinion,
          StandardFields.hasOpinion,
          StandardFields.dividend,
          StandardFields.hasDividend,
          StandardFields.earnings,
          StandardFields.hasEarnings,
          StandardFields.yearlyHigh,
          StandardFields.hasYearlyHigh,
          StandardFields.yearlyLow,
          StandardFields.hasYearlyLow};

    /**
     * Lists every array getFields can return, in the order allFields, dailyFields, intradayFields.
     */
    private static final TimeSeriesField[][] possibleFieldCombinations =
        { allFields, dailyFields, intradayFields };

    /**
     * Holds a reference back to this series and is registered in the constructor, so it stays
     * attached to the chart properties until dispose removes it.
     */
    private MyChartPropertiesListener propertiesListener = new MyChartPropertiesListener(this);

    /**
     * Registering here means each instance stays reachable from the chart properties until its
     * reference count drops to zero.
     */
    public EmptyTimeSeries(int aInitialStatus, ChartProperties someChartProperties) {
        chartProperties = someChartProperties;
        statusSource = new SimpleStatusSource(this, aInitialStatus, SimpleStatusSource.getDescriptionFor(aInitialStatus));
        chartProperties.addChartPropertiesListener(propertiesListener);
    }

    public final TimeSeriesField[] getFields() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(referenceCount > 0);
        }

        // The aggregation is read on every call rather than cached, so a property change takes
        // effect at once; with tick aggregation, for example, the caller gets intradayFields.
        Aggregation aggregation = chartProperties.getAggregation();
        if (aggregation == Aggregation.tick) {
            return intradayFields;
        }
        else if (aggregation == Aggregation.intraday) {
            return dailyFields;
        }
        else {
            return allFields;
        }
    }

    public final TimeSeriesField[][] getPossibleFieldCombinations() {
        return possibleFieldCombinations;
    }

    public final TimeSeriesField getDefaultField() {
        return StandardFields.defaultValue;
    }

    /**
     * There are no bars, so all three bar iterators return the single stateless shared empty
     * iterator, whatever the pivot.
     */
    public final TimeSeriesIterator getLastBarIterator() {
        return EmptyTimeSeriesIterator.EMPTY;
    }

    public final TimeSeriesIterator getSmallerOrEqualIterator(ConstDateTime aPivot) {
        return EmptyTimeSeriesIterator.EMPTY;
    }

    public final TimeSeriesIterator getHead() {
        return EmptyTimeSeriesIterator.EMPTY;
    }

    public final void addObserver(TimeSeriesObserver anObserver) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(anObserver != null);
        }
        observers.add(anObserver);
    }

    public final void removeObserver(TimeSeriesObserver anObserver) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(anObserver != null);
            Debug.requireTrue(observers.contains(anObserver));
        }
        observers.remove(anObserver);
    }

    /**
     * Always 0, consistent with the empty bar iterators.
     */
    public final int getBarCount() {
        return 0;
    }

    public final Aggregation getAggregation() {
        return chartProperties.getAggregation();
    }

    public final int getIntradayMinutesAggregation() {
        return chartProperties.getIntradayAggregation();
    }

    public final boolean areAggregationsCompatible() {
        /* This is not a compound time series so this is always true */
        return true;
    }

    public final void addStatusListener(StatusListener aListener) {
        statusSource.addStatusListener(aListener);
    }

    public final void removeStatusListener(StatusListener aListener) {
        statusSource.removeStatusListener(aListener);
    }


    public final int getStatus() {
        return statusSource.getStatus();
    }

    public final OpinionInfoListener getStatusDescription() {
        return statusSource.getStatusDescription();
    }

    public final void setStatusDescription(String aStatusDescription) {
        statusSource.setStatusDescription(new SimpleStatusDescription(aStatusDescription));
    }

    /**
     * Returns this rather than a copy: all callers share one object, and each clone must be
     * balanced by one dispose.
     */
    @Override
    public final Object clone() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(referenceCount > 0);
        }
        referenceCount ++;
        return this;
    }

    /**
     * Only the call that takes the count from 1 to 0 detaches the listener; earlier calls only
     * decrement.
     */
    public final void dispose() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(referenceCount > 0);
        }
        referenceCount --;
        if (referenceCount == 0) {
            chartProperties.removeChartPropertiesListener(propertiesListener);
        }
    }

    /**
     * Built from lastTime with the aggregation and intraday minute step that are current at call
     * time.
     */
    public final TimeIterator getLastTimeIterator() {
        return
            SimulatedTimeIterator.create(lastTime, chartProperties.getAggregation(), chartProperties.getIntradayAggregation());
    }

    public final ConstDateTime getLastTime() {
        return lastTime;
    }

    /**
     * Both stretch-period bounds are derived from the fixed lastTime through StretchPeriod.
     */
    public final ConstDateTime getFirstTime(StretchPeriod aStretchPeriod) {
        return StretchPeriod.getStartTime(getLastTime(), aStretchPeriod);
    }

    public final ConstDateTime getLastTime(StretchPeriod aStretchPeriod) {
        return StretchPeriod.getEndTime(getLastTime(), aStretchPeriod);
    }

    /**
     * Time iteration needs no data, so unlike the bar iterators it is simulated from the given
     * pivot.
     */
    public final TimeIterator getSmallerOrEqualTimeIterator(ConstDateTime aPivot) {
        return
            SimulatedTimeIterator.create(aPivot, chartProperties.getAggregation(), chartProperties.getIntradayAggregation());
    }

    public final Object getIdentity() {
        return this;
    }

    public final CanonicalSession[] getSessions() {
        return sessions;
    }

    /**
     * Forwards chart property changes to the observers of the series it was created with.
     */
    static final class MyChartPropertiesListener implements ChartPropertiesListener {
        private EmptyTimeSeries series;

        MyChartPropertiesListener(EmptyTimeSeries aSeries) {
            series = aSeries;
        }

        /**
         * Every observer receives onDataChanged before any receives onVisibleRangeChanged, which
         * gets null for both range ends; each loop reads the observer count once at its start.
         */
        public final void onPropertiesChanged(ChartProperties someProperties) {
            for (int n = series.observers.size(), t = 0; t < n; t++) {
                TimeSeriesObserver observer = (TimeSeriesObserver)series.observers.get(t);
                observer.onDataChanged();
            }
            for (int n = series.observers.size(), t = 0; t < n; t++) {
                TimeSeriesObserver observer = (TimeSeriesObserver)series.observers.get(t);
                observer.onVisibleRangeChanged(null, null);
            }
        }

        /**
         * Reset notifications are ignored.
         */
        public final void onPropertiesReset(ChartProperties someProperties) {
        }
    }
}
