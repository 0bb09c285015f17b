/*
 * Draws a Gann fan: nine lines that all start at the annotation's first anchor point, each tilted
 * by its own angle and reaching horizontally to the second anchor. The arrays `lines`, `angles`
 * and `ratioLabels` share one index per fan line. The inner data sources and label providers read
 * those arrays through that index each time they are called, so a new angle shows on the next
 * redraw without rebuilding the lines. Settings travel as one comma-separated string of 36 fields,
 * written by `getProperties` and read by `setProperties`. The nested property panel edits the same
 * settings and applies them through `applySettings`.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.util.Debug;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

import javax.swing.SpinnerNumberModel;

/**
 *
 * @see com.lanvofen.jmaf.charts.annotation.GannFan.MyPropertyPanel
 */
public final class GannFan extends TwoPointAnnotation {

    /**
     * One drawable line per ratio label. The array is sized from the static `ratioLabels`, which
     * is already initialised when this instance field runs.
     */
    LineVisualObject[] lines = new LineVisualObject[ratioLabels.length];
    /**
     * Current angle of each line in degrees. The data sources read it at draw time, and
     * `applySettings` replaces it in place.
     */
    double[] angles = new double[ratioLabels.length];
    /**
     * Checkbox captions in the property panel. Its length of 9 is why the property arrays use the
     * fixed offsets 9, 18 and 27.
     */
    static final String[] ratioLabels = { "1 x 8", "1 x 4", "1 x 3", "1 x 2",
                                    "1 x 1",
                                    "2 x 1", "3 x 1", "4 x 1", "8 x 1" };
    /**
     * Default angles in the same order as `ratioLabels`. Each mirrored pair adds up to 90 degrees,
     * for example 82.5 + 7.5 and 63.75 + 26.25, and 45 sits in the middle for 1 x 1.
     */
    private static final double[] defaultAngles = { 82.5, 75.0, 71.25, 63.75,
                                    45,
                                    26.25, 18.75, 15, 7.5 };

    public GannFan() {
        super();
        initLines(null);
        // Runs after `initLines`, so the nine lines already exist when the defaults are applied to
        // them.
        defaultProperties.applyDefaults(this);
    }

    public GannFan(GannFan fan) {
        super(fan);
        // `initLines` copies the source's angles, each line's appearance, and which lines are
        // shown.
        initLines(fan);
    }

    @Override
    public final Object clone() {
        // Cloning goes through the copy constructor, so the clone gets its own lines, data sources
        // and angle array.
        return new GannFan(this);
    }

    public final String getName() {
        return "GannFan";
    }

    public final String getDescription() {
        return languageManager.getString("comp.chart.tool.gannfan");
    }

    /**
     * Writes four groups of nine values in a fixed order: visibility, angles, widths, colours.
     * `propertyTypes` expects exactly this order.
     */
    public final String getProperties() {
        StringBuilder visibility = new StringBuilder();
        StringBuilder angles = new StringBuilder();
        StringBuilder widths = new StringBuilder();
        StringBuilder colors = new StringBuilder();
        for (int i = 0;  i < lines.length; i++) {
            visibility.append(',').append(containsVisualObject(lines[i]));
            angles.append(',').append(this.angles[i]);
            widths.append(',').append(lines[i].getWidth());
            // Passes ';' to `formatColor` as the separator inside a colour, so commas are left to
            // divide the fields.
            colors.append(',').append(StringToColor.formatColor(lines[i].getColor(), ';'));
        }
        // Every value was prefixed with a comma, so `substring(1)` drops the single leading one.
        return visibility.append(angles).append(widths).append(colors).substring(1);
    }

