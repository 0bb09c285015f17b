/*
 * Binds RefreshFacet to SessionFacetProxy with only a constructor and no forwarding methods of its
 * own.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmafkit.RefreshFacet;

public class RefreshFacetProxy extends SessionFacetProxy implements RefreshFacet
{
    public RefreshFacetProxy(Session connection, FacetFinder facetFinder)
    {
        super(connection, facetFinder);
    }


}
