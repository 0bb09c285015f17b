/*
 * Binds HibernateFacet to SessionFacetProxy with only a constructor, adding no forwarding methods
 * or facet lookup of its own.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmafkit.HibernateFacet;

public class HibernateFacetProxy extends SessionFacetProxy implements HibernateFacet
{
    public HibernateFacetProxy(Session connection, FacetFinder facetFinder)
    {
        super(connection, facetFinder);
    }

}
