/*
 * Shows the current aggregation as a one-line label over the chart space's shared background. It
 * repaints through a properties listener whenever the chart properties change. Both on-screen
 * paint and render(rc) go through paintLabel, so screen and print output match.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Horizontal panel. Displays the aggregation.
 */
public final class AggregationInfo extends ChameleonPanel {

    /** language */
    private static LanguageManager language = LanguageManager.getInstance();

    /** Owner chart space */
    private final ChartSpace chartSpace;

    /**
     * Constructor
     * @param owner chart space
     */
    public AggregationInfo(ChartSpace owner) {
        this.chartSpace = owner;
        // Without this listener the label would keep showing the old aggregation after the chart
        // properties change.
        owner.getChartProperties().addListener(new MyChartPropertiesListener(this));
        setCursor(Cursor.getDefaultCursor());
    }

    @Override
    public final void paint(Graphics g) {
        // On screen, printing and printer-friendly are both false, so the normal foreground color
        // is used.
        paintLabel(new BaseRenderingContext(g, getSize(), false, false));
    }

    private void paintLabel(RenderingContext rc) {
        Graphics g = rc.getGraphics();

        // Paint shared chart space background
        chartSpace.getBackgroundPainter().paint(g, getRealPanel(), chartSpace, rc);

        // Paint aggregation text
        Aggregation agg = chartSpace.getChartProperties().getAggregation();

        String aggregationText = "";

        if(agg == Aggregation.tick) {
            aggregationText = language.getCommonText("tick"); //$NON-NLS-1$
        } else if(agg == Aggregation.intraday) {
            // Intraday shows the minute count from the chart properties followed by the localized
            // short unit, for example 5 becomes "5" plus a space and that unit.
            aggregationText = "" + chartSpace.getChartProperties().getIntradayAggregation() + " " + language.getCommonText("minutesshort"); //$NON-NLS-1$ //$NON-NLS-2$
        }else if(agg == Aggregation.daily) {
            aggregationText = language.getCommonText("daily"); //$NON-NLS-1$
        }else if(agg == Aggregation.weekly) {
            aggregationText = language.getCommonText("weekly"); //$NON-NLS-1$
        }else if(agg == Aggregation.monthly) {
            aggregationText = language.getCommonText("monthly"); //$NON-NLS-1$
        } else {
            // An unknown aggregation leaves the label text at its initial value and only fails the
            // assertion when asserts are enabled.
            if (Debug.assertsEnabled) {
                Debug.assertTrue(false);
            }
        }

        Graphics2D g2d = (Graphics2D) g;
        Object rh = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        GuiUtil.setActiveTextAntialiasing(g2d);
        g2d.setColor(rc.isPrinting() && rc.isPrinterFriendly() ? PrintUtils.black : getForeground());
        // The text starts 5 pixels from the left, and its baseline is placed at ascent plus 2, so
        // the glyph tops sit about 2 pixels below the panel's top edge.
        g2d.drawString(aggregationText, 5, g2d.getFontMetrics().getAscent() + 2);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, rh);
    }

    /**
     * Renders the Aggregation Info
     * @param rc The rendering context
     */
    public final void render(RenderingContext rc) {
        paintLabel(rc);
    }

}
