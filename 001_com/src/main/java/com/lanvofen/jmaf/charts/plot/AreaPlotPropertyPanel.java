/*
 * Property panel for an AreaPlot: a colour picker seeded with the plot's colour and a combo of the
 * plot's available fields, laid out as two labelled rows of one panel named "main". The plot is
 * left untouched while the user edits. applyChanges then copies the colour first and the field
 * second into the plot.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;

import java.awt.Component;

final class AreaPlotPropertyPanel extends ChartObjectPropertiesPanel
{
    private LCComboBox fieldCombo;
    private AreaPlot plot;
    private ColorPicker colorPicker;

    /**
     * Changes made in the colour picker and field combo reach the plot only through applyChanges.
     */
    AreaPlotPropertyPanel(AreaPlot plot)
    {
        super();

        this.plot = plot;

        colorPicker = new ColorPicker(plot.getColor());
        fieldCombo = new LCComboBox(plot.getAvailableFields());

        // explicitly select the plot's current field in the combo
        fieldCombo.setSelectedItem(plot.field);
        // Shows up to 20 fields before the list has to scroll.
        fieldCombo.setMaximumRowCount(20);
        // The field combo is disabled when there is only one field to choose.
        fieldCombo.setEnabled(fieldCombo.getItemCount() > 1);

        createPanel("main", 0, 0, 1, 1);
        // Row 0 holds the colour and row 1 the field. Each label is the panel languageManager's
        // text for "Color" or the chart aspect key, followed by a colon.
        addFlowRow("main", new Component[]{new LCLabel(languageManager.translate("Color")
                        .concat(":")), colorPicker}, 0, 0, 1, 1, 0, true);
        addFlowRow("main", new Component[]{new LCLabel(languageManager.getString("comp.chart.pd.aspect")
                        .concat(":")), fieldCombo}, 0, 1, 1, 1, 0, true);
    }

    public final void applyChanges()
    {
        plot.setColor(colorPicker.getColor());
        // The plot's field is set to whatever the combo currently has selected.
        plot.setField((TimeSeriesField) fieldCombo.getSelectedItem());
    }

    @Override
    public final boolean canClose()
    {
        return false;
    }
}
