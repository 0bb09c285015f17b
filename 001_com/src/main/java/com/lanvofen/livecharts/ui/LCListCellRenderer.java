/*
 * List renderer that draws each cell as a label using LCLabelUI, the control font, 2 pixels of
 * side padding, and application colours chosen by selection state.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

/**
 * List cell renderer.
 */
public class LCListCellRenderer extends DefaultListCellRenderer {
    private EmptyBorder border;

    public LCListCellRenderer() {
        // One border instance is shared by every cell.
        border = new EmptyBorder(0, 2, 0, 2);
        setOpaque(true);
        setUI(new LCLabelUI());
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Focus is passed as false, so no focus indication is drawn. The border and font are set
        // after the superclass call, because that call applies its own border and the list's font
        // each time.
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, false);
        setBorder(border);

        LCProperties properties = LCProperties.getInstance();

        setFont(GuiUtil.getControlFont());
        if (isSelected) {
            setBackground(properties.getColor("UI_SELECT_BG"));
            setForeground(properties.getColor("UI_SELECT_FG"));
        } else {
            setBackground(properties.getColor("UI_EDIT_BG"));
            setForeground(properties.getColor("UI_FG"));
        }
        return c;
    }
}
