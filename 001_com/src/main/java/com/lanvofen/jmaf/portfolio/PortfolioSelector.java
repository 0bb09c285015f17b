/*
 * Callback through which a chosen portfolio is handed on to be selected.
 */
package com.lanvofen.jmaf.portfolio;

import com.lanvofen.jmaf.tuple.IPortfolio;

public interface PortfolioSelector
{
  public void select(IPortfolio portfolio);
}
