package com.lanvofen.jmaf.charts;

/**
 * Implemented to provide event notification for
 * TimeScaleControl events.
 */
public interface TimeScaleObserver {
    /**
     * Invoked to signal a TimeScale change.
     */
    public void onTimeScaleChanged();
}
