/*
 * Plain holder of public, mutable display settings for the market depth table and meter: fonts,
 * colors, per-level palettes for screen and print, flags for bars, grid, totals and a centered
 * meter, and date and time patterns. Callers read the fields directly; the renderer and meter
 * index the two level palettes by level number, and the only logic is the lazy creation of the
 * date-time format.
 */
package com.lanvofen.livecharts.marketdepth;

import com.lanvofen.jmaf.util.DateTimeFormat;

import java.awt.Color;
import java.awt.Font;

public final class MarketDepthProperties {
    public Font font = new Font("Tahoma", Font.PLAIN, 11);
    public Color background = Color.white;
    public Color foreground = Color.black;
    public Color lineColor = Color.black;
    public Color selectedForeground = Color.white;

    /**
     * Despite the name, these colors are applied by level to both sides in the table and the
     * meter; their length, 12, sets how many levels the meter draws.
     */
    public Color[] bidLevelBackgrounds = {
            new Color(255, 255, 195),
            new Color(160, 255, 192),
            new Color(251, 165, 222),
            new Color(165, 244, 249),
            new Color(234, 167, 143),
            new Color(191, 180, 198),
            new Color(96, 81, 75),
            new Color(119, 110, 76),
            new Color(126, 132, 60),
            new Color(94, 129, 61),
            new Color(61, 125, 82),
            new Color(70, 70, 70)
    };

    /**
     * Grey shades step down by 9 per level for print-friendly output.
     */
    public Color[] printLevelBackgrounds = {
            new Color(187, 187, 187),
            new Color(178, 178, 178),
            new Color(169, 169, 169),
            new Color(160, 160, 160),
            new Color(151, 151, 151),
            new Color(142, 142, 142),
            new Color(133, 133, 133),
            new Color(124, 124, 124),
            new Color(115, 115, 115),
            new Color(106, 106, 106),
            new Color(97, 97, 97),
            new Color(88, 88, 88)
    };

    /**
     * Background for table cells whose level index is -2, on screen only.
     */
    public Color emptyBackground = new Color(155, 155, 155);
    public boolean showBars = true;
    public Color bidBarColor = new Color(192, 0, 0);
    public Color askBarColor = new Color(0, 160, 0);
    public boolean showLevels = true;
    public boolean showTotals = true;
    public Color dividerColor = new Color(120, 120, 120);
    public String dateFormat = "MM/DD/YY";
    public String timeFormat = "HH:MM:SS";
    /**
     * Built from dateFormat and timeFormat on the first getDateTimeFormat call and cached; later
     * changes to the two strings have no effect unless this is reset to null.
     */
    public DateTimeFormat dateTimeFormat = null;
    public Font headerFont = new Font("Tahoma", Font.PLAIN, 11);
    public Color bidHighlight = new Color(192, 128, 128);
    public Color bidDarkColor = new Color(128, 0, 0);
    public Color askLightColor = new Color(128, 192, 128);
    public Color askDarkColor = new Color(0, 128, 0);
    public Color bidTextColor = new Color(128, 0, 0);
    public Color headerTextColor = new Color(255, 255, 255);
    public Color alertColor = new Color(255, 0, 0);
    public Color lightText = new Color(255, 255, 255);
    public Color greyText = new Color(128, 128, 128);
    public Color whiteText = new Color(255, 255, 255);
    public Color greenHighlight = new Color(0, 255, 0);
    public Color whiteHighlight = new Color(255, 255, 255);
    public Color greenDark = new Color(0, 128, 0);
    public Color whiteBackground = new Color(255, 255, 255);
    public boolean showGrid = false;
    public boolean centerMeter = false;

    public final DateTimeFormat getDateTimeFormat() {
        if (dateTimeFormat == null) {
            dateTimeFormat = new DateTimeFormat(dateFormat, timeFormat);
        }
        return dateTimeFormat;
    }


}
