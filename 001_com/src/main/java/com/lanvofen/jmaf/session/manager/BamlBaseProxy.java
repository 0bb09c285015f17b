/*
 * Base for the Baml proxies: it locates a facet through the facet finder and forwards listener
 * registration and removal to it. When no facet is found, both calls do nothing.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.baml.BamlBaseSession;
import com.lanvofen.jmaf.baml.common.BamlCommonSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;

public class BamlBaseProxy extends SessionFacetProxy implements BamlBaseSession
{
    public BamlBaseProxy(Session s, FacetFinder ff)
    {
        super(s, ff);
    }

    protected BamlBaseSession getFacet()
    {
        FacetAndSymbol facetAndSymbol;
        // The key is a RawSymbolName built from the runtime class name, so each subclass looks up
        // under its own name, always asking for the BamlCommonSession class.
        facetAndSymbol = getFacetFinder().findFacet(new RawSymbolName(getClass().getName()),
                                                    BamlCommonSession.class);

        // A null facet passes through the cast; a found facet must implement BamlBaseSession or
        // ClassCastException is thrown.
        return (BamlBaseSession)facetAndSymbol.getFacet();
    }

    public final void addListener(OpinionInfoListener l, Class respClass)
    {
        BamlBaseSession facet = getFacet();
        if (facet != null)
        {
            facet.addListener(l, respClass);
        }
    }

    public final void removeListener(OpinionInfoListener l, Class respClass)
    {
        BamlBaseSession facet = getFacet();
        if (facet != null)
        {
            facet.removeListener(l, respClass);
        }
    }
}
