/*
 * Holds portfolios in an insertion-ordered map, together with a symbol limit that defaults to 75.
 * getAllPortfolios copies the map values into a new array in insertion order while holding the
 * instance lock. getStatus always returns 0, and the sample-portfolio setters do nothing here.
 */
package com.lanvofen.livecharts.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class LCPortfolioManager {
    private LinkedHashMap portfolios = new LinkedHashMap();
    private int portfolioCount = 0;
    private int maxSymbols = 75;

    public LCPortfolioManager() {
        new ArrayList();
    }

    public int getMaxSymbols() {
        return maxSymbols;
    }

    public void setMaxSymbols(int maxSymbols) {
        this.maxSymbols = maxSymbols;
    }

    public synchronized int getStatus() {
        return 0;
    }

    public synchronized Portfolio[] getAllPortfolios() {
        // The array is sized from the map, so each value fills exactly one slot.
        Portfolio[] portfolios = new Portfolio[this.portfolios.size()];
        Iterator iterator = this.portfolios.values().iterator();
        int count = 0;
        while (iterator.hasNext()) {
            Portfolio portfolio = (Portfolio) iterator.next();
            portfolios[count++] = portfolio;
        }
        return portfolios;
    }

    public void setSamplePortfolioName(String samplePortfolioName) {
    }

    public void setSamplePortfolioSymbols(String samplePortfolioSymbols) {
    }
}
