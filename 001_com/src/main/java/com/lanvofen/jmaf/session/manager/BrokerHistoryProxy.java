/*
 * Forwards broker history lookups to a BrokerHistorySession facet located through the FacetFinder
 * under the fixed symbol name brokerhistory. The facet is resolved on each call, and null is
 * returned when none exists.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryFilter;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryProvider;
import com.lanvofen.jmaf.brokerhistory.BrokerHistorySession;
import com.lanvofen.jmaf.session.Session;

public class BrokerHistoryProxy extends SessionFacetProxy implements BrokerHistorySession
{
    public BrokerHistoryProxy(Session connection, FacetFinder facetFinder)
    {
        super(connection, facetFinder);
    }

    /**
     * The finder's result is dereferenced directly, so findFacet must return a FacetAndSymbol
     * object; only the facet inside it may be null.
     */
    private BrokerHistorySession getFacet()
    {
        FacetAndSymbol facetAndSymbol =
                getFacetFinder().findFacet(new RawSymbolName("brokerhistory"),
                                           BrokerHistorySession.class);
        return (BrokerHistorySession)facetAndSymbol.getFacet();
    }

    public BrokerHistoryProvider getBrokerHistoryFor(BrokerHistoryFilter filter)
    {
        BrokerHistorySession facet = getFacet();
        if (facet != null)
        {
            return facet.getBrokerHistoryFor(filter);
        }
        return null;
    }
}
