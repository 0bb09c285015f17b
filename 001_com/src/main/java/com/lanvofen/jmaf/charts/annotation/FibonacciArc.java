/*
 * Draws three arcs from the two points of the annotation, each a half ellipse computed by its own
 * data source from one entry of RATIOS, plus an optional control line joining the points. The
 * visual objects are built once in initVisualObjects and kept for the life of the annotation. Only
 * the control line is added and removed, by activate, deactivate and setControlLineVisible.
 * Properties travel as a comma-separated string in the order of propertyTypes: getProperties and
 * the panel's getPropertiesFromInput write it, and setProperties and setPropertiesToInput read it.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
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

import javax.swing.SpinnerNumberModel;

/**
 * Fibonacci arcs: three half ellipses centred on the end point, whose radii are 38.2%, 50% and
 * 61.8% of the horizontal and vertical distance between the points, bending back towards the
 * start point. The properties string has the layout of SpeedResistanceArc: control line visible,
 * control line width, control line color, then the colors of arcs 0 to 2.
 */
public final class FibonacciArc extends TwoPointAnnotation {
    /**
     * Arc i uses RATIOS[i]. The arcs array, the data source indexes and the panel's colour pickers
     * are all sized from its length, while loadDefaultProperties assumes exactly three entries.
     */
    static final double[] RATIOS = {0.382, 0.5, 0.618};

    /**
     * Types in string order: visibility, width, control line colour, then one colour per arc, with
     * index 3 + i belonging to arc i.
     */
    static final Class[] propertyTypes =
            {Boolean.class, Integer.class, Color.class, Color.class, Color.class, Color.class};
    /**
     * Theme strings hold the control line color and the three arc colors.
     */
    private static final Class[] colorTypes =
            {Color.class, Color.class, Color.class, Color.class};

    /**
     * False by default, so a new annotation shows no control line unless it is active.
     */
    private boolean controlLineVisible = false;
    LineVisualObject controlLine;
    ArcVisualObject[] arcs = new ArcVisualObject[RATIOS.length];

    public FibonacciArc() {
        // The visual objects are built before the defaults are applied, so controlLine and arcs
        // exist by then.
        initVisualObjects(null);
        defaultProperties.applyDefaults(this);
    }

    public FibonacciArc(FibonacciArc template) {
        // No defaults are applied here; everything comes from the template.
        super(template);
        initVisualObjects(template);
    }

    @Override
    public void activate() {
        // Shows the control line while active even when controlLineVisible is false; the contains
        // check keeps the line from being added twice.
        if (!containsVisualObject(controlLine)) {
            addVisualObject(controlLine);
        }
    }

    @Override
    public void deactivate() {
        // A line the user asked to keep visible stays after deactivation.
        if (containsVisualObject(controlLine) && !getControlLineVisible()) {
            removeVisualObject(controlLine);
        }
    }

    public boolean getControlLineVisible() {
        return controlLineVisible;
    }

    public void setControlLineVisible(boolean b) {
        // An unchanged value returns early, so no event fires and the line is not added or removed
        // again.
        if (controlLineVisible == b) return;
        controlLineVisible = b;
        if (b) {
            activate();
        }
        else {
            deactivate();
        }
        // Fired after the line has been added or removed, with the opposite value as the old one.
        firePropertyChange("controlLineVisible", !b, b);
    }

    @Override
    public Object clone() {
        return new FibonacciArc(this);
    }

    public String getName() {
        return "FibonacciArc";
    }

    public String getDescription() {
        return languageManager.getText("comp.chart.tool.fibarc");
    }

    public String getProperties() {
        StringBuilder buf = new StringBuilder();
        // With the line shown at width 2, the string starts "true,2," and is followed by four
        // colours. Colours are formatted with ';' inside, so commas only separate fields.
        buf.append(getControlLineVisible()).append(',')
                .append(controlLine.getWidth()).append(',')
                .append(StringToColor.formatColor(controlLine.getColor(), ';'));
        for (int i = 0; i < arcs.length; i++) {
            buf.append(',').append(StringToColor.formatColor(arcs[i].getColor(), ';'));
        }
        return buf.toString();
    }

