/*
 * Merges the iterators of a study's dependant series into one timeline that visits each distinct
 * bar time once, in ascending order. StudyCache uses it when a study has no source series; it
 * tracks times only, and every value getter returns an empty marker.
 */
package com.lanvofen.jmaf.charts.study.common;

import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

import java.util.Iterator;

final class SymbolTSCalcIterator implements TimeSeriesIterator
{
    /**
     * One iterator per dependant series in map order; an element becomes null once its series has
     * no further bars.
     */
    private TimeSeriesIterator[] iterators;
    /**
     * Smallest time found by the last successful moveForward; null before the first one.
     */
    private DateTime time;
    private CommonStudySeries series;

    SymbolTSCalcIterator(CommonStudySeries series, ConstDateTime time)
    {
        this.series = series;
        iterators = new TimeSeriesIterator[series.dependantSeries.size()];
        this.time = null;

        int i = 0;
        TimeSeries ts;
        for(Iterator iter = series.dependantSeries.values().iterator(); iter.hasNext();)
        {
            ts = (TimeSeries) iter.next();
            // A null time starts every input at head; otherwise each starts at its bar at or
            // before that time.
            iterators[i++] = (time == null) ? ts.getHead() : ts.getSmallerOrEqualIterator(time);
        }
    }

    public final boolean moveForward()
    {
        // Each live input points at its next unvisited bar; the smallest of their times becomes
        // this iterator's time and every input at it is advanced. Inputs with bars at 10, 20 and
        // 15, 20 yield 10, then 15, then 20 once, then false.
        DateTime time = new DateTime();
        DateTime minTime = null;

        // Work out minimum time
        for(int i = 0; i < iterators.length; i++) {
            // An input still at head is first moved onto its first bar; one with no bars is
            // dropped.
            if(iterators[i] != null && iterators[i].isAtHead() && !iterators[i].moveForward())
                iterators[i] = null;

            if(iterators[i] != null)
            {
                iterators[i].seekTo(time);
                if(minTime == null)
                    minTime = new DateTime(time);
                else if(minTime.millis > time.millis)
                    minTime.setTo(time);
            }
        }

        // Set all iterators to new time
        if(minTime != null) {
            for(int i = 0; i < iterators.length; i++) {
                if(iterators[i] != null)
                {
                    iterators[i].seekTo(time);
                    // Inputs at the minimum advance past it; one that cannot advance is dropped,
                    // so its last bar is not visited again.
                    if(time.millis <= minTime.millis && !iterators[i].moveForward())
                        iterators[i] = null;
                }
            }

            this.time = minTime;
        }

        return (minTime != null);
    }

    public final boolean moveBackward()
    {
        // Steps back every input not at head and reports whether any of them moved.
        boolean movedBack = false;
        for(TimeSeriesIterator iterator : iterators) {
            if(!iterator.isAtHead()) {
                boolean moved = iterator.moveBackward();
                movedBack = movedBack || moved;
            }
        }
        return movedBack;
    }

    public final void seekTo(DateTime time)
    {
        // Before the first successful moveForward the caller's DateTime is left unchanged.
        if(this.time != null)
            time.setTo(this.time); // go to least time
    }

    public final boolean isAtHead()
    {
        for(TimeSeriesIterator iterator : iterators) {
            if(!iterator.isAtHead())
                return false;
        }
        return true;
    }

    // From TimeSeriesIterator
    public final Object getValue(TimeSeriesField field)
    {
        // The merged iterator holds no field data, so value getters return null, Integer.MIN_VALUE
        // or NaN.
        return null;
    }

    // from TimeSeriesIterator
    public final int getIntValue(TimeSeriesField field)
    {
        return Integer.MIN_VALUE;
    }

    // from TimeSeriesIterator
    public final double getDoubleValue(TimeSeriesField field)
    {
        return Double.NaN;
    }

    // from TimeSeriesIterator
    public final boolean isHistoryAvailable()
    {
        return false;
    }

    // from TimeSeriesIterator
    public final Object getValueAt(TimeSeriesField field, int index)
    {
        return null;
    }

    // from TimeSeriesIterator
    public final int getIntValueAt(TimeSeriesField field, int index)
    {
        return Integer.MIN_VALUE;
    }

    // from TimeSeriesIterator
    public final double getDoubleValueAt(TimeSeriesField field, int index)
    {
        return Double.NaN;
    }

    // from TimeSeriesIterator
    public final TimeSeriesIterator copy()
    {
        // No copy is made; callers get null.
        return null;
    }

    public final int getBarIndex()
    {
        // The bar index is reported as 0 wherever the iterator stands.
        return 0;
    }
}