    public final void setProperties(String props) {
        // An empty string leaves every setting unchanged.
        if (CommonUtils.isEmpty(props)) return;
        Object[] oldVals = new Object[propertyTypes.length];
        for (int i = 0;  i < lines.length; i++) {
            oldVals[i] = containsVisualObject(lines[i]);
            oldVals[i + 9] = angles[i];
            oldVals[i + 18] = lines[i].getWidth();
            oldVals[i + 27] = lines[i].getColor();
        }
        // Returns 36 values typed by `propertyTypes`. The casts below depend on that
        // boolean/double/int/colour order.
        Object[] values = ChartObjectPropertiesParser.parse(propertyTypes, props);
        boolean[] lineVisibilities = new boolean[lines.length];
        double[] newAngles = new double[lines.length];
        int[] widths = new int[lines.length];
        Color[] colors = new Color[lines.length];
        for (int i = 0;  i < lines.length; i++) {
            lineVisibilities[i] = ((Boolean)values[i]).booleanValue();
            newAngles[i] = ((Double)values[i + 9]).doubleValue();
            widths[i] = ((Integer)values[i + 18]).intValue();
            colors[i] = (Color)values[i + 27];
        }
        // Goes through `applySettings`, so listeners are notified just as they are for edits made
        // in the panel.
        applySettings(newAngles, lineVisibilities, widths, colors);
    }

    public final void loadColors() {
        // Reads the theme string stored under this annotation's name.
        String props = defaultProperties.getTheme("GannFan");
        if (CommonUtils.isEmpty(props)) return;
        // we load colors only
        Object[] oldVals = new Object[colorTypes.length];
        for (int i = 0;  i < lines.length; i++) {
            oldVals[i] = lines[i].getColor();
        }
        // Passes the current colours as defaults, so any colour the theme string leaves out stays
        // as it is.
        Object[] values = ChartObjectPropertiesParser.parseWithDefaults(colorTypes, props, oldVals);
        for (int i = 0;  i < lines.length; i++) {
            lines[i].setColor((Color)values[i]);
        }
    }

    /**
     * Nine colour slots, one per line, used when only a theme's colours are loaded.
     */
    private static final Class[] colorTypes = { Color.class, Color.class,
            Color.class, Color.class, Color.class, Color.class, Color.class, Color.class, Color.class,};

    /**
     * Layout of the full property string: 9 Boolean, 9 Double, 9 Integer and 9 Color entries, 36
     * in all. Both `getProperties` and the panel produce this order.
     */
    static final Class[] propertyTypes = { Boolean.class, Boolean.class,
            Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class,
            Double.class, Double.class,
            Double.class, Double.class,
            Double.class, Double.class,
            Double.class, Double.class,
            Double.class,
            Integer.class, Integer.class,
            Integer.class, Integer.class,
            Integer.class, Integer.class,
            Integer.class, Integer.class,
            Integer.class,
            Color.class, Color.class, Color.class, Color.class, Color.class,
            Color.class, Color.class, Color.class, Color.class,
    };

    private void initLines(GannFan oldAnnot) {
        // Angles come from the annotation being copied, or from the defaults when there is none.
        System.arraycopy(oldAnnot != null ? oldAnnot.angles : defaultAngles, 0, angles, 0, ratioLabels.length);
        for (int i=0; i < ratioLabels.length; i++) {
            // Each data source and label provider keeps only the index, and reads the outer arrays
            // through it when called.
            MyLineVisualObjectDataSource ds = new MyLineVisualObjectDataSource(i);
            if (oldAnnot != null) {
                lines[i] = new LineVisualObject(this, ds, oldAnnot.lines[i]);
            } else {
                lines[i] = new LineVisualObject(this, ds);
            }
            lines[i].setDataViewLinesProvider(new MyDataViewLinesProvider(i));
            // A new fan shows every line. A copy shows only the lines that were visible in the
            // source.
            if (oldAnnot == null || oldAnnot.containsVisualObject(oldAnnot.lines[i])) {
                addVisualObject(lines[i]);
            }
        }
    }

