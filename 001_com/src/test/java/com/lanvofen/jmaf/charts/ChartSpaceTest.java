/*
 * Builds a daily ChartPanel, takes its ChartSpace and switches chart tools while checking the
 * cursor tracking setting. A manipulation tool with tracking 2 is replaced by a text tool, which
 * must read 0, and reinstalling a manipulation tool must bring back the earlier 2.
 */
package com.lanvofen.jmaf.charts;

import static org.junit.Assert.assertEquals;

import com.lanvofen.jmaf.charts.tool.ManipulationTool;
import com.lanvofen.jmaf.charts.tool.TextTool;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlayFactory;

import org.junit.Test;

/**
 * An inactive chart tool hides the tracking cursor, and an active one brings it back.
 */
public class ChartSpaceTest
{
    @Test
    public void installingAnInactiveToolHidesTheTrackingCursor()
    {
        // The underlay factory is installed before the chart panel is built.
        ChameleonPanel.setUnderlayFactory(new ChameleonPanelUnderlayFactory());
        ChartSpace space = new ChartPanel(Aggregation.daily, 1, null, null, false, null, false, false, 0, null).getChartSpace();
        space.setChartTool(new ManipulationTool("manipulate"));
        space.setCursorTracking(2);
        space.setChartTool(new TextTool("text"));
        assertEquals(0, space.getCursorTracking());
        space.setChartTool(new ManipulationTool("manipulate"));
        // The 2 is back although nothing set it again, so the earlier value is kept while the text
        // tool is installed.
        assertEquals(2, space.getCursorTracking());
    }
}
