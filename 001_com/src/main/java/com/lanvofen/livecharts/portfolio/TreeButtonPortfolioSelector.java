/*
 * Adapts an LCTreeButton to the PortfolioSelector callback: select forwards each portfolio it
 * receives straight to the button's onValueSelected, and the button fixed at construction never
 * changes.
 */
package com.lanvofen.livecharts.portfolio;

import com.lanvofen.jmaf.portfolio.PortfolioSelector;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.livecharts.common.LCTreeButton;

/**
 * Hands a portfolio that PortfolioManager.loadPortfolio has just loaded back to the tree button
 * it was chosen in, so the button acts on it with its positions in place.
 */
public final class TreeButtonPortfolioSelector implements PortfolioSelector
{
  private final LCTreeButton button;

  public TreeButtonPortfolioSelector(LCTreeButton button)
  {
    this.button = button;
  }

  public void select(IPortfolio portfolio)
  {
    button.onValueSelected(portfolio);
  }
}
