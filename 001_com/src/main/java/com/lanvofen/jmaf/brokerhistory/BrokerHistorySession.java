package com.lanvofen.jmaf.brokerhistory;

import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Session facet for broker history.
 */
public interface BrokerHistorySession extends SessionFacet {

    /**
     * Retrieves the provider for the given filter.
     * @param filter the filter for the requested data
     * @return the provider.
     */
    BrokerHistoryProvider getBrokerHistoryFor(BrokerHistoryFilter filter);

}