    public void setProperties(String s) {
        // Null or empty input leaves every setting unchanged.
        if (CommonUtils.isEmpty(s)) return;
        // The current values are passed to the parser as its defaults.
        Object[] def = new Object[propertyTypes.length];
        def[0] = getControlLineVisible();
        def[1] = controlLine.getWidth();
        def[2] = controlLine.getColor();
        for (int i = 0; i < arcs.length; i++) {
            def[3 + i] = arcs[i].getColor();
        }

        Object[] o = ChartObjectPropertiesParser.parseValues(propertyTypes, s, def);
        // Goes through the setter so the line is added or removed and the change event fires.
        setControlLineVisible((Boolean) o[0]);
        controlLine.setWidth((Integer) o[1]);
        controlLine.setColor((Color) o[2]);
        for (int i = 0; i < arcs.length; i++) {
            arcs[i].setColor((Color) o[3 + i]);
        }
    }

    final public void loadDefaultProperties() {
        // The theme holds colours only, so visibility and width keep their values.
        String properties = defaultProperties.getTheme(getName());
        if (CommonUtils.isEmpty(properties)) return;

        Object[] def = {controlLine.getColor(), arcs[0].getColor(), arcs[1].getColor(), arcs[2].getColor()};
        Object[] o = ChartObjectPropertiesParser.parseValues(colorTypes, properties, def);
        controlLine.setColor((Color) o[0]);
        for (int i = 0; i < arcs.length; i++) {
            arcs[i].setColor((Color) o[i + 1]);
        }
    }

    private void initVisualObjects(FibonacciArc template) {
        // The control line joins the two points, as for the speed resistance arcs.
        if (template != null) {
            // Copying a template takes over its visibility flag and adds the line at once, without
            // firing a change event.
            controlLine = new LineVisualObject(this, new MyControlLineVisualObjectDataSource(), template.controlLine);
            if (template.getControlLineVisible()) {
                controlLineVisible = true;
                addVisualObject(controlLine);
            }
        }
        else {
            // A new annotation keeps the line out of its visual objects until it is activated or
            // made visible.
            controlLine = new LineVisualObject(this, new MyControlLineVisualObjectDataSource());
        }

        for (int i = 0; i < arcs.length; i++) {
            MyArcVisualObjectDataSource dataSource = new MyArcVisualObjectDataSource(i);
            arcs[i] = (template != null) ? new ArcVisualObject(this, dataSource, template.arcs[i])
                                         : new ArcVisualObject(this, dataSource);
            // Every arc is always added, whatever happens to the control line.
            addVisualObject(arcs[i]);
        }
    }

    /**
     * The screen x of a point's bar centre.
     */
    private static int centerX(XCoordinateMapper mapper, BarWidthSupplier2 barWidths, ConstDateTime time) {
        // For dateToX 100 and a useful bar width of 9, this gives 104, since 9 / 2 is 4 in integer
        // division.
        return mapper.dateToX(time) + BarWidthCalculator.getUsefulBarWidth(barWidths.barWidthFor(time)) / 2;
    }

    final class MyControlLineVisualObjectDataSource implements LineVisualObjectDataSource {
        /**
         * Reference to the enclosing annotation, read on each computation so that moved points are
         * picked up.
         */
        private FibonacciArc owner = FibonacciArc.this;

        public final void computeData(XCoordinateMapper mapper, YCoordinateMapper valueMapper,
                                      BarWidthSupplier2 barWidths, FormatDefinition formatDefinition,
                                      LineVisualObjectData data) {
            data.setCoordinates(centerX(mapper, barWidths, owner.startPoint.getDateTime()),
                                valueMapper.valueToY(owner.startPoint.getValue()),
                                centerX(mapper, barWidths, owner.endPoint.getDateTime()),
                                valueMapper.valueToY(owner.endPoint.getValue()), false, false);
        }

        public final boolean isVisible(XCoordinateMapper mapper) {
            // Always reports visible once added; whether the line shows is decided by adding or
            // removing the object.
            return true;
        }

        public final void findMinMax(MinMaxFinder minMaxFinder, DateTime from, DateTime to) {
            // Both variants extend the range by the annotation's own extent, and the value
            // argument is not used.
            owner.extendMinMax(minMaxFinder, from, to);
        }

