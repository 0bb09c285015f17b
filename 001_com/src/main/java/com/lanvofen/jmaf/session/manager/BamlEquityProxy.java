/*
 * Forwards equity order operations (place, validate, cancel, amend and validate amend) to the Baml
 * facet located by getFacet. Each operation locates the facet anew, so a facet that appears or
 * disappears between calls is picked up. When no facet is found, every operation returns 0 without
 * forwarding anything, so a 0 result alone does not show whether the request reached a facet.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.equity.BamlAmendEquityOrder;
import com.lanvofen.jmaf.baml.equity.BamlEquityOrder;
import com.lanvofen.jmaf.baml.equity.BamlEquitySession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;

public class BamlEquityProxy extends BamlBaseProxy implements BamlEquitySession
{
    public BamlEquityProxy(Session s, FacetFinder ff)
    {
        super(s, ff);
    }

    public final int placeOrder(BamlEquityOrder order,
                                OpinionInfoListener beol)
    {
        // The located facet must implement BamlEquitySession, or this cast throws
        // ClassCastException.
        BamlEquitySession facet = (BamlEquitySession)getFacet();

        if (facet != null)
        {
            return facet.placeOrder(order, beol);
        }

        return 0;
    }

    public final int validateOrder(BamlEquityOrder order,
                                   OpinionInfoListener beol)
    {
        BamlEquitySession facet = (BamlEquitySession)getFacet();

        if (facet != null)
        {
            return facet.validateOrder(order, beol);
        }

        return 0;
    }

    /**
     * Cancel identifies the order only by its sequence number.
     */
    public final int cancelOrder(int orderSeqNo, OpinionInfoListener beol)
    {
        BamlEquitySession facet = (BamlEquitySession)getFacet();

        if (facet != null)
        {
            return facet.cancelOrder(orderSeqNo, beol);
        }

        return 0;
    }

    /**
     * The amend methods take a BamlAmendEquityOrder rather than a BamlEquityOrder.
     */
    public final int amendOrder(BamlAmendEquityOrder order,
                                OpinionInfoListener beol)
    {
        BamlEquitySession facet = (BamlEquitySession)getFacet();

        if (facet != null)
        {
            return facet.amendOrder(order, beol);
        }

        return 0;
    }

    public final int validateAmendOrder(BamlAmendEquityOrder order,
                                        OpinionInfoListener beol)
    {
        BamlEquitySession facet = (BamlEquitySession)getFacet();

        if (facet != null)
        {
            return facet.validateAmendOrder(order, beol);
        }

        return 0;
    }
}
