/*
 * Lookup contract: one facet plus its symbol for a given symbol and facet class, or the facets of
 * a class.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.SessionFacet;

public interface FacetFinder
{
    public FacetAndSymbol findFacet(RawSymbolName symbol, Class classOfFacet);

    public SessionFacet[] findFacets(Class classOfFacet);

}
