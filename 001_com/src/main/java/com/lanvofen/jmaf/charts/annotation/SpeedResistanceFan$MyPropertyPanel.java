package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for the shared width and the three line colors. The one-color box ties all lines to the
 * first picker.
 */
final class MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel {
    private static final LanguageManager uiStrings = LanguageManager.getInstance();

    private SpeedResistanceFan fan;
    
    private LCSpinner widthSpinner;
    ColorPicker[] colorPickers;
    LCCheckBox oneColorBox;

    MyPropertyPanel(final SpeedResistanceFan fan) {
        // The panel is an inner class of TwoPointAnnotation and needs the fan as its enclosing
        // instance.
        fan.super();

        this.fan = fan;
        
        // The width range is 1 to 10. SpinnerNumberModel throws IllegalArgumentException if the
        // current width lies outside it.
        widthSpinner = new LCSpinner(new SpinnerNumberModel(fan.lines[0].getWidth(), 1, 10, 1));
        colorPickers = new ColorPicker[3];
        Color firstColor = null;
        boolean same = true;
        for (int i = 0; i < 3; i++) {
            colorPickers[i] = new ColorPicker(fan.lines[i].getColor());
            if (firstColor == null)
                firstColor = fan.lines[i].getColor();
            else
                same = same && firstColor.equals(fan.lines[i].getColor());
        }
        // With one color for all lines only the first picker is editable.
        colorPickers[1].setEnabled(!same);
        colorPickers[2].setEnabled(!same);
        oneColorBox = new LCCheckBox(uiStrings.getString("comp.chart.pd.onecolor"), same);
        // Disabled pickers keep their colors, so clearing the box restores the earlier separate
        // colors.
        oneColorBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean oneColor = oneColorBox.isSelected();
                colorPickers[1].setEnabled(!oneColor);
                colorPickers[2].setEnabled(!oneColor);
            }
        });

        // Five rows of three cells: a header, one row per line, then width. The checkbox sits only
        // beside line 1.
        final Object[][] components = new Object[5][3];
        components[0][0] = null;
        components[0][1] = new LCLabel(uiStrings.getLabel("color"));
        components[0][2] = null;
        for (int i = 0; i < 3; i++) {
            components[i + 1][0] = new LCLabel(uiStrings.format("comp.chart.pd.linetmpl", Integer.valueOf(i + 1)));
            components[i + 1][1] = colorPickers[i];
            components[i + 1][2] = i == 0 ? oneColorBox : null;
        }
        components[4][0] = new LCLabel(uiStrings.getLabel("width").concat(":"));
        components[4][1] = widthSpinner;
        components[4][2] = null;

        addRow("lines", uiStrings.getString("comp.chart.pd.lines"));
        addGrid("lines", components, 0, 0, 1, 1, 0);
    }

    @Override
    public void applyChanges() {
        super.applyChanges();

        final int width = (Integer) widthSpinner.getValue();
        final Color firstColor = colorPickers[0].getColor();
        final boolean oneColor = oneColorBox.isSelected();
        for (int i = 0; i < 3; i++) {
            // When the box is checked, the values of pickers 1 and 2 are ignored.
            fan.lines[i].setColor(oneColor ? firstColor : colorPickers[i].getColor());
            fan.lines[i].setWidth(width);
        }
    }

    @Override
    protected String getPropertiesFromInput() {
        final StringBuilder b = new StringBuilder();
        b.append((Integer) widthSpinner.getValue());
        b.append(',');
        // The first color is written three times, so the string keeps the same four-field layout
        // as the fan's getProperties.
        if (oneColorBox.isSelected()) {
            final String color = StringToColor.formatColor(colorPickers[0].getColor(), ';');
            b.append(color);
            b.append(',');
            b.append(color);
            b.append(',');
            b.append(color);
        } else {
            b.append(StringToColor.formatColor(colorPickers[0].getColor(), ';'));
            b.append(',');
            b.append(StringToColor.formatColor(colorPickers[1].getColor(), ';'));
            b.append(',');
            b.append(StringToColor.formatColor(colorPickers[2].getColor(), ';'));
        }
        return b.toString();
    }

    @Override
    protected void setPropertiesToInput(String properties) {
        if (CommonUtils.isEmpty((Object) properties)) return;
        // Unlike the fan's setProperties, no current values are passed as fallbacks.
        final Object[] o = ChartObjectPropertiesParser.parse(SpeedResistanceFan.propertyTypes, properties);
        widthSpinner.getModel().setValue((Integer) o[0]);
        for (int i = 0; i < 3; i++) {
            colorPickers[i].setColor((Color) o[i + 1]);
        }
        // The checkbox and picker state are rebuilt from the loaded colors, checked only when all
        // three match.
        boolean same = true;
        Color firstColor = colorPickers[0].getColor();
        for (int i = 1; i < 3; i++) {
            same = same && firstColor.equals(colorPickers[i].getColor());
        }
        oneColorBox.setSelected(same);
        colorPickers[1].setEnabled(!same);
        colorPickers[2].setEnabled(!same);
    }
}
