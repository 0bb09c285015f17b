package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.CompositeSchedule;
import com.lanvofen.jmaf.charts.Schedule;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeIterator;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.charts.util.EmptyTimeSeriesIterator;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * A time series derived from a mathematical function evaluated over the values
 * retrieved from other time series.
 * Values are produced by an iterator that walks the input series together and
 * evaluates the function on their current values.
 *
 */
public abstract class FunctionSeries2 extends CompositeStatus
        implements TimeSeries, TimeSeriesObserver, DbgDisposable {
    /** Default field that takes the result of the function. */
    public static final TimeSeriesField defaultField =
            StandardFields.defaultValue;

    /**
     * Checkpoints are recorded on every clone and dispose when Debug.LEAK_CHECKS is on.
     */
    private DbgLeakHook leakHook = DbgLeakHook.create(this);

    /** Input time series and fields for the methods. */
    private TimeSeries[] inputSeries;

    /**
     * Parallel to inputSeries: inputFields[i] is always read from inputSeries[i].
     */
    private TimeSeriesField[] inputFields;

    /** Schedule for all the time series implied. */
    private Schedule schedule;

    /** Reference counting. */
    private int refCount = 1;

    /** Notification. */
    private FastVector observers = new FastVector();

    /** Iterators. */
    final class FunctionIterator implements TimeSeriesIterator {
        /** Related series. */
        private FunctionSeries2 owner;

        /** Iterator per input time series. */
        private final TimeSeriesIterator[] iterators;

        /** Current time of the result set. */
        private DateTime time = new DateTime();

        /** Values retrieved from the current iterator. */
        private final double[] values;

        /** Scratch time. */
        private final DateTime scratchTime = new DateTime();

        /** Next time computed for move operations. */
        private final DateTime nextTime = new DateTime();

        /** Minimum time for advancing iterators. */
        private final DateTime minTime = new DateTime();

        /**
         * Walks all input iterators together. The current time starts at the latest time among
         * inputs not at head. For example, inputs at 10:00 and 10:05 give 10:05.
         */
        public FunctionIterator(TimeSeriesIterator[] iterators) {
            owner = FunctionSeries2.this;
            this.iterators = iterators;

            // Start at the latest time among the iterators not at head.
            boolean timeSet = false;
            for (int i = 0; i < iterators.length; ++i) {
                if (!iterators[i].isAtHead()) {
                    if (!timeSet) {
                        iterators[i].seekTo(time);
                        timeSet = true;
                    } else {
                        iterators[i].seekTo(scratchTime);
                        if (scratchTime.millis > time.millis) {
                            time.setTo(scratchTime);
                        }
                    }
                }
            }
            if (!timeSet) {
                // Every input is at head, so the time is given a fixed placeholder value.
                time.setDate2(1, 1, 1);
            }

            // Value cache.
            values = new double[iterators.length];
            // Inputs still at head contribute NaN to the function arguments.
            for (int i = 0; i < values.length; ++i) {
                if (iterators[i].isAtHead()) {
                    values[i] = Double.NaN;
                } else {
                    values[i] = iterators[i].getDoubleValue(inputFields[i]);
                }
            }
        }

        /**
         * Each input iterator is copied, so moving the copy never moves the source iterator.
         */
        public FunctionIterator(FunctionIterator itr) {
            owner = FunctionSeries2.this;
            if (Debug.CHECKS) {
                Debug.check(itr != null);
            }
            iterators = new TimeSeriesIterator[itr.iterators.length];
            for (int i = 0; i < iterators.length; ++i) {
                iterators[i] = itr.iterators[i].copy();
            }
            time.setTo(itr.time);
            values = new double[itr.values.length];
            System.arraycopy(itr.values, 0, values, 0, values.length);
        }

        public final boolean moveForward() {
            // Advance iterators properly.
            DateTime theMinTime = null;
            // Inputs at head are stepped off it, and theMinTime collects the latest of their new
            // times. If any of them cannot move, the method returns false with the earlier inputs
            // already moved.
            for (int i = 0; i < iterators.length; ++i) {
                if (iterators[i].isAtHead()) {
                    // Step the iterator off the head.
                    if (!iterators[i].moveForward()) {
                        return false;
                    }
                    if (theMinTime == null) {
                        theMinTime = minTime;
                        iterators[i].seekTo(theMinTime);
                    } else {
                        iterators[i].seekTo(scratchTime);
                        if (scratchTime.millis > theMinTime.millis) {
                            theMinTime.setTo(scratchTime);
                        }
                    }
                } else {
                    // Advance the iterators at or before the current time.
                    iterators[i].seekTo(scratchTime);
                    // Only inputs at or before the current time advance; an input already ahead
                    // holds a future element. For example, at current 10:00 with A at 10:00 and B
                    // at 10:05, only A moves.
                    if (scratchTime.millis <= time.millis) {
                        // Yes, this was the one yielding the current element.
                        iterators[i].moveForward();
                    }    // Else: Nobody cared about that one anyway.
                }
            }
            if (theMinTime != null) {
                // Some iterators left the head: reposition all of them at the
                // latest of their times and recalculate every value.
                for (int i = 0; i < owner.inputSeries.length; ++i) {
                    // Every input is replaced, including those never at head, by a fresh iterator
                    // at or before theMinTime. This realigns all inputs to one common time.
                    iterators[i] =
                            owner.inputSeries[i].getSmallerOrEqualIterator(
                            theMinTime);
                }
                for (int i = 0; i < iterators.length; ++i) {
                    if (iterators[i].isAtHead()) {
                        return false;
                    }
                }
                for (int i = 0; i < iterators.length; ++i) {
                    values[i] = iterators[i].getDoubleValue(
                            owner.inputFields[i]);
                }
                time.setTo(theMinTime);    // Actual set advance.
                return true;
            }

            if (Debug.ASSERTS) {
                Debug.assertTrue(!isAtHead());
            }
            // Find the earliest time after the current one.
            DateTime nextTime2 = null;
            // The next time is the earliest input time strictly after the current one. For
            // example, at 10:00 with A now at 10:01 and B at 10:05, the next time is 10:01.
            for (int i = 0; i < iterators.length; ++i) {
                iterators[i].seekTo(scratchTime);
                if (scratchTime.millis > time.millis) {
                    if (nextTime2 == null) {
                        nextTime2 = nextTime;
                        nextTime2.setTo(scratchTime);
                    } else if (scratchTime.millis < nextTime2.millis) {
                        nextTime2.setTo(scratchTime);
                    }
                }
            }
            // No input has a time after the current one. The inputs may already have been advanced
            // above.
            if (nextTime2 == null) {
                return false;    // Tail reached.
            }

            if (Debug.ASSERTS) {
                Debug.assertTrue(nextTime2 != null);
                Debug.assertTrue(nextTime2.millis > time.millis);
            }

            // Refresh the values of the iterators whose time falls after the
            // current time and not after the next time.
            for (int i = 0; i < iterators.length; ++i) {
                // Only inputs landing on the new time refresh their value. In the 10:01 example, B
                // at 10:05 keeps its previous value.
                iterators[i].seekTo(scratchTime);
                if (time.millis < scratchTime.millis) {
                    if (scratchTime.millis <= nextTime2.millis) {
                        values[i] = iterators[i].getDoubleValue(
                                owner.inputFields[i]);
                    }    // else values preserved.
                }
            }
            time.setTo(nextTime2);
            return true;
        }

        /**
         * Fails without moving anything if any input is at head.
         */
        public final boolean moveBackward() {
            // Check head:
            for (int i = 0; i < iterators.length; ++i) {
                if (iterators[i].isAtHead()) {
                    return false;
                }
            }

            // Step back the iterators at or after the current time.
            for (int i = 0; i < iterators.length; ++i) {
                iterators[i].seekTo(scratchTime);
                // Steps back every input at or after the current time. The new time is then the
                // latest earlier time among inputs not at head. For example, at 10:05 with A back
                // at 10:00 and B at 10:03, the new time is 10:03.
                if (scratchTime.millis >= time.millis) {
                    iterators[i].moveBackward();
                }
            }
            // Find the latest earlier time among the iterators not at head.
            DateTime nextTime2 = null;
            for (int i = 0; i < iterators.length; ++i) {
                iterators[i].seekTo(scratchTime);
                if (!iterators[i].isAtHead() && (scratchTime.millis < time.millis)) {
                    if (nextTime2 == null) {
                        nextTime2 = nextTime;
                        nextTime2.setTo(scratchTime);
                    } else if (scratchTime.millis > nextTime2.millis) {
                        nextTime2.setTo(scratchTime);
                    }
                }
            }
            // Move current time:
            if (nextTime2 == null) {
                // No earlier time: step one millisecond back.
                time.subtractMillis2(1L);
            } else {
                time.setTo(nextTime2);
            }
            // Inputs that reached head become NaN. Inputs at or before the new time re-read their
            // value.
            for (int i = 0; i < iterators.length; ++i) {
                if (iterators[i].isAtHead()) {
                    values[i] = Double.NaN;
                } else {
                    iterators[i].seekTo(scratchTime);
                    if (scratchTime.millis <= time.millis) {
                        values[i] = iterators[i].getDoubleValue(
                                owner.inputFields[i]);
                    }    // else: Values remain the same.
                }
            }
            return true;
        }

        public final void seekTo(DateTime dt) {
            dt.setTo(time);
        }

        /**
         * The iterator is at head as soon as any single input is.
         */
        public final boolean isAtHead() {
            for (int i = 0; i < iterators.length; ++i) {
                if (iterators[i].isAtHead()) {
                    return true;
                }
            }
            return false;
        }

        public final Object getValue(TimeSeriesField field) {
            if (Debug.ASSERTS) {
                Debug.assertTrue(false);    // Only double values are supported.
            }
            return null;
        }

        public final int getIntValue(TimeSeriesField field) {
            if (Debug.ASSERTS) {
                Debug.assertTrue(false);    // Only double values are supported.
            }
            return 0;
        }

        public final double getDoubleValue(TimeSeriesField field) {
            if (Debug.CHECKS) {
                Debug.check(!isAtHead());
            }
            // The function is re-evaluated on every call. The result is stored in the owner's
            // history keyed by total milliseconds, and sortedKeys is marked stale only when the
            // entry is new or its value changed. Any field other than defaultField yields NaN.
            if (field == defaultField) {
                double value = evaluate(values);
                // Update the history cache.
                if (time != null) {
                    long millis = time.getTotalMilliseconds();
                    Double oldValue = (Double) owner.valueCache.get(millis);
                    if (oldValue == null || oldValue.doubleValue() != value) {
                        owner.valueCache.put(millis, value);
                        owner.cacheDirty = true;
                    }
                }
                return value;
            } else {
                return Double.NaN;
            }
        }

        public final boolean isHistoryAvailable() {
            return false;
        }

        public final Object getValueAt(TimeSeriesField field, int barsAgo) {
            return null;
        }

        public final int getIntValueAt(TimeSeriesField field, int barsAgo) {
            return Integer.MIN_VALUE;
        }

        public final double getDoubleValueAt(TimeSeriesField field,
                int barsAgo) {
            // A barsAgo of 0 evaluates live. Any other offset reads only from the history shared
            // by all iterators of this series. That history contains only times already evaluated
            // through getDoubleValue(defaultField).
            if (barsAgo == 0) {
                return getDoubleValue(field);
            } else if (field == defaultField && time != null) {
                // Read from the history cache:
                if (owner.cacheDirty) {
                    // sortedKeys is rebuilt lazily from the TreeMap, so it is in ascending time
                    // order.
                    owner.sortedKeys =
                            new ArrayList(owner.valueCache.keySet());
                    owner.cacheDirty = false;
                }
                int index = Collections.binarySearch(owner.sortedKeys,
                        Long.valueOf(time.getTotalMilliseconds()));
                // If the current time was never evaluated, the result is NaN. Otherwise the offset
                // is added to its position. For example, with keys [t1, t2, t3], current t2 and
                // barsAgo 1, the value stored for t3 is returned. An offset outside the list gives
                // NaN.
                if (index >= 0) {
                    int requestedIndex = index + barsAgo;
                    if (requestedIndex >= 0
                            && requestedIndex < owner.sortedKeys.size()) {
                        Long key =
                                (Long) owner.sortedKeys.get(requestedIndex);
                        Double theValue =
                                (Double) owner.valueCache.get(key);
                        if (theValue != null) {
                            return theValue.doubleValue();
                        }
                    }
                }
            }
            return Double.NaN;
        }

        public final int getBarIndex() {
            return Integer.MIN_VALUE;
        }

        public final TimeSeriesIterator copy() {
            return new FunctionIterator(this);
        }
    }

    /** Series cache in order to speed up access to historical data. */
    private TreeMap valueCache = new TreeMap();

    /** Sorted keys of the value cache. */
    private ArrayList sortedKeys = new ArrayList();

    /** Marker for changes in the cache. */
    private boolean cacheDirty = true;

    /**
     * Creates a time series derived from the mathematical evaluation of a
     * function.
     * @param inputSeries The set of time series involved in the calculation.
     * @param inputFields The set of fields to use for each corresponding time
     * series for the calculation.
     */
    public FunctionSeries2(TimeSeries[] inputSeries,
            TimeSeriesField[] inputFields) {
        if (Debug.CHECKS) {
            Debug.check(inputSeries != null);
            Debug.check(inputFields != null);
            Debug.check(inputSeries.length == inputFields.length);
            Debug.check(inputSeries.length > 0);

            // Each series and each field must not be null.
            for (int i = 0; i < inputSeries.length; ++i) {
                Debug.check(inputSeries[i] != null);
                Debug.check(inputFields[i] != null);
            }
            // All the input series must share the same aggregation.
            Aggregation agg = inputSeries[0].getAggregation();
            int ima = inputSeries[0].getIntradayMinutesAggregation();
            for (int i = 1; i < inputSeries.length; ++i) {
                // Aggregations are compared by identity, and the intraday minutes must be equal.
                Debug.check(inputSeries[i].getAggregation() == agg);
                Debug.check(inputSeries[i].getIntradayMinutesAggregation()
                        == ima);
            }
        }

        this.inputSeries = inputSeries;
        this.inputFields = inputFields;

        // Schedule set:
        if (inputSeries.length > 1) {
            CompositeSchedule combinedSchedule = new CompositeSchedule();
            for (int i = 0; i < inputSeries.length; ++i) {
                combinedSchedule.addSchedule(inputSeries[i]);
            }
            schedule = combinedSchedule;
        } else if (inputSeries.length == 1) {
            schedule = inputSeries[0];
        }

        // Clients:
        for (int i = 0; i < inputSeries.length; ++i) {
            // Status listeners are removed only when the last reference is disposed.
            inputSeries[i].addStatusListener(this);
        }
    }

    /**
     * Creates a time series derived from the application of a unary function
     * to a series.
     * @param inputSeries Series to apply the function on.
     * @param inputField Field to apply the function to.
     */
    public FunctionSeries2(TimeSeries inputSeries,
            TimeSeriesField inputField) {
        this(new TimeSeries[]{inputSeries},
                new TimeSeriesField[]{inputField});
    }

    /**
     * Creates a time series derived from the application of a binary function
     * to two time series fields.
     * @param inputSeries1 First series to apply the function on.
     * @param inputField1 Field of the first series to apply the function to.
     * @param inputSeries2 Second series to apply the function on.
     * @param inputField2 Field of the second series to apply the function to.
     */
    public FunctionSeries2(TimeSeries inputSeries1,
            TimeSeriesField inputField1, TimeSeries inputSeries2,
            TimeSeriesField inputField2) {
        this(new TimeSeries[]{inputSeries1, inputSeries2},
                new TimeSeriesField[]{inputField1, inputField2});
    }

    /** Fields and field combinations supported: */
    private static final TimeSeriesField[] defaultFields =
            new TimeSeriesField[]{defaultField};

    public TimeSeriesField[] getFields() {
        return defaultFields;
    }

    private static final TimeSeriesField[][] defaultFieldCombinations =
            new TimeSeriesField[][]{defaultFields};

    public TimeSeriesField[][] getPossibleFieldCombinations() {
        return defaultFieldCombinations;
    }

    public TimeSeriesField getDefaultField() {
        return defaultField;
    }

    public TimeSeriesIterator getLastBarIterator() {
        // If any input no longer lists its field (checked by identity), this returns the shared
        // empty iterator rather than one that cannot read values. getSmallerOrEqualIterator and
        // getHead follow the same rule.
        if (!hasAllFields()) {
            return EmptyTimeSeriesIterator.EMPTY;
        }

        TimeSeriesIterator[] iterators =
                new TimeSeriesIterator[inputSeries.length];
        for (int i = 0; i < inputSeries.length; ++i) {
            iterators[i] = inputSeries[i].getLastBarIterator();
        }
        return new FunctionIterator(iterators);
    }

    public ConstDateTime getLastTime() {
        DateTime result = new DateTime();
        getLastBarIterator().seekTo(result);
        return result;
    }

    public ConstDateTime getFirstTime(StretchPeriod stretch) {
        int count = inputSeries.length;

        // A single series gives the time directly.
        if (count == 1) {
            // With a single input, that series' own ConstDateTime is returned. Otherwise the
            // result is a new DateTime holding the earliest first time.
            return inputSeries[0].getFirstTime(stretch);
        }
        // Take the min:
        DateTime result =
                new DateTime(inputSeries[0].getFirstTime(stretch));

        for (int i = 1; i < count; ++i) {
            ConstDateTime time = inputSeries[i].getFirstTime(stretch);
            if (time.millis < result.millis) {
                result.setTo(time);
            }
        }
        return result;
    }

    public ConstDateTime getLastTime(StretchPeriod stretch) {
        int count = inputSeries.length;

        // A single series gives the time directly.
        if (count == 1) {
            // With a single input, that series' own ConstDateTime is returned. Otherwise the
            // result is a new DateTime holding the latest last time.
            return inputSeries[0].getLastTime(stretch);
        }
        // Take the max:
        DateTime result =
                new DateTime(inputSeries[0].getLastTime(stretch));

        for (int i = 1; i < count; ++i) {
            ConstDateTime time = inputSeries[i].getLastTime(stretch);
            if (time.millis > result.millis) {
                result.setTo(time);
            }
        }
        return result;
    }

    public TimeSeriesIterator getSmallerOrEqualIterator(ConstDateTime time) {
        if (!hasAllFields()) {
            return EmptyTimeSeriesIterator.EMPTY;
        }

        TimeSeriesIterator[] iterators =
                new TimeSeriesIterator[inputSeries.length];
        for (int i = 0; i < inputSeries.length; ++i) {
            iterators[i] = inputSeries[i].getSmallerOrEqualIterator(time);
        }
        return new FunctionIterator(iterators);
    }

    public TimeSeriesIterator getHead() {
        if (!hasAllFields()) {
            return EmptyTimeSeriesIterator.EMPTY;
        }

        TimeSeriesIterator[] iterators =
                new TimeSeriesIterator[inputSeries.length];
        for (int i = 0; i < inputSeries.length; ++i) {
            iterators[i] = inputSeries[i].getHead();
        }
        return new FunctionIterator(iterators);
    }

    public TimeIterator getLastTimeIterator() {
        return schedule.getLastTimeIterator();
    }

    public TimeIterator getSmallerOrEqualTimeIterator(ConstDateTime time) {
        return schedule.getSmallerOrEqualTimeIterator(time);
    }

    public Aggregation getAggregation() {
        return schedule.getAggregation();
    }

    public int getIntradayMinutesAggregation() {
        return schedule.getIntradayMinutesAggregation();
    }

    public boolean areAggregationsCompatible() {
        return schedule.areAggregationsCompatible();
    }

    public CanonicalSession[] getSessions() {
        return schedule.getSessions();
    }

    public Object getIdentity() {
        return schedule.getIdentity();
    }

    public void addObserver(TimeSeriesObserver observer) {
        if (Debug.CHECKS) {
            Debug.check(observer != null);
        }
        // Subscribes to every input only for the first observer. removeObserver unsubscribes from
        // all inputs once the last observer leaves.
        if (observers.isEmpty()) {
            for (int i = 0; i < inputSeries.length; ++i) {
                inputSeries[i].addObserver(this);
            }
        }
        observers.addElement(observer);
    }

    public void removeObserver(TimeSeriesObserver observer) {
        if (Debug.CHECKS) {
            Debug.check(observer != null);
            Debug.check(observers.containsElement(observer));
        }
        observers.removeElement(observer);
        if (observers.isEmpty()) {
            for (int i = 0; i < inputSeries.length; ++i) {
                inputSeries[i].removeObserver(this);
            }
        }
    }

    public int getBarCount() {
        return Integer.MIN_VALUE;
    }

    @Override
    public Object clone() {
        if (Debug.ASSERTS) {
            Debug.assertTrue(refCount > 0);
        }
        if (Debug.LEAK_CHECKS) {
            leakHook.addCheckpoint();
        }

        // Clone shares this instance and adds one reference. Every clone must therefore be matched
        // by exactly one dispose.
        refCount++;
        return this;
    }

    public void dispose() {
        if (Debug.ASSERTS) {
            Debug.assertTrue(refCount > 0);
        }
        if (Debug.LEAK_CHECKS) {
            leakHook.addCheckpoint();
        }

        // The inputs are released only when the last reference goes. By then every observer must
        // have been removed, because this block does not unsubscribe from the inputs.
        refCount--;
        if (refCount == 0) {
            if (Debug.ASSERTS) {
                Debug.assertTrue(observers.isEmpty());
            }
            for (int i = 0; i < inputSeries.length; ++i) {
                inputSeries[i].removeStatusListener(this);
            }
            for (int i = 0; i < inputSeries.length; ++i) {
                inputSeries[i].dispose();
            }
        }
    }

    public final boolean isDisposed() {
        return (refCount == 0 ? true : false);
    }

    public final void onVisibleRangeChanged(ConstDateTime time1,
            ConstDateTime time2) {
        for (int i = 0, n = observers.count(); i < n; ++i) {
            TimeSeriesObserver obs =
                    (TimeSeriesObserver) observers.get(i);
            obs.onVisibleRangeChanged(time1, time2);
        }
    }

    public final void onSeriesChanged(TimeSeries s, ConstDateTime time1,
            ConstDateTime time2) {
        for (int i = 0, n = observers.count(); i < n; ++i) {
            TimeSeriesObserver obs =
                    (TimeSeriesObserver) observers.get(i);
            // The event is re-sent with this series as its source, so observers never see the
            // input series directly.
            obs.onSeriesChanged(this, time1, time2);
        }
    }

    public final void onDataChanged() {
        // Not forwarded.
    }

    // Service routines.
    /**
     * Gets the embedded series.
     * @return Embedded series.
     */
    public TimeSeries[] getInputSeries() {
        return inputSeries;
    }

    public TimeSeriesField[] getInputFields() {
        return inputFields;
    }

    // To be implemented:
    protected abstract double evaluate(double[] args);

    // Private utils:
    private boolean hasAllFields() {
        // Fail if some fields are missing.
        for (int i = 0; i < inputSeries.length; ++i) {
            // Fields are matched by identity, so an equal but different field instance counts as
            // missing.
            TimeSeriesField[] validFields = inputSeries[i].getFields();
            int index =
                    ArrayUtil.indexOfIdentical(validFields, inputFields[i]);
            if (index == -1) {
                return false;
            }
        }
        return true;
    }
}
