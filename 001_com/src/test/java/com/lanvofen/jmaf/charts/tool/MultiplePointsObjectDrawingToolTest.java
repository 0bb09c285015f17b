/*
 * Installs a MultiplePointsObjectDrawingTool in the ChartSpace of a daily ChartPanel and paints
 * the first layer group through it onto a small image. The test passes when that paint call throws
 * nothing.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.util.ObjectFactory;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlayFactory;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The inherited paint of a layer group works with the multiple points tool's own subtools.
 */
public class MultiplePointsObjectDrawingToolTest
{
    @Test
    public void paintingALayerGroupWithTheToolInstalledDoesNotFail()
    {
        ChameleonPanel.setUnderlayFactory(new ChameleonPanelUnderlayFactory());
        ChartSpace space = new ChartPanel(Aggregation.daily, 1, null, null, false, null, false, false, 0, null).getChartSpace();
        // The factory is given null and nothing here asks it for an object.
        MultiplePointsObjectDrawingTool tool = new MultiplePointsObjectDrawingTool("fibext", null, new ObjectFactory(null));
        space.setChartTool(tool);
        // Layer group 0 is the chart's own first group, painted on a 10 by 10 RGB image's
        // Graphics.
        tool.paintLayerGroup(space.getLayerGroup(0), new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
    }
}
