package com.lanvofen.jmaf.genericchart;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for chart models.
 */
public abstract class AbstractChartModel implements ChartDataListener {

    /**
     * Stays null until setDataSource is first called; after that it is never null.
     */
    protected ChartDataSource dataSource;

    /**
     * A set, so adding the same listener twice has no effect, and notification order is
     * unspecified.
     */
    private Set listeners = new HashSet();
    // 0 = none, 1 = last, 2 = first, 3 = count, 4 = range
    protected int rangeStrategy = 0;
    /**
     * Counts for strategies 1 and 2, start index for 3 and 4; null until a range is set.
     */
    protected Integer rangeFrom;
    /**
     * Null for strategies 1 and 2; for 3 it is fromIndex + count, e.g. from 5, count 10 gives 15.
     */
    protected Integer rangeTo;

    /** 
     * Sets <i>data source</i> for the model.
     */
    public void setDataSource(ChartDataSource dataSource) {

        if (dataSource == null) {
            throw new IllegalArgumentException("Cannot set a null ChartDataSource");
        }

        // Unregister from the old source first so it no longer notifies this model.
        if (this.dataSource != null) {
            this.dataSource.removeListener(this);
        }

        this.dataSource = dataSource;
        this.dataSource.addListener(this);
    }

    /** 
     * Returns <i>data source</i> of the model.
     */
    public ChartDataSource getDataSource() {
        return dataSource;
    }

    /** 
     * Detaches the model from its data source and removes all model listeners.
     */
    public final void detach() {
        // The data source reference is kept, so getDataSource still returns it after detaching.
        if (dataSource != null) {
            dataSource.removeListener(this);
        }

        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            ChartModelListener listener = (ChartModelListener) iter.next();
            iter.remove();
        }
    }

    /** 
     * Adds a model listener.
     */
    public final void addListener(ChartModelListener listener) {
        listeners.add(listener);
    }

    /**
     * Sets range strategy to the last <code>count</code> items.
     * 
     * @param count Must be > 0. 
     */
    public void setRangeLast(int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("Value for count (" + count + ") can not be <= 0");
        }

        rangeStrategy = 1;
        rangeFrom = count;
        rangeTo = null;
    }

    /**
     * Sets range strategy to the first <code>count</code> items.
     * 
     * @param count Must be > 0. 
     */
    public void setRangeFirst(int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("Value for count (" + count + ") can not be <= 0");
        }


        rangeStrategy = 2;
        rangeFrom = count;
        rangeTo = null;
    }

    /**
     * Sets range strategy to <code>count</code> items starting at <code>fromIndex</code>.
     * 
     * @param fromIndex Must be >= 0.
     * @param count Must be > 0. 
     */
    public void setRangeCount(int fromIndex, int count) {
        if (fromIndex < 0) {
            throw new IllegalArgumentException("Value for from index (" + fromIndex + ") can not be negative");
        }

        if (count <= 0) {
            throw new IllegalArgumentException("Value for count (" + count + ") can not be <= 0");
        }

        rangeStrategy = 3;
        rangeFrom = fromIndex;
        rangeTo = fromIndex + count;
    }

    /**
     * Sets range strategy to the items from <code>fromIndex</code> to <code>toIndex</code>.
     * 
     * @param fromIndex Must be >= 0 and <= toIndex. 
     * @param toIndex Must be >= fromIndex.
     */
    public void setRange(int fromIndex, int toIndex) {
        if (fromIndex < 0) {
            throw new IllegalArgumentException("Value for from index (" + fromIndex + ") can not be negative");
        }

        if (toIndex < 0) {
            throw new IllegalArgumentException("Value for to index (" + toIndex + ") can not be negative");
        }

        // Equal indexes are accepted.
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("Value for from index (" + fromIndex +
                    ") must be less then value for to index (" + toIndex + ")");
        }

        rangeStrategy = 4;

        rangeFrom = fromIndex;
        rangeTo = toIndex;
    }

    /**
     * Notify all model listeners about changes to the model.
     */
    public void fireChanged() {
        // Listeners run synchronously; adding or removing a listener from inside modelChanged
        // makes this iteration fail.
        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            ChartModelListener listener = (ChartModelListener) iter.next();
            listener.onChanged();
        }
    }

    /** 
     * Stores current chart model configuration values to the {@link LCSessionProperties}.
     */
    public LCSessionProperties getProperties() {
        LCSessionProperties props = new LCSessionProperties();
        props.setInt("strategy", rangeStrategy);
        // Unset bounds are not written, so no null values are stored.
        if (rangeFrom != null) {
            props.setObject("from", rangeFrom);
        }

        if (rangeTo != null) {
            props.setObject("to", rangeTo);
        }

        return props;
    }

    /** 
     * Restores previously saved (by invocation {@link #getProperties()}) chart model configuration values to the model.
     */
    public void setProperties(LCSessionProperties props) {
        // Only keys present are applied; absent keys leave the current values unchanged rather
        // than clearing them.
        if (props.containsKey("strategy")) {
            rangeStrategy = props.getInt("strategy", 0);
        }
        if (props.containsKey("from")) {
            rangeFrom = props.getInt("from", 0);
        }
        if (props.containsKey("to")) {
            rangeTo = props.getInt("to", 0);
        }
    }

    /**
     * Status set and cleared events do not trigger a model change.
     */
    public final void onStatusSet(StatusSource source, int status) {
        // empty
    }

    public final void onStatusCleared(StatusSource source, int status) {
        // empty
    }

    public final void onStatusChanged(StatusSource source, int oldStatus, int newStatus) {
        // Notify listeners only when the status really changes.
        if (oldStatus != newStatus) {
            fireChanged();
        }
    }
}
