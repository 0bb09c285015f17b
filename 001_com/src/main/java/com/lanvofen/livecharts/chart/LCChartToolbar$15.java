package com.lanvofen.livecharts.chart;

import com.lanvofen.livecharts.chart.morpheus.ChartDisplayProperties;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.util.Command;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

/**
 * Markers popup. There is one checkbox per item name that has a metadata plot, plus show-all and
 * hide-all entries.
 */
final class LCChartToolbar$15 implements ActionListener {
    final List items;
    private SmallButton button;
    private LCChartToolbar toolbar;

    LCChartToolbar$15(LCChartToolbar toolbar, List items, SmallButton button) {
        this.toolbar = toolbar;
        this.items = items;
        this.button = button;
    }

    public final void actionPerformed(ActionEvent event) {
        LCPopupMenu popup = new LCPopupMenu();
        final ChartPanel chartPanel = toolbar.chartPad.getChartPanel();
        final ChartDisplayProperties displayProperties = chartPanel.getProperties();

        for (int i = 0; i < items.size(); i++) {
            final String name = (String) items.get(i);
            final ChartDisplayProperties.MetadataPlotDisplayProperties markerProperties = displayProperties.findMetadataPlot(name);
            // Names with no metadata plot get no menu entry.
            if (markerProperties != null) {
                // The label key is built from the plot name, and the check state is the current
                // highlight flag.
                popup.addCheckboxMenuItem(LCChartToolbar.messages.getString("comp.chart.markers." + markerProperties.plotName), null, -1, markerProperties.highlighted, new Command() {
                    public final void execute() {
                        // Flips only this plot's highlight and redraws the data layers.
                        markerProperties.highlighted = !markerProperties.highlighted;
                        chartPanel.refreshRawDataLayers();
                    }
                });
            }
        }
        popup.addSeparator();
        popup.addMenuItem(LCChartToolbar.messages.getString("comp.chart.showallmarkers"), null, -1, new LCChartToolbar$15$2(this, displayProperties, chartPanel));
        popup.addMenuItem(LCChartToolbar.messages.getString("comp.chart.hideallmarkers"), null, -1, new LCChartToolbar$15$3(this, displayProperties, chartPanel));

        popup.show(button, 0, button.getHeight());
    }
}
