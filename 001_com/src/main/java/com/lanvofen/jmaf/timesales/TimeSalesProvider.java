/*
 * Defines a source of time-and-sales rows read by index, with separate real-time and historical
 * counts. It also takes listeners for added or cleared data, calls that request more ticks, and
 * tick-limit settings.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Disposable;

public interface TimeSalesProvider extends StatusSource, Disposable {

    int getCount();

    /**
     * SortedTimeSales reads indexes from 0 to getCount()-1.
     */
    TimeSalesInfo getTimeSalesData(int tickId);


    TimeSalesInfo getFirstDownloadedTimeSalesData();

    int getRealTimeCount();
    TimeSalesInfo getRealTimeData(int tickId);

    int getHistoricalCount();
    TimeSalesInfo getHistoricalData(int tickId);

    boolean isHistoricalDataComplete();


    void setTimeDisplayType(int type);

    void addListener(TimeSalesListener l);

    void removeListener(TimeSalesListener l);

    void requestTicks(int numTicks, boolean searchBackward);

    void clearData();

    void setTotalTicsLimit(int ticks);

    boolean isTotalTicsLimitReached();

    /**
     * TimeSalesBlockTradesFilter treats an Integer result as a size threshold and any other Number
     * as a value threshold.
     */
    Number getMinBlockTrade();

    void startRequests();

    boolean isLoading();

    /**
     * Returns the high or low price in the from the specified start time.
     */
    public HighLowPrice getHighLowPrice(DateTime fromDay, double withinMillis);

    public static enum HighLowPrice {
        HIGH,
        LOW,
        HIGH52,
        LOW52        
    }
}
