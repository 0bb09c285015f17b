package com.lanvofen.jmaf.brokerhistory;

/**
 * Listener for broker history.
 */
public interface BrokerHistoryListener {
    /**
     * Takes no arguments, so a listener has to query the provider again for the count and the
     * rows.
     */
    void onDataChanged();
}
