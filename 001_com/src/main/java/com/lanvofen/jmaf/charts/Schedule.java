/*
 * Contract for the time axis a chart is laid out on. It supplies iterators positioned at the last
 * time or at the latest time not after a pivot, and the first and last times for a stretch period.
 * It also gives the aggregation, the canonical sessions and an identity object that clones share.
 * TimeSeries extends it, so every series can serve as a schedule by itself.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.util.ConstDateTime;

/**
 * The time axis of a series: which bar times exist, in which aggregation and in which trading
 * sessions. A time scale lays out its x coordinates from one or more schedules.
 */
public interface Schedule
{
    /**
     * An iterator standing on the latest time of the schedule.
     */
    public TimeIterator getLastTimeIterator();

    public ConstDateTime getLastTime();

    /**
     * The first time shown when the chart is stretched over the given period.
     */
    public ConstDateTime getFirstTime(StretchPeriod period);

    /**
     * The last time shown when the chart is stretched over the given period.
     */
    public ConstDateTime getLastTime(StretchPeriod period);

    /**
     * An iterator standing on the latest time that is smaller than or equal to the pivot.
     */
    public TimeIterator getSmallerOrEqualTimeIterator(ConstDateTime pivot);

    public Aggregation getAggregation();

    public int getIntradayMinutesAggregation();

    /**
     * False when the schedule is composed of parts with different aggregations.
     */
    public boolean areAggregationsCompatible();

    public CanonicalSession[] getSessions();

    /**
     * Clones of one schedule share one identity, so a composite schedule holds them once.
     */
    public Object getIdentity();
}
