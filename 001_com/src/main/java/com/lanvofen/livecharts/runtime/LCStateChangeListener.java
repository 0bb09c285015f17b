/*
 * Declares the callbacks for changes of shared chart state; each receives the state, and a
 * parameter change also gets the name and the old and new values.
 */
package com.lanvofen.livecharts.runtime;

/**
 * Told by LiveChartState when the shared symbol, portfolio, time zone or a parameter changes.
 */
public interface LCStateChangeListener {

    void onSymbolChange(LiveChartState state);

    void onPortfolioChange(LiveChartState state);

    void onTimeZoneChange(LiveChartState state);

    void onParameterChanged(LiveChartState state, String name, String oldValue, String newValue);
}
