package com.lanvofen.jmafkit.util;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.util.TimeSeriesProxy;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;

/**
 * Reference-counted. clone returns this same instance and raises the count. Each holder calls
 * dispose once. The wrapped series is disposed and the listener removed only when the count
 * reaches zero.
 */
public final class ChartPropertiesAwareTimeSeriesProxy extends TimeSeriesProxy implements DbgDisposable {
    /**
     * Starts at 1 for the creator.
     */
    private int referenceCount = 1;

    RawSymbolName symbolName;
    TimeSeriesFetcher seriesFetcher;
    ChartProperties chartProperties;
    private ChartPropertiesAwareTimeSeriesProxy$MyChartPropertiesListener propertiesListener = new ChartPropertiesAwareTimeSeriesProxy$MyChartPropertiesListener(this);
    boolean continuous;

    private final DbgLeakHook leakHook = DbgLeakHook.create(this);

    public ChartPropertiesAwareTimeSeriesProxy(TimeSeriesFetcher seriesFetcher, RawSymbolName symbolName, ChartProperties chartProperties) {
        // Defaults: not continuous, all sessions shown, not gapless, tick filter 0.
        this(seriesFetcher, symbolName, chartProperties, false, true, false, 0);
    }
    
    public ChartPropertiesAwareTimeSeriesProxy(TimeSeriesFetcher seriesFetcher, RawSymbolName symbolName, ChartProperties chartProperties, boolean continuous, boolean showAllSessionsParam, boolean gaplessIntraday, int tickFilterType) {
        // The first fetch runs inside the super call, before any field here is assigned.
        // seriesFetcher and chartProperties must therefore be non-null.
        super(seriesFetcher.fetchTimeSeries(
                symbolName,
                chartProperties.getAggregation(),
                chartProperties.getIntradayAggregation(),
                continuous, showAllSessionsParam, gaplessIntraday, tickFilterType));
        this.symbolName = symbolName;
        this.seriesFetcher = seriesFetcher;
        this.chartProperties = chartProperties;
        this.continuous = continuous;
        // Registered last because the listener fetches again using the fields assigned above.
        this.chartProperties.addChartPropertiesListener(propertiesListener);
    }

    @Override
    public final Object clone() {
        // No copy is made, so every holder shares one series and one count.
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
        if (referenceCount == 0) {
            super.dispose();
            chartProperties.removeChartPropertiesListener(propertiesListener);
        }
    }

    @Override
    public final boolean isDisposed() {
        return referenceCount == 0;
    }

}
