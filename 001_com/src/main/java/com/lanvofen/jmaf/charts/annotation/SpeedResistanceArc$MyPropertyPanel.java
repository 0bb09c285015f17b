package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.util.Objects;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SpeedResistanceArc$MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel {
    private SpeedResistanceArc owner;

    // one color picker for each of the three arcs
    ColorPicker[] arcColorPickers = new ColorPicker[3];
    LCCheckBox oneColorCheckBox;
    private ColorPicker lineColorPicker;
    private LCSpinner widthSpinner;
    private LCCheckBox controlLineCheckBox;

    SpeedResistanceArc$MyPropertyPanel(SpeedResistanceArc arc) {
        // The base panel is an inner class of TwoPointAnnotation, so the annotation is given as
        // its enclosing instance.
        arc.super();
        owner = arc;

        Color color = null;
        boolean allEqual = true;
        // Later arcs are compared with the first non-null color. The one-color box starts checked
        // only when all of them match.
        for (int i = 0; i < 3; i++) {
            arcColorPickers[i] = new ColorPicker(owner.arcs[i].getColor());
            if (color == null) {
                color = owner.arcs[i].getColor();
            }
            else {
                allEqual = allEqual && color.equals(owner.arcs[i].getColor());
            }
        }
        // Pickers 1 and 2 are only editable while the arcs differ. With one color, picker 0 sets
        // all three.
        arcColorPickers[1].setEnabled(!allEqual);
        arcColorPickers[2].setEnabled(!allEqual);

        oneColorCheckBox = new LCCheckBox(languageManager.getString("comp.chart.pd.onecolor"),
                allEqual);

        oneColorCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                boolean b = oneColorCheckBox.isSelected();
                arcColorPickers[1].setEnabled(!b);
                arcColorPickers[2].setEnabled(!b);
            }
        });

        lineColorPicker = new ColorPicker(owner.controlLine.getColor());
        // Width range is 1 to 10. SpinnerNumberModel throws IllegalArgumentException if the
        // current width lies outside it.
        widthSpinner = new LCSpinner(new SpinnerNumberModel(owner.controlLine.getWidth(), 1, 10, 1));
        controlLineCheckBox = new LCCheckBox(languageManager.getString("comp.chart.pd.dispcline"), owner.getControlLineVisible());

        // A header row comes first, then one row per arc. The one-color box sits on the row of the
        // first arc.
        final Object[][] original =
                {{null, new LCLabel(languageManager.getLabel("color")), null},
                    {new LCLabel(languageManager.format("comp.chart.pd.arctmpl", 1)), arcColorPickers[0], oneColorCheckBox},
                    {new LCLabel(languageManager.format("comp.chart.pd.arctmpl", 2)), arcColorPickers[1], null},
                    {new LCLabel(languageManager.format("comp.chart.pd.arctmpl", 3)), arcColorPickers[2], null}};
        addRow("arcs", languageManager.getString("comp.chart.pd.arcs"));
        addGrid("arcs", original, 0, 0, 1, 1, 0);

        addLineRows(controlLineCheckBox, lineColorPicker, widthSpinner);
    }

    @Override
    public void applyChanges() {
        super.applyChanges();
        Color color = arcColorPickers[0].getColor();
        final boolean sameColor = oneColorCheckBox.isSelected();
        // With one color selected, pickers 1 and 2 are ignored.
        for (int i = 0; i < 3; i++) {
            owner.arcs[i].setColor(sameColor ? color : arcColorPickers[i].getColor());
        }

        // Visibility is set first, then the color and width of the line.
        owner.setControlLineVisible(controlLineCheckBox.isSelected());
        owner.controlLine.setColor(lineColorPicker.getColor());
        owner.controlLine.setWidth((Integer) widthSpinner.getValue());
    }

    @Override
    final protected String getPropertiesFromInput() {
        Color color = arcColorPickers[0].getColor();
        final boolean sameColor = oneColorCheckBox.isSelected();

        StringBuilder buf = new StringBuilder();
        // Same field layout as SpeedResistanceArc.getProperties, with the first arc color repeated
        // when one color is selected.
        buf.append(controlLineCheckBox.isSelected()).append(',')
                .append((Integer) widthSpinner.getValue()).append(',')
                .append(StringToColor.formatColor(lineColorPicker.getColor(), ';')).append(',')
                .append(StringToColor.formatColor(color, ';')).append(',')
                .append(StringToColor.formatColor(sameColor ? color : arcColorPickers[1].getColor(), ';')).append(',')
                .append(StringToColor.formatColor(sameColor ? color : arcColorPickers[2].getColor(), ';'));
        return buf.toString();
    }

    @Override
    final protected void setPropertiesToInput(String s) {
        if (CommonUtils.isEmpty(s)) return;

        // Current inputs serve as defaults for parsing.
        Object[] def = new Object[SpeedResistanceArc.propertyTypes.length];
        def[0] = controlLineCheckBox.isSelected();
        def[1] = (Integer) widthSpinner.getValue();
        def[2] = lineColorPicker.getColor();
        for (int i = 0; i < 3; i++) {
            def[3  + i] = arcColorPickers[i].getColor();
        }

        Object[] o = ChartObjectPropertiesParser.parseValues(SpeedResistanceArc.propertyTypes, s, def);
        controlLineCheckBox.setSelected((Boolean) o[0]);
        widthSpinner.getModel().setValue((Integer) o[1]);
        lineColorPicker.setColor((Color) o[2]);
        for (int i = 0; i < 3; i++) {
            arcColorPickers[i].setColor((Color) o[3 + i]);
        }
        oneColorCheckBox.setSelected(Objects.equals(o[3], o[4]) && Objects.equals(o[3], o[5]));
    }
}
