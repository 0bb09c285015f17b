package com.lanvofen.jmafkit.marketcenter;

/**
 * Interface to be implemented by TimeSalesDataCache listeners
 *
 */
public interface TimeSalesDataCacheListener
{
    /**
     * Callbacks from the time and sales cache about loading, reset and appended data.
     */
    void onLoadStateChanged(boolean started);

    void onCacheReset();

    void onCacheAppended();
}
