/*
 * Hosts the shared trade ticket pad in a transparent panel with a three-pixel top margin. It
 * forwards theme refresh and session property get and set to the pad. The pad comes from a
 * singleton accessor given a "bamltrade" type property, and dispose tears down that shared
 * instance rather than only this panel.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.livecharts.common.MonsoonPanel;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;

import javax.swing.border.EmptyBorder;

public final class BamlStatusPanel extends MonsoonPanel
{
    private BamlTradeTicketPad tradePad;
    
    public BamlStatusPanel()
    {
        this.setLayout(new BorderLayout(0, 0));
        this.setOpaque(false);
        this.setBorder(new EmptyBorder(3, 0, 0, 0));

        this.tradePad = BamlTradeTicketPad.getInstance(new LCSessionProperties("type=bamltrade"));

        this.add(tradePad, BorderLayout.CENTER);
    }
    
    @Override
    public final void applyNewTheme()
    {
        this.tradePad.refreshChrome();
    }
    
    @Override
    public final LCSessionProperties getProperties()
    {
        return this.tradePad.getProperties();
    }

    @Override
    public final void setProperties(LCSessionProperties props)
    {
        this.tradePad.setProperties(props);
    }
    
    @Override
    public final void updateControls()
    {
    }
    
    final public void dispose()
    {
        BamlTradeTicketPad.disposeInstance();
    }
}
