/*
 * Holds the forex table's appearance settings as public mutable fields that callers read and write
 * directly. The bold font variants are derived from the base font and stay in step only when the
 * font is changed through setFont.
 */
package com.lanvofen.livecharts.forex;

import java.awt.Color;
import java.awt.Font;

public final class ForexProperties {

    public ForexProperties() {
        // Field initializers have already run at this point, so this derives the bold variants
        // from the default 11-point font.
        setFont(font);
    }

    public final void setFont(Font font) {
        this.font = font;

        // A null font leaves every derived font null as well.
        if (font == null) {
            boldFont = font;
            boldAltFont = font;
            largeBoldFont = font;
        } else {
            int style = Font.BOLD;

            if (font.isItalic())
                style |= Font.ITALIC;

            boldFont = font.deriveFont(style);
            boldAltFont = font.deriveFont(style);
            // Same style as the other two variants, five points larger: an 11-point base gives a
            // 16-point variant.
            largeBoldFont = font.deriveFont(style, font.getSize() + 5);
        }
    }

    public int cellMargin = 5;
    public Color cellBorderColor = Color.BLACK;

    public Font font = new Font("Tahoma", Font.PLAIN, 11);
    public Font boldFont;
    public Font boldAltFont;
    public Font largeBoldFont;

    public Color background = new Color(255, 255, 255);
    public Color foreground = new Color(0, 0, 0);
    public Color selectionBackground = new Color(0, 57, 114);
    public Color symbolBackground = Color.LIGHT_GRAY;
    public Color symbolForeground = Color.WHITE;
    public Color priceForeground = Color.WHITE;
    public Color priceBackground = Color.BLACK;
    public Color positiveColor = new Color(215, 243, 199);
    public Color negativeColor = new Color(231, 215, 192);
    public Color differenceForeground = Color.BLACK;
    public Color differenceBackground = Color.LIGHT_GRAY;
    public Color differenceBorder = Color.BLACK;

    public boolean flashing = true;
    public Color flashBackground = new Color(233, 156, 0);
    public Color flashForeground = new Color(255, 255, 255);

    public boolean newCellAlert = true;
    public boolean showAlerts = true;
}
