/*
 * Holds the news table's display settings as public fields with built-in defaults, read directly
 * by code such as NewsCellRenderer. setProperties overlays values from an LCSessionProperties,
 * changing only fields whose key is present and passing the current value as the fallback. Some
 * fields are derived: plainFont and boldFont follow font. The DateTimeFormat is built lazily from
 * dateFormat and timeFormat and dropped on every setProperties call, so later reads pick up new
 * formats.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Font;

/**
 All the news properties.
 */
public final class NewsProperties {
    // Section 1 -- Text Properties
    public Font font = new Font("Tahoma", Font.PLAIN, 11);

    /**
     * Derived from the font. setProperties recomputes plainFont and boldFont, which the renderer
     * uses, whenever it replaces font.
     */
    public Font plainFont = font.deriveFont(font.getStyle());

    /**
     * Font for unviewed rows; the renderer also derives its print font and the smaller second-line
     * font from it.
     */
    public Font boldFont = font.deriveFont(font.getStyle() | Font.BOLD);

    // Section 2 -- Background
    public Color backgroundColor = Color.white;

    /**
     * Used for odd rows only when useAlternateBackground is true.
     */
    public Color alternateBackgroundColor = Color.white;

    /**
     * Off by default, so odd and even rows share backgroundColor.
     */
    public boolean useAlternateBackground = false;

    // Section 3 -- Foreground and Selection
    public Color foregroundColor = Color.black;

    /**
     * Not painted directly; the renderer blends it with weight 0.5 over the background of selected
     * rows.
     */
    public Color selectionBackgroundColor = Color.black;

    // Section 4 -- Flashing News
    public boolean highlightFlash = true;

    /**
     * Controls the text color of flash rows, separately from highlightFlash, which controls the
     * background tint.
     */
    public boolean highlightFlashText = true;

    /**
     * Blended into the row background rather than painted as is.
     */
    public Color flashBackgroundColor = new Color(128, 0, 0);

    /**
     * Replaces foregroundColor on flash rows when highlightFlashText is true and hot text coloring
     * does not apply.
     */
    public Color flashForegroundColor = Color.white;

    // Section 5 -- Hot News
    public boolean highlightHot = true;

    /**
     * Hot text coloring wins over flash text coloring when a story is both.
     */
    public boolean highlightHotText = true;

    /**
     * Same default as flashBackgroundColor, and likewise blended rather than painted as is.
     */
    public Color hotBackgroundColor = new Color(128, 0, 0);

    public Color hotForegroundColor = Color.white;

    // Section 6 -- Header Format
    public Font headerFont = new Font("Tahoma", Font.PLAIN, 11);

    public Color headerBackgroundColor = Color.white;

    public Color headerForegroundColor = Color.black;

    // Section 7 -- Story Format
    public Font storyFont = new Font("Monospaced", Font.PLAIN, 11);

    public Color storyBackgroundColor = Color.white;

    public Color storyForegroundColor = Color.black;

    // Section 8 -- Grid Format
    public boolean showHorizontalGrid = true;

    public boolean showVerticalGrid = true;

    public Color gridColor = new Color(192, 192, 192);

    // Section 9 -- Date/Time Format
    public String dateFormat = "MM/DD/YY";

    /**
     * Passed with dateFormat to the DateTimeFormat constructor in getDateTimeFormat.
     */
    public String timeFormat = "HH:MM:SS AM";

    // Section 10 -- Story Format
    public boolean showStorySeparate = false;

    public boolean reuseStoryWindow = false;

    // Section 11 -- Other Properties
    public boolean fitToWidth = true;

    /**
     * When false, the renderer top-aligns text and draws extra story parts as a second line.
     */
    public boolean multiColumn = true;

    public boolean noDuplicates = true;

    // Extra fields
    DateTimeFormat dateTimeFormat = null;
    //------------------------------------------------------------------------

    public final DateTimeFormat getDateTimeFormat() {
        // Built on first request from the current format strings and reused until setProperties
        // clears it.
        if (dateTimeFormat == null) {
            dateTimeFormat = new DateTimeFormat(dateFormat, timeFormat);
        }

        return dateTimeFormat;
    }
    //------------------------------------------------------------------------

