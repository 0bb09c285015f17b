/*
 * TickerPad subclass for quotes: the constructor passes the localized quote ticker title to
 * TickerPad, and createTicker turns the session properties it is given into a new QuoteTicker.
 */
package com.lanvofen.livecharts.ticker.quote;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ticker.Ticker;
import com.lanvofen.livecharts.ticker.TickerPad;
import com.lanvofen.util.struct.LCSessionProperties;

public class QuoteTickerPad extends TickerPad
{
    public QuoteTickerPad(final LiveChartState ownerFrame, final LCSessionProperties sessionTable)
    {
        super(ownerFrame, Messages.getMessage("comp.quoteticker.title"), sessionTable);
    }

    @Override
    public final Ticker createTicker(final LCSessionProperties table)
    {
        return new QuoteTicker(table);
    }
}
