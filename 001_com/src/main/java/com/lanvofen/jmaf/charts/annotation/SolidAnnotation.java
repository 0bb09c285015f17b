/*
 * Models a rectangular chart annotation from two times and two prices, each stored once in the
 * times and prices arrays. Four inner control points read and write those arrays by index pairs:
 * P1 is (time 0, price 0), P4 is (1, 1), P2 is (0, 1) and P3 is (1, 0). Changing a corner notifies
 * that point and the opposite diagonal pair, and one shared listener then invalidates the attached
 * layer. Serialization writes the two times and prices followed by a color, and fromString reads
 * that shape back through P1 and P4.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectDefaultProperties;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.VisualObjectWithStandardProperties;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.lang.ParseException;
import com.lanvofen.jmaf.property.CommonPropertyImplementation;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyListener;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.util.Debug;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.awt.UltimateMouseListener;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Annotation spanning two times and two prices, with a control point at each of its four corners.
 */
public abstract class SolidAnnotation extends VisualObjectWithStandardProperties implements Annotation {

    /**
     * Shared singleton; the no-argument constructor applies its defaults to each new instance, but
     * the copy constructor does not.
     */
    private static ChartObjectDefaultProperties defaultProperties =
    		ChartObjectDefaultProperties.getInstance();
    /**
     * Types of the four serialized parameters, in the order getParameters writes them: time 0,
     * price 0, time 1, price 1.
     */
    private static final Class[] parameterTypes = {ConstDateTime.class, Double.class, ConstDateTime.class, Double.class};
    private static final Class[] colorTypes = {Color.class};

    /**
     * startPoint and endPoint are diagonal corners that together cover both indices of each array,
     * so setting these two fixes the whole rectangle; the property panel edits only these.
     */
    public MyControlPoint startPoint = new MyControlPoint(0, 0, "P1");
    public MyControlPoint endPoint = new MyControlPoint(1, 1, "P4");
    /**
     * The other diagonal: each of these shares its time with one public corner and its price with
     * the other.
     */
    private MyControlPoint secondPoint = new MyControlPoint(0, 1, "P2");
    private MyControlPoint thirdPoint = new MyControlPoint(1, 0, "P3");

    /**
     * Storage shared by all four control points; each DateTime is updated in place through setTo
     * rather than replaced, so references from getDateTime and getTimes stay live.
     */
    private DateTime[] times = {new DateTime(), new DateTime()};
    private double[] prices = new double[2];

    /**
     * This is null until attached to a layer.
     */
    Layer layer2;

    /**
     * The order matters to refreshNeighbours. Indices 0 and 1 hold the corners whose time and
     * price indices are equal (P1, P4), and indices 2 and 3 hold P3 and P2. fromString writes
     * through indices 0 and 1.
     */
    private MyControlPoint controlPoints[] = {startPoint, endPoint, thirdPoint, secondPoint,};

    /**
     * Fixed bounds handed to layer.updateTimeRange on every control point change.
     */
    ConstDateTime minTime = new ConstDateTime(1, 1, 1);
    ConstDateTime maxTime = new ConstDateTime(3000, 1, 1);


    /**
     * Field initializers have already built the four points and the array before this body runs,
     * so registerListeners finds them all.
     */
    public SolidAnnotation() {
        defaultProperties.applyDefaults(this);
        registerListeners();
    }

    /**
     * Copies values straight into the arrays without notifying anyone and takes the color from the
     * source. The copy starts detached, with layer2 null, and gets its own listener on its own
     * points.
     */
    public SolidAnnotation(SolidAnnotation annotation) {
        times[0].setTo(annotation.times[0]);
        times[1].setTo(annotation.times[1]);
        prices[0] = annotation.prices[0];
        prices[1] = annotation.prices[1];
        setColor(annotation.getColor());

        registerListeners();
    }

    public abstract Object clone();

    public void activate() {
    }

    public void deactivate() {
    }

    public void dispose() {

    }
    /**
     * Attaches this annotation to the given layer.
     */
    final public void attachToLayer(Layer layer) {
        // The null check runs only when debug parameter checking is on; otherwise a null layer
        // fails at addVisualObject.
        if (Debug.parametersChecked)
            Debug.requireTrue(layer != null);
        layer2 = layer;
        layer2.addVisualObject(this);
    }

    /**
     * Call this only while attached, because layer2 is dereferenced before it is cleared.
     */
    final public void detachFromLayer() {
        layer2.detachVisualObject(this);
        layer2 = null;
    }

    public VisualObject[] getVisualObjects() {
        return new VisualObject[]{this};
    }

    public LayerObject getOwner() {
        return this;
    }

    final public void attachHelpers() {

    }

    final public void detachHelpers() {

    }

    /**
     * A corner's price widens both min and max only when its time lies within the inclusive range;
     * for example, with times 10 and 20 and a range of 15..30, only prices[1] counts.
     */
    final public void updateMinMax(MinMaxFinder finder, DateTime start, DateTime end) {
        for (int i = 0; i < 2; i++) {
            if (start.millis <= times[i].millis && times[i].millis <= end.millis) {
                finder.updateMax(prices[i]);
                finder.updateMin(prices[i]);
            }
        }
    }

