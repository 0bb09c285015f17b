/*
 * Draws a small status icon for a WaterfallProvider and shows the provider's status text as a
 * tooltip. paint maps the status code to an image each time it runs, and refreshTooltip must be
 * called to update the tooltip text.
 */
package com.lanvofen.livecharts.waterfall;

import com.lanvofen.jmaf.waterfall.WaterfallProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public final class WaterfallSmallStatusPanel extends JPanel {
    private WaterfallProvider provider;
    
    public WaterfallSmallStatusPanel() {
        setOpaque(false);
    }
    
    /**
     * Sets the waterfall provider.
     */
    public final void setWaterfallProvider(WaterfallProvider prov) {
        provider = prov;
    } 
    
    @Override
    public final Dimension getPreferredSize() {
        // The size is fixed at 5 by 16 pixels whatever the status is.
        return new Dimension(5, 16);
    }
    
    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        if (g != null && provider != null) {
			int status = provider.getStatus();
			// Codes below 100 are drawn by GuiUtil. The codes 100 to 103 each map to one small
			// image. Any other code of 100 or more draws nothing.
			if (status < 100) {
                GuiUtil.drawStatusIcon(g, 0, 0, status, this);
            } else {
            	if (status == 103)
            		g.drawImage(ResourceManager.statusDownOkSmallImage, 0, 0, this);
				else if (status == 100)
            		g.drawImage(ResourceManager.statusErrDownSmallImage, 0, 0, this);
            	else if (status == 102)
            		g.drawImage(ResourceManager.statusAllSmallImage, 0, 0, this);
            	else if (status == 101)
            		g.drawImage(ResourceManager.statusErrOkSmallImage, 0, 0, this);
            }
        }
    }
    
    /**
     * Updates the tooltip from the provider's status description and repaints.
     */
    public final void refreshTooltip() {
        // With no provider set, the tooltip is cleared to null.
        String tipText = null;
        if (provider != null) {
            tipText = provider.getStatusDescription().toString();
        }
        setToolTipText(tipText);
        repaint();
    }
}
