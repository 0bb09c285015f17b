/*
 * Source of indexed trade ticks for a waterfall view. It takes a replaceable filter, refreshes,
 * reports status, and tells listeners about count changes and resets.
 */
package com.lanvofen.jmaf.waterfall;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.DateTime;

public interface WaterfallProvider
{
    int getCount();
    TradeTick getTradeTick(int tickNo);

    void addListener(WaterfallProviderListener listener);

    void setFilter(TradeTickFilter filter);
    DateTime getStartDateTime();

    void refresh();

    int getStatus();
    OpinionInfoListener getStatusDescription();
}
