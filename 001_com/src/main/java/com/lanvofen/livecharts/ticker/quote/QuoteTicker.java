/*
 * Specializes Ticker for quotes: createPanel supplies a QuoteTickerPanel, and getQuoteTickerPanel
 * casts the inherited panel field back to that type for callers that need its quote-specific API.
 */
package com.lanvofen.livecharts.ticker.quote;

import com.lanvofen.livecharts.ticker.Ticker;
import com.lanvofen.livecharts.ticker.TickerPanel;
import com.lanvofen.util.struct.LCSessionProperties;

public final class QuoteTicker extends Ticker
{
    public QuoteTicker(final LCSessionProperties sessionTable)
    {
        super(sessionTable);
    }

    @Override
    protected final TickerPanel createPanel()
    {
        return new QuoteTickerPanel(this);
    }

    public final QuoteTickerPanel getQuoteTickerPanel()
    {
        return (QuoteTickerPanel)panel;
    }
}
