/*
 * Abstract annotation that adds a third control point to the start and end points of
 * TwoPointAnnotation. Construction rebuilds controlPoints in the order start, end, third and
 * listens for changes to the third point. Its parameter string adds the third point's date-time
 * and value after the parent's fields, and deserialize expects all six fields in that order. The
 * nested panel hands all three points to AnnotationPropertiesPanel.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.ControlPointImpl;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.lang.ParseException;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;

import java.text.DecimalFormat;

public abstract class ThreePointAnnotation extends TwoPointAnnotation {
    // ************************************************************************
    // Static fields
    private static Class[] parameterTypes = new Class[]{ConstDateTime.class,
                                                        Double.class,
                                                        ConstDateTime.class,
                                                        Double.class,
                                                        ConstDateTime.class,
                                                        Double.class};
    // ************************************************************************
    // Object state
    public ConstControlPoint thirdPoint;


    // ************************************************************************
    // Constructors

    protected ThreePointAnnotation() {
        // thirdPoint must exist before initControlPoints, which asserts this and adds a listener
        // to it.
        thirdPoint = new ControlPointImpl("P3");
        initControlPoints();
    }

    /**
     * super copies the first two points; the third is copied here and gets its own listener.
     */
    protected ThreePointAnnotation(ThreePointAnnotation src) {
        super(src);
        thirdPoint = new ControlPointImpl(src.thirdPoint);
        initControlPoints();
    }

    /**
     * Each of the three points whose time falls in the inclusive range [startTime, endTime] widens
     * the min and max with its value.
     */
    @Override
    public final void updateMinMax(final MinMaxFinder minMaxFinder,
                                   final DateTime startTime,
                                   final DateTime endTime) {
        if (startTime.millis <= startPoint.getDateTime().millis &&
                startPoint.getDateTime().millis <= endTime.millis) {
            minMaxFinder.updateMax(startPoint.getValue());
            minMaxFinder.updateMin(startPoint.getValue());
        }
        if (startTime.millis <= endPoint.getDateTime().millis &&
                endPoint.getDateTime().millis <= endTime.millis) {
            minMaxFinder.updateMax(endPoint.getValue());
            minMaxFinder.updateMin(endPoint.getValue());
        }
        if (startTime.millis <= thirdPoint.getDateTime().millis &&
                thirdPoint.getDateTime().millis <= endTime.millis) {
            minMaxFinder.updateMax(thirdPoint.getValue());
            minMaxFinder.updateMin(thirdPoint.getValue());
        }
    }

    /**
     * Appends ",date-time,value" of the third point to the parent's string, using the same decimal
     * format. With value 7.25 the tail ends in ",7.25".
     */
    @Override
    public String getParameters() {
        DecimalFormat df = getDecimalFormat();
        StringBuilder sb = new StringBuilder(super.getParameters());
        sb.append(',');
        sb.append(thirdPoint.getDateTime().toDateTimeString());
        sb.append(',');
        sb.append(df.format(thirdPoint.getValue()));
        return sb.toString();
    }

    /**
     * All six fields must parse, otherwise a ParseException names the annotation. The points are
     * set start, end, third, and the properties part is applied last. Empty input changes nothing.
     */
    @Override
    public final void deserialize(final String text) {
        if (CommonUtils.isEmpty((Object) text)) {
            return;
        }
        final String[] values = ChartObjectPropertiesParser.splitValues(text,
                                                                        parameterTypes.length);
        final Object values2[];
        if ((values2 = ChartObjectPropertiesParser.parseValues(parameterTypes, values[0])) ==
                null ||
                values2[0] == null ||
                values2[1] == null ||
                values2[2] == null ||
                values2[3] == null ||
                values2[4] == null ||
                values2[5] == null) {
            throw new ParseException(
                    "Could not deserialize " + getName() + " annotation from string \"" +
                            text + "\"");
        }
        startPoint.setDateTimeAndValue((ConstDateTime) values2[0], (Double) values2[1]);
        endPoint.setDateTimeAndValue((ConstDateTime) values2[2], (Double) values2[3]);
        thirdPoint.setDateTimeAndValue((ConstDateTime) values2[4], (Double) values2[5]);

        setProperties(values[1]);

    }

    /**
     * Replaces controlPoints with all three points in order, so index 2 is always the third point.
     */
    private void initControlPoints() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(thirdPoint != null);
        }
        controlPoints = new ConstControlPoint[]{startPoint, endPoint, thirdPoint};
        thirdPoint.addListener(new MyControlPointListener());
    }

    // ************************************************************************
    // Inner classes
    public abstract class ThreePointAnnotationPropertyPanel
            extends AnnotationPropertiesPanel {

        /**
         * An inner, non-static class: it uses the enclosing annotation's layer and its three
         * points in order start, end, third.
         */
        public ThreePointAnnotationPropertyPanel() {
            super(ThreePointAnnotation.this.getLayer(), ThreePointAnnotation.this.startPoint,
                  ThreePointAnnotation.this.endPoint, ThreePointAnnotation.this.thirdPoint);
        }

    }

}
