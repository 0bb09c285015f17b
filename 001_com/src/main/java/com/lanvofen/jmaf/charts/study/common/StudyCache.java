/*
 * Holds the calculated entries of one CommonStudySeries as a time-ordered list and recomputes them
 * lazily. setPendingTime records the earliest time an input change affects, and recalculate, run
 * at the start of each findIndex and each iterator request on the series, either clears the list
 * and recomputes from the first input bar or resumes at the pending bar, trimming and redoing
 * entries from there. During a pass the current input bar is exposed to the calculator through a
 * StudyCalculationContext, and results are appended or replace an entry. findIndex and getEntry
 * locate the entry at or before a time, with a shortcut for lookups that step forward one bar at a
 * time.
 */
package com.lanvofen.jmaf.charts.study.common;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.contentmanagement.ContentProvider;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmafkit.marketcenter.McTimeSeries;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Elements are StudyCacheEntry objects in ascending time, which every binary search here relies
 * on.
 */
public final class StudyCache extends ArrayList
{
    /**
     * Earliest time needing recalculation, or null when the list is up to date.
     */
    private ConstDateTime pendingTime = null;
    private long lastSearchTime = -1;
    DateTime currentTime = new DateTime();
    /**
     * State and 1-based position of the bar being calculated, read by the calculator through the
     * context during recalculate.
     */
    BarState barState = BarState.allbars;
    int barCount = 0;

    // very simple "find nearest index"
    private int lastIndex = -1;
    final CommonStudySeries series;

    protected StudyCache(CommonStudySeries series)
    {
        super();
        this.series = series;
    }

    public final synchronized void setPendingTime(ConstDateTime time)
    {
        // Null is treated as a full recalculation. Repeated calls keep the earliest affected time.
        ConstDateTime t = (time == null) ? CommonStudySeries.epochTime : time;
        // When both times are exact entries the earlier one is kept; if either is missing, no
        // exact restart point exists and the whole range is redone. With entries at 10, 20, 30,
        // pending 30 and new 20 keep 20, while a new time of 25 falls back to the epoch sentinel.
        if(pendingTime != null && !pendingTime.equals(t)) {
            int a = Collections.binarySearch(this, pendingTime);
            int b = Collections.binarySearch(this, t);
            t = (a < 0 || b < 0) ? CommonStudySeries.epochTime : (a < b ? pendingTime : t);
        }
        pendingTime = t;
    }

