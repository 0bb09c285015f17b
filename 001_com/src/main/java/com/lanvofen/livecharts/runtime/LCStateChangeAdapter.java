/*
 * Gives empty bodies for all four callbacks, so a subclass overrides only the changes it reacts
 * to.
 */
package com.lanvofen.livecharts.runtime;

/**
 * Listener that ignores every change; subclasses override the ones they follow.
 */
public abstract class LCStateChangeAdapter implements LCStateChangeListener {

    public void onSymbolChange(LiveChartState state) {
    }

    public void onPortfolioChange(LiveChartState state) {
    }

    public void onTimeZoneChange(LiveChartState state) {
    }

    public void onParameterChanged(LiveChartState state, String name, String oldValue, String newValue) {
    }
}
