/*
 * Ticker whose panel is a NewsTickerPanel made in createPanel. getNewsTickerProperties casts the
 * inherited panel and relies on createPanel having produced that type.
 */
package com.lanvofen.livecharts.ticker.news;

import com.lanvofen.livecharts.ticker.Ticker;
import com.lanvofen.livecharts.ticker.TickerPanel;
import com.lanvofen.util.struct.LCSessionProperties;

public final class NewsTicker extends Ticker {
    public NewsTicker(LCSessionProperties sessionProperties) {
        super(sessionProperties);
    }

    @Override
    protected final TickerPanel createPanel() {
        return new NewsTickerPanel(this);
    }

    public final NewsTickerProperties getNewsTickerProperties() {
        return ((NewsTickerPanel) panel).getNewsTickerProperties();
    }
}
