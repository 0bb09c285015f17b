/*
 * Wraps a ratings research model and the flags panel that displays it, forwarding symbol changes,
 * refreshes, background painting, repaint targets and printer-friendly settings to the panel or
 * the model. The constructor builds the model from the session and properties first, then builds
 * the panel over that model.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.defaultproperties.DefaultProperties;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.cobrand.baml.ratings.RatingsResearchFlagsPanel;
import com.lanvofen.livecharts.cobrand.baml.ratings.RatingsResearchModel;
import com.lanvofen.livecharts.cobrand.baml.ratings.RatingsResearchProperties;
import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ExternalDataPanel implements PrinterFriendlyComponent {

    public ExternalDataPanel(Session session, DefaultProperties props, boolean duringSessionCreation) {
        // The properties must be RatingsResearchProperties; any other DefaultProperties fails this
        // cast with a ClassCastException.
        this.props = (RatingsResearchProperties) props;
        model = new RatingsResearchModel(session, this.props, duringSessionCreation);
        flagsPanel = new RatingsResearchFlagsPanel(model, this.props);
    }

    public void setSymbol(String symbol) {
        model.setSymbol(symbol);
    }

    public JPanel getPanel() {
        return flagsPanel;
    }

    public void paintFlags(Graphics g, int x, int y, int w, int h, boolean forPrinting) {
        flagsPanel.fillBackground(g, x, y, w, h, forPrinting);
    }

    public void refresh() {
        flagsPanel.refreshData();
    }

    public void addComponent(JComponent component) {
        flagsPanel.setRepaintTarget(component);
    }

    public void removeComponent(JComponent component) {
        flagsPanel.clearRepaintTarget(component);
    }

    public void setUseParentBackground(boolean useParentBackground) {
        flagsPanel.setUseParentBackground(useParentBackground);
    }

    public boolean isUseParentBackground() {
        return flagsPanel.isUseParentBackground();
    }

    public void setPrinterFriendly(boolean printerFriendly) {
        flagsPanel.setPrinterFriendly(printerFriendly);
    }

    public boolean isPrinterFriendly() {
        return flagsPanel.isPrinterFriendly();
    }

    /**
     * These fields are public, so callers can replace them or set them to null; getSize guards
     * against a null panel.
     */
    public RatingsResearchProperties props;
    public RatingsResearchModel model;
    public RatingsResearchFlagsPanel flagsPanel;

    public Dimension getSize()
    {
        // Returns an empty 0 by 0 size when no panel exists.
        if(flagsPanel!=null)
           return flagsPanel.getSize();
        else return new Dimension(0, 0);
    }
}
