/*
 * Holds the display settings for a chart as public mutable fields, each set to a default when the
 * object is created. Callers read and write the fields directly. clone builds a new instance and
 * copies each setting across, so a copy can be changed without affecting the original.
 */
package com.lanvofen.jmaf.genericchart;

import java.awt.Color;
import java.awt.Font;

public final class ChartProperties {
    public Color backgroundColor = Color.WHITE;

    public Color textColor = Color.BLACK;

    public Color gridBackgroundColor = Color.WHITE;

    public boolean gridVisible = true;

    /**
     * Spacing between grid lines; the unit is not defined here.
     */
    public int gridSpacing = 30;

    public boolean axisVisible = true;

    public Color upColor = Color.GREEN;

    public int upLineWidth = 1;

    public boolean volumeVisible = true;

    public Color downColor = Color.BLUE;

    public int downLineWidth = 1;

    public boolean legendVisible = true;

    public Font labelFont = new Font("Tahoma", Font.PLAIN, 11);

    public Color lineColor = Color.RED;

    public int labelPadding = 8;

    public int labelSpacing = 10;

    public boolean antialiased = false;

    public Color markerColor = Color.RED;

    public int markerSize = 1;

    /**
     * Any field added to this class must also be copied in clone; otherwise the copy quietly keeps
     * the default value set at creation.
     */
    @Override
    public final ChartProperties clone() {
        // copies all fields; the font is derived so the copy gets its own instance
        ChartProperties result = new ChartProperties();

        result.backgroundColor = this.backgroundColor;
        result.textColor = this.textColor;
        result.gridBackgroundColor = this.gridBackgroundColor;
        result.gridVisible = this.gridVisible;
        result.gridSpacing = this.gridSpacing;
        result.axisVisible = this.axisVisible;
        result.upColor = this.upColor;
        result.upLineWidth = this.upLineWidth;
        result.volumeVisible = this.volumeVisible;
        result.downColor = this.downColor;
        result.downLineWidth = this.downLineWidth;
        result.legendVisible = this.legendVisible;
        // deriveFont with the current style keeps the family and size. labelFont must not be null
        // when clone runs, since it is dereferenced here.
        result.labelFont = labelFont.deriveFont(labelFont.getStyle());

        result.lineColor = this.lineColor;
        result.labelPadding = this.labelPadding;
        result.labelSpacing = this.labelSpacing;
        result.antialiased = this.antialiased;

        result.markerColor = this.markerColor;
        result.markerSize = this.markerSize;

        return result;
    }
}
