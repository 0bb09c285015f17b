/*
 * Supplies chart time series by asking the FacetFinder for a ChartSession that handles the
 * requested symbol and delegating to it. Unlike the fixed-key proxies, the lookup key is the
 * caller's own symbol. When no chart session is found, an EmptyTimeSeries built from the
 * properties is returned instead of null.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartSession;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.util.EmptyTimeSeries;
import com.lanvofen.jmaf.session.Session;

public class ChartFacetProxy extends SessionFacetProxy implements ChartSession
{
    public ChartFacetProxy(Session connection, FacetFinder facetFinder)
    {
        super(connection, facetFinder);
    }

    /**
     * Short form: sends false for onlyTransmitRecentData and reads the other three flags from
     * properties, so properties must not be null.
     */
    public TimeSeries getTimeSeriesFor(RawSymbolName ric, ChartProperties properties)
    {
        return getTimeSeriesFor(ric, properties, false, properties.getShowAllSessions(), properties.getGaplessIntraday(), properties.getTickFilterType());
    }

    public TimeSeries getTimeSeriesFor(RawSymbolName ric,
                                       ChartProperties properties,
                                       boolean onlyTransmitRecentData,
                                       boolean showAllSessions,
                                       boolean computeGaplessIntradayData,
                                       int tickDataFilterType)
    {
        FacetAndSymbol facetAndSymbol = getFacetFinder().findFacet(ric, ChartSession.class);
        ChartSession chartSession = (ChartSession) facetAndSymbol.getFacet();
        // The finder's symbol replaces the caller's ric, so the chart session receives the
        // resolved symbol rather than the one passed in.
        ric = facetAndSymbol.getSymbol();
        if (chartSession != null)
        {
            return chartSession.getTimeSeriesFor(ric, properties, onlyTransmitRecentData, showAllSessions, computeGaplessIntradayData, tickDataFilterType);
        }
        return new EmptyTimeSeries(2, properties);
    }
}
