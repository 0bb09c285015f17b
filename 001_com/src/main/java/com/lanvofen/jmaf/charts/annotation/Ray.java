/*
 * Two-point annotation drawn as a single line from the start point through the end point, extended
 * beyond the end only. It wires one LineVisualObject to three nested helpers: a data source that
 * maps both points to pixels at bar centres, a lines provider that reports the line's formatted
 * value at a date, and a property panel for color and width. The property string has the form
 * width,color; the theme default carries only a color.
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
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.SpinnerNumberModel;

public final class Ray extends TwoPointAnnotation {

    /**
     * Order matches the property string: width first, then color; package-visible so the property
     * panel parses the same way.
     */
    static final Class[] propertyTypes = new Class[]{
        Integer.class, Color.class
    };
    private static final Class[] colorTypes = new Class[]{
        Color.class
    };

    LineVisualObject lineObject;
    /**
     * Built in field initializers, which run before the constructor body, so both exist when
     * lineObject is created.
     */
    private MyLineVisualObjectDataSource dataSource = new MyLineVisualObjectDataSource(this);
    private MyDataViewLinesProvider linesProvider = new MyDataViewLinesProvider(this);

    public Ray() {
        lineObject = new LineVisualObject(this, dataSource);
        // Runs after lineObject is assigned, so anything it calls on this object finds the line in
        // place.
        defaultProperties.applyDefaults(this);
        lineObject.setDataViewLinesProvider(linesProvider);
        addVisualObject(lineObject);
    }

    /**
     * Color and width come from obj's line, while the data source and provider are this copy's own
     * and point back at this copy.
     */
    public Ray(Ray obj) {
        super(obj);
        lineObject = new LineVisualObject(this, dataSource, obj.lineObject);
        lineObject.setDataViewLinesProvider(linesProvider);
        addVisualObject(lineObject);
    }

    @Override
    public final Object clone() {
        return new Ray(this);
    }

    public final String getName() {
        return "Ray";
    }

    public final String getDescription() {
        return languageManager.getText("comp.chart.tool.ray");
    }

    public final String getProperties() {
        return lineObject.getWidth() + "," + StringToColor.formatColor(lineObject.getColor(), ';');
    }

    public final void setProperties(String s) {
        // An empty string leaves width and color unchanged.
        if (CommonUtils.isEmpty((Object) s)) return;
        // The current width and color are passed to the parser as fallback values.
        Object[] objects = ChartObjectPropertiesParser.parse(
                propertyTypes,
                s,
                new Object[]{lineObject.getWidth(), lineObject.getColor()}
        );
        lineObject.setWidth((Integer) objects[0]);
        lineObject.setColor((Color) objects[1]);
    }

    public final void loadDefaults() {
        // The theme string holds only a color, so loading defaults never changes the width.
        String s = defaultProperties.getTheme("Ray");
        if (CommonUtils.isEmpty((Object) s)) return;
        Object[] objects = ChartObjectPropertiesParser.parse(
                colorTypes,
                s,
                new Object[]{lineObject.getColor()}
        );
        lineObject.setColor((Color) objects[0]);
    }

    public final PropertyEditor getPropertyEditor() {
        return new MyPropertyPanel(this);
    }

    static final class MyDataViewLinesProvider implements DataViewLinesProvider {
        private Ray ray;
        private DataViewLine[] lines;

        MyDataViewLinesProvider(Ray ray) {
            this.ray = ray;
            lines = new DataViewLine[1];
            lines[0] = new DataViewLine();
        }

        /**
         * The same one-element array and entry are refilled on every call, so a caller's earlier
         * result changes after the next call.
         */
        public final DataViewLine[] getDataViewLines(ConstDateTime cdt) {
            Layer layer = ray.getLayer();
            // May be NaN (line not yet computed, vertical, or date outside the ray) and is
            // formatted as is.
            double value = ray.lineObject.getLineValueAt(cdt);
            lines[0].setLine(
                    Ray.languageManager.getText("comp.chart.tool.ray"),
                    layer.getVerticalScale().getFormatDefinition().getFormatDefinition().format(value),
                    layer.getBackground(), ray.lineObject.getColor());
            lines[0].setVisualObject(ray.lineObject);
            return lines;
        }

    }

    static final class MyLineVisualObjectDataSource implements LineVisualObjectDataSource {
        private Ray ray;

        MyLineVisualObjectDataSource(Ray ray) {
            this.ray = ray;
        }

        public final void computeData(XCoordinateMapper xCoordinateMapper, YCoordinateMapper yCoordinateMapper, BarWidthSupplier2 barWidthSupplier, FormatDefinition format, LineVisualObjectData data) {
            // Each x sits at its bar's centre: dateToX 300 with useful bar width 9 gives 304 after
            // integer division. Flags false,true keep the start fixed and extend the line past the
            // end point.
            data.setCoordinates(
                    xCoordinateMapper.dateToX(ray.startPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(ray.startPoint.getDateTime())) / 2,
                    yCoordinateMapper.getYCoordinate(ray.startPoint.getValue()),
                    xCoordinateMapper.dateToX(ray.endPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(ray.endPoint.getDateTime())) / 2,
                    yCoordinateMapper.getYCoordinate(ray.endPoint.getValue()),
                    false, true
            );
        }


        public final boolean isVisible(XCoordinateMapper xCoordinateMapper) {
            // Always true, so draw never skips painting a ray.
            return true;
        }

        public final void findMinMax(MinMaxFinder minMaxFinder, DateTime minimumTime, DateTime maximumTime) {
            ray.extendMinMax(minMaxFinder, minimumTime, maximumTime);
        }

        public final void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime minimumTime, DateTime maximumTime, double minContribution) {
            // minContribution is ignored; both variants widen the range the same way.
            ray.extendMinMax(minMaxFinder, minimumTime, maximumTime);
        }

    }

    static final class MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel {
        private ColorPicker colorPicker;
        private LCSpinner widthSpinner;
        private Ray ray;

        MyPropertyPanel(Ray ray) {
            // Qualified superclass constructor call: the panel's superclass is an inner class of
            // TwoPointAnnotation and needs this Ray as its enclosing instance.
            ray.super();
            this.ray = ray;
            colorPicker = new ColorPicker(ray.lineObject.getColor());
            // Spinner range 1..10 matches the range setWidth checks.
            widthSpinner = new LCSpinner(new SpinnerNumberModel(ray.lineObject.getWidth(), 1, 10, 1));

            addRow("color", languageManager.getText("comp.chart.pd.colorandwidth"));
            addFlowRow("color", new Component[]{new LCLabel(languageManager.getLabel("color").concat(":")), colorPicker}, 0, 0, 1, 1, 0, true);
            addFlowRow("color", new Component[]{new LCLabel(languageManager.getLabel("width").concat(":")), widthSpinner}, 0, 1, 1, 1, 0, true);
        }

        @Override
        public final void applyChanges() {
            // The inherited changes are applied before color and width.
            super.applyChanges();
            ray.lineObject.setColor(colorPicker.getColor());
            ray.lineObject.setWidth((Integer) widthSpinner.getValue());
        }

        @Override
        protected final String getPropertiesFromInput() {
            // Same width,color format as getProperties, so the string can round-trip through
            // setPropertiesToInput.
            return (Integer) widthSpinner.getValue() + "," + StringToColor.formatColor(colorPicker.getColor(), ';');
        }

        @Override
        protected final void setPropertiesToInput(String properties) {
            if (CommonUtils.isEmpty((Object) properties)) return;
            // Updates only the inputs, not the line; the current inputs serve as fallbacks.
            Object[] objects = ChartObjectPropertiesParser.parse(Ray.propertyTypes, properties, new Object[]{(Integer) widthSpinner.getValue(), colorPicker.getColor()});
            widthSpinner.getModel().setValue((Integer) objects[0]);
            colorPicker.setColor((Color) objects[1]);
        }

    }
}
