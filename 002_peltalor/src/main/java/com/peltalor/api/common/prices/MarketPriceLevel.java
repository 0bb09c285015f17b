/*
 * A market price for one side of a tradable that holds no value and displays as Mkt. When stepped,
 * it resolves to the tradable's current best price on its side. Against any non-market price it
 * compares greater on side 0 and smaller on side 1, and it compares equal to another market price.
 */
package com.peltalor.api.common.prices;

import com.peltalor.api.Price;
import com.peltalor.api.Tradable;

public class MarketPriceLevel extends BasicPrice {
    Tradable tradable;

    public MarketPriceLevel(int side, int precision, Tradable tradable) {
        super(null, 0, precision, side);
        this.tradable = tradable;

    }

    @Override
    public String toDisplayString() {
        return "Mkt";
    }

    @Override
    public String toString() {
        return "Mkt";
    }

    @Override
    public String toDisplayString(boolean full, boolean brief) {
        return toDisplayString();
    }

    @Override
    public Price step(int i) {
        Price ret = tradable.getBestPrice(side);

        // With no best price, or with a zero step, the level stays a market price.
        if (ret == null || i == 0){
            return this;
        }

        // On side 0 a non-positive step is moved one toward zero, and on side 1 a non-negative
        // step is, so step(-1) on side 0 becomes step(0) on the best price; sides other than 0 and
        // 1 stay market.
        if (side == 0) {
            return ret.step( i > 0 ? i : i + 1);
        } else  if (side == 1) {
            return ret.step( i < 0 ? i : i - 1);
        }

        return this;
    }

    @Override
    public Price step(int i, double v) {
        Price ret = tradable.getBestPrice(side);

        if (ret == null){
            return this;
        }

        // Uses the same adjustment, but a zero step is not short-circuited, so step(0, v) becomes
        // step(1, v) on side 0 and step(-1, v) on side 1.
        if (side == 0) {
            return ret.step( i > 0 ? i : i + 1, v );
        } else  if (side == 1) {
            return ret.step( i < 0 ? i : i - 1, v );
        }
        return this;
    }

    @Override
    public boolean isMarket() {
        return true;
    }

    @Override
    public int comparePrice(Price price) {
        if (!price.isMarket()) {
            return side == 0 ? 1 : -1;
        }

        return 0;
    }

    @Override
    public int comparePrice(Price price, double value) {
        if (!price.isMarket()) {
            return side == 0 ? 1 : -1;
        }

        return 0;
    }

    @Override
    public Price copy() {
        return new MarketPriceLevel( side, precision, tradable );
    }
}
