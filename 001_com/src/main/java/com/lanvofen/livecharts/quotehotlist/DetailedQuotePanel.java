/*
 * Shows the detailed quote of one symbol inside the quote hot list pad by placing a
 * DetailedQuoteSimplePanel in the center of this panel. Colors go in one direction only.
 * setProperties(QuoteHotListProperties) copies the hot list's colors and font into the inner
 * panel's properties, and getProperties saves the inner panel's settings with those color and font
 * keys removed. Session properties, the symbol and the Black-Scholes settings are passed to the
 * inner panel. One mouse listener from createMouseListener is attached to both this panel and the
 * inner panel, so clicks on either one reach the same handler.
 */
package com.lanvofen.livecharts.quotehotlist;

import com.lanvofen.jmaf.blackscholes.BlackScholesSettings;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteProperties;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteSimplePanel;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;

public final class DetailedQuotePanel extends QuoteHotListPanel
{
    /**
     * The inner panel that does the display; most methods below forward to it.
     */
    DetailedQuoteSimplePanel simplePanel;

    public DetailedQuotePanel(QuoteHotListPad padParent)
    {
        super(padParent);
        this.simplePanel = new DetailedQuoteSimplePanel();
        // A minimum width of zero lets the layout shrink the panel horizontally, while the height
        // stays at 20 or more.
        simplePanel.setMinimumSize(new Dimension(0, 20));
        simplePanel.getDetailedQuoteProperties().headerType = 1;

        final MouseListener mouseListener = createMouseListener();

        addMouseListener(mouseListener);
        simplePanel.addMouseListener(mouseListener);

        add(simplePanel, BorderLayout.CENTER);
    }

    @Override
    protected void populatePopupMenu(final LCPopupMenu popupMenu, final MouseEvent event)
    {
        // Menu entries come entirely from the inner panel; the middle argument is passed as null.
        simplePanel.populatePopupMenu(popupMenu, null, event);
    }

    @Override
    protected int getPopUpTabIndex()
    {
        // Fixed tab index handed back to the superclass for this panel type; HotListPanel returns
        // 1.
        return 2;
    }

    /**
     * save properties
     */
    @Override
    public LCSessionProperties getProperties()
    {
        // A new set is built on each call, so the caller gets its own copy to keep or change.
        final LCSessionProperties lcSessionProperties = new LCSessionProperties();
        simplePanel.saveProperties(lcSessionProperties);

        // color and font settings are not stored with this panel
        lcSessionProperties.remove("background");
        lcSessionProperties.remove("foreground");
        lcSessionProperties.remove("font");
        lcSessionProperties.remove("selectbg");
        lcSessionProperties.remove("selectfg");
        lcSessionProperties.remove("gridcolor");
        return lcSessionProperties;
    }

    @Override
    public void setProperties(QuoteHotListProperties hotListProperties)
    {
        // Assigns references, so the inner panel shares the hot list's color and font objects;
        // nothing here triggers a repaint.
        DetailedQuoteProperties quoteProps = simplePanel.getDetailedQuoteProperties();

        quoteProps.background = hotListProperties.background;
        quoteProps.foreground = hotListProperties.foreground;
        quoteProps.font = hotListProperties.font;

        quoteProps.selectBg = hotListProperties.selectionBackground;
        quoteProps.selectFg = hotListProperties.selectionForeground;
        quoteProps.gridColor = hotListProperties.gridColor;
    }

    @Override
    public void setProperties(final LCSessionProperties properties)
    {
        simplePanel.setProperties(properties);
    }

    @Override
    public JTable getTable()
    {
        // No table backs this panel, so callers of getTable must handle null.
        return null;
    }

    public DetailedQuoteProperties getDetailedQuoteProperties()
    {
        return simplePanel.getDetailedQuoteProperties();
    }

    public BlackScholesSettings getBlackScholesSettings()
    {
        return simplePanel.getBlackScholesSettings();
    }

    public void setSymbol(String symbol)
    {
        simplePanel.setSymbol(symbol);
    }
}