    /**
     * Applies values from `setProperties` or the panel. Angles are copied and refreshed only if at
     * least one differs, visibilities are toggled line by line, and widths and colours are always
     * set. With `Debug.parametersChecked` on, each angle must lie in [0, 89.9).
     */
    final void applySettings(double[] newAngles, boolean[] lineVisibilities, int[] widths, Color[] colors) {
        if (Debug.parametersChecked) {
            Debug.requireTrue( newAngles.length == angles.length );
            for (int i = 0; i < newAngles.length; i++) {
                Debug.requireTrue( 0 <= newAngles[i] &&  newAngles[i] < 89.9 );
            }
        }
        boolean anglesChanged = false;
        for (int i = 0; i < angles.length; i++) {
            if (angles[i] != newAngles[i]) {
                anglesChanged = true;
                break;
            }
        }
        if ((anglesChanged)) {
            System.arraycopy(newAngles, 0, angles, 0, angles.length);
            // Redraws with the new angles before listeners hear of the change. The event carries
            // the fan's own angle array.
            refreshChart();
            firePropertyChange("angles", null, angles);
        }

        if (Debug.parametersChecked) Debug.requireTrue( lineVisibilities.length == lines.length );
        boolean visibilitiesChanged = false;
        for (int i = 0; i < lines.length; i++) {
            // Adds or removes only the lines whose visibility differs, and fires one event if any
            // changed.
            if (lineVisibilities[i] != containsVisualObject(lines[i])) {
                if (lineVisibilities[i]) {
                    addVisualObject(lines[i]);
                } else {
                    removeVisualObject(lines[i]);
                }
                visibilitiesChanged = true;
            }
        }
        if (visibilitiesChanged) {
            firePropertyChange("lineVisibilities", null, lineVisibilities);
        }
        for (int i = 0; i < lines.length; i++) {
            lines[i].setWidth(widths[i]);
            lines[i].setColor(colors[i]);
        }
    }

    /**
     * Computes pixel coordinates for one fan line, using its index into the outer `angles`.
     */
    final class MyLineVisualObjectDataSource implements LineVisualObjectDataSource {
        private int index;

        public MyLineVisualObjectDataSource(int index) {
            this.index = index;
        }

        public final void computeData(XCoordinateMapper xCoordinateMapper, YCoordinateMapper yCoordinateMapper, BarWidthSupplier2 barwidthSupplier,
                FormatDefinition vertScaleDefinition, LineVisualObjectData lineVisualObjectData) {
            // The start point is centred on its bar by adding half the usable bar width.
            int x = xCoordinateMapper.dateToX(startPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barwidthSupplier.barWidthFor(startPoint.getDateTime())) / 2;
            int y = yCoordinateMapper.valueToY(startPoint.getValue());
            // The `x` terms cancel, so `x2` is the end point's bar-centred x.
            int x2 = x + xCoordinateMapper.dateToX(endPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barwidthSupplier.barWidthFor(endPoint.getDateTime())) / 2 - x;
            double anglesRad = Math.PI * angles[this.index] / 180d;
            // The vertical offset is the anchors' pixel height difference divided by tan(angle).
            // At 45 degrees tan is 1, so the line ends at the second anchor's y. At 82.5 degrees
            // tan is about 7.6, so a 76-pixel difference gives an offset of 10.
            int height = (int) ((yCoordinateMapper.valueToY(endPoint.getValue()) - y) / Math.tan(anglesRad) );
            lineVisualObjectData.setCoordinates(x, y, x2, y + height, false, true);
        }

        public final void findMinMax(MinMaxFinder minMaxFinder, DateTime d1, DateTime d2) {
            // Every line reports the annotation's full range through `extendMinMax`, whatever the
            // line index.
            extendMinMax(minMaxFinder, d1, d2);
        }

        /**
         * The extra value is ignored, and the range is the same as in `findMinMax`.
         */
        public final void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime d1, DateTime d2, double value) {
            extendMinMax(minMaxFinder, d1, d2);
        }

