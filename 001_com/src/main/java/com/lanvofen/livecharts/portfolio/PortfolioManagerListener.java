package com.lanvofen.livecharts.portfolio;

import com.lanvofen.jmaf.portfolio.PortfolioType;
import com.lanvofen.jmaf.tuple.IPortfolio;

/**
 * Callbacks for portfolio events; onPortfolioTypeChanged receives the manager itself rather than a
 * single portfolio.
 */
public interface PortfolioManagerListener {
    void onListChanged();
    void onPortfolioAdded(IPortfolio symList);
    void onPortfolioRenamed(IPortfolio symList, String oldValue);
    /**
     * @param symList symbols list being changed
     * @param extraData some extra information about update of this portfolio
     */
    void onPortfolioUpdated(IPortfolio symList, Object extraData);
    void onPortfolioDataChanged(IPortfolio symList, Object extraData);
    void onPortfolioTypeChanged(PortfolioManager sym, PortfolioType symListType);
}
