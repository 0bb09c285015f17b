/*
 * Forwards index constituent queries and refreshes to an IndexConstituentsSession facet, which the
 * FacetFinder resolves under the fixed name indexconstituents on every call. When no facet exists,
 * both providers come back null and refresh does nothing.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.indexconstituents.IndexConstituentsProvider;
import com.lanvofen.jmaf.indexconstituents.IndexConstituentsSession;
import com.lanvofen.jmaf.indexconstituents.SupportedIndicesProvider;
import com.lanvofen.jmaf.session.Session;

public class IndexConstituentsProxy extends SessionFacetProxy implements IndexConstituentsSession
{
    public IndexConstituentsProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    private IndexConstituentsSession getFacet()
    {
        FacetAndSymbol facetAndSymbol =
                getFacetFinder().findFacet(new RawSymbolName("indexconstituents"),
                                           IndexConstituentsSession.class);
        return (IndexConstituentsSession)facetAndSymbol.getFacet();
    }

    public SupportedIndicesProvider getSupportedIndices()
    {
        IndexConstituentsSession facet = getFacet();
        if (facet != null)
        {
            return facet.getSupportedIndices();
        }
        return null;
    }

    /**
     * The instrument string is passed through unchanged, so callers must be ready for a null
     * provider.
     */
    public final IndexConstituentsProvider getConstituents(String instrument)
    {
        IndexConstituentsSession facet = getFacet();
        if (facet != null)
        {
            return facet.getConstituents(instrument);
        }
        return null;
    }

    /**
     * A refresh requested without a facet is not remembered, so it does not happen when a facet
     * later becomes available.
     */
    public final void refresh()
    {
        IndexConstituentsSession facet = getFacet();
        if (facet != null)
        {
            facet.refresh();
        }
    }
}
