/*
 * Forwards status code requests and common element fetches to the located Baml facet, returning 0
 * or null respectively when none is found.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.baml.common.BamlCommonSession;
import com.lanvofen.jmaf.session.Session;

public class BamlCommonProxy extends BamlBaseProxy implements
        BamlCommonSession
{
    public BamlCommonProxy(Session s, FacetFinder ff)
    {
        super(s, ff);
    }

    public final int getStatusCode(boolean singleRspClass)
    {
        // The facet from getFacet must also implement BamlCommonSession for this cast to succeed.
        BamlCommonSession facet = (BamlCommonSession)getFacet();
        if (facet != null)
        {
            return facet.getStatusCode(singleRspClass);
        }

        return 0;
    }

    public final BamlSoapResponseBean fetchCommonElements(boolean singleRspClass)
    {
        BamlCommonSession facet = (BamlCommonSession)getFacet();
        if (facet != null)
        {
            return facet.fetchCommonElements(singleRspClass);
        }

        return null;
    }
}
