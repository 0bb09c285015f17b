/*
 * Hands out mapping providers through a MappingSession facet, found through the FacetFinder under
 * the fixed name mapping and resolved again on each call.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.mapping.MappingProvider;
import com.lanvofen.jmaf.mapping.MappingSession;
import com.lanvofen.jmaf.session.Session;

public class MappingProxy extends SessionFacetProxy implements MappingSession
{
    public MappingProxy(Session connection, FacetFinder facetFinder)
    {
        super(connection, facetFinder);
    }

    private MappingSession getFacet()
    {
        FacetAndSymbol facetAndSymbol =
                getFacetFinder().findFacet(new RawSymbolName("mapping"),
                                           MappingSession.class);
        return (MappingSession)facetAndSymbol.getFacet();
    }

    /**
     * The integer type is forwarded without any check by the proxy; null is returned when no facet
     * exists.
     */
    public MappingProvider getMappingProviderFor(int type)
    {
        MappingSession facet = getFacet();
        if (facet != null)
        {
            return facet.getMappingProviderFor(type);
        }
        return null;
    }
}
