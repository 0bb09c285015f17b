/*
 * Holds the news ticker's display settings as public fields with defaults, which callers read and
 * write directly. updateFields rebuilds the fields array from showDate and showTime.
 * getDateTimeFormat builds a formatter from the two pattern strings once and caches it. The cache
 * is not rebuilt when the patterns change, so code that edits them must also set dateTimeFormat to
 * null, as the properties dialog does.
 */
package com.lanvofen.livecharts.ticker.news;

import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.util.DateTimeFormat;

import java.awt.Color;
import java.awt.Font;

public final class NewsTickerProperties
{
    // general
    public Color backgroundColor = Color.LIGHT_GRAY;
    public Color gradientColor = Color.GRAY;
    public boolean useGradient = true;
    // text
    public Font unvisitedFont = new Font("Tahoma", Font.PLAIN, 11);
    public Font visitedFont = new Font("Tahoma", Font.PLAIN, 11);

    public Color unvisitedColor = Color.BLACK;
    public Color visitedColor = Color.MAGENTA;
    // colors
    public Color separatorColor = Color.BLUE;

    // scrolling
    public int scrollSpeed = 50;
    public int spacing = 20;

    // story
    public Font textFont = new Font("Monospaced", Font.PLAIN, 11);
    public Color textBackground = Color.white;
    public Color textColor = Color.black;
    public Font headlineFont = new Font("Tahoma", Font.PLAIN, 11);
    public Color headlineBackground = Color.white;
    public Color headlineColor = Color.black;
    public Color borderColor = Color.black;
    public Color borderBackground = Color.white;
    public boolean reuseWindow = false;

    public String dateFormatPattern = "MM/DD/YY";
    public String timeFormatPattern = "HH:MM:SS AM";

    public boolean showDate = false;
    public boolean showTime = true;

    // fields shown for each news item, rebuilt from showDate and showTime by updateFields
    public NewsField fields[] = { StandardNewsFields.timeField, StandardNewsFields.headlineField };

    /**
     * based on the showTime and showDate fields, update fields automatic
     */
    public final void updateFields()
    {
        // Size is one slot for the headline plus one for each enabled flag. With the defaults
        // (showDate false, showTime true) the length is 2, giving time then headline. The headline
        // always takes the last slot.
        fields = new NewsField[1 + (showDate ? 1 : 0) + (showTime ? 1 : 0)];
        int index = 0;
        if (showDate)
        {
            fields[index++] = StandardNewsFields.dateField;
        }
        if (showTime)
        {
            fields[index++] = StandardNewsFields.timeField;
        }
        fields[index] = StandardNewsFields.headlineField;
    }

    /**
     * Package-visible so code in this package can clear it; once built it is reused until set back
     * to null.
     */
    DateTimeFormat dateTimeFormat = null;

    public final DateTimeFormat getDateTimeFormat()
    {
        // Built lazily from the current pattern strings on first use after a reset.
        if (dateTimeFormat == null)
        {
            dateTimeFormat = new DateTimeFormat(dateFormatPattern, timeFormatPattern);
        }
        return dateTimeFormat;
    }
}
