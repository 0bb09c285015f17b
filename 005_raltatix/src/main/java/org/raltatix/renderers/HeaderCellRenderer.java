/*
 * Renders text unchanged in a bold, centred label. Its colours default to black on white and can
 * be changed with the setters. The stored colours are applied on each render call, so a change
 * takes effect on the next render.
 */
package org.raltatix.renderers;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.raltatix.core.ColumnRenderer;

public class HeaderCellRenderer implements ColumnRenderer {
    private Color backgroundColor_ = Color.WHITE;
    private Color foregroundColor_ = Color.BLACK;
    private JLabel renderer_ = new JLabel();

    public HeaderCellRenderer() {
        // This replaces the label from the field initialiser, so the label styled here is the one
        // render returns.
        renderer_ = new JLabel();
        renderer_.setOpaque(true);
        renderer_.setHorizontalAlignment(SwingConstants.CENTER);
        Font font = renderer_.getFont();
        // Keeps the current font's name and size and only switches it to bold.
        renderer_.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
    }

    public void setBackground(Color backgroundColor) {
        backgroundColor_ = backgroundColor;
    }

    public void setForeground(Color foregroundColor) {
        foregroundColor_ = foregroundColor;
    }

    public JLabel render(String value) {
        renderer_.setBackground(backgroundColor_);
        renderer_.setForeground(foregroundColor_);
        renderer_.setText(value);
        return renderer_;
    }
}
