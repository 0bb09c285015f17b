/*
 * Passes fetch requests unchanged to the fetchTimeSeries of the ChartFacetBase it was built with;
 * proxies hold this object instead of the session itself.
 */
package com.lanvofen.jmafkit.util;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.TimeSeries;

public class TimeSeriesFetcher {
    final ChartFacetBase base;

    public TimeSeries fetchTimeSeries(RawSymbolName symbol, Aggregation aggregation, int intradayPeriodInMinutes, boolean continuous, boolean showAllSessionsParam, boolean gaplessIntraday, int tickFilterType) {
        return base.fetchTimeSeries(symbol, aggregation, intradayPeriodInMinutes, continuous, showAllSessionsParam, gaplessIntraday, tickFilterType);
    }
    
    /**
     * Package-private, so only code in this package, such as ChartFacetBase's constructor, can
     * create one.
     */
    TimeSeriesFetcher(ChartFacetBase base) {
        this.base = base;
    }

}
