package com.lanvofen.jmaf.brokerhistory;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.util.Disposable;

/**
 * Provides broker history data for a symbol.
 */
public interface BrokerHistoryProvider extends StatusSource, Disposable {

    /**
     *
     * @return the symbol about which this provider is interested.
     */
    String getSymbol();

    /**
     * @return the number of rows in this broker history.
     */
    int getCount();

    /**
     * @param rowNumber the row for which we want history data.
     * @return the data and NULL if data not available.
     */
    BrokerHistoryInfo getBrokerHistoryData(int rowNumber);

    /**
     *
     * @return the ergonomic name of item.
     */
    String getErgonomicName();

    /**
     * Add listener to broker history changes.
     * @param listener the listener to add
     */
    void addListener(BrokerHistoryListener listener);

    /**
     * Remove listener to broker history changes.
     * @param listener the listener to remove
     */
    void removeListener(BrokerHistoryListener listener);

}
