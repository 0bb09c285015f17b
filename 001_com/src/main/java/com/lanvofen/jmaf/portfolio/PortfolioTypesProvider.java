/*
 * Supplies the portfolio types currently offered, as an array.
 */
package com.lanvofen.jmaf.portfolio;

public interface PortfolioTypesProvider
{
  public PortfolioType[] getAvailablePortfolioTypes();
}
