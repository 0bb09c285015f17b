/*
 * Forwards MF order validation and placement to the located Baml facet, returning 0 from either
 * when no facet is found.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.mf.BamlMFOrder;
import com.lanvofen.jmaf.baml.mf.BamlMFSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;

public class BamlMFProxy extends BamlBaseProxy implements BamlMFSession
{
    public BamlMFProxy(Session s, FacetFinder ff)
    {
        super(s, ff);
    }

    public final int validateOrder(BamlMFOrder mfo,
                                   OpinionInfoListener bol)
    {
        // The facet is looked up again on each call and must implement BamlMFSession for the cast.
        BamlMFSession facet = (BamlMFSession)getFacet();

        if (facet != null)
        {
            return facet.validateOrder(mfo, bol);
        }

        return 0;
    }

    public final int placeOrder(BamlMFOrder mfo,
                                OpinionInfoListener bol)
    {
        // Placement does not depend on an earlier validateOrder call here; the two are forwarded
        // independently.
        BamlMFSession facet = (BamlMFSession)getFacet();

        if (facet != null)
        {
            return facet.placeOrder(mfo, bol);
        }

        return 0;
    }
}
