/*
 * Holds a chart's shared display settings in one mutable object and tells registered listeners
 * after each change, passing itself so they re-read what they need. Getters only read. Each setter
 * assigns its field and then calls fireChanged, while the constructors set fields without any
 * notification. Listeners are kept in registration order without duplicates and are called on the
 * thread that made the change, before the setter returns.
 */
package com.lanvofen.jmaf.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties shared by everything on one chart: the aggregation (with the minutes of an
 * intraday bar), the stretch period, whether all trading sessions are shown, gapless intraday
 * axes and the tick filter. Each change is told to the listeners.
 */
public class ChartProperties {
    /**
     * Has no setter of its own; it changes only through configureAggregation, together with the
     * stretch period and intraday minutes.
     */
    private Aggregation aggregation;
    private StretchPeriod stretchPeriod;
    private int intradayAggregation;
    private boolean showAllSessions;
    private boolean gaplessIntraday;
    private int tickFilterType;

    /**
     * Copied so that a listener removing itself during notification does not disturb the loop.
     */
    private final List listeners = new ArrayList();

    public ChartProperties(Aggregation aggregation, int intradayAggregation, boolean showAllSessions, boolean gaplessIntraday, int tickFilterType) {
        this(aggregation, StretchPeriod.none, intradayAggregation, showAllSessions, gaplessIntraday, tickFilterType);
    }

    public ChartProperties(Aggregation aggregation, StretchPeriod stretchPeriod, int intradayAggregation, boolean showAllSessions, boolean gaplessIntraday, int tickFilterType) {
        this.aggregation = aggregation;
        this.stretchPeriod = stretchPeriod;
        this.intradayAggregation = intradayAggregation;
        this.showAllSessions = showAllSessions;
        this.gaplessIntraday = gaplessIntraday;
        this.tickFilterType = tickFilterType;
    }

    public Aggregation getAggregation() {
        return aggregation;
    }

    /**
     * Minutes per bar of an intraday aggregation.
     */
    public int getIntradayAggregation() {
        return intradayAggregation;
    }

    public StretchPeriod getStretchPeriod() {
        return stretchPeriod;
    }

    public boolean getShowAllSessions() {
        return showAllSessions;
    }

    public boolean getGaplessIntraday() {
        return gaplessIntraday;
    }

    public int getTickFilterType() {
        return tickFilterType;
    }

    public void setStretchPeriod(StretchPeriod stretchPeriod) {
        // Listeners are notified even when the new value equals the old one.
        this.stretchPeriod = stretchPeriod;
        fireChanged();
    }

    /**
     * Sets aggregation, stretch period and intraday minutes together, with one notification.
     */
    public void configureAggregation(Aggregation aggregation, StretchPeriod stretchPeriod, int intradayAggregation) {
        // All three fields are assigned before the single fireChanged, so no listener sees a new
        // aggregation paired with the old intraday minutes.
        this.aggregation = aggregation;
        this.stretchPeriod = stretchPeriod;
        this.intradayAggregation = intradayAggregation;
        fireChanged();
    }

    public void setShowAllSessions(boolean showAllSessions) {
        this.showAllSessions = showAllSessions;
        fireChanged();
    }

    public void setGaplessIntraday(boolean gaplessIntraday) {
        this.gaplessIntraday = gaplessIntraday;
        fireChanged();
    }

    public void setTickFilterType(int tickFilterType) {
        this.tickFilterType = tickFilterType;
        fireChanged();
    }

    public void addChartPropertiesListener(ChartPropertiesListener listener) {
        // A listener already present, by equals, is not added again, so it hears each change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Same as addChartPropertiesListener.
     */
    public final void addListener(ChartPropertiesListener listener) {
        addChartPropertiesListener(listener);
    }

    public void removeChartPropertiesListener(ChartPropertiesListener listener) {
        // Removes one registration; a listener that is not present is ignored.
        listeners.remove(listener);
    }

    /**
     * Same as removeChartPropertiesListener.
     */
    public final void removeListener(ChartPropertiesListener listener) {
        removeChartPropertiesListener(listener);
    }

    protected final void fireChanged() {
        // A listener added during the callbacks is first told of the next change. One removed
        // during them still gets this change. The list itself is not synchronized.
        Object[] copy = listeners.toArray();
        for (int i = 0; i < copy.length; i++) {
            ((ChartPropertiesListener) copy[i]).onPropertiesChanged(this);
        }
    }
}
