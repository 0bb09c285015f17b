/*
 * Holds the fonts, colours and date and time patterns that the news viewer paints with. The values
 * come either from news properties or from news ticker properties. The patterns become a
 * DateTimeFormat only on first request and are then cached. Each setProperties call clears the
 * cache, so new patterns take effect on the next getDateTimeFormat call.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.livecharts.ticker.news.NewsTickerProperties;

import java.awt.Color;
import java.awt.Font;

public final class NewsViewerProperties {
    public Font textFont = new Font("Tahoma", Font.PLAIN, 11);
    public Color backgroundColor = Color.WHITE;
    public Color textColor = Color.BLACK;

    public Font labelFont = new Font("Tahoma", Font.PLAIN, 11);
    public Color headerBackground = Color.WHITE;
    public Color accentColor = Color.BLACK;

    public Color selectionColor = Color.BLACK;
    public Color selectedTextColor = Color.WHITE;

    public boolean showDetails = false;

    private String datePattern = "MM/DD/YY";
    private String timePattern = "HH:MM:SS AM";
    private DateTimeFormat dateTimeFormat = null;

    /**
     * Built from the current patterns on the first call, then returned unchanged until a
     * setProperties call clears it.
     */
    public final DateTimeFormat getDateTimeFormat() {
        if (dateTimeFormat == null) {
            dateTimeFormat = new DateTimeFormat(datePattern, timePattern);
        }
        return dateTimeFormat;
    }

    public NewsViewerProperties() {
    }

    public NewsViewerProperties(NewsProperties newsProperties) {
        setProperties(newsProperties);
    }

    /**
     * Copies story and header styling from the news properties; selectedTextColor keeps whatever
     * value it had before.
     */
    public final void setProperties(NewsProperties newsProperties) {
        textFont = newsProperties.storyFont;
        backgroundColor = newsProperties.storyBackgroundColor;
        textColor = newsProperties.storyForegroundColor;

        labelFont = newsProperties.headerFont;
        headerBackground = newsProperties.headerBackgroundColor;
        accentColor = newsProperties.headerForegroundColor;
        selectionColor = newsProperties.selectionBackgroundColor;

        showDetails = newsProperties.reuseStoryWindow;

        datePattern = newsProperties.dateFormat;
        timePattern = newsProperties.timeFormat;
        // Cleared so the next getDateTimeFormat call rebuilds the format from the new patterns.
        dateTimeFormat = null;
    }

    /**
     * Ticker settings map differently: the border colour becomes the selection colour, and the
     * border background becomes the selected-text colour.
     */
    public final void setProperties(NewsTickerProperties tickerProperties) {
        textFont = tickerProperties.textFont;
        backgroundColor = tickerProperties.textBackground;
        textColor = tickerProperties.textColor;

        labelFont = tickerProperties.headlineFont;
        headerBackground = tickerProperties.headlineBackground;
        accentColor = tickerProperties.headlineColor;

        selectionColor = tickerProperties.borderColor;
        selectedTextColor = tickerProperties.borderBackground;

        showDetails = tickerProperties.reuseWindow;

        datePattern = tickerProperties.dateFormatPattern;
        timePattern = tickerProperties.timeFormatPattern;
        dateTimeFormat = null;
    }
}
