/*
 * Holds a pad's font, colors, symbol action id and printer-color flag, with constructor defaults
 * that JTemplatePropertiesDialog edits in place.
 */
package com.lanvofen.livecharts.jtemplate;

import java.awt.Color;
import java.awt.Font;

public class JTemplateProperties {
    public Font font;
    public Color backgroundColor, textColor;
    public String actionId;
    public boolean printerColors;

    public JTemplateProperties() {
        font = new Font("Tahoma", Font.PLAIN, 11);
        backgroundColor = Color.WHITE;
        textColor = Color.BLACK;
        actionId = "openInPage"; // default
        printerColors = true;
    }
}
