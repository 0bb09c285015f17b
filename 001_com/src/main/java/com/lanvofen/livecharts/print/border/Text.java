/*
 * Holds one string together with the font and colour used to draw it in a print header. The fields
 * are set only in the constructor and have no setters.
 */
package com.lanvofen.livecharts.print.border;

import java.awt.Color;
import java.awt.Font;

public final class Text {
    private String value;
    private Font font;
    private Color color;

    public Text(String value, Font font, Color color) {
        this.value = value;
        this.font = font;
        this.color = color;
    }

    public final String getValue() {
        return value;
    }

    public final Font getFont() {
        return font;
    }

    public final Color getColor() {
        return color;
    }

}
