package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.SpinnerNumberModel;

/**
 * Property panel for one FibonacciExtension. Per-line controls are arrays indexed like percents
 * and lineObjects.
 */
final class FibonacciExtension$MyPropertyPanel extends ThreePointAnnotation.ThreePointAnnotationPropertyPanel
{

    /**
     * Text that does not parse falls back to the current percent. Visibilities are applied before
     * percents, and widths and colors are set straight on the line objects.
     */
    @Override
    public final void applyChanges()
    {
        super.applyChanges();
        boolean visibilities[] = new boolean[extension.percents.length];
        double percentValues[] = new double[extension.percents.length];
        for(int i = 0; i < extension.percents.length; i++)
        {
            visibilities[i] = lineCheckBoxes[i].isSelected();
            percentValues[i] = CommonUtils.toDouble(percentFields[i].getText(), extension.percents[i], true);
        }

        extension.setLineVisibilities(visibilities);
        extension.setPercents(percentValues);
        for(int j = 0; j < extension.lineObjects.length; j++)
        {
            extension.lineObjects[j].setColor(lineColorPickers[j].getColor());
            extension.lineObjects[j].setWidth(((Integer)lineWidthSpinners[j].getValue()).intValue());
        }

        extension.setControlLine1Visible(controlLine1Check.isSelected());
        extension.controlLine1.setColor(controlLine1Color.getColor());
        extension.controlLine1.setWidth(((Integer)controlLine1Width.getValue()).intValue());
        extension.setControlLine2Visible(controlLine2Check.isSelected());
        extension.controlLine2.setColor(controlLine2Color.getColor());
        extension.controlLine2.setWidth(((Integer)controlLine2Width.getValue()).intValue());
        extension.setDisplayPercents(displayPercentsCheck.isSelected());
        extension.setDisplayPrices(displayPricesCheck.isSelected());
        extension.setExtendRetracementsForever(extendForeverButton.isSelected());
        extension.setExtendRetracementsFactor(((Integer)extendFactorSpinner.getValue()).intValue());
    }

    /**
     * Returns null when every percent field is acceptable. Otherwise it returns the first
     * offending field.
     */
    @Override
    protected final ChartObjectPropertiesPanel.InvalideInputDetails onAction()
    {
        for(int i = 0; i < extension.percents.length; i++)
        {
            double d;
            // The parse fallback -1000000 lies outside the range, so unparseable text is reported
            // as invalid. Accepted values are -1000 to 1000 inclusive.
            if((d = CommonUtils.toDouble(percentFields[i].getText(), -1000000D, true)) < -1000D || d > 1000D)
            {
                return new ChartObjectPropertiesPanel.InvalideInputDetails(languageManager.getString("comp.chart.pd.invper"), percentFields[i]);
            }
        }

        return null;
    }

    /**
     * Produces the same 42-field layout as FibonacciExtension.getProperties, so either string can
     * be fed to setProperties or setPropertiesToInput.
     */
    @Override
    protected final String getPropertiesFromInput()
    {
        StringBuilder sb;
        (sb = new StringBuilder()).append(controlLine1Check.isSelected()).append(',').append(((Integer)controlLine1Width.getValue()).intValue()).append(',').append(StringToColor.formatColor(controlLine1Color.getColor(), ';')).append(',').append(controlLine2Check.isSelected()).append(',').append(((Integer)controlLine2Width.getValue()).intValue()).append(',').append(StringToColor.formatColor(controlLine2Color.getColor(), ';')).append(',').append(displayPercentsCheck.isSelected()).append(',').append(displayPricesCheck.isSelected()).append(',').append(extendForeverButton.isSelected()).append(',').append(((Integer)extendFactorSpinner.getValue()).intValue());
        for(int i = 0; i < extension.lineObjects.length; i++)
        {
            sb.append(',').append(lineCheckBoxes[i].isSelected());
        }

        for(int j = 0; j < extension.lineObjects.length; j++)
        {
            sb.append(',').append(CommonUtils.toDouble(percentFields[j].getText(), extension.percents[j], true));
        }

        for(int k = 0; k < extension.lineObjects.length; k++)
        {
            sb.append(',').append(((Integer)lineWidthSpinners[k].getValue()).intValue());
        }

        for(int l = 0; l < extension.lineObjects.length; l++)
        {
            sb.append(',').append(StringToColor.formatColor(lineColorPickers[l].getColor(), ';'));
        }

        return sb.toString();
    }

