/*
 * Extends SymbolRecord with symbol info from a SymbolInfoProvider, the chart time-zone setting
 * copied from LiveChartState, and a cached format definition. These are used to convert times to
 * exchange time and to format prices. start first lets the superclass acquire its live objects,
 * then registers with LiveChartState and the provider once per active period. stop undoes both and
 * clears the active flag, so start can run again. formatPrice needs start to have run, because the
 * format definition is set there.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoListener;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoProvider;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoSession;
import com.lanvofen.jmaf.timesales.TimeSalesUtil;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;

/**
 * Symbol record that additionally tracks symbol info, the selected time zone and the price format.
 */
public class SymbolInfoRecord extends SymbolRecord
        implements SymbolInfoListener, LCStateChangeListener
{
    private SymbolInfoProvider symbolInfoProvider = null;
    /**
     * Integer.MIN_VALUE marks that no offset has arrived yet, and toExchangeTime skips the
     * fallback while it holds.
     */
    private int utcOffsetMinutes = Integer.MIN_VALUE;
    /**
     * Only the values 0 and 1 change the result of toExchangeTime.
     */
    private int timeZone = 0; // Copy of LiveChartState.getTimeZone()
    private FormatDefinition formatDefinition;
    private String exchange = null;
    private boolean activ = false;

    public SymbolInfoRecord(String symbolString)
    {
        super(symbolString);
    }

    public SymbolInfoRecord(String symbolString, boolean loadFromPersistantStorage)
    {
        super(symbolString, loadFromPersistantStorage);
    }

    @Override
    public final void start()
    {
        // The superclass must start first, because liveFormatDef, read below, is set by it.
        super.start();

        // The activ flag keeps a repeated start from registering the same listeners twice.
        if (!this.activ)
        {
            this.activ = true;
            LiveChartState lcState = LiveChartState.getInstance();
            this.timeZone = lcState.getTimeZone();
            lcState.addListener(this);

            Session session = lcState.getSession();
            SymbolInfoSession cassate = (SymbolInfoSession) session.getFacet(SymbolInfoSession.class);
            this.symbolInfoProvider = cassate.getSymbolInfoFor(this.symbol);
            this.symbolInfoProvider.addListener(this);
            // The definition cached here is refreshed by onFormatDefinitionUpdated.
            this.formatDefinition = this.liveFormatDef.getFormatDefinition();
        }
    }

    @Override
    public final void stop()
    {
        super.stop();

        if (this.symbolInfoProvider != null)
        {
            this.symbolInfoProvider.removeListener(this);
            // Once the provider is gone, toExchangeTime falls back to utcOffsetMinutes.
            this.symbolInfoProvider.dispose();
            this.symbolInfoProvider = null;
        }

        LiveChartState.getInstance().removeListener(this);

        this.activ = false;
    }

    public SymbolInfoProvider getSymbolInfoProvider()
    {
        return this.symbolInfoProvider;
    }

    public boolean isActive()
    {
        return activ;
    }

    /**
     * Stops listening after the first change notification, but keeps the provider for
     * toExchangeTime.
     */
    public void onSymbolInfoChanged()
    {
        if (this.symbolInfoProvider != null)
        {
            this.symbolInfoProvider.removeListener(this);
        }
    }

    @Override
    public void onTimeZoneOffsetChanged(TimeZoneOffset offset)
    {
        super.onTimeZoneOffsetChanged(offset);

        if (offset != null)
        {
            // The minutes are cached so toExchangeTime has an offset even when no provider is
            // present.
            this.utcOffsetMinutes = offset.getOffsetFromUTCInMinutes();
        }
    }

    @Override
    public final void onFormatDefinitionUpdated(LiveFormatDef format)
    {
        super.onFormatDefinitionUpdated(format);

        if (this.liveFormatDef != null)
        {
            this.formatDefinition = this.liveFormatDef.getFormatDefinition();
        }
    }

    public synchronized void onTimeZoneChange(LiveChartState lcs)
    {
        this.timeZone = lcs.getTimeZone();
    }

    public void onSymbolChange(LiveChartState lcs)
    {
    }

    public void onPortfolioChange(LiveChartState lcs)
    {
    }

    public void onParameterChanged(LiveChartState lcs, String parName, String oldValue, String newValue)
    {
    }

    public final DateTime toExchangeTime(long time)
    {
        DateTime exchangeTime = null;
        exchangeTime = new DateTime(time);
        // Example: with timeZone 1, no provider and utcOffsetMinutes -300, the time moves by -300
        // * 60 * 1000 = -18,000,000 ms. Any other timeZone value returns the input time unchanged.
        if (this.timeZone == 0)
        {
            exchangeTime.setTo(time + TimeSalesUtil.getZoneOffset(exchangeTime));
        }
        else if (this.timeZone == 1)
        {
            if (this.symbolInfoProvider != null)
            {
                // The provider's GMT offset plus its session index at this time are treated as
                // minutes and converted to milliseconds.
                exchangeTime.setTo(
                    time +
                    (this.symbolInfoProvider.getGMTOffset() + this.symbolInfoProvider.getSessionIndexAt(exchangeTime)) *
                    60 * 1000);
            }
            else if (this.utcOffsetMinutes != Integer.MIN_VALUE)
            {
                exchangeTime.setTo(time + this.utcOffsetMinutes * 60 * 1000);
            }
        }

        return exchangeTime;
    }

    public final String formatPrice(double price, boolean forceTruncate)
    {
        return this.formatDefinition.formatValue(price, true, forceTruncate);
    }

    public FormatDefinition getFormatDefinition()
    {
        return this.formatDefinition;
    }

    public String getExchange()
    {
        // The exchange is read lazily once. A null read leaves the field null so the next call
        // tries again, and before start the method returns null.
        if ((this.exchange == null) && (this.activeRecord != null))
        {
            this.exchange = (String) this.activeRecord.readField(StandardActiveFields.exchange);
        }
        return this.exchange;
    }
}
