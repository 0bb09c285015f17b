/*
 * Obtains market depth providers from a MarketDepthSession facet, which the FacetFinder resolves
 * under the fixed name marketdepth. The lookup is repeated for every request, so nothing is cached
 * in the proxy.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.marketdepth.MarketDepthProvider;
import com.lanvofen.jmaf.marketdepth.MarketDepthSession;
import com.lanvofen.jmaf.session.Session;

public class MarketDepthProxy extends SessionFacetProxy implements MarketDepthSession
{
    public MarketDepthProxy(Session connection, FacetFinder facetFinder)
    {
        super(connection, facetFinder);
    }

    private MarketDepthSession getFacet()
    {
        FacetAndSymbol facetAndSymbol =
                getFacetFinder().findFacet(new RawSymbolName("marketdepth"),
                                           MarketDepthSession.class);
        return (MarketDepthSession)facetAndSymbol.getFacet();
    }

    /**
     * All four arguments go to the facet in the same order with no checks here. Without a facet
     * the result is null rather than an empty provider.
     */
    public MarketDepthProvider getMarketDepthFor(String symbol, int numberOfParticipants, int minQuoteSize, int displayRules)
    {
        MarketDepthSession facet = getFacet();
        if (facet != null)
        {
            return facet.getMarketDepthFor(symbol,
                                             numberOfParticipants,
                                             minQuoteSize,
                                             displayRules);
        }
        return null;
    }
}
