/*
 * Draws a one-pixel outline around an input control, with a color that follows its error and focus
 * state, and an inner ring in the edit background color. paintBorder asks needsHighlight whether
 * the control, or the part of it that takes input, has highlighted focus. It then picks the error
 * color, the highlight color or the plain edit border color from LCProperties.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;

/**
 * Should be used for JTextFields, JComboBoxes, Spinners, JPasswordFields etc.
 *
 */
public final class LCControlsBorder implements Border {

    /**
     * Thickness that getBorderInsets reports on every side; a value above 1 also makes paintBorder
     * draw the inner background ring.
     */
    private int borderWidth = 2;

    public LCControlsBorder() {
    }

    public LCControlsBorder(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public final Insets getBorderInsets(final Component component) {
        return new Insets(borderWidth, borderWidth, borderWidth, borderWidth);
    }

    public final boolean isBorderOpaque() {
        return false;
    }

    /**
     * A disabled control never highlights. For compound controls the focus check goes to the part
     * that takes input: the first child of a scroll pane's viewport when it is an input component,
     * a spinner's text field, or an editable combo's editor. Anything else, including a
     * non-editable combo, is checked itself.
     */
    private static boolean needsHighlight(final Component cp) {
        if (cp.isEnabled()) {
            if (cp instanceof JScrollPane) {
                JViewport vp = ((JScrollPane) cp).getViewport();
                if (null != vp) {
                    final Component child = vp.getComponent(0);
                    if (GuiUtil.isInputComponent(child)) {
                        return GuiUtil.hasHighlightedFocus(child);
                    }
                }
            } else if (cp instanceof LCSpinner) {
                return GuiUtil.hasHighlightedFocus(((LCSpinner) cp).getTextField());
            } else if (cp instanceof LCComboBox) {
                LCComboBox combo = (LCComboBox) cp;
                if (combo.isEditable()) {
                    return GuiUtil.hasHighlightedFocus(combo.getEditor().getEditorComponent());
                }
            }

            return GuiUtil.hasHighlightedFocus(cp);
        }

        return false;
    }

    public final void paintBorder(final Component component, final Graphics graphics, final int x, final int y, final int width, final int height) {
        Color borderColor;
        Graphics gr = graphics;
        // A control in error keeps its error color even when focused, only shifted by 80 for
        // contrast: lighter on a dark edit background, darker on a light one.
        if (component instanceof ErrorHighlightable && ((ErrorHighlightable) component).hasError()) {
            borderColor = LCProperties.getInstance().getColor("UI_ERROR_FG");
            if (needsHighlight(component)) {
                if (GuiUtil.isDarkColor(LCProperties.getInstance().getColor("UI_EDIT_BG"))) {
                    borderColor = GuiUtil.brighten(borderColor, 80);
                } else {
                    borderColor = GuiUtil.darken(borderColor, 80);
                }
            }
        } else {
            borderColor = needsHighlight(component) ? GuiUtil.getHighlightBorderColor()
                    : LCProperties.getInstance().getColor("UI_EDITBORDER");
        }
        gr.setColor(borderColor);
        gr.drawRect(0, 0, width - 1, height - 1);

        // The second rectangle sits one pixel inside the outline, so with the default width of 2
        // the two rings fill the whole inset.
        if (borderWidth > 1) {
            gr.setColor(LCProperties.getInstance().getColor("UI_EDIT_BG"));
            gr.drawRect(1, 1, width - 3, height - 3);
        }
    }
}