    public VerticalScaleOrnament getVerticalScaleOrnament() {
        return null;
    }

    @Override
    public Layer getLayer() {
        return layer2;
    }

    final public DataViewLine[] getLinesAt(ConstDateTime dateTime) {
        return new DataViewLine[0];
    }

    @Override
    public int getZOrderPreference() {
        return 0;
    }

    /**
     * Returns the internal array itself, so callers get the live points.
     */
    public ConstControlPoint[] getControlPoints() {
        return controlPoints;
    }

    public boolean isSnapEnabled() {
        return false;
    }

    final public Cursor getInPlaceEditingCursor() {
        return null;
    }

    public UltimateMouseListener getInPlaceMouseListener() {
        return null;
    }

    @Override
    final public String toString() {
        return getName() + '(' + getParameters() + ')';
    }

    final public String toDetailedString() {
        return getName() + '(' + getParameters() + ',' + getProperties() + ')';
    }

    /**
     * Deserializes the two control points and the properties from a string.
     */
    final public void fromString(String s) {
        if (CommonUtils.isEmpty(s)) return;

        // strings[0] holds the four parameters and strings[1] holds the properties passed on to
        // setProperties.
        String[] strings = ChartObjectPropertiesParser.split(s, parameterTypes.length);
        Object[] values = ChartObjectPropertiesParser.parseValues(parameterTypes, strings[0]);

        // All four values must parse, or nothing is changed and a ParseException is thrown. P1 is
        // set before P4, and each set fires notifications.
        if (values != null && values[0] != null && values[1] != null && values[2] != null && values[3] != null) {
            controlPoints[0].setDateTimeAndValue((ConstDateTime) values[0], (Double) values[1]);
            controlPoints[1].setDateTimeAndValue((ConstDateTime) values[2], (Double) values[3]);
            setProperties(strings[1]);
        }
        else {
            throw new ParseException("Could not deserialize " + getName() + " annotation from string \"" + s + "\"");
        }
    }

    /**
     * Time 0 and price 0 come from P1 and time 1 and price 1 from P4, the same order fromString
     * reads.
     */
    public String getParameters() {
        DecimalFormat df = getDecimalFormat();
        return times[0].toDateTimeString() + ',' + df.format(prices[0]) +
                ',' + times[1].toDateTimeString() + ',' + df.format(prices[1]);
    }

    public String getProperties() {
        return StringToColor.formatColor(getColor(), ';');
    }

    public void setProperties(String properties) {
        if (CommonUtils.isEmpty(properties)) return;
        // The current color is passed to parseValues as the fallback default.
        Object[] o = ChartObjectPropertiesParser.parseValues(colorTypes, properties, new Object[]{getColor()});
        setColor((Color) o[0]);
    }

    final public void loadDefaultProperties() {
    	String properties = defaultProperties.getTheme(getName());
        if (CommonUtils.isEmpty(properties)) return;
    }

    /**
     * Whichever time is earlier supplies the x; equal times fall to times[1].
     */
    final protected int getEarliestX(XCoordinateMapper mapper, BarWidthSupplier2 barWidths) {
        if (times[0].millis < times[1].millis) {
            return computeX(times[0], mapper, barWidths);
        }
        else {
            return computeX(times[1], mapper, barWidths);
        }
    }

    final protected int getLatestX(XCoordinateMapper mapper, BarWidthSupplier2 barWidths) {
        if (times[0].millis >= times[1].millis) {
            return computeX(times[0], mapper, barWidths);
        } else {
            return computeX(times[1], mapper, barWidths);
        }
    }

    /**
     * Uses the y of the larger price; whether that is the smaller screen y depends on the mapper.
     * Equal prices use prices[0].
     */
    final protected int getHighestY(YCoordinateMapper mapper) {
        if (prices[0] >= prices[1]) {
            return mapper.getYCoordinate(prices[0]);
        }
        else {
            return mapper.getYCoordinate(prices[1]);
        }
    }

    /**
     * Uses the y of the smaller price; equal prices use prices[1].
     */
    final protected int getLowestY(YCoordinateMapper mapper) {
        if (prices[0] < prices[1]) {
            return mapper.getYCoordinate(prices[0]);
        }
        else {
            return mapper.getYCoordinate(prices[1]);
        }
    }

    /**
     * Returns the live arrays; writes through them bypass listener notification.
     */
    protected DateTime[] getTimes() {
        return times;
    }

    protected double[] getPrices() {
        return prices;
    }

    /**
     * Uses at least two decimals, or more when the attached layer's vertical scale format asks for
     * them. For example, 4 decimals builds "#.####", so 12.5 prints as "12.5" and 0.123456 as
     * ".1235".
     */
    protected DecimalFormat getDecimalFormat() {
        Layer layer = getLayer();
        int numDecimals = 2;
        if (layer != null) {
            numDecimals = Math.max(2, getLayer().getVerticalScale()
                    .getFormatDefinition().getFormatDefinition().getNumDecimals());
        }

        String pattern = "#.";
        for (int i = 0; i < numDecimals; i++) {
            pattern += "#";
        }
        DecimalFormat numberFormat = new DecimalFormat(pattern);
        DecimalFormatSymbols dfs = numberFormat.getDecimalFormatSymbols();
        // Fixes the separator to '.' so the output does not follow the default locale; a comma
        // separator would clash with the commas that join the serialized fields.
        dfs.setDecimalSeparator('.');
        numberFormat.setDecimalFormatSymbols(dfs);
        return numberFormat;
    }

