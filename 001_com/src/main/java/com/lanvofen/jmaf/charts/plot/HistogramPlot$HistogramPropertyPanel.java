package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;

import java.awt.Component;

/**
 * Property editor for a histogram plot's colors, field and previous-close setting.
 */
final class HistogramPlot$HistogramPropertyPanel extends ChartObjectPropertiesPanel
{
    /**
     * Builds a single "main" panel with five rows: base color, up color, down color, field and the
     * previous-close checkbox. Each control starts from the plot's current value.
     */
    HistogramPlot$HistogramPropertyPanel(HistogramPlot plot)
    {
        super();
        this.plot = plot;
        colorPicker = new ColorPicker(plot.getColor());
        upColorPicker = new ColorPicker(plot.getUpColor());
        downColorPicker = new ColorPicker(plot.getDownColor());
        fieldComboBox = new LCComboBox(plot.getAvailableFields());
        fieldComboBox.setSelectedItem(plot.field);
        usePrevCloseCheckBox = new LCCheckBox(UiStrings.getString("comp.chart.pd.usepc"), plot.getUsingPrevClose());
        String s = "main";
        createPanel(s, 0, 0, 1, 1);
        addFlowRow(s, new Component[] {
            new LCLabel(UiStrings.getString("comp.chart.pd.dcol").concat(":")), colorPicker
        }, 0, 0, 1, 1, 0, true);
        addFlowRow(s, new Component[] {
            new LCLabel(UiStrings.getString("comp.chart.pd.ucolor")), upColorPicker
        }, 0, 1, 1, 1, 0, true);
        addFlowRow(s, new Component[] {
            new LCLabel(UiStrings.getString("comp.chart.pd.dcolor").concat(":")), downColorPicker
        }, 0, 2, 1, 1, 0, true);
        addFlowRow(s, new Component[] {
            new LCLabel(UiStrings.getString("comp.chart.pd.aspect").concat(":")), fieldComboBox
        }, 0, 3, 1, 1, 0, true);
        addComponentRowAligned(s, new Component[] {
            usePrevCloseCheckBox
        }, 0, 4, 1, 1, 0);
    }

    public final void applyChanges()
    {
        // All five values are written back on every apply. The color setters skip unchanged
        // values, but setUsingPrevClose refreshes the layer regardless.
        plot.setColor(colorPicker.getColor());
        plot.setUpColor(upColorPicker.getColor());
        plot.setDownColor(downColorPicker.getColor());
        plot.setField((TimeSeriesField)fieldComboBox.getSelectedItem());
        plot.setUsingPrevClose(usePrevCloseCheckBox.isSelected());
    }

    @Override
    public final boolean canClose()
    {
        return false;
    }

    private ColorPicker colorPicker;
    private ColorPicker upColorPicker;
    private ColorPicker downColorPicker;
    private LCComboBox fieldComboBox;
    private LCCheckBox usePrevCloseCheckBox;
    private HistogramPlot plot;
}
