/*
 * Session facet that gives the provider of portfolio types and an export adapter for a chosen
 * type.
 */
package com.lanvofen.jmaf.portfolio;

import com.lanvofen.jmaf.session.SessionFacet;

public interface PortfolioSession extends SessionFacet
{
  public PortfolioTypesProvider getPortfolioTypesProvider();

  public PortfolioAdapter getPortfolioAdapterFor(PortfolioType type);
}