        public final boolean isVisible(XCoordinateMapper xcoordinatemapper) {
            return true;
        }
    }

    /**
     * Supplies the data-view entry for one fan line, showing its value at a given date.
     */
    final class MyDataViewLinesProvider implements DataViewLinesProvider {

        /**
         * the index
         */
        private int index;

        /**
         * The data view line array
         */
        private DataViewLine[] lines = new DataViewLine[] { new DataViewLine() };

        /**
         * Creates a provider for the fan line at the given index.
         */
        public MyDataViewLinesProvider(int index) {
            // Index into the outer `lines`. It is zero-based, but the label shows it plus one.
            this.index = index;
        }

        /**
         * Returns the data view lines for this DataViewLinesProvider
         *
         * @return The data view lines
         */
        public final DataViewLine[] getDataViewLines(ConstDateTime d) {
            // The layer supplies the number format of the vertical scale and the background colour
            // used for the entry.
            Layer layer = GannFan.this.getLayer();

            double value = GannFan.this.lines[index].getLineValueAt(d);
            this.lines[0].setLine(
                    languageManager.getString("comp.chart.tool.gannfan") + "." +
                    languageManager.getString("comp.chart.tool.line") + " " + (this.index + 1),
                layer.getVerticalScale().getFormatDefinition().getFormatDefinition().format(value),
                layer.getBackground(),
                GannFan.this.lines[index].getColor());
            this.lines[0].setVisualObject(GannFan.this.lines[index]);
            return this.lines;
        }
    }

    /**
     * Returns property dialog
     */
    public final PropertyEditor getPropertyEditor() {
        return new MyPropertyPanel(this);
    }

    /**
     * @see com.lanvofen.jmaf.charts.annotation.GannFan
     */
    static final class MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel {

        private LCCheckBox[] displayBoxes;
        private LCTextField[] angleFields;
        private ColorPicker[] colorPickers;
        private LCSpinner[] widthSpinners;
        private GannFan fan;

        MyPropertyPanel(GannFan fan) {
            // Qualified superclass construction: the panel's superclass is an inner class of
            // `TwoPointAnnotation`, so this fan must be its enclosing instance.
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
                // `SpinnerNumberModel` rejects a starting width outside 1 to 10 with an
                // `IllegalArgumentException`.
                widthSpinners[i] = new LCSpinner(
                        new SpinnerNumberModel(fan.lines[i].getWidth(), 1, 10, 1)
                );
            }

            // One header row plus one row per line, 10 rows of four controls each.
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
                // Text that cannot be parsed becomes -1, so it fails the check just like an angle
                // of 90. The first bad field is returned for focus, and null means every angle is
                // valid.
                if ((angle = CommonUtils.toDouble(angleFields[i].getText(), -1, true)) < 0
                        || angle >= 89.9) return new ChartObjectPropertiesPanel.InvalideInputDetails( UiStrings.getString("comp.chart.pd.invangl"), angleFields[i]);
            }
            return null;
        }

        @Override
        public final void applyChanges() {
            // The base panel applies its own settings first, then the lines are applied.
            super.applyChanges();
            double[] angles = new double[angleFields.length];
            boolean[] lineDisplays = new boolean[displayBoxes.length];
            int[] widths = new int[widthSpinners.length];
            Color[] colors = new Color[colorPickers.length];
            for (int i = 0; i < fan.lines.length; i++) {
                // If the text cannot be parsed, the fan's current angle is kept.
                angles[i] = CommonUtils.toDouble(angleFields[i].getText(), fan.angles[i], true);
                lineDisplays[i] = displayBoxes[i].isSelected();
                widths[i] = ((Integer)widthSpinners[i].getValue()).intValue();
                colors[i] = colorPickers[i].getColor();
            }
            fan.applySettings(angles, lineDisplays, widths, colors);
        }

        @Override
        protected final String getPropertiesFromInput() {
            // Builds the same 36-field string as `getProperties`, but from the controls instead of
            // the fan.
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
            if (CommonUtils.isEmpty(props)) return;
            // The values on screen serve as defaults, so fields missing from `props` leave their
            // controls as they are.
            Object[] oldVals = new Object[GannFan.propertyTypes.length];
            for (int i = 0;  i < fan.lines.length; i++) {
                oldVals[i] = displayBoxes[i].isSelected();
                oldVals[i + 9] = CommonUtils.toDouble(angleFields[i].getText(), fan.angles[i], true);
                oldVals[i + 18] = (Integer)widthSpinners[i].getValue();;
                oldVals[i + 27] = colorPickers[i].getColor();
            }

            // Typed in `propertyTypes` order. The casts below depend on the offsets 9, 18 and 27.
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
}
