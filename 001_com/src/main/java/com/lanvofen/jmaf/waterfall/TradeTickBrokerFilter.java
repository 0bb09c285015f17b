/*
 * Matches ticks whose buyer or seller id equals the configured broker id exactly. When no id is
 * set, or CommonUtils.isEmpty judges it empty, every tick matches.
 */
package com.lanvofen.jmaf.waterfall;

import com.lanvofen.util.common.CommonUtils;

public final class TradeTickBrokerFilter implements TradeTickFilter
{
    private String brokerId;

    public final boolean matches(TradeTick tick)
    {
        if (CommonUtils.isEmpty(brokerId))
            return true;

        String buyerId = tick.getBuyerId();
        String sellerId = tick.getSellerId();
        if (brokerId.equals(buyerId) || brokerId.equals(sellerId))
            return true;
        else
            return false;
    }

    public final void setFilterValue(String value)
    { this.brokerId = value; }

    public final String getFilterValue()
    { return brokerId; }

    public final boolean isPossible()
    { return true; }
}
