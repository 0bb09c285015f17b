package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.util.ConstDateTime;

/**
 * Registered on the wrapped series, it relays that series' events to the proxy's observers.
 */
final class TimeSeriesProxy$MyTimeSeriesObserver implements TimeSeriesObserver {

    private TimeSeriesProxy proxy;

    TimeSeriesProxy$MyTimeSeriesObserver(TimeSeriesProxy proxy) {
        super();
        this.proxy = proxy;
    }

    public final void onVisibleRangeChanged(ConstDateTime fromTime, ConstDateTime toTime) {
        proxy.fireChanged(fromTime, toTime);
    }

    public final void onSeriesChanged(TimeSeries series, ConstDateTime from, ConstDateTime to) {
        int len = proxy.observers.size();

        for(int i = 0; i < len; ++i) {
            TimeSeriesObserver tso = (TimeSeriesObserver) proxy.observers.get(i);
            // Passes the proxy rather than the wrapped series, so listeners see the proxy as the
            // source.
            tso.onSeriesChanged(proxy, from, to);
        }
    }

    public final void onDataChanged() {
        proxy.fireInvalidated();
    }

}
