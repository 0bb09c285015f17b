/*
 * Exports portfolio data as text into a StringBuffer: chosen lists of one portfolio, one whole
 * portfolio, all portfolios, or a header for a portfolio. Each call may throw
 * MalformedURLException, and the adapter can be disposed.
 */
package com.lanvofen.jmaf.portfolio;

import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.util.Disposable;

import java.net.MalformedURLException;
import java.util.List;

public interface PortfolioAdapter extends Disposable
{
  public StringBuffer exportPortfolioLists(IPortfolio portfolio, List listsToExport) throws MalformedURLException;

  public StringBuffer exportPortfolio(IPortfolio portfolioToExport) throws MalformedURLException;

  public StringBuffer exportAllPortfolios() throws MalformedURLException;

  public StringBuffer exportHeader(IPortfolio portfolioList) throws MalformedURLException;
}
