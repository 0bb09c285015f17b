package com.lanvofen.livecharts.chart;

import com.lanvofen.livecharts.chart.morpheus.ChartDisplayProperties;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.util.Command;

import java.util.Iterator;

/**
 * Highlights every named metadata plot that exists, then refreshes the layers once.
 */
final class LCChartToolbar$15$2 implements Command {
    private ChartDisplayProperties displayProperties;
    private ChartPanel panel;
    private LCChartToolbar$15 outer;

    LCChartToolbar$15$2(LCChartToolbar$15 outer, ChartDisplayProperties displayProperties, ChartPanel panel) {
        this.outer = outer;
        this.displayProperties = displayProperties;
        this.panel = panel;
    }

    public final void execute() {
        for (Iterator itr = outer.items.iterator(); itr.hasNext();) {
            String name = (String) itr.next();
            ChartDisplayProperties.MetadataPlotDisplayProperties md = displayProperties.findMetadataPlot(name);
            // Names without a metadata plot are skipped.
            if (md != null) {
                md.highlighted = true;
            }
        }
        // A single refresh after all flags are set, not one per plot.
        panel.refreshRawDataLayers();
    }
}
