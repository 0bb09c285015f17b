package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.SpinnerNumberModel;

/**
 * Property panel for CycleTool: start date, bars per cycle, line and background colors, and
 * control line settings.
 */
final class CycleTool$MyPropertyPanel extends AnnotationPropertiesPanel
{
    private AnnotationPropertiesPanel.DateTimeComponent dateTimeComponent;
    private LCSpinner cycleNumberSpinner;
    private ColorPicker centerLineColorPicker;
    private ColorPicker cycleLinesColorPicker;
    private ColorPicker backColor1Picker;
    private LCCheckBox useBackColor1Box;
    private ColorPicker backColor2Picker;
    private LCCheckBox useBackColor2Box;
    private ColorPicker controlLineColorPicker;
    private LCSpinner controlLineWidthSpinner;
    private LCCheckBox controlLineVisibleBox;
    private CycleTool tool;

    CycleTool$MyPropertyPanel(CycleTool tool)
    {
        super(tool.getLayer());
        this.tool = tool;

        dateTimeComponent = new AnnotationPropertiesPanel.DateTimeComponent((DateTime) tool.startPoint.getDateTime());
        // SpinnerNumberModel throws IllegalArgumentException for an initial value outside 1..1440.
        // getCycleNumber clamps to that range.
        cycleNumberSpinner = new LCSpinner(new SpinnerNumberModel(tool.getCycleNumber(), 1, 1440, 1));
        centerLineColorPicker = new ColorPicker(tool.cycleLines.getCenterLineColor());
        cycleLinesColorPicker = new ColorPicker(tool.cycleLines.getCycleLinesColor());
        backColor1Picker = new ColorPicker(tool.background.getColor1());
        backColor2Picker = new ColorPicker(tool.background.getColor2());

        useBackColor1Box = new LCCheckBox(UiStrings.getString("comp.chart.pd.back1") + ':', tool.background.getUseColor1());
        useBackColor2Box = new LCCheckBox(UiStrings.getString("comp.chart.pd.back2") + ':', tool.background.getUseColor2());
        controlLineColorPicker = new ColorPicker(tool.controlLine.getColor());
        controlLineWidthSpinner = new LCSpinner(
                new SpinnerNumberModel(tool.controlLine.getWidth(), 1, 10, 1));
        controlLineVisibleBox = new LCCheckBox(UiStrings.getString("comp.chart.pd.dispcline"), tool.getControlLineVisible());

        addRow("cpoints", UiStrings.getString("comp.chart.pd.cpoints"));

        addGrid("cpoints", new Object[][]{
                    {
                        new LCLabel((dateOnly ? UiStrings.getWord("date") : UiStrings.getWord("datetime")) + ':'),
                        dateTimeComponent.getDateComponents(), dateTimeComponent.getTimeComponents()
                    }
                }, 0, 0, 1, 1, 0);

        addRow("lines", UiStrings.getString("comp.chart.pd.lines"));
        addFlowRow("lines", new Component[]{
                    new LCLabel(UiStrings.getString("comp.chart.pd.centcol") + ':'),
                    centerLineColorPicker
                }, 0, 0, 1, 1, 0, true);
        addFlowRow("lines", new Component[]{
                    new LCLabel(UiStrings.getString("comp.chart.pd.cyccol") + ':'),
                    cycleLinesColorPicker
                }, 0, 1, 1, 1, 0, true);

        addRow("back", UiStrings.getWord("background"));
        addFlowRow("back", new Component[]{
                    useBackColor1Box, backColor1Picker
                }, 0, 0, 1, 1, 0, true);
        addFlowRow("back", new Component[]{
                    useBackColor2Box, backColor2Picker
                }, 0, 1, 1, 1, 0, true);

        addRow("value", UiStrings.getString("comp.chart.pd.cycle"));
        addFlowRow("value", new Component[]{
                    new LCLabel(UiStrings.getString("comp.chart.pd.cycnum") + ':'),
                    cycleNumberSpinner
                }, 0, 0, 1, 1, 0, true);
        addLineRows(controlLineVisibleBox, controlLineColorPicker, controlLineWidthSpinner);
    }

    @Override
    public final ChartObjectPropertiesPanel.InvalideInputDetails validateInput()
    {
        // Only the date is checked.
        if (dateTimeComponent.getValue() == null)
            return new ChartObjectPropertiesPanel.InvalideInputDetails(UiStrings.getString("comp.chart.pd.invdv"), dateTimeComponent.dateField);
        else
            return null;
    }

    @Override
    public final void applyChanges()
    {
        // The start moves first, so setCycleNumber measures the cycle from the new start.
        tool.startPoint.setDateTimeAndValue(dateTimeComponent.getValue(), tool.startPoint.getValue());
        tool.setCycleNumber(
                ((Integer) cycleNumberSpinner.getValue()).intValue());
        tool.applyProperties(controlLineVisibleBox.isSelected(),
                (Integer) controlLineWidthSpinner.getValue(),
                controlLineColorPicker.getColor(), centerLineColorPicker.getColor(),
                cycleLinesColorPicker.getColor(), backColor1Picker.getColor(),
                backColor2Picker.getColor(), useBackColor1Box.isSelected(),
                useBackColor2Box.isSelected());
    }

    @Override
    protected final String getPropertiesFromInput()
    {
        // Same field order as CycleTool.getProperties. The date and cycle number are not included.
        return new StringBuilder().append(controlLineVisibleBox.isSelected()).append(',')
                .append((Integer) controlLineWidthSpinner.getValue()).append(',')
                .append(StringToColor.formatColor(controlLineColorPicker.getColor(), ';')).append(',')
                .append(StringToColor.formatColor(centerLineColorPicker.getColor(),
                        ';')).append(',')
                .append(StringToColor.formatColor(cycleLinesColorPicker.getColor(),
                        ';')).append(',')
                .append(StringToColor.formatColor(backColor1Picker.getColor(), ';')).append(',')
                .append(StringToColor.formatColor(backColor2Picker.getColor(), ';')).append(',')
                .append(useBackColor1Box.isSelected()).append(',').append(useBackColor2Box.isSelected())
                .toString();
    }

    @Override
    protected final void setPropertiesToInput(String value)
    {
        if (CommonUtils.isEmpty((Object) value))
            return;

        // The panel's current input values serve as the parse defaults.
        Object[] defaultProps = {controlLineVisibleBox.isSelected(), (Integer) controlLineWidthSpinner.getValue(), controlLineColorPicker.getColor(), centerLineColorPicker.getColor(), cycleLinesColorPicker.getColor(), backColor1Picker.getColor(), backColor2Picker.getColor(), useBackColor1Box.isSelected(), useBackColor2Box.isSelected()};

        Object[] props = ChartObjectPropertiesParser.parse(CycleTool.propertyClasses, value, defaultProps);

        controlLineVisibleBox.setSelected((Boolean) props[0]);
        controlLineWidthSpinner.getModel().setValue((Integer) props[1]);
        controlLineColorPicker.setColor((Color) props[2]);
        // The string carries no cycle number, so the spinner is refreshed from the tool.
        cycleNumberSpinner.getModel().setValue(tool.getCycleNumber());
        centerLineColorPicker.setColor((Color) props[3]);
        cycleLinesColorPicker.setColor((Color) props[4]);
        backColor1Picker.setColor((Color) props[5]);
        backColor2Picker.setColor((Color) props[6]);
        useBackColor1Box.setSelected((Boolean) props[7]);
        useBackColor2Box.setSelected((Boolean) props[8]);
    }
}
