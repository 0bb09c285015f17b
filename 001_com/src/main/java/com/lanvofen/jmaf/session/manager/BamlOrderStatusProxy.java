/*
 * Forwards each order-status call of BamlOrderStatusSession to the facet returned by the inherited
 * getFacet() of BamlBaseProxy, cast to that interface. The facet is fetched again on every call
 * and never kept in a field, so the request goes to whatever facet getFacet() yields at that
 * moment. When getFacet() yields null, the int methods return 0 and the listener methods do
 * nothing. Callers therefore cannot tell a missing facet from a facet that itself returned 0.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusSession;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusView;
import com.lanvofen.jmaf.baml.orderstatus.BamlSessionType;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;

import java.util.Map;

public class BamlOrderStatusProxy extends BamlBaseProxy implements BamlOrderStatusSession
{
    public BamlOrderStatusProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    /**
     * Arguments pass through unchanged. The local starts at 0, so 0 is what comes back when no
     * facet is found.
     */
    public final int requestOrderStatuses(String accountName, BamlProductType productType, BamlSessionType sessionType,
                                          boolean firstLoad)
    {
        int result = 0;
        BamlOrderStatusSession facet = (BamlOrderStatusSession) getFacet();
        if (facet != null)
        {
            result = facet.requestOrderStatuses(accountName, productType, sessionType, firstLoad);
        }
        return result;
    }

    public final int requestOrderStatusesByView(String accountName, BamlProductType productType, boolean firstLoad,
            BamlOrderStatusView view, int maxResults, boolean selectAll)
    {
        int result = 0;
        BamlOrderStatusSession facet = (BamlOrderStatusSession) getFacet();
        if (facet != null)
        {
            result = facet.requestOrderStatusesByView(accountName, productType, firstLoad, view, maxResults, selectAll);
        }
        return result;
    }

    public final int requestOrderDetails(int orderId, String acctName, BamlProductType prodType)
    {
        int result = 0;
        BamlOrderStatusSession facet = (BamlOrderStatusSession) getFacet();
        if (facet != null)
        {
            result = facet.requestOrderDetails(orderId, acctName, prodType);
        }
        return result;
    }

    /**
     * The properties map reference is passed on as given; this proxy neither copies nor checks it.
     */
    public final int requestOrderDetailsWithProperties(int orderId, String acctName, Map properties)
    {
        int result = 0;
        BamlOrderStatusSession facet = (BamlOrderStatusSession) getFacet();
        if (facet != null)
        {
            result = facet.requestOrderDetailsWithProperties(orderId, acctName, properties);
        }
        return result;
    }

    /**
     * Same contract as the request methods, written as one conditional expression: 0 without a
     * facet, otherwise the facet's own result.
     */
    public final int cancelOrder(int orderId, String orderNumber, BamlProductType productType)
    {
        BamlOrderStatusSession facet = (BamlOrderStatusSession) getFacet();
        return facet != null ? facet.cancelOrder(orderId, orderNumber, productType) : 0;
    }

    public final int extendOrder(int orderId, String orderNumber, Map extendedProperties)
    {
        BamlOrderStatusSession facet = (BamlOrderStatusSession) getFacet();
        return facet != null ? facet.extendOrder(orderId, orderNumber, extendedProperties) : 0;
    }

    /**
     * A listener added while no facet is available is dropped, not queued. It is not registered
     * when a facet later appears, so callers must add it again.
     */
    public final void addResultListener(OpinionInfoListener listener, Class resultType)
    {
        BamlOrderStatusSession facet = (BamlOrderStatusSession) getFacet();
        if (facet != null)
        {
            facet.addResultListener(listener, resultType);
        }
    }

    /**
     * Without a facet, removal does nothing here, so removing a listener that was never registered
     * has no effect at this level.
     */
    public final void removeResultListener(OpinionInfoListener listener, Class resultType)
    {
        BamlOrderStatusSession facet = (BamlOrderStatusSession) getFacet();
        if (facet != null)
        {
            facet.removeResultListener(listener, resultType);
        }
    }
}
