/*
 * Reference-counted time series that keeps its delegate in step with a ChartProperties object.
 * Construction fetches the first series through the TimeSeriesFetcher and registers a listener on
 * the properties. Each properties change fetches a fresh series and swaps it in with
 * setTimeSeries. clone hands out the same instance with one more reference, and only the dispose
 * that drops the count to zero releases the delegate and unregisters the listener.
 */
package com.lanvofen.jmafkit.util;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartPropertiesListener;
import com.lanvofen.jmaf.charts.util.TimeSeriesProxy;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;

public final class ChartPropertiesAwareTimeSeriesProxy extends TimeSeriesProxy implements DbgDisposable {
    /**
     * Starts at 1 for the creator; each clone adds one and each dispose removes one.
     */
    private int referenceCount = 1;

    RawSymbolName symbolName;
    TimeSeriesFetcher seriesFetcher;
    ChartProperties chartProperties;
    private MyChartPropertiesListener propertiesListener = new MyChartPropertiesListener(this);
    boolean continuous;

    private final DbgLeakHook leakHook = DbgLeakHook.create(this);

    public ChartPropertiesAwareTimeSeriesProxy(TimeSeriesFetcher seriesFetcher, RawSymbolName symbolName, ChartProperties chartProperties) {
        // Defaults are: not continuous, all sessions shown, not gapless, tick filter 0.
        this(seriesFetcher, symbolName, chartProperties, false, true, false, 0);
    }
    
    public ChartPropertiesAwareTimeSeriesProxy(TimeSeriesFetcher seriesFetcher, RawSymbolName symbolName, ChartProperties chartProperties, boolean continuous, boolean showAllSessionsParam, boolean gaplessIntraday, int tickFilterType) {
        // The first series is fetched inside the super call, before any field of this instance is
        // assigned.
        super(seriesFetcher.fetchTimeSeries(
                symbolName,
                chartProperties.getAggregation(),
                chartProperties.getIntradayAggregation(),
                continuous, showAllSessionsParam, gaplessIntraday, tickFilterType));
        this.symbolName = symbolName;
        this.seriesFetcher = seriesFetcher;
        this.chartProperties = chartProperties;
        this.continuous = continuous;
        this.chartProperties.addChartPropertiesListener(propertiesListener);
    }

    @Override
    public final Object clone() {
        // Returns this rather than a copy, so every holder shares one object and must call dispose
        // once.
        ++referenceCount;
        if (Debug.leakTrackingEnabled) {
            leakHook.addNamedCheckpoint("++  myReferenceCount = " + referenceCount);
        }
        return this;
    }

    @Override
    public final void dispose() {
        --referenceCount;
        if (Debug.leakTrackingEnabled) {
            leakHook.addNamedCheckpoint("--  myReferenceCount = " + referenceCount);
        }
        // For example, create (1), clone (2), dispose (1) keeps the series live, and the next
        // dispose (0) releases it.
        if (referenceCount == 0) {
            super.dispose();
            chartProperties.removeChartPropertiesListener(propertiesListener);
        }
    }

    @Override
    public final boolean isDisposed() {
        return referenceCount == 0;
    }

    static final class MyChartPropertiesListener implements ChartPropertiesListener {
        private ChartPropertiesAwareTimeSeriesProxy proxy;

        MyChartPropertiesListener(ChartPropertiesAwareTimeSeriesProxy proxy) {
            this.proxy = proxy;
        }

        public final void onPropertiesChanged(ChartProperties chartProperties) {
            // Reads the current aggregation and flags from the properties on every change; only
            // continuous keeps its construction value.
            proxy.setTimeSeries(proxy.seriesFetcher.fetchTimeSeries(
                    proxy.symbolName,
                    proxy.chartProperties.getAggregation(),
                    proxy.chartProperties.getIntradayAggregation(),
                    proxy.continuous, proxy.chartProperties.getShowAllSessions(), proxy.chartProperties.getGaplessIntraday(), proxy.chartProperties.getTickFilterType()));
        }

        public final void onPropertiesEvent(ChartProperties chartProperties) {
        }
    
    }
}
