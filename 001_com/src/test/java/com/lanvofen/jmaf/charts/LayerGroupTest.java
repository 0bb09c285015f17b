/*
 * Builds a real ChartPanel and grows its first layer group to three layers by adding vertical
 * scales. It then checks that setPermutation brings back an order saved with getPermutation, even
 * after another layer move.
 */
package com.lanvofen.jmaf.charts;

import static org.junit.Assert.assertSame;

import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlayFactory;

import org.junit.Test;

/**
 * The layer order of a pane, saved with getPermutation, comes back after the user moved layers.
 */
public class LayerGroupTest
{
    @Test
    public void savedOrderIsRestoredAfterMovingALayerToTheTop()
    {
        // Installed before the ChartPanel is built. It is a static setting, so it stays in place
        // for every later test in the same run.
        ChameleonPanel.setUnderlayFactory(new ChameleonPanelUnderlayFactory());
        ChartPanel chart = new ChartPanel(Aggregation.daily, 1, null, null, false, null, false, false, 0, null);
        LayerGroup group = chart.getChartSpace().getLayerGroup(0);
        // Each added vertical scale adds one layer to the group. The loop stops at three whatever
        // number of layers the panel starts with.
        while (group.getNumLayers() < 3)
            chart.addVerticalScaleForGroup(group);
        Layer a = group.getLayer(0), b = group.getLayer(1), c = group.getLayer(2);
        group.moveLayerToTop(a);                  // B, C, A
        int[] saved = group.getPermutation();
        group.moveLayerToTop(b);                  // C, A, B
        group.setPermutation(saved);
        assertSame(b, group.getLayer(0));
        assertSame(c, group.getLayer(1));
        assertSame(a, group.getLayer(2));
    }
}
