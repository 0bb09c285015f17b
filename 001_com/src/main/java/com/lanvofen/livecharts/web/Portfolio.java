/*
 * Represents a named portfolio with an optional id, a sample flag and an insertion-ordered map
 * whose keys are its symbols. getSymbols copies those keys into a new array while holding the
 * instance lock, so callers get a snapshot in insertion order. toString returns the name for
 * display.
 */
package com.lanvofen.livecharts.web;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class Portfolio {
    private String name;
    private String id;
    private boolean samplePortfolio = false;
    private LinkedHashMap symbols = new LinkedHashMap();

    public Portfolio(String portfolioname, int maxSymbols) {
        // The two-argument form creates a non-sample portfolio.
        this(portfolioname, false, maxSymbols);
    }

    public Portfolio(String portfolioname, boolean samplePortfolio, int maxSymbols) {
        name = portfolioname;
        this.samplePortfolio = samplePortfolio;
    }

    public final synchronized void setId(String id) {
        this.id = id;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final synchronized String[] getSymbols() {
        int arrsize = symbols.size();
        Iterator iterator = symbols.keySet().iterator();

        String[] arr = new String[arrsize];
        int count = 0;
        while (iterator.hasNext()) {
            String symbol = (String) iterator.next();
            arr[count++] = symbol;
        }
        return arr;
    }

    public final boolean isSamplePortfolio() {
        return samplePortfolio;
    }

    public final String toString() {
        return name;
    }
}
