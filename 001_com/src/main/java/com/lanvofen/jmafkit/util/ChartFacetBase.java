/*
 * Base for chart sessions that hand out time series which refetch themselves when their chart
 * properties change. The constructor gives the instance a TimeSeriesFetcher that points back at
 * it. Every getTimeSeriesFor overload passes that fetcher to a new
 * ChartPropertiesAwareTimeSeriesProxy, which gets its data from the subclass's fetchTimeSeries.
 * The fetcher only stores the reference, so subclass state is first touched when a series is
 * requested.
 */
package com.lanvofen.jmafkit.util;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartSession;
import com.lanvofen.jmaf.charts.TimeSeries;

public abstract class ChartFacetBase implements ChartSession {
    private TimeSeriesFetcher fetcher;

    protected ChartFacetBase() {
        fetcher = new TimeSeriesFetcher(this);
    }

    /**
     * Gives a non-continuous series whose session, gap and tick-filter settings all come from
     * chartProperties.
     */
    public TimeSeries getTimeSeriesFor(RawSymbolName symbolName, ChartProperties chartProperties) {
        return getTimeSeriesFor(symbolName, chartProperties, false);
    }

    public TimeSeries getTimeSeriesFor(RawSymbolName symbolName, ChartProperties chartProperties, boolean continuous) {
        return new ChartPropertiesAwareTimeSeriesProxy(fetcher, symbolName, chartProperties, continuous, chartProperties.getShowAllSessions(), chartProperties.getGaplessIntraday(), chartProperties.getTickFilterType());
    }
    
    /**
     * The explicit flags here and in the next overload shape only the first fetch; when the
     * properties change, the proxy refetches with the values from chartProperties.
     */
    public TimeSeries getTimeSeriesFor(RawSymbolName symbolName, ChartProperties chartProperties, boolean continuous, boolean showAllSessionsParam, boolean gaplessIntraday) {
        return new ChartPropertiesAwareTimeSeriesProxy(fetcher, symbolName, chartProperties, continuous, showAllSessionsParam, gaplessIntraday, chartProperties.getTickFilterType());
    }
    public TimeSeries getTimeSeriesFor(RawSymbolName symbolName, ChartProperties chartProperties, boolean continuous, boolean showAllSessionsParam, boolean gaplessIntraday, int tickFilterType) {
        return new ChartPropertiesAwareTimeSeriesProxy(fetcher, symbolName, chartProperties, continuous, showAllSessionsParam, gaplessIntraday, tickFilterType);
    }

    /**
     * Fetches the time series for the given symbol and chart settings.
     */
    protected abstract TimeSeries fetchTimeSeries(RawSymbolName symbol, Aggregation aggregation, int intradayPeriodInMinutes, boolean continuous, boolean showAllSessionsParam, boolean gaplessIntraday, int tickFilterType);

}