        public final void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime from, DateTime to, double value) {
            owner.extendMinMax(minMaxFinder, from, to);
        }
    }

    final class MyArcVisualObjectDataSource implements ArcVisualObjectDataSource {
        private FibonacciArc owner = FibonacciArc.this;
        /**
         * Index into RATIOS and arcs, fixed for the life of the data source.
         */
        private int index;

        MyArcVisualObjectDataSource(int index) {
            this.index = index;
        }

        /**
         * For ratio 0.5, dx 100 and dy 60 (end below start) the box is (x2 - 50, y2 - 30, 100, 60)
         * and the arc is the upper half, turned towards the start point.
         */
        public final void computeGeometry(XCoordinateMapper mapper, YCoordinateMapper valueMapper,
                                          BarWidthSupplier2 barWidths, ArcVisualObjectData data) {
            int x1 = centerX(mapper, barWidths, owner.startPoint.getDateTime());
            int y1 = valueMapper.valueToY(owner.startPoint.getValue());
            int x2 = centerX(mapper, barWidths, owner.endPoint.getDateTime());
            int y2 = valueMapper.valueToY(owner.endPoint.getValue());

            // Absolute distances keep the box size positive whichever way the points lie. For
            // ratio 0.382 and dx 100, width is round(38.2) = 38, giving a box 76 pixels wide
            // centred on x2.
            int width = (int) Math.round(Math.abs(x2 - x1) * RATIOS[index]);
            int height = (int) Math.round(Math.abs(y2 - y1) * RATIOS[index]);
            // Java arc angles run counterclockwise from three o'clock, so a start of 0 with extent
            // 180 is the upper half, drawn when the end is at or below the start on screen;
            // otherwise a start of 180 gives the lower half.
            int startAngle = (y2 >= y1) ? 0 : 180;

            data.setGeometry(x2 - width, y2 - height, 2 * width, 2 * height, startAngle, 180);
        }

        public final void collectMinMax(MinMaxFinder minMaxFinder, DateTime from, DateTime to) {
            // Same range as the control line: the annotation's own extent.
            owner.extendMinMax(minMaxFinder, from, to);
        }
    }

    public PropertyEditor getPropertyEditor() {
        // A new panel on each call, filled from the current values.
        return new MyPropertyPanel(this);
    }

    /**
     * Edits the points, one colour per arc and the control line of a FibonacciArc.
     */
    static final class MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel {
        private FibonacciArc owner;
        private ColorPicker[] arcColorPickers = new ColorPicker[FibonacciArc.RATIOS.length];
        private ColorPicker lineColorPicker;
        private LCSpinner widthSpinner;
        private LCCheckBox controlLineCheckBox;

        MyPropertyPanel(FibonacciArc arc) {
            // TwoPointAnnotationPropertyPanel is an inner class, so its constructor is called with
            // the arc as the enclosing instance.
            arc.super();
            owner = arc;

            Object[][] rows = new Object[arcColorPickers.length + 1][];
            // The first row is a header over the colour column; the remaining rows hold one
            // labelled picker per ratio, the 0.5 arc being labelled 50.0%.
            rows[0] = new Object[] {null, new LCLabel(languageManager.getText("color"))};
            for (int i = 0; i < arcColorPickers.length; i++) {
                arcColorPickers[i] = new ColorPicker(owner.arcs[i].getColor());
                rows[i + 1] = new Object[] {new LCLabel((FibonacciArc.RATIOS[i] * 100) + "%"), arcColorPickers[i]};
            }
            addRow("arcs", languageManager.getText("comp.chart.pd.arcs"));
            addGrid("arcs", rows, 0, 0, 1, 1, 0);

            lineColorPicker = new ColorPicker(owner.controlLine.getColor());
            // Width range 1 to 10 in steps of 1, starting at the line's current width.
            widthSpinner = new LCSpinner(new SpinnerNumberModel(owner.controlLine.getWidth(), 1, 10, 1));
            controlLineCheckBox = new LCCheckBox(languageManager.getText("comp.chart.pd.dispcline"), owner.getControlLineVisible());
            addLineRows(controlLineCheckBox, lineColorPicker, widthSpinner);
        }

        @Override
        public void applyChanges() {
            // The points are applied first through the base panel, then the arc colours, then
            // visibility before the line's colour and width.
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
            // Reads the widgets, not the annotation, so edits not yet applied are included.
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
            // Changes only the widgets; the annotation changes only when applyChanges runs.
            if (CommonUtils.isEmpty(s)) return;
            Object[] def = new Object[FibonacciArc.propertyTypes.length];
            def[0] = controlLineCheckBox.isSelected();
            def[1] = (Integer) widthSpinner.getValue();
            def[2] = lineColorPicker.getColor();
            for (int i = 0; i < arcColorPickers.length; i++) {
                def[3 + i] = arcColorPickers[i].getColor();
            }
            // The current widget values are passed to the parser as its defaults.
            Object[] o = ChartObjectPropertiesParser.parseValues(FibonacciArc.propertyTypes, s, def);
            controlLineCheckBox.setSelected((Boolean) o[0]);
            widthSpinner.getModel().setValue((Integer) o[1]);
            lineColorPicker.setColor((Color) o[2]);
            for (int i = 0; i < arcColorPickers.length; i++) {
                arcColorPickers[i].setColor((Color) o[3 + i]);
            }
        }
    }
}
