/*
 * Property panel with one labelled color picker, which starts from the owner's current color.
 * applyChanges writes the picked color back to the owner, so the owner keeps its color until that
 * call.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.util.beans.ColorPropertyOwner;

import java.awt.Component;

public final class ColorPropertyPanel extends ChartObjectPropertiesPanel {
    private ColorPropertyOwner owner;
    private ColorPicker colorPicker;

    public ColorPropertyPanel(ColorPropertyOwner owner) {
        this.owner = owner;

        colorPicker = new ColorPicker(owner.getColor());

        // The grid panel must be created under the name "main" before the label and picker row is
        // added to it by that name.
        createPanel("main", 0, 0, 1, 1);
        addComponentRowAligned("main", new Component[]{new LCLabel(languageManager.getLabel("color").concat(":")), colorPicker}, 0, 0, 1, 1, 0);
    }

    public void applyChanges() {
        owner.setColor(colorPicker.getColor());
    }

    @Override
    public boolean canClose() {
        return false;
    }
}