    /**
     This applies the specified properties to this news properties instance.
     */
    public final void setProperties(LCSessionProperties properties) {
        if (properties.containsKey("font")) {
            // The derived fonts are recomputed together with font, so the renderer never mixes an
            // old bold font with a new base font.
            font = properties.getFont("font", font);
            plainFont = font.deriveFont(font.getStyle());
            boldFont = font.deriveFont(font.getStyle() | Font.BOLD);
        }

        if (properties.containsKey("bg")) {
            // Each key is applied only when present, and the current value is passed as the
            // getter's default.
            backgroundColor = properties.getColor("bg", backgroundColor);
        }

        if (properties.containsKey("bg2")) {
            alternateBackgroundColor = properties.getColor("bg2", alternateBackgroundColor);
        }

        if (properties.containsKey("altbg")) {
            useAlternateBackground = properties.getBoolean("altbg", useAlternateBackground);
        }

        if (properties.containsKey("fg")) {
            foregroundColor = properties.getColor("fg", foregroundColor);
        }

        if (properties.containsKey("selbg")) {
            selectionBackgroundColor = properties.getColor("selbg", selectionBackgroundColor);
        }

        // Keys use short lowercase names that differ from the field names, such as "bg2" for
        // alternateBackgroundColor and "selbg" for selectionBackgroundColor.
        if (properties.containsKey("highlightflash")) {
            highlightFlash = properties.getBoolean("highlightflash", highlightFlash);
        }

        if (properties.containsKey("highlightflashtext")) {
            highlightFlashText = properties.getBoolean("highlightflashtext", highlightFlashText);
        }

        if (properties.containsKey("flashbg")) {
            flashBackgroundColor = properties.getColor("flashbg", flashBackgroundColor);
        }

        if (properties.containsKey("flashfg")) {
            flashForegroundColor = properties.getColor("flashfg", flashForegroundColor);
        }

        if (properties.containsKey("highlighthot")) {
            highlightHot = properties.getBoolean("highlighthot", highlightHot);
        }

        if (properties.containsKey("highlighthottext")) {
            highlightHotText = properties.getBoolean("highlighthottext", highlightHotText);
        }

        if (properties.containsKey("hotbg")) {
            hotBackgroundColor = properties.getColor("hotbg", hotBackgroundColor);
        }

        if (properties.containsKey("hotfg")) {
            hotForegroundColor = properties.getColor("hotfg", hotForegroundColor);
        }

        if (properties.containsKey("headfont")) {
            headerFont = properties.getFont("headfont", headerFont);
        }

        if (properties.containsKey("headbg")) {
            headerBackgroundColor = properties.getColor("headbg", headerBackgroundColor);
        }

        if (properties.containsKey("headfg")) {
            headerForegroundColor = properties.getColor("headfg", headerForegroundColor);
        }

        if (properties.containsKey("storyfont")) {
            storyFont = properties.getFont("storyfont", storyFont);
        }

        if (properties.containsKey("storybg")) {
            storyBackgroundColor = properties.getColor("storybg", storyBackgroundColor);
        }

        if (properties.containsKey("storyfg")) {
            storyForegroundColor = properties.getColor("storyfg", storyForegroundColor);
        }

        if (properties.containsKey("showhgrid")) {
            showHorizontalGrid = properties.getBoolean("showhgrid", showHorizontalGrid);
        }

        if (properties.containsKey("showvgrid")) {
            showVerticalGrid = properties.getBoolean("showvgrid", showVerticalGrid);
        }

        if (properties.containsKey("gridcolor")) {
            gridColor = properties.getColor("gridcolor", gridColor);
        }

        // The format strings change here, but the cached DateTimeFormat is invalidated only below.
        if (properties.containsKey("dateformat")) {
            dateFormat = properties.getProperty("dateformat", dateFormat);
        }

        if (properties.containsKey("timeformat")) {
            timeFormat = properties.getProperty("timeformat", timeFormat);
        }

        // Force the date/time format to be rebuilt on next use
        dateTimeFormat = null;

        if (properties.containsKey("showstoryseparate")) {
            showStorySeparate = properties.getBoolean("showstoryseparate", showStorySeparate);
        }

        if (properties.containsKey("reusestorywindow")) {
            reuseStoryWindow = properties.getBoolean("reusestorywindow", reuseStoryWindow);
        }

        if (properties.containsKey("fittowidth")) {
            fitToWidth = properties.getBoolean("fittowidth", fitToWidth);
        }

        // Changing multicol changes both the renderer's vertical alignment and whether story parts
        // get their second line.
        if (properties.containsKey("multicol")) {
            multiColumn = properties.getBoolean("multicol", multiColumn);
        }

        if (properties.containsKey("noduplicates")) {
            noDuplicates = properties.getBoolean("noduplicates", noDuplicates);
        }
    }
}
