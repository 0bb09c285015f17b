/*
 * Builds an edit panel for one HorizontalLine with four inputs in two titled groups: the owner's
 * price, formatted by the vertical scale's format definition, and the line's colour, line type and
 * label text. validateInput rejects a price that does not parse. applyChanges writes all four
 * inputs back to the owner and plot. The style string methods read and write only colour and line
 * type, in the same comma form that PriceLevel.getProperties and setProperties use.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.plot.LineType;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

final class MyPropertyPanel extends ChartObjectPropertiesPanel
{
    private FormatDefinition formatDefinition;
    private LCTextField valueField;
    private LCTextField textField;
    private ColorPicker colorPicker;
    private LCComboBox lineTypeBox;
    private HorizontalLine line;

    MyPropertyPanel(final HorizontalLine line)
    {
        super();
        this.line = line;
        // The same format definition formats the price here and parses it in validateInput and
        // applyChanges, so the shown text and the parsed text agree.
        formatDefinition = line.getLayer().getVerticalScale().getFormatDefinition().getFormatDefinition();
        valueField = new LCTextField(formatDefinition.format(line.owner.getValue()), 10);
        textField = new LCTextField(line.plot.getText(), 40);
        colorPicker = new ColorPicker(line.plot.getColor());
        // The box lists every line type, and the next line preselects the plot's current one.
        lineTypeBox = new LCComboBox(LineType.getAllLineTypes());
        lineTypeBox.setSelectedItem(line.plot.getLineType());

        Component[] comps;
        // The "price" group sits at grid row 0 and the line-style group "text" at row 1; the rows
        // inside "text" are numbered 0 to 2.
        addTitledPanel("price", languageManager.getCommonText("price"), 0, 0, 1, 1);

        comps = new Component[] { new LCLabel(languageManager.getCommonText("value").concat(":")), valueField };
        addFlowRow("price", comps, 0, 0, 1, 1, 0, true);

        addTitledPanel("text", languageManager.getText("comp.chart.pd.line"), 0, 1, 1, 1);

        comps = new Component[] { new LCLabel(languageManager.getCommonText("color").concat(":")), colorPicker };
        addFlowRow("text", comps, 0, 0, 1, 1, 0, true);

        comps = new Component[] { new LCLabel(languageManager.getCommonText("plot").concat(":")), lineTypeBox };
        addFlowRow("text", comps, 0, 1, 1, 1, 0, true);

        comps = new Component[] { new LCLabel(languageManager.getCommonText("text").concat(":")), textField };
        addFlowRow("text", comps, 0, 2, 1, 1, 0, true);
    }

    @Override
    public final InvalideInputDetails validateInput()
    {
        InvalideInputDetails invalidInput = null;

        // NaN is the parse default, so any text that does not parse as a price is reported as
        // invalid input.
        double v1 = formatDefinition.parseWithDefault(valueField.getText(), true, Double.NaN);

        if (Double.isNaN(v1))
            invalidInput = new InvalideInputDetails(languageManager.getText("comp.chart.pd.invpv"), textField);

        return invalidInput;
    }

    @Override
    public final void applyChanges()
    {
        // The current value is the fallback, so unparseable text keeps the old price; the owner's
        // setValue also moves the plot to the new price.
        line.owner.setValue(formatDefinition.parseWithDefault(valueField.getText(), true, line.owner.value));
        line.plot.setText(textField.getText());
        line.plot.setColor(colorPicker.getColor());
        line.plot.setLineType((LineType) lineTypeBox.getSelectedItem());
    }

    @Override
    protected final String getPropertiesFromInput()
    {
        StringBuilder result = new StringBuilder();
        // The colour's parts are joined by ';' so that they do not clash with the comma that
        // separates the colour from the line type, matching the order of
        // PriceLevel.styleParamTypes.
        result.append(StringToColor.formatColor(colorPicker.getColor(), ';')).append(',');
        result.append(((LineType)lineTypeBox.getSelectedItem()).getType());
        return result.toString();
    }

    @Override
    protected final void setPropertiesToInput(String properties)
    {
        // A null or empty string leaves the colour and line type inputs unchanged.
        if (CommonUtils.isEmpty((Object) properties))
            return;

        // The current picker colour and selected type are the defaults for any missing part, and
        // the next lines fall back to SOLID for an unknown type name.
        Object[] newProps = ChartObjectPropertiesParser.parseWithDefaults(PriceLevel.styleParamTypes, properties, new Object[]{colorPicker.getColor(), ((LineType) lineTypeBox.getSelectedItem()).getType()});

        colorPicker.setColor((Color) newProps[0]);
        lineTypeBox.setSelectedItem(LineType.fromType((String) newProps[1], LineType.SOLID));
    }
}
