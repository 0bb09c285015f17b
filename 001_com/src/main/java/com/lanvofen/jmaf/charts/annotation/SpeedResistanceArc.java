/*
 * Draws three half-ellipse arcs centered at the start point inherited from TwoPointAnnotation,
 * with half-axes one, two and three thirds of the horizontal and vertical distance to the end
 * point, plus a straight control line between the two points. The control line is added by
 * activate and survives deactivate only when controlLineVisible is set. Properties serialize as
 * six comma-separated fields (visibility, line width, line color, three arc colors), while theme
 * defaults carry only the four colors. The property panel mirrors that format and offers a
 * one-color mode that gives all three arcs the first arc's color.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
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

public final class SpeedResistanceArc extends TwoPointAnnotation {
    /**
     * Field layout used by getProperties, setProperties and the panel: index 0 is visibility, 1 is
     * width, 2 is line color and 3 to 5 are the arc colors.
     */
    static final Class[] propertyTypes =
            {Boolean.class, Integer.class, Color.class, Color.class, Color.class, Color.class};
    /**
     * Theme layout: the control line color, then the three arc colors, with no visibility or
     * width.
     */
    private static final Class[] colorTypes =
            {Color.class, Color.class, Color.class, Color.class};

    /**
     * Decides whether the control line stays after deactivate; it is also written as the first
     * property field.
     */
    private boolean controlLineVisible = false;
    LineVisualObject controlLine;
    /**
     * Arc i is shaped by MyArcVisualObjectDataSource(i) at (i+1)/3 of the distance between the
     * points.
     */
    ArcVisualObject[] arcs = new ArcVisualObject[3];


    public SpeedResistanceArc() {
        // The line and arcs are created before defaults are applied, since the property methods
        // dereference controlLine and arcs.
        initVisualObjects(null);
        defaultProperties.applyDefaults(this);
    }

    public SpeedResistanceArc(SpeedResistanceArc template) {
        // The superclass copies the shared state; the visual objects then copy the template's
        // styling, and no defaults are applied.
        super(template);
        initVisualObjects(template);
    }

    @Override
    public void activate() {
        if (!containsVisualObject(controlLine)) {
            addVisualObject(controlLine);
        }
    }

    @Override
    public void deactivate() {
        // The line is kept when it is meant to stay visible; otherwise it is present only between
        // activate and deactivate.
        if (containsVisualObject(controlLine)) {
            if (!getControlLineVisible()) {
                removeVisualObject(controlLine);
            }
        }
    }

    public boolean getControlLineVisible() {
        return controlLineVisible;
    }

    public void setControlLineVisible(boolean b) {
        // Returning early when nothing changes means the event below always reports a real change,
        // with old value !b. After updating, activate() adds the control line if it is absent.
        if (controlLineVisible == b) return;
        if (b) {
            if (!containsVisualObject(controlLine)) {
                addVisualObject(controlLine);
            }
            controlLineVisible = true;
        }
        else {
            if (containsVisualObject(controlLine)) {
                removeVisualObject(controlLine);
            }
            controlLineVisible = false;
        }
        activate();
        firePropertyChange("controlLineVisible", !b, b);
    }

    @Override
    public Object clone() {
        return new SpeedResistanceArc(this);
    }

    public String getName() {
        return "SpeedResistanceArc";
    }

    public String getDescription() {
        return languageManager.getString("comp.chart.tool.speedresarc");
    }

    public String getProperties() {
        StringBuilder buf = new StringBuilder();
        buf.append(getControlLineVisible()).append(',')
                .append(controlLine.getWidth()).append(',')
                .append(StringToColor.formatColor(controlLine.getColor(), ';')).append(',')
                .append(StringToColor.formatColor(arcs[0].getColor(), ';')).append(',')
                .append(StringToColor.formatColor(arcs[1].getColor(), ';')).append(',')
                .append(StringToColor.formatColor(arcs[2].getColor(), ';'));
        return buf.toString();
    }

    public void setProperties(String s) {
        if (CommonUtils.isEmpty(s)) return;
        // The current state serves as the defaults, so parseValues receives every field's present
        // value as a fallback.
        Object[] def = new Object[propertyTypes.length];
        def[0] = getControlLineVisible();
        def[1] = controlLine.getWidth();
        def[2] = controlLine.getColor();
        for (int i = 0; i < 3; i++) {
            def[3  + i] = arcs[i].getColor();
        }

        Object[] o = ChartObjectPropertiesParser.parseValues(propertyTypes, s, def);
        // Visibility goes through setControlLineVisible so the visual object list and the property
        // event stay in step.
        setControlLineVisible((Boolean) o[0]);
        controlLine.setWidth((Integer) o[1]);
        controlLine.setColor((Color) o[2]);
        for (int i = 0; i < 3; i++) {
            arcs[i].setColor((Color) o[3 + i]);
        }
    }

    final public void loadDefaultProperties() {
    	// The theme string is parsed with the four-field colorTypes, not the six-field property
    	// layout.
    	String properties = defaultProperties.getTheme(getName());
        if (CommonUtils.isEmpty(properties)) return;

        Object[] def = {controlLine.getColor(),
                arcs[0].getColor(),
                arcs[1].getColor(),
                arcs[2].getColor()};

        Object[] o = ChartObjectPropertiesParser.parseValues(colorTypes, properties, def);
        controlLine.setColor((Color) o[0]);
        for (int i = 0; i < 3; i++) {
            arcs[i].setColor((Color) o[i + 1]);
        }
    }

    /**
     * With a template, the line and arcs copy the template's objects, and the line is added only
     * when the template keeps it visible. Without one, the line is not added here, and activate
     * adds it later. Arcs are always added in index order.
     */
    private void initVisualObjects(SpeedResistanceArc template) {
        if (template != null) {
            controlLine = new LineVisualObject(this, new MyControlLineVisualObjectDataSource(this), template.controlLine);
            if (template.getControlLineVisible()) {
                addVisualObject(controlLine);
                controlLineVisible = true;
            }
        }
        else {
            controlLine = new LineVisualObject(this, new MyControlLineVisualObjectDataSource(this));
        }

        for (int i = 0; i < 3; i++) {
            MyArcVisualObjectDataSource dataSource = new MyArcVisualObjectDataSource(i);
            if (template != null) {
                arcs[i] = new ArcVisualObject(this, dataSource, template.arcs[i]);
            }
            else {
                arcs[i] = new ArcVisualObject(this, dataSource);
            }
           addVisualObject(arcs[i]);
        }

    }

    final class MyArcVisualObjectDataSource implements ArcVisualObjectDataSource {
        private SpeedResistanceArc owner = SpeedResistanceArc.this;
        private int index;

        public MyArcVisualObjectDataSource(int index) {
            this.index = index;
        }

        final public void computeGeometry(XCoordinateMapper mapper, YCoordinateMapper valueMapper,
                                          BarWidthSupplier2 barWidths,
                                          ArcVisualObjectData data) {
            // Both points map to bar centers using getUsefulBarWidth. Arc i's half-axes are
            // (i+1)/3 of dx and dy, truncated toward zero. Example: start (100,200), end
            // (160,110), index 0 gives dx 60, dy -90, width 20, height -30, so startAngle is 0 and
            // height becomes 30.
            int x1 = mapper.dateToX(owner.startPoint.getDateTime());
            x1 += BarWidthCalculator.getUsefulBarWidth(
                    barWidths.barWidthFor(owner.startPoint.getDateTime())) / 2;
            int y1 = valueMapper.getYCoordinate(owner.startPoint.getValue());
            int x2 = mapper.dateToX(owner.endPoint.getDateTime());
            x2 += BarWidthCalculator.getUsefulBarWidth(
                    barWidths.barWidthFor(owner.endPoint.getDateTime())) / 2;
            int y2 = valueMapper.getYCoordinate(owner.endPoint.getValue());

            int dx = x2 - x1;
            int dy = y2 - y1;

            int width = dx * (index + 1) / 3;
            int height = dy * (index + 1) / 3;
            // The start angle is chosen from the sign before the absolute values are taken: dy ≥ 0
            // gives 180 and otherwise 0, with a 180-degree sweep, so the sign picks which half of
            // the ellipse is drawn.
            int startAngle = height >= 0 ? 180 : 0;
            if (width < 0) {
                width = -width;
            }
            if (height < 0) {
                height = -height;
            }

            // The bounding box is centered on the start point: top-left is center minus half-axes,
            // and the size is twice each. In the example above this gives (80, 170, 40, 60).
            data.setGeometry(x1 - width, y1 - height, 2 * width,  2 * height, startAngle, 180);
        }

        final public void collectMinMax(MinMaxFinder minMaxFinder, DateTime dateTime, DateTime dateTime1) {
            // Delegates to the owner with the same range, so each arc contributes the same extent
            // as the control line.
            owner.extendMinMax(minMaxFinder, dateTime, dateTime1);
        }
    }

    public PropertyEditor getPropertyEditor() {
        return new MyPropertyPanel(this);
    }

    static final class MyControlLineVisualObjectDataSource implements LineVisualObjectDataSource {
        private SpeedResistanceArc owner;

        MyControlLineVisualObjectDataSource(SpeedResistanceArc speedResistanceArc) {
            owner = speedResistanceArc;
        }

        final public void computeData(XCoordinateMapper mapper, YCoordinateMapper valueMapper,
                BarWidthSupplier2 barWidths, FormatDefinition formatDefinition,
                LineVisualObjectData data) {
            // Runs from the start bar center to the end bar center using the raw barWidthFor,
            // unlike the arcs' getUsefulBarWidth, so the line's ends can sit apart from the arc
            // center when those widths differ.
            int x1 = mapper.dateToX(owner.startPoint.getDateTime());
            x1 += barWidths.barWidthFor(owner.startPoint.getDateTime()) / 2;
            int y1 = valueMapper.getYCoordinate(owner.startPoint.getValue());
            int x2 = mapper.dateToX(owner.endPoint.getDateTime());
            x2 += barWidths.barWidthFor(owner.endPoint.getDateTime()) / 2;
            int y2 = valueMapper.getYCoordinate(owner.endPoint.getValue());
            data.setCoordinates(x1, y1, x2, y2, false, false);
        }

        final public void findMinMax(MinMaxFinder minMaxFinder, DateTime dateTime, DateTime dateTime1) {
            owner.extendMinMax(minMaxFinder, dateTime, dateTime1);
        }

        /**
         * The value v is not used; the result is the same as findMinMax.
         */
        final public void findMinMaxWithValue(MinMaxFinder minMaxFinder,
                DateTime dateTime, DateTime dateTime1, double v) {
            owner.extendMinMax(minMaxFinder, dateTime, dateTime1);
        }

        /**
         * Reports visible for any mapper.
         */
        final public boolean isVisible(XCoordinateMapper mapper) {
            return true;
        }
    }

    static final class MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel {
        private SpeedResistanceArc owner;

        // one color picker for each of the three arcs
        ColorPicker[] arcColorPickers = new ColorPicker[3];
        LCCheckBox oneColorCheckBox;
        private ColorPicker lineColorPicker;
        private LCSpinner widthSpinner;
        private LCCheckBox controlLineCheckBox;

        MyPropertyPanel(SpeedResistanceArc arc) {
            // Qualified superclass constructor call: arc becomes the enclosing instance of the
            // inner TwoPointAnnotationPropertyPanel.
            arc.super();
            owner = arc;

            Color color = null;
            // Arcs 1 and 2 are compared with arc 0's color. When all three match, one-color mode
            // starts on and pickers 1 and 2 are disabled.
            boolean allEqual = true;
            for (int i = 0; i < 3; i++) {
                arcColorPickers[i] = new ColorPicker(owner.arcs[i].getColor());
                if (color == null) {
                    color = owner.arcs[i].getColor();
                }
                else {
                    allEqual = allEqual && color.equals(owner.arcs[i].getColor());
                }
            }
            arcColorPickers[1].setEnabled(!allEqual);
            arcColorPickers[2].setEnabled(!allEqual);

            oneColorCheckBox = new LCCheckBox(languageManager.getString("comp.chart.pd.onecolor"),
                    allEqual);

            // Keeps pickers 1 and 2 disabled while one-color mode is selected.
            oneColorCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    boolean b = oneColorCheckBox.isSelected();
                    arcColorPickers[1].setEnabled(!b);
                    arcColorPickers[2].setEnabled(!b);
                }
            });

            lineColorPicker = new ColorPicker(owner.controlLine.getColor());
            // The width is limited to 1..10 in steps of 1.
            widthSpinner = new LCSpinner(new SpinnerNumberModel(owner.controlLine.getWidth(), 1, 10, 1));
            controlLineCheckBox = new LCCheckBox(languageManager.getString("comp.chart.pd.dispcline"), owner.getControlLineVisible());

            // The first row is a header with the color label; each following row holds an arc
            // label and picker, with the one-color checkbox beside the first picker.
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
            // In one-color mode, picker 0's color goes to all three arcs, and the disabled pickers
            // are ignored. Visibility is set before the line color and width.
            super.applyChanges();
            Color color = arcColorPickers[0].getColor();
            final boolean sameColor = oneColorCheckBox.isSelected();
            for (int i = 0; i < 3; i++) {
                owner.arcs[i].setColor(sameColor ? color : arcColorPickers[i].getColor());
            }

            owner.setControlLineVisible(controlLineCheckBox.isSelected());
            owner.controlLine.setColor(lineColorPicker.getColor());
            owner.controlLine.setWidth((Integer) widthSpinner.getValue());
        }

        @Override
        final protected String getPropertiesFromInput() {
            // Uses the same six-field order as getProperties, with the one-color substitution
            // applied to arcs 2 and 3.
            Color color = arcColorPickers[0].getColor();
            final boolean sameColor = oneColorCheckBox.isSelected();

            StringBuilder buf = new StringBuilder();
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

            // The current inputs serve as the fallbacks for fields that do not parse.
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
            // The one-color box is selected exactly when all three parsed arc colors are equal;
            // Objects.equals also handles nulls.
            oneColorCheckBox.setSelected(Objects.equals(o[3], o[4]) && Objects.equals(o[3], o[5]));
        }
    }
}
