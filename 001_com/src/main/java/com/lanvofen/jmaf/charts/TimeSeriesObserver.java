package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;

/**
 * Implemented to provide event notification for
 * TimeSeries events.
 */
public interface TimeSeriesObserver {
    /**
     * Invoked to signal a change in the enabled range
     * of a Series.
     *
     * @param newStart Specifies the new starting value.
     * @param newEnd   Specifies the new ending value.
     */
    public void onVisibleRangeChanged(ConstDateTime newStart, ConstDateTime newEnd);

    /**
     * Signals a change in Series start/end.
     */
    public void onSeriesChanged(TimeSeries s, ConstDateTime firstTime, ConstDateTime lastTime);

    /**
     * Signals a change in data.
     */
    public void onDataChanged();
}
