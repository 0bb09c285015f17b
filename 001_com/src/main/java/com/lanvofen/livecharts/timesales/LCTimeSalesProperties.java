/*
 * Holds the display settings of the time-and-sales pad as public mutable fields, read directly by
 * the panel and handed to the table model and table when they are built. The only logic is
 * getDateTimeFormat, which builds the date and time formatter on first use and caches it.
 */
package com.lanvofen.livecharts.timesales;

import com.lanvofen.jmaf.util.DateTimeFormat;

import java.awt.Color;
import java.awt.Font;

public final class LCTimeSalesProperties {
    public Color backgroundColor = Color.white;
    public Color foregroundColor = Color.black;
    public Color borderColor = Color.black;
    public Color selectionBackground = Color.white;
    public Color altBuyColor = new Color(0xc0, 128, 0x80);
    public Color altSellColor = new Color(0x80, 0, 0);
    public Color upColor = new Color(0x80, 0xc0, 0x80);
    public Color downColor = new Color(0, 0x80, 0);
    public Color sellColor = new Color(0x80, 0, 0);
    public Color highlightColor = new Color(255, 255, 255);
    public Color brightRedColor = new Color(0xff, 0, 0);
    public Color labelColor = new Color(0xff, 0xff, 0xff);
    public Color grayColor = new Color(0x80, 0x80, 0x80);
    public Color alternateRowColor = new Color(255, 255, 255);
    public Color bidColor = new Color(0, 0xff, 0);
    public Color headerBackground = new Color(255, 255, 255);
    public Color askColor = new Color(0, 128, 0);
    public Color gridBackground = new Color(255, 255, 255);
    public Color blockTradeColor = new Color(0xff, 0xfa, 0xcd);
    public Color ivoryColor = new Color(0xff, 0xff, 0xf8);
    public Color evenRowColor = new Color(0xf0, 0xf8, 0xff);

    /**
     * applyTableStyle uses these flags both to show the grid lines and to set one pixel of cell
     * spacing in each direction.
     */
    public boolean showHorizontalLines = true;
    public boolean showVerticalLines = true;

    public Color gridColor = new Color(120, 120, 120);
    public int rowPadding = 2;
    /**
     * Copied into every time-and-sales request and pushed to the live provider when it changes
     * through the panel.
     */
    public int displayTimeType = 1;

    /**
     * Its height also sets the table row height and the margin used when deciding whether the last
     * row is visible.
     */
    public Font font = new Font("Tahoma", Font.PLAIN, 11);

    // Date time formatting
    public String dateFormatPattern = "MM/DD/YY";
    /**
     * Read only when the formatter is first built; changing them later has no effect until
     * dateTimeFormat is set back to null.
     */
    public String timeFormatPattern = "HH:MM:SS";

    // Lazily created DateTimeFormat
    public DateTimeFormat dateTimeFormat = null;

    public boolean condensed = false;

    public boolean autoScroll = true;
    public Color positiveColor = Color.green;
    public Color negativeColor = Color.red;
    public boolean showTimeColumn = true;
    public boolean showSizeColumn = true;
    public boolean showPriceColumn = true;

    // Rows of the time and sales pad: bid rows (type 0), ask and quote rows (types 1 and 3), and
    // trades coloured by where the price lies against the bid and ask.
    public Color bidForeground = Color.black;
    public Color bidBackground = new Color(0xe8, 0xf0, 0xff);
    public Color askForeground = Color.black;
    public Color askBackground = new Color(0xff, 0xf0, 0xe8);
    public Color tradeAboveAskForeground = new Color(0, 0x80, 0);
    public Color tradeAboveAskBackground = Color.white;
    public Color tradeAtAskForeground = new Color(0, 0x60, 0);
    public Color tradeAtAskBackground = Color.white;
    public Color tradeInsideForeground = Color.black;
    public Color tradeInsideBackground = Color.white;
    public Color tradeAtBidForeground = new Color(0xa0, 0, 0);
    public Color tradeAtBidBackground = Color.white;
    public Color tradeBelowBidForeground = Color.red;
    public Color tradeBelowBidBackground = Color.white;

    public boolean highlightHighLow = false;
    public Color highBackground = new Color(0xc0, 0xff, 0xc0);
    public Color lowBackground = new Color(0xff, 0xc0, 0xc0);
    public boolean show52Ind = true;

    /** Trend display: 0 none, 1 sign, 2 arrow. */
    public int trend = 0;
    public boolean shortTypeNames = true;
    public boolean showFullPrecision = false;
    public boolean showFullPricePrecision = true;

    /**
     * Creates the formatter from the two patterns on first call and returns the same instance
     * afterwards.
     */
    public final DateTimeFormat getDateTimeFormat() {
        if (dateTimeFormat == null) {
            dateTimeFormat = new DateTimeFormat(dateFormatPattern,
                    timeFormatPattern);
        }

        return dateTimeFormat;
    }
}
