/*
 * Ticker pad titled from the comp.newsticker.title message. Its createTicker builds a NewsTicker
 * from the session properties it is given.
 */
package com.lanvofen.livecharts.ticker.news;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ticker.Ticker;
import com.lanvofen.livecharts.ticker.TickerPad;
import com.lanvofen.util.struct.LCSessionProperties;

public class NewsTickerPad extends TickerPad {
    public NewsTickerPad(LiveChartState state, LCSessionProperties sessionProperties) {
        super(state, Messages.getString("comp.newsticker.title"), sessionProperties);
    }

    @Override
    public final Ticker createTicker(LCSessionProperties sessionProperties) {
        return new NewsTicker(sessionProperties);
    }
}
