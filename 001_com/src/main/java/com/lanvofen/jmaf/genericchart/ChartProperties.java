package com.lanvofen.jmaf.genericchart;

import java.awt.Color;
import java.awt.Font;

/**
 * Fields are public and mutable, so code that needs an independent set of settings should work on
 * a clone().
 */
public final class ChartProperties {
    public Color backgroundColor = Color.WHITE;

    public Color textColor = Color.BLACK;

    public Color gridBackgroundColor = Color.WHITE;

    public boolean gridVisible = true;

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
     * Area-chart settings of the quote pads: fill (or primary and secondary gradient colours),
     * transparency in percent, border, line and title.
     */
    public Color fillColor = new Color(153, 204, 255);
    public Color gradientColor = Color.WHITE;
    public boolean useGradient = false;
    public Color primaryColor = new Color(153, 204, 255);
    public Color secondaryColor = Color.WHITE;
    public boolean gradient = false;
    public int transparency = 0;
    public boolean borderVisible = true;
    public Color borderColor = Color.GRAY;
    public int borderThickness = 1;
    public boolean lineVisible = true;
    public int lineThickness = 1;
    public boolean titleVisible = true;
    public Font titleFont = new Font("Tahoma", Font.PLAIN, 11);
    public Color titleColor = Color.BLACK;

    @Override
    public final ChartProperties clone() {
        // copies all fields; the font is derived so the copy gets its own instance
        ChartProperties result = new ChartProperties();

        // Color objects are shared between the original and the copy, which is fine because
        // java.awt.Color cannot be changed after creation.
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
        // deriveFont with the current style keeps face and size. A null labelFont makes clone
        // throw NullPointerException.
        result.labelFont = labelFont.deriveFont(labelFont.getStyle());

        result.lineColor = this.lineColor;
        result.labelPadding = this.labelPadding;
        result.labelSpacing = this.labelSpacing;
        result.antialiased = this.antialiased;

        result.markerColor = this.markerColor;
        result.markerSize = this.markerSize;
        result.fillColor = this.fillColor;
        result.gradientColor = this.gradientColor;
        result.useGradient = this.useGradient;
        result.primaryColor = this.primaryColor;
        result.secondaryColor = this.secondaryColor;
        result.gradient = this.gradient;
        result.transparency = this.transparency;
        result.borderVisible = this.borderVisible;
        result.borderColor = this.borderColor;
        result.borderThickness = this.borderThickness;
        result.lineVisible = this.lineVisible;
        result.lineThickness = this.lineThickness;
        result.titleVisible = this.titleVisible;
        result.titleFont = this.titleFont;
        result.titleColor = this.titleColor;

        return result;
    }
}
