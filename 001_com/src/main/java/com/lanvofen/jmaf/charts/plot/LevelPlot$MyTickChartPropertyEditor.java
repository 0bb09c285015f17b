package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCLabel;

import java.awt.Component;

/**
 * Colour chooser panel for tick chart.
 *
 */
final class LevelPlot$MyTickChartPropertyEditor extends ChartObjectPropertiesPanel {
    private static final LanguageManager uiStrings = LanguageManager.getInstance();


    private LevelPlot primaryPlot;
    private LevelPlot firstPlot;
    private LevelPlot secondPlot;

    private ColorPicker primaryColorPicker;
    private ColorPicker firstColorPicker;
    private ColorPicker secondColorPicker;

    LevelPlot$MyTickChartPropertyEditor(LevelPlot plot) {

        // Only created when isTickChart holds, so the owner is a RawDataLayerObject with
        // LevelPlots as its main plot and at indexes 0 and 1.
        RawDataLayerObject obj = (RawDataLayerObject) plot.getOwner();

        primaryPlot = (LevelPlot) obj.getPlot();
        firstPlot = (LevelPlot) obj.getPlots().get(0);
        secondPlot = (LevelPlot) obj.getPlots().get(1);

        // Pickers start from the current colours; the plots change only in applyChanges.
        primaryColorPicker = new ColorPicker(primaryPlot.getColor());
        firstColorPicker = new ColorPicker(firstPlot.getColor());
        secondColorPicker = new ColorPicker(secondPlot.getColor());

        {
            createPanel("main", 0, 0, 1, 1);

            // Rows 0, 1 and 2 of "main" hold the primary, first and second plot pickers.
            addFlowRow("main", new Component[]{
                new LCLabel(uiStrings.getString("comp.chart.ttc")),
                primaryColorPicker
            }, 0, 0, 1, 1, 0, true);

            addFlowRow("main", new Component[]{
                new LCLabel(uiStrings.getString("comp.chart.tbc")),
                firstColorPicker
            }, 0, 1, 1, 1, 0, true);

            addFlowRow("main", new Component[]{
                new LCLabel(uiStrings.getString("comp.chart.tac")),
                secondColorPicker
            }, 0, 2, 1, 1, 0, true);
        }
    }

    /**
     * All three colours are written back, including unchanged ones.
     */
    public final void applyChanges() {

        primaryPlot.setColor(primaryColorPicker.getColor());
        firstPlot.setColor(firstColorPicker.getColor());
        secondPlot.setColor(secondColorPicker.getColor());
    }

    @Override
    public final boolean canClose() {
        return false;
    }
}
