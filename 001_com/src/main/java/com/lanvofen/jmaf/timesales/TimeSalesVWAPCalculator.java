/*
 * Computes a volume-weighted average price and total volume for one symbol by pulling ticks in
 * batches from a time-and-sales provider and summing qualifying trades. start resets the totals
 * and builds a non-dynamic request without historical quotes. It then either processes ticks the
 * provider already holds or asks for the first batch. Each provider status change from 0 to 1 adds
 * the new ticks and asks for another batch, until the tick at index 0 is older than fromTime or
 * the provider is empty. finishDownload then releases the provider, publishes vwap and volume,
 * sets dataReady and reports status 0 to this object's own listeners; cancel and stop release the
 * provider early.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;

/**
 * VWA Price & Volume Calculator.
 */
public class TimeSalesVWAPCalculator implements StatusListener, StatusSource, TimeSalesListener {
    private static final Logger LOG = Logger.getLogger(TimeSalesVWAPCalculator.class);

    /**
     * Never reassigned in this class. While true, each pass reads only ticks beyond
     * downloadedCount, and requestTicks gets false as its second argument.
     */
    private static boolean incremental = true;
    /**
     * Status shown to this calculator's listeners: start and stop set 3, cancel sets 2,
     * finishDownload sets 0.
     */
    private SimpleStatusSource statusSource = new SimpleStatusSource(this, 0, SimpleStatusSource.getDescriptionFor(0));

    /**
     * Results: vwap stays -1 until finishDownload publishes it, and becomes 0 when no trade
     * qualified.
     */
    private double vwap;
    private long volume;
    private boolean dataReady;

    /**
     * Only trades at or after fromTime, with size in [minSize, maxSize] and price in [minPrice,
     * maxPrice], are summed; every bound is inclusive.
     */
    private long fromTime;
    private long minSize;
    private long maxSize;
    private double minPrice;
    private double maxPrice;
    private TimeSalesProvider provider;
    /**
     * Running sums across batches; totalValue / totalVolume gives vwap.
     */
    private long tradeCount = 0;
    private long totalVolume = 0;
    private double totalValue = 0;
    /**
     * Provider count already processed, so the next pass reads only the ticks added since.
     */
    private int downloadedCount = 0;
    private long startTime = 0;

    /**
     * Clears all totals and results before opening a new provider, so numbers from an earlier run
     * are lost.
     */
    public final void start(LiveChartState lc, String tradingSymbol, DateTime currentDate, long fromTime, long toTime,
                            long minSize, long maxSize, double minPrice, double maxPrice) {
        statusSource.setStatus(3, SimpleStatusSource.getDescriptionFor(3));
        dataReady = false;
        volume = 0;
        vwap = -1;
        this.fromTime = fromTime;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        tradeCount = 0;
        totalVolume = 0;
        totalValue = 0;
        downloadedCount = 0;
        startTime = System.currentTimeMillis();


        TimeSalesSession timeSalesSession = (TimeSalesSession)lc.getSession().getFacet(TimeSalesSession.class);
        TimeSalesRequestData requestData = new TimeSalesRequestData(tradingSymbol);
        // The request is bounded only by currentDate and toTime. The fromTime cut-off is applied
        // here while paging and when summing.
        requestData.setTimeRange(currentDate, -1, toTime);
        requestData.setDisplayTimeType(lc.getTimeZone());
        requestData.setDynamic(false);
        requestData.setNoHistoricalQuotes(true);
        requestData.setNumberOfTicksPerRequest(10000);
        provider = timeSalesSession.getTimeSalesFor(requestData);

        provider.addStatusListener(this);
        provider.addListener(this);
        provider.setTotalTicsLimit(0);

        // Status 0 with ticks already present is handled like a fresh 0-to-1 change, and status 2
        // cancels at once. Any other status waits for callbacks.
        if (provider.getStatus() == 0) {
            if (provider.getCount() > 0) {
                // the provider already has data, start download
                onStatusChanged(provider, 1, 0);
            } else {
                // request for ticks
                provider.requestTicks(7500, !incremental);
            }
        } else if (provider.getStatus() == 2) {
            cancel();
        }
    }

    /**
     * Unlike finishDownload, this clears the published results. The running totals stay until the
     * next start.
     */
    public final void stop() {
        if (provider != null) {
            provider.removeStatusListener(this);
            provider.removeListener(this);
            provider.dispose();
            provider = null;
        }
        vwap = -1;
        volume = 0;
        dataReady = false;
        statusSource.setStatus(3, SimpleStatusSource.getDescriptionFor(3));
    }