    /**
     * Parsed indexes follow the propertyTypes2 layout: 0-9 for the leading fields, then offsets
     * 10, 18, 26 and 34 for the per-line blocks.
     */
    @Override
    public final void setPropertiesToInput(String s)
    {
        if(CommonUtils.isEmpty(s))
        {
            return;
        }
        Object values[] = new Object[FibonacciExtension.propertyTypes2.length];
        int i = 0;
        values[i++] = controlLine1Check.isSelected();
        values[i++] = ((Integer)controlLine1Width.getValue()).intValue();
        values[i++] = controlLine1Color.getColor();
        values[i++] = controlLine2Check.isSelected();
        values[i++] = ((Integer)controlLine2Width.getValue()).intValue();
        values[i++] = controlLine2Color.getColor();
        values[i++] = displayPercentsCheck.isSelected();
        values[i++] = displayPricesCheck.isSelected();
        values[i++] = extendForeverButton.isSelected();
        values[i++] = ((Integer)extendFactorSpinner.getValue()).intValue();
        for(int j = 0; j < extension.percents.length; j++)
        {
            values[i++] = lineCheckBoxes[j].isSelected();
        }

        for(int k = 0; k < extension.percents.length; k++)
        {
            values[i++] = CommonUtils.toDouble(percentFields[k].getText(), extension.percents[k], true);
        }

        for(int l = 0; l < extension.percents.length; l++)
        {
            values[i++] = ((Integer)lineWidthSpinners[l].getValue()).intValue();
        }

        for(int i1 = 0; i1 < extension.percents.length; i1++)
        {
            values[i++] = lineColorPickers[i1].getColor();
        }

        Object parsed[] = ChartObjectPropertiesParser.parseValues(FibonacciExtension.propertyTypes2, s);
        controlLine1Check.setSelected(((Boolean)parsed[0]).booleanValue());
        controlLine1Width.getModel().setValue((Integer)parsed[1]);
        controlLine1Color.setColor((Color)parsed[2]);
        controlLine2Check.setSelected(((Boolean)parsed[3]).booleanValue());
        controlLine2Width.getModel().setValue((Integer)parsed[4]);
        controlLine2Color.setColor((Color)parsed[5]);
        displayPercentsCheck.setSelected(((Boolean)parsed[6]).booleanValue());
        displayPricesCheck.setSelected(((Boolean)parsed[7]).booleanValue());
        extendForeverButton.setSelected(((Boolean)parsed[8]).booleanValue());
        extendFactorSpinner.getModel().setValue((Integer)parsed[9]);
        for(int j1 = 0; j1 < extension.lineObjects.length; j1++)
        {
            lineCheckBoxes[j1].setSelected(((Boolean)parsed[j1 + 10]).booleanValue());
            percentFields[j1].setText(CommonUtils.formatDouble((Double)parsed[j1 + 18], true));
            lineWidthSpinners[j1].getModel().setValue((Integer)parsed[j1 + 26]);
            lineColorPickers[j1].setColor((Color)parsed[j1 + 34]);
        }

    }

