package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.charts.Aggregation;

/**
 * Listener to be called when a time series was disposed.
 *
 */
public interface TimeSeriesDisposedListener
{
    /**
     * Receives the id, symbol, compression and permutation of the disposed series.
     */
    public void onTimeSeriesDisposed(Object timeSeriesId, String symbol, Aggregation compression, int permutation);
}
