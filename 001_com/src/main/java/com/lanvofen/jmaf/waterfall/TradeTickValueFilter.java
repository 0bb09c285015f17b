/*
 * Range filter on trade value, kept in hundredths through scale 100, so 25.5 becomes 2550.
 */
package com.lanvofen.jmaf.waterfall;

public final class TradeTickValueFilter extends TradeTickValueFilterBase
{
    public TradeTickValueFilter()
    { scale = 100.0; }

    @Override
    protected final long extractValue(TradeTick tick)
    { return (long)(tick.getValue() * scale); }
}
