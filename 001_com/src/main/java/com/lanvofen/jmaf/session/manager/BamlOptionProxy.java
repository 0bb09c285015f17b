/*
 * Forwards an option order detail request for an order sequence number to the located Baml facet,
 * or returns 0 when none is found.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.option.BamlOptionSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;

public class BamlOptionProxy extends BamlBaseProxy implements BamlOptionSession
{
    public BamlOptionProxy(Session s, FacetFinder ff)
    {
        super(s, ff);
    }

    public final int requestOptionOrderDetail(int orderSeqNo,
                                              OpinionInfoListener bol)
    {
        // Cast requires the located facet to implement BamlOptionSession.
        BamlOptionSession facet = (BamlOptionSession)getFacet();

        if (facet != null)
        {
            return facet.requestOptionOrderDetail(orderSeqNo, bol);
        }

        return 0;
    }
}
