package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCLabel;

import java.awt.Component;

/**
 * Tick-chart editor with one colour picker each for the owner's main plot and for its plots 0 and
 * 1, whichever of them was opened.
 */
final class CirclePlot$MyTickChartPropertyEditor extends ChartObjectPropertiesPanel
{

    private CirclePlot mainPlot;
    private CirclePlot firstPlot;
    private CirclePlot secondPlot;

    private ColorPicker mainColorPicker;
    private ColorPicker firstColorPicker;
    private ColorPicker secondColorPicker;

    /**
     * Requires the owner to be a RawDataLayerObject holding at least two plots, all of them
     * CirclePlot; otherwise a cast or a get call throws.
     */
    CirclePlot$MyTickChartPropertyEditor(CirclePlot circleplot)
    {
        RawDataLayerObject dataLayer = (RawDataLayerObject) circleplot.getOwner();
        mainPlot = (CirclePlot) dataLayer.getPlot();
        firstPlot = (CirclePlot) dataLayer.getPlots().get(0);
        secondPlot = (CirclePlot) dataLayer.getPlots().get(1);
        mainColorPicker = new ColorPicker(mainPlot.getColor());
        firstColorPicker = new ColorPicker(firstPlot.getColor());
        secondColorPicker = new ColorPicker(secondPlot.getColor());
        createPanel("main", 0, 0, 1, 1);
        // Rows are placed at grid rows 0, 1 and 2, in this order.
        addFlowRow("main", new Component[] {
                new LCLabel(UiStrings.getText("comp.chart.ttc")), mainColorPicker
            }, 0, 0, 1, 1, 0, true);

        addFlowRow("main", new Component[] {
                new LCLabel(UiStrings.getText("comp.chart.tbc")), firstColorPicker
            }, 0, 1, 1, 1, 0, true);

        addFlowRow("main", new Component[] {
                new LCLabel(UiStrings.getText("comp.chart.tac")), secondColorPicker
            }, 0, 2, 1, 1, 0, true);
    }

    /**
     * Only colours are written back; the plotted fields are left unchanged.
     */
    public final void applyChanges()
    {
        mainPlot.setColor(mainColorPicker.getColor());
        firstPlot.setColor(firstColorPicker.getColor());
        secondPlot.setColor(secondColorPicker.getColor());
    }

    @Override
    public final boolean canClose() {
        return false;
    }
}