    /**
     * Whatever status the provider sets or clears, this maps to own status 1 or 3.
     */
    public final void onStatusSet(StatusSource source, int status) {
        statusSource.setStatus(1, SimpleStatusSource.getDescriptionFor(1));
    }

    public final void onStatusCleared(StatusSource source, int status) {
        statusSource.setStatus(3, SimpleStatusSource.getDescriptionFor(3));
    }

    /**
     * Only a change from 0 to 1 advances paging; any change away from 2 cancels.
     */
    public final void onStatusChanged(StatusSource source, int newStatus, int old) {
        if (newStatus == 1 && old == 0) {
            // do not request for more ticks if time is less than needed
            if (provider.getCount() != 0 && provider.getTimeSalesData(0).getDateTime().getTotalMilliseconds() >= fromTime) {
                // we have data, can start requesting
                accumulateTrades();
                // request for the next batch of ticks
                provider.requestTicks(7500, !incremental);
            } else {
                finishDownload();
            }
        } else if (old == 2) {
            cancel();
        }
    }

    public final void onDataAdded(int count) {
        // Ends as soon as the tick at index 0 is older than fromTime, without waiting for the
        // status change.
        if (provider.getCount() > 0 && provider.getTimeSalesData(0).getDateTime().getTotalMilliseconds() < fromTime) {
            finishDownload();
        }
    }

    public final void onDataCleared() {
    }

    private void accumulateTrades() {

        // The loop reads indices 0 to listSize-1, so it relies on newly fetched ticks sitting at
        // the front of the provider's list; e.g. 7500 held before and 15000 now gives 7500 entries
        // at indices 0 to 7499.
        final int listSize = provider.getCount() - downloadedCount;
        if (incremental) {
            // Recorded before the loop so the next pass skips everything counted now.
            downloadedCount = provider.getCount();
        }

        // loop through the days active messages and total the volume
        for (int i = 0; i < listSize; i++) {
            final TimeSalesInfo timeSalesData = provider.getTimeSalesData(i);
            if (timeSalesData != null) {
                final int typeId = timeSalesData.getTypeId();

                // Only look at trades
                if (2 == typeId && fromTime <= timeSalesData.getDateTime().getTotalMilliseconds()) {
                    long size = timeSalesData.getSize();
                    double price = timeSalesData.getPrice();
                    // Skip if wrong size/price
                    if (size > 0 && minSize <= size && size <= maxSize &&
                        price > 0 && minPrice <= price && price <= maxPrice) {
                        tradeCount++;
                        totalVolume += size;
                        totalValue += timeSalesData.getPrice() * size;
                    }
                }
            }
        }

        LOG.debug("TimeSalesVWAPCalculator.calculateTotals: timeSalesProvider.getCount(): " + provider.getCount() +
                  " trades: " + tradeCount );
    }

    private void finishDownload() {
        // Counts the last batch before the provider is released.
        accumulateTrades();

        LOG.info("TimeSalesVWAPCalculator download finished");
        LOG.info("Total time: " + (System.currentTimeMillis() - startTime) + " ms");
        LOG.info("Downloaded trades: " + downloadedCount);
        provider.removeStatusListener(this);
        provider.removeListener(this);
        provider.dispose();
        provider = null;

        // Zero volume yields 0 instead of a division; e.g. trades of 100 at 10 and 300 at 11 give
        // 4300 / 400 = 10.75.
        vwap = (totalVolume == 0) ? 0 : totalValue / totalVolume;
        volume = totalVolume;
        // mark that we are finished
        dataReady = true;
        LOG.info("vwaPrice = " + vwap);
        statusSource.setStatus(0, SimpleStatusSource.getDescriptionFor(0));
    }


    public double getVWAPrice() {
        return vwap;
    }

    public long getVWAVolume() {
        return volume;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public final void cancel() {
        // terminates the provider before it has completed
        if (provider != null) {
            provider.removeStatusListener(this);
            provider.removeListener(this);
            provider.dispose();
            provider = null;
            statusSource.setStatus(2, SimpleStatusSource.getDescriptionFor(2));
        }
    }

    /**
     * Listener registration and the status queries below all delegate to statusSource.
     */
    public void addStatusListener(StatusListener listener) {
        statusSource.addStatusListener(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusSource.removeStatusListener(listener);
    }

    public int getStatus() {
        return statusSource.getStatus();
    }

    public OpinionInfoListener getStatusDescription() {
        return statusSource.getStatusDescription();
    }
}