    private LCCheckBox lineCheckBoxes[];
    private LCTextField percentFields[];
    private ColorPicker lineColorPickers[];
    private LCSpinner lineWidthSpinners[];
    private LCCheckBox controlLine1Check;
    private ColorPicker controlLine1Color;
    private LCSpinner controlLine1Width;
    private LCCheckBox controlLine2Check;
    private ColorPicker controlLine2Color;
    private LCSpinner controlLine2Width;
    private LCCheckBox displayPercentsCheck;
    private LCCheckBox displayPricesCheck;
    private LCRadioButton extendForeverButton;
    private LCRadioButton extendFactorButton;
    private LCSpinner extendFactorSpinner;
    private FibonacciExtension extension;

/**
 * Every control starts from the extension's current state.
 */
FibonacciExtension$MyPropertyPanel(FibonacciExtension extension)
{
    // The superclass panel is an inner class of ThreePointAnnotation, so the extension is bound as
    // its enclosing instance.
    extension.super();
    this.extension = extension;
    lineCheckBoxes = new LCCheckBox[extension.percents.length];
    percentFields = new LCTextField[extension.percents.length];
    lineColorPickers = new ColorPicker[extension.percents.length];
    lineWidthSpinners = new LCSpinner[extension.percents.length];
    for(int i = 0; i < extension.percents.length; i++)
    {
        lineCheckBoxes[i] = new LCCheckBox("", extension.getLineVisibilities(i));
        percentFields[i] = new LCTextField(CommonUtils.formatDouble(Double.valueOf(extension.percents[i]), true), 8);
        lineColorPickers[i] = new ColorPicker(extension.lineObjects[i].getColor());
        // SpinnerNumberModel throws IllegalArgumentException if the current value is outside
        // 1..10, so widths and the extension factor must stay in that range.
        lineWidthSpinners[i] = new LCSpinner(new SpinnerNumberModel(extension.lineObjects[i].getWidth(), 1, 10, 1));
    }

    controlLine1Check = new LCCheckBox(languageManager.getString("comp.chart.pd.dispcline"), extension.getControlLineVisible());
    controlLine1Color = new ColorPicker(extension.controlLine1.getColor());
    controlLine1Width = new LCSpinner(new SpinnerNumberModel(extension.controlLine1.getWidth(), 1, 10, 1));
    controlLine2Check = new LCCheckBox(languageManager.getString("comp.chart.pd.dispvline"), extension.getControlLine2Visible());
    controlLine2Color = new ColorPicker(extension.controlLine2.getColor());
    controlLine2Width = new LCSpinner(new SpinnerNumberModel(extension.controlLine2.getWidth(), 1, 10, 1));
    displayPercentsCheck = new LCCheckBox(languageManager.getString("comp.chart.pd.dispper"), extension.displayPercents);
    displayPricesCheck = new LCCheckBox(languageManager.getString("comp.chart.pd.dispprices"), extension.displayPrices);
    // The two radio buttons are grouped so exactly one is selected. Only extendForeverButton is
    // read back, and the factor spinner applies when it is off.
    javax.swing.ButtonGroup buttongroup = new ButtonGroup();
    extendForeverButton = new LCRadioButton(languageManager.getWord("forever"), extension.getExtendRetracementsForever());
    extendFactorButton = new LCRadioButton("", !extension.getExtendRetracementsForever());
    buttongroup.add(extendForeverButton);
    buttongroup.add(extendFactorButton);
    extendFactorSpinner = new LCSpinner(new SpinnerNumberModel(extension.extendRetracementsFactor, 1, 10, 1));
    // One header row plus one row per line, four columns each. The percent cell nests the text
    // field with a "%" label.
    Object rows[][] = new Object[extension.percents.length + 1][4];
    rows[0] = (new Component[]
    {
        new LCLabel(languageManager.getWord("display")), new LCLabel(languageManager.getWord("percent")), new LCLabel(languageManager.getWord("color")), new LCLabel(languageManager.getWord("width"))
    });
    for(int j = 0; j < extension.percents.length; j++)
    {
        rows[j + 1] = ((Object []) (new Object[]
        {
            lineCheckBoxes[j], new Component[] {
                percentFields[j], new LCLabel("%")
            }, lineColorPickers[j], lineWidthSpinners[j]
        }));
    }

    addRow("lines", languageManager.getString("comp.chart.pd.lines"));
    addGrid("lines", rows, 0, 0, 1, 1, 0);
    addRow("contlines", languageManager.getString("comp.chart.pd.cline"));
    addComponentRowAligned("contlines", (new Component[] {
        controlLine1Check, new LCLabel("  " + languageManager.getWord("color") + ":"), controlLine1Color, new LCLabel("  " + languageManager.getWord("width") + ":"), controlLine1Width
    }), 0, 0, 1, 1, 0);
    addComponentRowAligned("contlines", (new Component[] {
        controlLine2Check, new LCLabel("  " + languageManager.getWord("color") + ":"), controlLine2Color, new LCLabel("  " + languageManager.getWord("width") + ":"), controlLine2Width
    }), 0, 1, 1, 1, 0);
    addRow("percent", languageManager.getString("comp.chart.pd.perandpri"));
    addComponentRowAligned("percent", (new Component[] {
        displayPercentsCheck
    }), 0, 0, 1, 1, 0);
    addComponentRowAligned("percent", (new Component[] {
        displayPricesCheck
    }), 0, 1, 1, 1, 0);
    addRow("extend", languageManager.getString("comp.chart.pd.extret"));
    addComponentRowAligned("extend", (new Component[] {
        extendForeverButton
    }), 0, 0, 1, 1, 0);
    addComponentRowAligned("extend", (new Component[] {
        extendFactorButton, extendFactorSpinner, new LCLabel("  " + languageManager.getString("comp.chart.pd.ttcll"))
    }), 0, 1, 1, 1, 0);
}
}
