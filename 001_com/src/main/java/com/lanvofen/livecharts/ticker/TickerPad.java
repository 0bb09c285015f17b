/*
 * Hosts a ticker as a pad with no title bar, no border, no link and no properties dialog. The
 * pad's lifecycle steps call into the ticker before handing off to the superclass: refresh on
 * dispose and commit on hibernate. Reset runs only after a successful activate. Saved properties
 * hold the pad's id and type, followed by the ticker's own properties.
 */
package com.lanvofen.livecharts.ticker;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;

public abstract class TickerPad extends LCPad {

    private Ticker ticker;

    public TickerPad (LiveChartState liveChartState,
                      String padId, LCSessionProperties props)
    {
        super (liveChartState, padId, props);
        showTitle = false;
        linked = false;

        // createTicker runs inside the constructor, after the superclass is built but before
        // subclass fields are initialized.
        ticker = createTicker (props);

        titlebarPanel.setVisible (false);
        setBorder (null);

        add (ticker, BorderLayout.CENTER);
    }

    public abstract Ticker createTicker (LCSessionProperties props);

    public boolean isLinkable()
    {
        return false;
    }

    @Override
    public final void showProperties()
    {
    }

    @Override
    public final void dispose()
    {
        ticker.refresh();
        super.dispose();
    }

    @Override
    public final void hibernate()
    {
        ticker.commit();
        super.hibernate();
    }

    @Override
    public final boolean activate()
    {
        // If the superclass refuses activation, the ticker is not reset.
        if (!super.activate())
            return false;
        ticker.reset();
        return true;
    }

    public LCSessionProperties getProperties()
    {
        // Builds a new property set each call: id and type first, then everything the ticker
        // reports is added.
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty ("id", padId);
        props.setProperty ("type", getType());
        props.addAll (ticker.getProperties());
        return props;
    }

    public void setProperties (LCSessionProperties props)
    {
        ticker.setProperties (props);
    }

}
