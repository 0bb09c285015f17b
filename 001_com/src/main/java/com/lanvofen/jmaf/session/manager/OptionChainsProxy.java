/*
 * Gets option chains from an OptionChainsSession facet, which the FacetFinder resolves under the
 * fixed name options afresh for each call.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.options.OptionChains;
import com.lanvofen.jmaf.options.OptionChainsSession;
import com.lanvofen.jmaf.session.Session;

public class OptionChainsProxy extends SessionFacetProxy implements OptionChainsSession
{
    public OptionChainsProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    /**
     * The lookup key is the fixed name, not this symbol, so the caller's ric is forwarded
     * unchanged. Null comes back when no facet exists.
     */
    public OptionChains getOptionChainsFor(RawSymbolName ric)
    {
        OptionChainsSession facet = getFacet();
        if (facet != null)
        {
            return facet.getOptionChainsFor(ric);
        }
        return null;
    }

    private OptionChainsSession getFacet()
    {
        FacetAndSymbol facetAndSymbol = getFacetFinder().findFacet(new RawSymbolName("options"),
                                                                   OptionChainsSession.class);
        return (OptionChainsSession)facetAndSymbol.getFacet();
    }
}
