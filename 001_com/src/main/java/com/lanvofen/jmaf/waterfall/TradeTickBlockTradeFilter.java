/*
 * Matches ticks counted as block trades for the symbol's exchange. If TimeSalesUtil returns an
 * Integer minimum, it is compared with the trade size; any other Number is compared with the trade
 * value. A null tick never matches.
 */
package com.lanvofen.jmaf.waterfall;

import com.lanvofen.jmaf.timesales.TimeSalesUtil;

public final class TradeTickBlockTradeFilter implements TradeTickFilter
{
    public final boolean matches(TradeTick tick)
    {
        if (tick != null)
        {
            Number minimum;

            minimum = TimeSalesUtil.getBlockTradeMinimum(tick.getSymbolExchange());
            if (minimum instanceof Integer)
            {
                if (tick.getSize() >= minimum.intValue())
                    return true;
            }
            else
            {
                if (tick.getValue() >= minimum.doubleValue())
                    return true;
            }
        }
        return false;
    }

    public final boolean isPossible()
    { return true; }
}
