/*
 * Forwards a symbol lookup by base ticker and filter to the located Baml facet; returns 0 when no
 * facet is found.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.marketdata.BamlMarketDataSession;
import com.lanvofen.jmaf.baml.marketdata.BamlSymbolLookupFilter;
import com.lanvofen.jmaf.session.Session;

public class BamlMarketDataProxy extends BamlBaseProxy implements BamlMarketDataSession
{
  public BamlMarketDataProxy(Session s, FacetFinder ff)
  {
    super(s, ff);
  }

  public final int requestSymbolLookup(String baseTicker,
                                       BamlSymbolLookupFilter filter,
                                       boolean singleClass)
  {
    // Cast requires the located facet to implement BamlMarketDataSession.
    BamlMarketDataSession facet = (BamlMarketDataSession) getFacet();

    if (facet != null)
    {
      return facet.requestSymbolLookup(baseTicker, filter, singleClass);
    }

    return 0;
  }
}
