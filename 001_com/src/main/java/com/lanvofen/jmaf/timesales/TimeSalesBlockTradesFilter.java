/*
 * Accepts trades at or above the provider's block threshold. An Integer threshold is compared with
 * the size; any other Number is compared with price times size.
 */
package com.lanvofen.jmaf.timesales;

public final class TimeSalesBlockTradesFilter extends TimeSalesFilterBase {

    @Override
    public final boolean accepts(TimeSalesInfo tsi, TimeSalesProvider provider) {

        if(tsi == null) return false;
        if(!"TRADE".equalsIgnoreCase(tsi.getLongType())) return false; //NON-NLS

        Number minBlockTrade = provider.getMinBlockTrade();
        if(minBlockTrade instanceof Integer) return tsi.getSize() >= minBlockTrade.intValue();

        return tsi.getPrice()*tsi.getSize() >= minBlockTrade.doubleValue();
    }

}
