package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

/**
 * A two-point annotation drawn as a segment from the start point, extended past the end point.
 */
public final class Ray extends TwoPointAnnotation {

    /**
     * The order width, color matches the "width,color" string of getProperties. The property panel
     * shares this array.
     */
    static final Class[] propertyTypes = new Class[]{
        Integer.class, Color.class
    };
    /**
     * Defaults carry only a color, so loadDefaults never changes the width.
     */
    private static final Class[] colorTypes = new Class[]{
        Color.class
    };

    LineVisualObject lineObject;
    /**
     * These field initialisers run before the constructor body, so both exist when lineObject is
     * built.
     */
    private Ray$MyLineVisualObjectDataSource dataSource = new Ray$MyLineVisualObjectDataSource(this);
    private Ray$MyDataViewLinesProvider linesProvider = new Ray$MyDataViewLinesProvider(this);

    public Ray() {
        lineObject = new LineVisualObject(this, dataSource);
        defaultProperties.applyDefaults(this);
        lineObject.setDataViewLinesProvider(linesProvider);
        addVisualObject(lineObject);
    }

    /**
     * The copy gets its own source and provider bound to the new Ray. It takes only the color and
     * width from obj's line.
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

    /**
     * For example "2," followed by the color, formatted with ';' as its separator.
     */
    public final String getProperties() {
        return lineObject.getWidth() + "," + StringToColor.formatColor(lineObject.getColor(), ';');
    }

    public final void setProperties(String s) {
        if (CommonUtils.isEmpty((Object) s)) return;
        // Current width and color act as fallbacks for missing or unparsable parts.
        Object[] objects = ChartObjectPropertiesParser.parse(
                propertyTypes,
                s,
                new Object[]{lineObject.getWidth(), lineObject.getColor()}
        );
        // The width passes through setWidth's 1 to 10 check.
        lineObject.setWidth((Integer) objects[0]);
        lineObject.setColor((Color) objects[1]);
    }

    public final void loadDefaults() {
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
        return new Ray$MyPropertyPanel(this);
    }

}
