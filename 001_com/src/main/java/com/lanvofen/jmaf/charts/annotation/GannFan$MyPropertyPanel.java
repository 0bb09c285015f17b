package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

import javax.swing.SpinnerNumberModel;

/**
 * @see com.lanvofen.jmaf.charts.annotation.GannFan
 */
final class GannFan$MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel {

    private LCCheckBox[] displayBoxes;
    private LCTextField[] angleFields;
    private ColorPicker[] colorPickers;
    private LCSpinner[] widthSpinners;
    private GannFan fan;

    GannFan$MyPropertyPanel(GannFan fan) {
        // This is a qualified superclass constructor call: the inherited panel is an inner class
        // of TwoPointAnnotation and needs fan as its enclosing instance.
        fan.super();
        this.fan = fan;

        displayBoxes = new LCCheckBox[fan.lines.length];
        angleFields = new LCTextField[fan.angles.length];
        colorPickers = new ColorPicker[fan.lines.length];
        widthSpinners = new LCSpinner[fan.lines.length];
        for (int i = 0; i < fan.lines.length; i++) {
            displayBoxes[i] = new LCCheckBox(GannFan.ratioLabels[i], fan.containsVisualObject(fan.lines[i]));
            angleFields[i] = new LCTextField(CommonUtils.formatDouble(Double.valueOf(fan.angles[i]), true), 5);
            colorPickers[i] = new ColorPicker(fan.lines[i].getColor());
            // SpinnerNumberModel throws IllegalArgumentException if the line's current width lies
            // outside 1 to 10.
            widthSpinners[i] = new LCSpinner(
                    new SpinnerNumberModel(fan.lines[i].getWidth(), 1, 10, 1)
            );
        }

        // Row 0 holds the column headers, and row i + 1 holds the controls for line i.
        Object[][] linesTableGrid = new Object[fan.lines.length + 1][];
        linesTableGrid[0] = new Object[] {
            new LCLabel(UiStrings.getLabel("display")),
            new LCLabel(UiStrings.getLabel("angle")),
            new LCLabel(UiStrings.getLabel("color")),
            new LCLabel(UiStrings.getLabel("width"))
        };
        for (int i = 0; i < fan.lines.length; i++) {
            linesTableGrid[i + 1] = new Object[] {
                displayBoxes[i],
                angleFields[i],
                colorPickers[i],
                widthSpinners[i]
            };
        }
        addRow("lines", UiStrings.getString("comp.chart.pd.lines"));
        addGrid("lines", linesTableGrid, 0, 0, 1, 1, 0);

    }

    @Override
    public final ChartObjectPropertiesPanel.InvalideInputDetails onAction() {
        for (int i=0; i < fan.lines.length; i++) {
            double angle;
            // Unparsable text falls back to -1 and so fails the check. The accepted range [0,
            // 89.9) matches what applySettings requires. The method returns null only when every
            // angle is valid.
            if ((angle = CommonUtils.toDouble(angleFields[i].getText(), -1, true)) < 0
                    || angle >= 89.9) return new ChartObjectPropertiesPanel.InvalideInputDetails( UiStrings.getString("comp.chart.pd.invangl"), angleFields[i]);
        }
        return null;
    }

    @Override
    public final void applyChanges() {
        super.applyChanges();
        double[] angles = new double[angleFields.length];
        boolean[] lineDisplays = new boolean[displayBoxes.length];
        int[] widths = new int[widthSpinners.length];
        Color[] colors = new Color[colorPickers.length];
        for (int i = 0; i < fan.lines.length; i++) {
            // Unparsable text keeps the fan's current angle.
            angles[i] = CommonUtils.toDouble(angleFields[i].getText(), fan.angles[i], true);
            lineDisplays[i] = displayBoxes[i].isSelected();
            widths[i] = ((Integer)widthSpinners[i].getValue()).intValue();
            colors[i] = colorPickers[i].getColor();
        }
        fan.applySettings(angles, lineDisplays, widths, colors);
    }

    @Override
    protected final String getPropertiesFromInput() {
        StringBuilder visibility = new StringBuilder();
        StringBuilder angles = new StringBuilder();
        StringBuilder widths = new StringBuilder();
        StringBuilder colors = new StringBuilder();
        for (int i=0; i < fan.lines.length; i++) {
            visibility.append(',').append(displayBoxes[i].isSelected());
            angles.append(',').append(CommonUtils.toDouble(angleFields[i].getText(), fan.angles[i], true));
            widths.append(',').append(((Integer)widthSpinners[i].getValue()).intValue());
            colors.append(',').append(StringToColor.formatColor(colorPickers[i].getColor(), ';'));
        }
        return visibility.append(angles).append(widths).append(colors).substring(1);
    }

    @Override
    public final void setPropertiesToInput(String props) {
        // Empty input leaves all controls as they are.
        if (CommonUtils.isEmpty(props)) return;
        // Current control values serve as defaults, so fields missing from props leave their
        // controls unchanged. Offsets 9, 18 and 27 select the angle, width and color blocks.
        Object[] oldVals = new Object[GannFan.propertyTypes.length];
        for (int i = 0;  i < fan.lines.length; i++) {
            oldVals[i] = displayBoxes[i].isSelected();
            oldVals[i + 9] = CommonUtils.toDouble(angleFields[i].getText(), fan.angles[i], true);
            oldVals[i + 18] = (Integer)widthSpinners[i].getValue();;
            oldVals[i + 27] = colorPickers[i].getColor();
        }

        Object[] values = ChartObjectPropertiesParser.parseWithDefaults(GannFan.propertyTypes, props, oldVals);
        for (int i=0; i < fan.lines.length; i++) {
            displayBoxes[i].setSelected(((Boolean)values[i]).booleanValue());
            angleFields[i].setText(CommonUtils.formatDouble(
                    ((Double)values[i + 9]).doubleValue(),
                    true));
            widthSpinners[i].getModel().setValue((Integer)values[i + 18]);
            colorPickers[i].setColor((Color)values[i + 27]);
        }
    }
}
