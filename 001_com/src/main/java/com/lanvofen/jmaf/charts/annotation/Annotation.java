package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesInterface;
import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.util.awt.UltimateMouseListener;

import java.awt.Cursor;

public interface Annotation extends ChartObjectPropertiesInterface, LayerObject, PropertyEditorCollection {
    public ConstControlPoint[] getControlPoints();

    public Cursor getInPlaceEditingCursor();

    public UltimateMouseListener getInPlaceMouseListener();

    /**
     * Declared public here so annotations can be copied through the interface; Object.clone is
     * protected.
     */
    public Object clone();

    public boolean isSnapEnabled();

    /**
     * Called before the visual objects are drawn on their own (while being drawn or dragged);
     * nothing to prepare by default.
     */
    public default void prepareForPainting() {
    }

    /**
     * The saved form, name(parameters,properties).
     */
    public default String getPropertiesString() {
        return toFullString();
    }
}
