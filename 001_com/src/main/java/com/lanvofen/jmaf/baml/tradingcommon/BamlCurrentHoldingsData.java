/*
 * Carries the holdings of an account returned by the back end and finds a holding by symbol and
 * position type. Both public lists are one ArrayList, so filling either fills the other. The
 * lookup walks that list in order and compares each holding's ticker symbol, falling back to its
 * market data symbol, then checks the position type. findHolding is only another name for the same
 * lookup.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.baml.holdings.BamlHolding;
import com.lanvofen.jmaf.baml.holdings.PositionType;

import java.util.ArrayList;
import java.util.List;

/**
 * The current holdings of an account, as answered to a position request of the trade ticket.
 * holdings and holdingsData are the same list of BamlHolding.
 */
public class BamlCurrentHoldingsData extends BamlSoapResponseBean {

    /**
     * A raw list meant for BamlHolding; getHolding casts each element, so anything else stored
     * here throws ClassCastException during a lookup.
     */
    public final List holdingsData;
    public final List holdings;

    public BamlCurrentHoldingsData() {
        super();
        holdingsData = new ArrayList();
        // Aliases the same list, so the two fields can never hold different holdings.
        holdings = holdingsData;
    }

    /**
     * The ticker symbol of a holding, or its market data symbol when it has no ticker.
     */
    public static String getHoldingSymbol(BamlHolding holding) {
        String symbol = holding.getTickerSymbol();
        // An empty ticker counts as missing, just as null does.
        if (symbol == null || symbol.length() == 0) {
            symbol = holding.getMarketDataSymbol();
        }
        return symbol;
    }

    /**
     * The first holding whose symbol equals the given one (case ignored) and whose position is of
     * the given type (BOTH takes either), or null.
     */
    public BamlHolding getHolding(String symbol, PositionType positionType) {
        for (int i = 0; i < holdingsData.size(); i++) {
            BamlHolding holding = (BamlHolding) holdingsData.get(i);
            // A null symbol matches nothing and yields null. A holding whose ticker and market
            // data symbol are both missing never matches, since equalsIgnoreCase(null) is false.
            if (symbol != null && symbol.equalsIgnoreCase(getHoldingSymbol(holding))
                    && (positionType == PositionType.BOTH || holding.getPositionType() == positionType)) {
                return holding;
            }
        }
        return null;
    }

    public BamlHolding findHolding(String symbol, PositionType positionType) {
        return getHolding(symbol, positionType);
    }
}
