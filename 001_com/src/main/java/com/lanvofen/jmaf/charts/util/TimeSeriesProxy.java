/*
 * Stands in for a replaceable TimeSeries. Queries go to the wrapped series, and the proxy's own
 * observer list keeps working when the series is swapped. An inner observer registered on the
 * wrapped series passes its events on to the proxy's observers, with the proxy substituted as the
 * source of series changes. Sharing is reference counted: clone hands out the same instance, and
 * dispose detaches and disposes the wrapped series once the count drops to zero.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.Schedule;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeIterator;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

public class TimeSeriesProxy extends CompositeStatus implements Schedule, TimeSeries, DbgDisposable {
    private TimeSeries series = null;
    /**
     * Package-visible so the inner observer can iterate it directly.
     */
    FastVector observers = new FastVector();
    /**
     * Starts at 1 for the creator; each clone adds a holder that must call dispose.
     */
    private int refCount = 1;

    public TimeSeriesProxy() {
        super();
    }

    public TimeSeriesProxy(TimeSeries series) {
        super();
        setTimeSeries(series);
    }

    public TimeSeriesField[] getFields() {
        // The forwarding methods need a series to be set; with none, the field access throws
        // NullPointerException.
        return series.getFields();
    }

    public TimeSeriesField[][] getPossibleFieldCombinations() {
        return series.getPossibleFieldCombinations();
    }

    public TimeSeriesField getDefaultField() {
        return series.getDefaultField();
    }

    public TimeSeriesIterator getLastBarIterator() {
        return series.getLastBarIterator();
    }

    public ConstDateTime getLastTime() {
        return series.getLastTime();
    }

    public ConstDateTime getFirstTime(StretchPeriod sp) {
        return series.getFirstTime(sp);
    }

    public ConstDateTime getLastTime(StretchPeriod sp) {
        return series.getLastTime(sp);
    }

    public TimeSeriesIterator getSmallerOrEqualIterator(ConstDateTime dateTime) {
        return series.getSmallerOrEqualIterator(dateTime);
    }

    public TimeSeriesIterator getHead() { return series.getHead(); }

    public void addObserver(TimeSeriesObserver observer) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(observer != null);
        }

        observers.add(observer);
    }

    public void removeObserver(TimeSeriesObserver observer) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(observer != null);
        }

        observers.remove(observer);
    }

    public int getBarCount() {
        return series.getBarCount();
    }

    public TimeIterator getLastTimeIterator() {
        return series.getLastTimeIterator();
    }

    public TimeIterator getSmallerOrEqualTimeIterator(ConstDateTime dateTime) {
        return series.getSmallerOrEqualTimeIterator(dateTime);
    }

    public Aggregation getAggregation() {
        return series.getAggregation();
    }

    public int getIntradayMinutesAggregation() {
        return series.getIntradayMinutesAggregation();
    }

    public boolean areAggregationsCompatible() {
        return series.areAggregationsCompatible();
    }

    public CanonicalSession[] getSessions() {
        return series.getSessions();
    }

    public Object getIdentity() {
        return series.getIdentity();
    }

    @Override
    public Object clone() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(refCount>0);
        }
        // Clone shares the instance rather than copying it, so each holder's dispose only lowers
        // the count.
        refCount++;
        return this;
    }

    public void dispose() {
        refCount--;
        // The wrapped series is disposed along with the last holder, so the proxy owns any series
        // handed to it.
        if (refCount <= 0 && series != null) {
            detachSeries();
        }
    }

    public Schedule getSchedule() {
        return this;
    }

    public boolean isDisposed() {
        // Reports disposed only when the count is exactly zero.
        if (refCount == 0) return true;
        else return false;
    }

    public void setTimeSeries(TimeSeries series) {
        TimeSeriesField[] oldFields = null;

        // Replacing a series detaches and disposes the old one first; passing null leaves the
        // proxy without a series.
        if (this.series != null) {
            oldFields = this.series.getFields();

            // Detach old series
            detachSeries();
        }

        TimeSeriesField[] newFields = null;

        if (series != null) {
            this.series = series;

            // The inner observer receives the new series' events, and the proxy also registers
            // itself for the series' status.
            series.addObserver(observer);
            series.addStatusListener(this);

            newFields = this.series.getFields();
        }

        // Observers get onDataChanged only when the field set changes. Switching between two
        // series whose fields are both {A, B} fires nothing here, while going from no series to
        // one always fires.
        if (oldFields != null || newFields != null) {
            if (oldFields == null || newFields == null) {
                fireInvalidated();
            } else {
                if (!ArrayUtil.sameElements(oldFields, newFields)) {
                    fireInvalidated();
                }
            }
        }

        // A range change with null bounds is announced on every call, whether or not the fields
        // changed.
        fireChanged(null, null);
    }

    public final TimeSeries getTimeSeries() {
        return series;
    }

    private void detachSeries() {
        series.removeObserver(observer);
        series.removeStatusListener(this);
        series.dispose();
        series = null;
    }

    /**
     * Field initializers run before the constructor body, so this observer exists by the time the
     * constructor calls setTimeSeries.
     */
    private MyTimeSeriesObserver observer = new MyTimeSeriesObserver(this);

    public final void fireChanged(ConstDateTime fromTime, ConstDateTime toTime) {
        // The size is read once before the loop, so observers added during notification are not
        // called this round.
        int len = observers.size();

        for(int i = 0; i < len; ++i) {
            TimeSeriesObserver tso = (TimeSeriesObserver) observers.get(i);
            tso.onVisibleRangeChanged(fromTime, toTime);
        }
    }

    public final void fireInvalidated() {
        int len = observers.size();

        for(int i = 0; i < len; ++i) {
            TimeSeriesObserver tso = (TimeSeriesObserver) observers.get(i);
            tso.onDataChanged();
        }
    }

    static final class MyTimeSeriesObserver implements TimeSeriesObserver {

        private TimeSeriesProxy proxy;

        MyTimeSeriesObserver(TimeSeriesProxy proxy) {
            super();
            this.proxy = proxy;
        }

        public final void onVisibleRangeChanged(ConstDateTime fromTime, ConstDateTime toTime) {
            proxy.fireChanged(fromTime, toTime);
        }

        public final void onSeriesChanged(TimeSeries series, ConstDateTime from, ConstDateTime to) {
            // Series changes are re-sent with the proxy as the source, so observers see the proxy
            // rather than the wrapped series.
            int len = proxy.observers.size();

            for(int i = 0; i < len; ++i) {
                TimeSeriesObserver tso = (TimeSeriesObserver) proxy.observers.get(i);
                tso.onSeriesChanged(proxy, from, to);
            }
        }

        public final void onDataChanged() {
            proxy.fireInvalidated();
        }

    }
}
