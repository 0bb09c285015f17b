/*
 * Forwards a holdings fetch for an account item, with its listener and single-class flag, to the
 * located Baml facet; returns 0 when no facet is found.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.holdings.BamlHoldingsSession;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;

public class BamlHoldingsProxy extends BamlBaseProxy implements
        BamlHoldingsSession
{
  public BamlHoldingsProxy(Session s, FacetFinder ff)
  {
    super(s, ff);
  }

  public final int fetchHoldings(BamlAccountBaseItem sym,
                                 OpinionInfoListener holdingsBamlOpinionResponseListener,
                                 boolean singleClass)
  {
    // The located facet must implement BamlHoldingsSession for this cast to succeed.
    BamlHoldingsSession facet = (BamlHoldingsSession) getFacet();

    if (facet != null)
    {
      return facet.fetchHoldings(sym,
                                 holdingsBamlOpinionResponseListener,
                                 singleClass);
    }

    return 0;
  }
}
