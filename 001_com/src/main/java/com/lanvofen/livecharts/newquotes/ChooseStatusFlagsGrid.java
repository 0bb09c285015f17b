/*
 * Builds a two-column grid with one row per status-flag indicator: a checkbox labelled with the
 * indicator's property name and a color picker. Checkboxes start checked when their index is in
 * the given set. onAction runs after construction and on every checkbox change, enabling only
 * indicators whose properties are enabled, and enabling pickers only for those that are also
 * checked. getCheckedFlags and getColors read the choices back, indexed by indicator.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.dialogs.GridPanel;

import java.awt.Color;
import java.awt.Component;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ChooseStatusFlagsGrid extends GridPanel {

    /**
     * Both arrays are sized by the indicator count, so array index and indicator index are the
     * same.
     */
    private LCCheckBox[] checkBoxes = new LCCheckBox[StatusFlags.getNumberOfIndicators()];
    private ColorPicker[] colorPickers = new ColorPicker[StatusFlags.getNumberOfIndicators()];

    public ChooseStatusFlagsGrid(Set inSelectedFlags, Color[] inInitialColors) {
        for (int loop = 0; loop < StatusFlags.getNumberOfIndicators(); loop++) {
            // contains is called with an autoboxed Integer, so the set must hold Integer indexes
            // for a box to start checked.
            checkBoxes[loop] = new LCCheckBox(StatusFlags.getIndicatorProperties(loop).getPropertyName(), inSelectedFlags.contains(loop));
            checkBoxes[loop].addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    onAction();
                }
            });
            // Missing or short color arrays fall back to black; e.g. three colors for five
            // indicators leave rows 3 and 4 black.
            colorPickers[loop] = new ColorPicker(inInitialColors == null || loop >= inInitialColors.length ? Color.black : inInitialColors[loop]);
            addComponentRowAligned(null, new Component[]{checkBoxes[loop]}, 0, loop, 1, 1, 0);
            addComponentRowAligned(null, new Component[]{colorPickers[loop]}, 1, loop, 1, 1, 2);
        }
        onAction();
    }

    public Color[] getColors() {
        Color[] ret = new Color[colorPickers.length];
        for (int loop = 0; loop < colorPickers.length; loop++) {
            ret[loop] = colorPickers[loop].getColor();
        }
        return ret;
    }

    public Set getCheckedFlags() {
        // TreeSet returns the checked indexes in ascending order.
        Set ret = new TreeSet();
        for (int loop = 0; loop < checkBoxes.length; loop++) {
            if (checkBoxes[loop].isSelected()) {
                ret.add(loop);
            }
        }
        return ret;
    }

    void onAction() {
        for (int loop = 0; loop < StatusFlags.getNumberOfIndicators(); loop++) {
            boolean isActive = StatusFlags.getIndicatorProperties(loop).isEnabled();
            // A disabled indicator keeps its picker disabled even when its box is still selected.
            boolean isChecked = isActive && checkBoxes[loop].isSelected();
            checkBoxes[loop].setEnabled(isActive);
            colorPickers[loop].setEnabled(isChecked);
        }
    }
}
