/*
 * Range filter on the trade's share size, using the default scale.
 */
package com.lanvofen.jmaf.waterfall;

public final class TradeTickSizeFilter extends TradeTickValueFilterBase
{
    @Override
    protected final long extractValue(TradeTick tick)
    { return tick.getSize(); }
}