    /**
     * Performs pending recalculations.
     */
    public final synchronized void recalculate()
    {
        if(pendingTime == null)
            return;  // ...already recalculated

        McTimeSeries timeSeries = series.getSymbolTimeSeries();
        // When the unwrapped market-center symbol differs from the one the symbol record follows,
        // the record is stopped and replaced.
        if(timeSeries != null && series.symbolRecord != null && !series.symbolRecord.getSymbol().equalsIgnoreCase(timeSeries.getSymbol()))
        {
            series.symbolRecord.stop();
            series.symbolRecord = new SymbolRecord(timeSeries.getSymbol());
            series.symbolRecord.start();
        }

        // find out which fragment to change
        lastIndex = -1;
        lastSearchTime = -1;

        // A pending time that is not an exact entry gives no restart index, so the pass starts
        // over from the first input bar.
        int i = (pendingTime.equals(CommonStudySeries.epochTime)) ? 0 : Collections.binarySearch(this, pendingTime);
        boolean wholeRange = pendingTime.equals(CommonStudySeries.epochTime) || i < 0;
        if(i < 0) {
            i = 0;
            wholeRange = true; // don't know where to start
        }

        // start over
        if(wholeRange)
            clear();

        // recalculate
        TimeSeriesIterator iterator;
        if(wholeRange)
            iterator = (series.sourceSeries != null) ? series.sourceSeries.getHead() : new SymbolTSCalcIterator(series, null);
        else
        {
            // A partial pass positions the input at or before the pending time and steps back one
            // bar, so the first moveForward lands on the pending bar itself.
            iterator = (series.sourceSeries != null) ? series.sourceSeries.getSmallerOrEqualIterator(pendingTime) :
                new SymbolTSCalcIterator(series, pendingTime);

            // Step back one bar
            iterator.moveBackward();
        }

        final StudyCache cache = this;
        // Values are read through the live input iterator, so field offsets are relative to the
        // bar being calculated.
        StudyCalculationContext ctx = new StudyCalculationContext()
        {
            @Override
            public final TimeSeries getSourceTimeSeries()
            {
                return cache.series.sourceSeries;
            }

            @Override
            public final DateTime getDateTime()
            {
                return cache.currentTime;
            }

            @Override
            public final Object getValue (TimeSeriesField field, int index)
            {
                return iterator.getValueAt (field, index);
            }

            @Override
            public final double getDouble (TimeSeriesField field, int index)
            {
                return iterator.getDoubleValueAt (field, index);
            }

            @Override
            public final double getLast (TimeSeriesField field)
            {
                return getDouble (field, 0);
            }

            @Override
            public final double getRawValue(TimeSeriesField field, int offset)
            {
                return iterator.getIntValueAt (field, offset);
            }

            @Override
            public final BarState getBarState()
            {
                return cache.barState;
            }

            @Override
            public final int getBarCount()
            {
                // With no source series, bars are counted by walking a fresh merged iterator over
                // the dependants from head, so each call costs a full pass.
                if(cache.series.sourceSeries != null)
                    return cache.series.sourceSeries.getBarCount();

                int barCount = 0;
                final SymbolTSCalcIterator iterator = new SymbolTSCalcIterator(cache.series, null);
                while(iterator.moveForward()) {
                    barCount++;
                }
                return barCount;
            }

            @Override
            public final int getCurrentBarCount()
            {
                return cache.barCount;
            }

            @Override
            public final SymbolRecord getSymbolRecord ()
            {
                return cache.series.getSymbolRecord();
            }

            @Override
            public final Aggregation getAggregation()
            {
                return cache.series.getAggregation();
            }

            @Override
            public final CanonicalSession[] getSessions()
            {
                return cache.series.getSessions();
            }

            @Override
            public final int getIntradayMinutesAggregation()
            {
                return cache.series.getIntradayMinutesAggregation();
            }

            @Override
            public final StudyCalcResult getCalcResult(int indexOffset)
            {
                // barCount - 1 is the bar being calculated: offset -1 gives the stored result of
                // the previous bar, while offset 0 gives the entry being redone in place, or null
                // for a new bar not yet added.
                int index = cache.barCount - 1 + indexOffset;
                if(index >= 0 && index < cache.size()) {
                    final CommonStudySeries.StudyCacheEntry entry = (CommonStudySeries.StudyCacheEntry) cache.get(index);
                    return entry.result;
                } else
                    return null;
            }
        };

        // Starts at the number of entries before the restart point and grows by one per input bar.
        barCount = i;

        // process
        try {
            boolean firstTick = true;
            while(iterator.moveForward()) {
                // Determine bar state
                barState = (barCount == 0) ? BarState.allbars : BarState.newbar;

                barCount++;

                // Read current bar time
                iterator.seekTo(currentTime);
                long timeInMillis = currentTime.millis;

                // On the first input bar only, entries later than it are dropped from the tail and
                // an entry at exactly its time is recalculated in place as currentbar. With
                // entries 10, 20, 30 and a first bar at 20, 30 is dropped and 20 redone; later
                // bars are appended.
                if(firstTick)
                {
                    // Ensure the cache does not contain any future ticks
                    int size = size();
                    CommonStudySeries.StudyCacheEntry entry;

                    // Clear entries from the tail with time > current time
                    while(size > 0 && timeInMillis < (entry = ((CommonStudySeries.StudyCacheEntry)get(size - 1))).time)
                    {
                        remove(size - 1);
                        size--;
                    }

                    // If tick time == current time then we will re-calculate it
                    if(size > 0 && timeInMillis == (entry = ((CommonStudySeries.StudyCacheEntry)get(size - 1))).time)
                    {
                        barState = BarState.currentbar;
                        CommonStudySeries.StudyCacheEntry entry2 = ((CommonStudySeries.StudyCacheEntry)get(size - 1));
                        StudyCalcResult result = series.calculator.calculate(ctx);
                        entry2.result = result;
                    }
                }
                firstTick = false;

                // Calculate data for a new tick
                if(barState != BarState.currentbar) {
                    StudyCalcResult result = series.calculator.calculate(ctx);
                    add(series.new StudyCacheEntry(currentTime, result));
                }
            }

            // Do optional postprocessing
            ContentProvider postprocessr = series.calculator.getStudyCalcPostprocessor();
            // Each entry in turn may have its result replaced by what the postprocessor returns; a
            // null keeps the calculated result.
            if(postprocessr != null)
            {
                for(int i2 = 0; i2 < this.size(); i2++) {
                    StudyCalcResult result = postprocessr.getCalcResult();
                    if(result != null)
                        ((CommonStudySeries.StudyCacheEntry)this.get(i2)).result = result;
                }
            }

        }
        catch(Exception ex)
        {
            // A failing calculation ends the pass and keeps the entries computed so far; the
            // message goes to the handler, or the stack trace is printed when there is none.
            if(series.errorHandler != null)
                series.errorHandler.handleCalcError(CommonUtils.getErrorMessage(ex));
            else
                ex.printStackTrace();
        }
        // Cleared even after an error, so the range is not retried until the next setPendingTime.
        pendingTime = null;
    }