    private void registerListeners() {
        // A single listener instance is shared by all four points, so every corner change leads to
        // the same layer refresh.
        final MyControlPointListener listener = new MyControlPointListener(this);
        for (int i = 0; i < controlPoints.length; i++) {
            controlPoints[i].addListener(listener);
        }

    }

    private static int computeX(ConstDateTime now, XCoordinateMapper mapper, BarWidthSupplier2 barWidths) {
        // Bar left edge plus half its width, using integer division; for example, x 100 and width
        // 7 give 103.
        int barCenter = mapper.dateToX(now) + barWidths.barWidthFor(now) / 2;
        return barCenter;
    }

    /**
     * timeIndex and priceIndex each pick one entry in the owner's shared arrays; owner is the
     * enclosing annotation.
     */
    final class MyControlPoint extends CommonPropertyImplementation implements ConstControlPoint {
        private SolidAnnotation owner = SolidAnnotation.this;
        private int timeIndex;
        private int priceIndex;
        private String name;

        public MyControlPoint(int start, int start1, String s) {
            timeIndex = start;
            priceIndex = start1;
            name = s;
        }

        /**
         * Writes through to the shared arrays, so the two corners that share this time or price
         * see the change at once.
         */
        final public void setDateTimeAndValue(ConstDateTime dateTime, double value) {
            owner.times[timeIndex].setTo(dateTime);
            owner.prices[priceIndex] = value;
            refreshNeighbours();
        }

        final public void setTo(ConstControlPoint point) {
            owner.times[timeIndex].setTo(point.getDateTime());
            owner.prices[priceIndex] = point.getValue();
            refreshNeighbours();
        }

        final public ConstDateTime getDateTime() {
            return owner.times[timeIndex];
        }

        final public double getValue() {
            return owner.prices[priceIndex];
        }

        final public String getName() {
            return name;
        }

        /**
         * Notifies this point, then the other diagonal pair. P1 or P4 (equal indices) notify
         * controlPoints 2 and 3 (P3, P2), while P2 or P3 notify 0 and 1 (P1, P4). Each
         * notification reaches the shared listener, so one change refreshes the layer three times.
         */
        private void refreshNeighbours() {
            notifyListeners();
            int first = 0;
            if (timeIndex == priceIndex) first = 2; else first = 0;
            for (int i = first; i <= first + 1; i++) {
                owner.controlPoints[i].notifyListeners();
            }
        }

    }

    @Override
    public PropertyEditor getPropertyEditor() {
        return new MyPropertyPanel();
    }

    public final class MyPropertyPanel extends AnnotationPropertiesPanel {
        private ColorPicker colorPicker = new ColorPicker();
        private SolidAnnotation annotation = SolidAnnotation.this;

        public MyPropertyPanel() {
            // Only startPoint and endPoint go to the editor; the other two corners follow from
            // them through the shared arrays.
            super(SolidAnnotation.this.getLayer(), SolidAnnotation.this.startPoint, SolidAnnotation.this.endPoint);
            colorPicker.setColor(SolidAnnotation.this.getColor());
            addTitledPanel("main", languageManager.getLabel("color"), 0, 1, 1, 1);
            addComponentRowAligned("main", new Component[] {new LCLabel(languageManager.getLabel("color").concat(":")), colorPicker},
                        0, 0, 1, 1, 0);
        }

        @Override
        final public void applyChanges() {
            // The superclass applies its inputs first; the color is set afterwards.
            super.applyChanges();
            annotation.setColor(colorPicker.getColor());
        }

        @Override
        final protected String getPropertiesFromInput() {
            return StringToColor.formatColor(colorPicker.getColor(), ';');
        }

        @Override
        final protected void setPropertiesToInput(String s) {
            if (CommonUtils.isEmpty(s)) return;
            // The picker's current color serves as the fallback when parsing.
            Object[] o = ChartObjectPropertiesParser.parseValues(colorTypes, s, new Object[] {colorPicker.getColor()});
            colorPicker.setColor((Color) o[0]);
        }
    }

    /**
     * Refreshes the annotation's layer whenever a control point changes.
     */
    static final class MyControlPointListener implements PropertyListener {
        private SolidAnnotation annotation;

        MyControlPointListener(SolidAnnotation anno) {
            this.annotation = anno;
        }

        /**
         * Does nothing while detached; otherwise it invalidates the layer and passes the fixed
         * minTime..maxTime bounds to updateTimeRange.
         */
        final public void onChanged() {
            if (annotation.layer2 != null) {
                annotation.layer2.invalidate();
                annotation.layer2.updateTimeRange(annotation.minTime, annotation.maxTime);
            }
        }
    }
}
