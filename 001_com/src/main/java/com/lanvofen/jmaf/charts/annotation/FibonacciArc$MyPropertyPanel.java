package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

import javax.swing.SpinnerNumberModel;

/**
 * Edits the points, one colour per arc and the control line of a FibonacciArc.
 */
final class FibonacciArc$MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel {
    private FibonacciArc owner;
    private ColorPicker[] arcColorPickers = new ColorPicker[FibonacciArc.RATIOS.length];
    private ColorPicker lineColorPicker;
    private LCSpinner widthSpinner;
    private LCCheckBox controlLineCheckBox;

    FibonacciArc$MyPropertyPanel(FibonacciArc arc) {
        arc.super();
        owner = arc;

        Object[][] rows = new Object[arcColorPickers.length + 1][];
        rows[0] = new Object[] {null, new LCLabel(languageManager.getText("color"))};
        for (int i = 0; i < arcColorPickers.length; i++) {
            arcColorPickers[i] = new ColorPicker(owner.arcs[i].getColor());
            rows[i + 1] = new Object[] {new LCLabel((FibonacciArc.RATIOS[i] * 100) + "%"), arcColorPickers[i]};
        }
        addRow("arcs", languageManager.getText("comp.chart.pd.arcs"));
        addGrid("arcs", rows, 0, 0, 1, 1, 0);

        lineColorPicker = new ColorPicker(owner.controlLine.getColor());
        widthSpinner = new LCSpinner(new SpinnerNumberModel(owner.controlLine.getWidth(), 1, 10, 1));
        controlLineCheckBox = new LCCheckBox(languageManager.getText("comp.chart.pd.dispcline"), owner.getControlLineVisible());
        addLineRows(controlLineCheckBox, lineColorPicker, widthSpinner);
    }

    @Override
    public void applyChanges() {
        super.applyChanges();
        for (int i = 0; i < arcColorPickers.length; i++) {
            owner.arcs[i].setColor(arcColorPickers[i].getColor());
        }
        owner.setControlLineVisible(controlLineCheckBox.isSelected());
        owner.controlLine.setColor(lineColorPicker.getColor());
        owner.controlLine.setWidth((Integer) widthSpinner.getValue());
    }

    /**
     * The layout of FibonacciArc.getProperties.
     */
    @Override
    final protected String getPropertiesFromInput() {
        StringBuilder buf = new StringBuilder();
        buf.append(controlLineCheckBox.isSelected()).append(',')
                .append((Integer) widthSpinner.getValue()).append(',')
                .append(StringToColor.formatColor(lineColorPicker.getColor(), ';'));
        for (int i = 0; i < arcColorPickers.length; i++) {
            buf.append(',').append(StringToColor.formatColor(arcColorPickers[i].getColor(), ';'));
        }
        return buf.toString();
    }

    @Override
    final protected void setPropertiesToInput(String s) {
        if (CommonUtils.isEmpty(s)) return;
        Object[] def = new Object[FibonacciArc.propertyTypes.length];
        def[0] = controlLineCheckBox.isSelected();
        def[1] = (Integer) widthSpinner.getValue();
        def[2] = lineColorPicker.getColor();
        for (int i = 0; i < arcColorPickers.length; i++) {
            def[3 + i] = arcColorPickers[i].getColor();
        }
        Object[] o = ChartObjectPropertiesParser.parseValues(FibonacciArc.propertyTypes, s, def);
        controlLineCheckBox.setSelected((Boolean) o[0]);
        widthSpinner.getModel().setValue((Integer) o[1]);
        lineColorPicker.setColor((Color) o[2]);
        for (int i = 0; i < arcColorPickers.length; i++) {
            arcColorPickers[i].setColor((Color) o[3 + i]);
        }
    }
}