    public final int findIndex(DateTime refTime)
    {
        // Brings the cache up to date, then returns the index of the entry at or before refTime,
        // or -1 when refTime precedes the first entry or the cache is empty.
        recalculate();

        long searchTime = refTime.millis;
        int size = size();
        if(size > 0 && ((CommonStudySeries.StudyCacheEntry)get(0)).time > searchTime)
        {
            if(lastSearchTime < 0 || lastSearchTime > searchTime) {
                lastSearchTime = searchTime;
                lastIndex = -1;
            }
            return -1;
        }

        // Shortcut for repeated or forward-stepping lookups: an exact match at the last index or
        // the one after it skips the binary search.
        if(lastIndex >= 0 && lastIndex < size)
        {
            CommonStudySeries.StudyCacheEntry entry, entry2;
            if((entry = ((CommonStudySeries.StudyCacheEntry)get(lastIndex))).time == searchTime)
                return lastIndex;
            else if(lastIndex < size - 1 && (entry2 = ((CommonStudySeries.StudyCacheEntry)get(lastIndex + 1))).time == searchTime)
            {
                lastIndex++;
                return lastIndex;
            }
        }

        // A miss becomes the last entry before refTime, as in getSmallerOrEqualIterator; a result
        // of -1 is left as is.
        lastIndex = Collections.binarySearch(this, refTime);
        if(lastIndex < -1) {
            lastIndex = -lastIndex - 2;
        }

        return lastIndex;
    }

    public final CommonStudySeries.StudyCacheEntry getEntry(DateTime refTime, int offset)
    {
        int index = findIndex(refTime);
        // The offset applies only to a found index, so -1 stays -1 and gives null; an offset past
        // either end also gives null.
        if(index >= 0)
            index += offset;

        if(index >= 0 && index < size())
            return (CommonStudySeries.StudyCacheEntry) get(index);

        return null;
    }

    protected final double computeAverage(int timeIndex, TimeSeriesField field, int period)
    {
        double v = 0.0;
        // Averages up to period entries ending at timeIndex, fewer near the start: period 5 at
        // index 2 sums entries 0 to 2 and divides by 3. Each value goes through Price.validOrZero
        // with 0.0 as fallback, and a period of 0 yields 0.0 / 0, which is NaN.
        int n = Math.min(period, timeIndex + 1);

        for(int i = 0; i < n; i++) {
            v += Price.validOrZero(((CommonStudySeries.StudyCacheEntry)get(timeIndex - i)).getNumericValue(field), 0.0);
        }

        return v / Math.min(period, timeIndex + 1);
    }
}
