/*
 * Tests a trade tick, and reports whether any tick could match.
 */
package com.lanvofen.jmaf.waterfall;

public interface TradeTickFilter
{
    boolean matches(TradeTick tick);
    boolean isPossible();
}
