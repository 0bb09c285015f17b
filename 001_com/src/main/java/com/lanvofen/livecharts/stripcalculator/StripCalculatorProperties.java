/*
 * Holds the strip calculator's display settings as public mutable fields with their defaults;
 * StripCalculatorPropertiesDialog loads every field into a widget when shown and writes each one
 * back when confirmed.
 */
package com.lanvofen.livecharts.stripcalculator;

import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;

import java.awt.Color;
import java.awt.Font;

public final class StripCalculatorProperties {
    public Font font = new Font("Tahoma", Font.PLAIN, 11);

    public Color backgroundColor = new Color(0xFFFFFF);
    public Color textColor = new Color(0x000000);
    public Color selectionColor = new Color(0x003972);
    public boolean alternateRows = false;
    /**
     * Number of rows per alternating band; the dialog's spinner only offers 1 to 5.
     */
    public int alternateStep = 1;

    public Color dataCellBackground = new Color(0xffffff);
    public Color dataCellBackground2 = new Color(0xc0c0c0);

    public Color stripCellBackground = new Color(0xffffff);
    public Color stripCellBackground2 = new Color(0xc0c0c0);
    public Color indicatorColor = new Color(0xff0000);

    public Font messageFont = new Font("Tahoma", Font.PLAIN, 11);
    public Color messageTextColor = new Color(0x000000);
    public Color messageErrorColor = new Color(0xff0000);

    public boolean showVerticalGrid = true;
    public boolean showHorizontalGrid = true;
    public Color gridColor = new Color(0xc0c0c0);

    public FieldHighlightPolicy changeHighlight = new FieldHighlightPolicy("change", "change");
    /**
     * Null by default, so no flash policy is set until the dialog assigns one from its combo.
     */
    public FieldHighlightPolicy lastHighlight = null;
    /**
     * Stored as a fraction from 0 to 1; the dialog shows it as a whole percentage, so 0.5 appears
     * as 50.
     */
    public float transparency = 0.5f;

    public Color zeroColor = Color.black;
    public Color upColor = new Color(0x008000);
    public Color downColor = new Color(0xff0000);

    public boolean fitToWidth = false;
    public boolean drawUnused = false;
    public boolean drawIndicator = true;
    public boolean stripNumber = false;
}
