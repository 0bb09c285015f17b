/*
 * Provides portfolio types and portfolio adapters through a PortfolioSession facet, which the
 * FacetFinder resolves under the fixed name portfolio on each call. Both methods return null when
 * no facet is found.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.portfolio.PortfolioAdapter;
import com.lanvofen.jmaf.portfolio.PortfolioSession;
import com.lanvofen.jmaf.portfolio.PortfolioType;
import com.lanvofen.jmaf.portfolio.PortfolioTypesProvider;
import com.lanvofen.jmaf.session.Session;

public class PortfolioProxy extends SessionFacetProxy implements PortfolioSession
{
    public PortfolioProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    private PortfolioSession getFacet()
    {
        FacetAndSymbol facetAndSymbol =
                getFacetFinder().findFacet(new RawSymbolName("portfolio"),
                                           PortfolioSession.class);
        return (PortfolioSession)facetAndSymbol.getFacet();
    }

    public PortfolioTypesProvider getPortfolioTypesProvider()
    {
        PortfolioSession facet = getFacet();
        if (facet != null)
        {
            return facet.getPortfolioTypesProvider();
        }
        return null;
    }

    /**
     * The portfolio type is passed straight through. A null result can mean either that no facet
     * exists or that the facet itself returned null for that type.
     */
    public PortfolioAdapter getPortfolioAdapterFor(PortfolioType portfolioType)
    {
        PortfolioSession facet = getFacet();
        if (facet != null)
        {
            return facet.getPortfolioAdapterFor(portfolioType);
        }
        return null;
    }
}
