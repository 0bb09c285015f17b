/*
 * Passes research count queries to the BamlResearchSession facet from the inherited getFacet(). It
 * returns that facet's int result, or 0 when none is available.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.research.BamlResearchSession;
import com.lanvofen.jmaf.session.Session;

public class BamlResearchProxy extends BamlBaseProxy implements BamlResearchSession
{
    public BamlResearchProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    /**
     * query, maxResults and isSearch reach the facet untouched.
     */
    public final int queryResearchCount(String query, int maxResults, boolean isSearch)
    {
        int result = 0;
        BamlResearchSession facet = (BamlResearchSession) getFacet();
        if (facet != null)
        {
            result = facet.queryResearchCount(query, maxResults, isSearch);
        }
        return result;
    }
}
