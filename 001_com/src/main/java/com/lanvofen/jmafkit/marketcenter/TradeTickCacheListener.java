/*
 * Callbacks from TradeTickCache: counts of new ticks added to a list, and symbol status changes.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.livecharts.runtime.SymbolInfoRecord;

import java.util.List;

public interface TradeTickCacheListener {
    public void onListTicksReceived(List ticks, int count);
    public void onSymbolTicksReceived(SymbolInfoRecord sc, int status);
}
