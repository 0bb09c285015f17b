/*
 * Callback for chart property changes: onPropertiesChanged must be implemented, while
 * onPropertiesReset is optional and does nothing unless overridden.
 */
package com.lanvofen.jmaf.charts;

/**
 * Told when the chart properties (aggregation, stretch period, sessions, tick filter) change.
 */
public interface ChartPropertiesListener {
    public void onPropertiesChanged(ChartProperties properties);

    /**
     * The properties were set back to the values they were created with.
     */
    public default void onPropertiesReset(ChartProperties properties) {
    }
}
