package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.SessionFacet;

/**
 * The session facet that serves bar series for charts.
 */
public interface ChartSession extends SessionFacet
{
    /**
     * The series of a symbol in the aggregation and sessions the chart properties give.
     */
    public TimeSeries getTimeSeriesFor(RawSymbolName symbol, ChartProperties properties);

    /**
     * The series of a symbol; onlyTransmitRecentData asks for a continuously updated series
     * without the full history, tickDataFilterType picks the ticks kept (0 all, 1 trades only, 2 quotes only).
     */
    public TimeSeries getTimeSeriesFor(RawSymbolName symbol,
                                       ChartProperties properties,
                                       boolean onlyTransmitRecentData,
                                       boolean showAllSessions,
                                       boolean computeGaplessIntradayData,
                                       int tickDataFilterType);
}
