/*
 * Wraps a parent time series so that it shows only a chosen subset of the parent's fields. Queries
 * for times, iterators, aggregation, sessions and identity go straight to the parent. That one
 * subset is also the only possible field combination, and its first entry is the default field.
 * The wrapper registers itself as a parent observer only while it has observers of its own, and it
 * re-sends each parent event to them. It also registers as a status listener on the parent.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeIterator;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

/**
 * Time series decorator that contains only the given subset of the fields.
 */
public final class FieldSubsetTimeSeries extends CompositeStatus
        implements StatusListener, TimeSeries, TimeSeriesObserver {
    // Instance fields:
    private TimeSeries series;
    private TimeSeriesField[] fields;
    private TimeSeriesField[][] fieldCombinations;
    private FastVector observers = new FastVector();

    /**
     * Creates a FieldSubsetTimeSeries based on its series and the field subset
     * to use.
     * @param series Parent time series.
     * @param fields Set of fields, which must belong to the parent series.
     */
    public FieldSubsetTimeSeries(TimeSeries series,
            TimeSeriesField[] fields) {
        // Membership is tested by reference (==), not equals, against the parent's field array.
        // The whole check runs only when Debug.ASSERTS is on.
        if (Debug.ASSERTS) {
            Debug.assertTrue(series != null);
            Debug.assertTrue(fields != null);
            TimeSeriesField[] seriesFields = series.getFields();
            for (int i = 0; i < fields.length; i++) {
                TimeSeriesField field = fields[i];
                boolean found = false;
                TimeSeriesField[] fields2 = seriesFields;
                for (int k = 0; k < fields2.length; k++) {
                    TimeSeriesField field2 = fields2[k];
                    if (field2 == field) {
                        found = true;
                        break;
                    }
                }
                Debug.assertTrue(found);
            }
        }

        this.series = series;
        this.fields = fields;
        // The combination holds the same array object as fields. The caller's array is stored
        // without copying, so later changes by the caller show through here.
        fieldCombinations = new TimeSeriesField[][]{fields};
        // This registration is undone in dispose.
        series.addStatusListener(this);
    }

    /**
     * Creates a FieldSubsetTimeSeries based on its series and the unique field
     * to use.
     * @param series Parent time series.
     * @param field Unique field to use, which must belong to the parent series.
     */
    public FieldSubsetTimeSeries(TimeSeries series, TimeSeriesField field) {
        this(series, new TimeSeriesField[]{field});
    }

    public final TimeSeriesField[] getFields() {
        return fields;
    }

    public final TimeSeriesField getDefaultField() {
        // Requires a non-empty subset; with an empty array this index throws
        // ArrayIndexOutOfBoundsException.
        return fields[0];
    }

    public final TimeSeriesField[][] getPossibleFieldCombinations() {
        return fieldCombinations;
    }

    public final TimeSeriesIterator getLastBarIterator() {
        return series.getLastBarIterator();
    }

    public final ConstDateTime getLastTime() {
        DateTime result = new DateTime();
        // The iterator's seekTo writes its current time into the fresh DateTime, so the result is
        // the time of the parent's last bar.
        getLastBarIterator().seekTo(result);
        return result;
    }

    public final ConstDateTime getFirstTime(StretchPeriod stretch) {
        return series.getFirstTime(stretch);
    }

    public final ConstDateTime getLastTime(StretchPeriod stretch) {
        return series.getLastTime(stretch);
    }

    public final TimeSeriesIterator getSmallerOrEqualIterator(
            ConstDateTime time) {
        return series.getSmallerOrEqualIterator(time);
    }

    public final TimeSeriesIterator getHead() {
        return series.getHead();
    }

    public final TimeIterator getLastTimeIterator() {
        return series.getLastTimeIterator();
    }

    public final TimeIterator getSmallerOrEqualTimeIterator(
            ConstDateTime time) {
        return series.getSmallerOrEqualTimeIterator(time);
    }

    public final Aggregation getAggregation() {
        return series.getAggregation();
    }

    public final int getIntradayMinutesAggregation() {
        return series.getIntradayMinutesAggregation();
    }

    public final boolean areAggregationsCompatible() {
        return series.areAggregationsCompatible();
    }

    public final CanonicalSession[] getSessions() {
        return series.getSessions();
    }

    public final Object getIdentity() {
        return series.getIdentity();
    }

    public final void addObserver(TimeSeriesObserver observer) {
        if (Debug.CHECKS) {
            Debug.check(observer != null);
        }
        // Registration on the parent happens only on the transition from zero to one observer.
        // removeObserver mirrors this on the transition back to zero, so the parent sees this
        // wrapper at most once at any time.
        if (observers.isEmpty()) {
            series.addObserver(this);
        }
        observers.addElement(observer);
    }

    public final void removeObserver(TimeSeriesObserver observer) {
        if (Debug.CHECKS) {
            Debug.check(observer != null);
            Debug.check(observers.containsElement(observer));
        }
        observers.removeElement(observer);
        if (observers.isEmpty()) {
            series.removeObserver(this);
        }
    }

    public final int getBarCount() {
        // Returns Integer.MIN_VALUE instead of asking the parent.
        return Integer.MIN_VALUE;
    }

    @Override
    public final Object clone() {
        // Creates a second wrapper around a clone of the parent, sharing the same fields array.
        // That constructor registers the new wrapper as a status listener on the cloned parent.
        // Its debug check requires the clone to expose the very same field objects.
        return new FieldSubsetTimeSeries((TimeSeries) series.clone(), fields);
    }

    public final void dispose() {
        // The parent is disposed before this wrapper unregisters from it. Afterwards series and
        // fields are null, so any further delegating call throws NullPointerException.
        series.dispose();
        series.removeStatusListener(this);
        series = null;
        fields = null;
    }

    public final void onVisibleRangeChanged(ConstDateTime time1,
            ConstDateTime time2) {

        for (int i = 0, n = observers.count(); i < n; ++i) {
            TimeSeriesObserver obs =
                    (TimeSeriesObserver) observers.get(i);
            obs.onVisibleRangeChanged(time1, time2);
        }
    }

    public final void onSeriesChanged(TimeSeries series, ConstDateTime time1,
            ConstDateTime time2) {

        for (int i = 0, n = observers.count(); i < n; ++i) {
            TimeSeriesObserver obs =
                    (TimeSeriesObserver) observers.get(i);
            // Passes this rather than the incoming series, so observers see the wrapper as the
            // changed series. The parameter named series shadows the field here.
            obs.onSeriesChanged(this, time1, time2);
        }
    }

    public final void onDataChanged() {
        for (int i = 0, n = observers.count(); i < n; ++i) {
            TimeSeriesObserver obs =
                    (TimeSeriesObserver) observers.get(i);
            obs.onDataChanged();
        }
    }

    /**
     * Gives the wrapped parent; returns null once dispose has run.
     */
    public final TimeSeries getEncloseTimeSeries() {
        return series;
    }
}
