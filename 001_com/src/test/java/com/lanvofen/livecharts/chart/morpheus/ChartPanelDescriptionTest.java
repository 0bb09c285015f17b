/*
 * Saves a ChartPanel's chart model to LCSessionProperties and restores it into a new panel,
 * checking that price levels and pane count survive. Also checks that a new panel has no current
 * view and that restoring an empty view adds no studies.
 */
package com.lanvofen.livecharts.chart.morpheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.PriceLevel;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlayFactory;
import com.lanvofen.util.struct.LCSessionProperties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A chart's description (panes, price levels, studies view) saved and restored through ChartPanel
 * and ChartModel, as the chart pad does it.
 */
public class ChartPanelDescriptionTest
{
    /**
     * Installs the underlay factory once, before any ChartPanel in this class is built.
     */
    @BeforeClass
    public static void underlay()
    {
        ChameleonPanel.setUnderlayFactory(new ChameleonPanelUnderlayFactory());
    }

    private static ChartPanel newPanel()
    {
        return new ChartPanel(Aggregation.daily, 1, null, null, false, null, false, false, 0, null);
    }

    @Test
    public void priceLevelsSurviveTheChartModelProperties()
    {
        ChartPanel saved = newPanel();
        // Levels are written in toFullString form and joined by ", ", the same form
        // describePriceLevels returns, so the two strings can be compared directly.
        String levels = new PriceLevel(101.5).toFullString() + ", " + new PriceLevel(99.25).toFullString();
        ChartPanel.addPriceLevelsToLayer(saved.getLayer(0), levels);
        assertEquals(levels, ChartPanel.describePriceLevels(saved.getLayer(0)));

        LCSessionProperties properties = saved.createChartModel().getProperties();

        ChartPanel restored = newPanel();
        // The restore loads and then applies the model, each time from a new ChartModel built on
        // the same properties.
        restored.loadChartModel(new ChartModel(properties));
        restored.applyChartModel(new ChartModel(properties));
        assertEquals(levels, ChartPanel.describePriceLevels(restored.getLayer(0)));
        assertEquals(restored.getPaneCount(), saved.getPaneCount());
    }

    @Test
    public void addPriceLevelsKeepsTheSavedPrices()
    {
        ChartPanel panel = newPanel();
        String levels = new PriceLevel(101.5).toFullString() + ", " + new PriceLevel(99.25).toFullString();
        panel.addPriceLevels(levels);
        assertEquals(levels, ChartPanel.describePriceLevels(panel.getLayer(0)));
    }

    @Test
    public void anEmptyViewIsNotSavedAndRestoringOneLeavesNoStudies()
    {
        ChartPanel panel = newPanel();
        // A new panel has no current view to save.
        assertNull(panel.getCurrentView());
        LCSessionProperties view = new LCSessionProperties();
        // A view with a count of 0 holds no studies.
        view.setInt("count", 0);
        panel.restoreCurrentView(view);
        assertEquals(0, panel.getStudies().length);
        assertTrue(panel.describeStudies(true).isEmpty());
    }
}
