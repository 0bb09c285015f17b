/*
 * Adds bar data to Schedule: the fields each bar carries, iterators over bars (from the head, from
 * the last bar or from a pivot), a bar count, and observer registration. A series is also a
 * StatusSource and a Disposable. clone adds a reference rather than copying, so each holder calls
 * dispose once for the clone it took, and only then is the series released.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.util.Disposable;

/**
 * A series of bars in time, each bar holding a value per field. A series is its own schedule.
 * Implementations count references: every clone is paired with a dispose.
 */
public interface TimeSeries extends Schedule, StatusSource, Disposable
{
    /**
     * The fields every bar of the series holds now (they follow the aggregation).
     */
    public TimeSeriesField[] getFields();

    /**
     * Every field set the series can have.
     */
    public TimeSeriesField[][] getPossibleFieldCombinations();

    public TimeSeriesField getDefaultField();

    /**
     * An iterator standing on the latest bar.
     */
    public TimeSeriesIterator getLastBarIterator();

    /**
     * An iterator standing on the latest bar whose time is smaller than or equal to the pivot.
     */
    public TimeSeriesIterator getSmallerOrEqualIterator(ConstDateTime pivot);

    /**
     * An iterator standing before the first bar.
     */
    public TimeSeriesIterator getHead();

    public void addObserver(TimeSeriesObserver observer);

    public void removeObserver(TimeSeriesObserver observer);

    public int getBarCount();

    /**
     * Returns the same series with one more reference; pair each clone with dispose.
     */
    public Object clone();
}
