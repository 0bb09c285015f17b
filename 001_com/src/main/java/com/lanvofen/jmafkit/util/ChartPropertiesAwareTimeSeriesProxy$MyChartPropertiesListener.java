package com.lanvofen.jmafkit.util;

import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartPropertiesListener;

/**
 * On each properties change it fetches the whole series again and swaps it into the proxy.
 */
final class ChartPropertiesAwareTimeSeriesProxy$MyChartPropertiesListener implements ChartPropertiesListener {
    private ChartPropertiesAwareTimeSeriesProxy proxy;

    ChartPropertiesAwareTimeSeriesProxy$MyChartPropertiesListener(ChartPropertiesAwareTimeSeriesProxy proxy) {
        this.proxy = proxy;
    }

    public final void onPropertiesChanged(ChartProperties chartProperties) {
        // Sessions, gapless and tick filter are read fresh from the properties. Symbol and
        // continuous keep their constructor values.
        proxy.setTimeSeries(proxy.seriesFetcher.fetchTimeSeries(
                proxy.symbolName,
                proxy.chartProperties.getAggregation(),
                proxy.chartProperties.getIntradayAggregation(),
                proxy.continuous, proxy.chartProperties.getShowAllSessions(), proxy.chartProperties.getGaplessIntraday(), proxy.chartProperties.getTickFilterType()));
    }

    /**
     * Other property events trigger no new fetch.
     */
    public final void onPropertiesEvent(ChartProperties chartProperties) {
    }
    
}
