/*
 * Relays portfolio, balance and activity requests to the BamlPortfolioAndAccountSession facet from
 * the inherited getFacet(), which is looked up again on each call. Each method returns the facet's
 * int result, or 0 when no facet is available.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAndAccountSession;
import com.lanvofen.jmaf.session.Session;

public class BamlPortfolioAndAccountProxy extends BamlBaseProxy implements BamlPortfolioAndAccountSession
{
    public BamlPortfolioAndAccountProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    public final int requestPortfolio(boolean refresh)
    {
        int result = 0;
        BamlPortfolioAndAccountSession facet = (BamlPortfolioAndAccountSession) getFacet();
        if (facet != null)
        {
            result = facet.requestPortfolio(refresh);
        }
        return result;
    }

    public final int requestBalances(BamlAccountBaseItem accountBaseItem, boolean refresh)
    {
        int result = 0;
        BamlPortfolioAndAccountSession facet = (BamlPortfolioAndAccountSession) getFacet();
        if (facet != null)
        {
            result = facet.requestBalances(accountBaseItem, refresh);
        }
        return result;
    }

    /**
     * All seven arguments, including the ones named ignored and ignored2, are forwarded unchanged
     * and in the same order. The proxy does not interpret startAt, count or the date strings.
     */
    public final int requestActivities(BamlAccountBaseItem accountBaseItem, boolean ignored,
                                       int startAt, int count, String startDate, String endDate, String ignored2)
    {
        int result = 0;
        BamlPortfolioAndAccountSession facet = (BamlPortfolioAndAccountSession) getFacet();
        if (facet != null)
        {
            result = facet.requestActivities(accountBaseItem, ignored, startAt, count, startDate, endDate, ignored2);
        }
        return result;
    }
}
