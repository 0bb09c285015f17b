package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.SpinnerNumberModel;

/**
 * Property panel for a Ray, adding color and width inputs to the base two-point panel.
 */
final class Ray$MyPropertyPanel extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel {
    private ColorPicker colorPicker;
    private LCSpinner widthSpinner;
    private Ray ray;

    Ray$MyPropertyPanel(Ray ray) {
        // The base panel is an inner class of TwoPointAnnotation, so it needs the ray as its
        // enclosing instance.
        ray.super();
        this.ray = ray;
        colorPicker = new ColorPicker(ray.lineObject.getColor());
        // The range 1 to 10 in steps of 1 matches the check in setWidth.
        widthSpinner = new LCSpinner(new SpinnerNumberModel(ray.lineObject.getWidth(), 1, 10, 1));

        addRow("color", languageManager.getText("comp.chart.pd.colorandwidth"));
        addFlowRow("color", new Component[]{new LCLabel(languageManager.getLabel("color").concat(":")), colorPicker}, 0, 0, 1, 1, 0, true);
        addFlowRow("color", new Component[]{new LCLabel(languageManager.getLabel("width").concat(":")), widthSpinner}, 0, 1, 1, 1, 0, true);
    }

    @Override
    public final void applyChanges() {
        // The base settings are applied first, then color and width.
        super.applyChanges();
        ray.lineObject.setColor(colorPicker.getColor());
        ray.lineObject.setWidth((Integer) widthSpinner.getValue());
    }

    @Override
    protected final String getPropertiesFromInput() {
        // Same format as Ray.getProperties, so property strings move between the two.
        return (Integer) widthSpinner.getValue() + "," + StringToColor.formatColor(colorPicker.getColor(), ';');
    }

    @Override
    protected final void setPropertiesToInput(String properties) {
        if (CommonUtils.isEmpty((Object) properties)) return;
        // The current inputs are fallbacks for missing or unparsable parts.
        Object[] objects = ChartObjectPropertiesParser.parse(Ray.propertyTypes, properties, new Object[]{(Integer) widthSpinner.getValue(), colorPicker.getColor()});
        widthSpinner.getModel().setValue((Integer) objects[0]);
        colorPicker.setColor((Color) objects[1]);
    }

}
