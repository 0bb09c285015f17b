/*
 * Defines five line dash styles as shared constants, each pairing a type code with a key for
 * localized display text. fromType maps a code back to one of those five, ignoring case, and
 * toString shows the localized name.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.util.i18n.LanguageManager;

/**
 * Manages the type of a line. 
 *
 */
public final class LineType {
    private final String type;
    private final String displayKey;
    public static final LineType SOLID     = new LineType("SOLID_LINE",     "Solid");  
    public static final LineType DASHED    = new LineType("DASHED_LINE",    "Dashed");  
    public static final LineType DOTTED    = new LineType("DOTTED_LINE",    "Dotted");  
    public static final LineType DASH_DOT_DASH   = new LineType("DASHDOTDASH_LINE",  "Dash-Dot-Dash");  
    public static final LineType DOT_DOT_DASH    = new LineType("DOTDOTDASH_LINE",   "Dot-Dot-Dash");  
    
    /**
     * Declared after the constants because static fields initialise in order; placed earlier, it
     * would be filled with nulls.
     */
    private static final LineType[] allLineTypes = new LineType[] {
        LineType.SOLID,
        LineType.DASHED,
        LineType.DOTTED,
        LineType.DASH_DOT_DASH,
        LineType.DOT_DOT_DASH
    };

    public LineType(String type, String displayKey) {
        this.type = type;
        this.displayKey = displayKey;
    }
    
    public final String getType() {
        return this.type;
    }
    /**
     * Returns the localized name of the current LineType
     */
    public final String getName() {
        // Looked up on every call rather than stored.
        return LanguageManager.getInstance().getCommonText(this.displayKey);
    }
    @Override
    public final String toString() {
        return this.getName();
    }

    /**
     * Returns the same array that fromType searches, not a copy.
     */
    public static LineType[] getAllLineTypes() {
        return allLineTypes;
    }

    /**
     * Matches only the five constants, ignoring case. An unknown or null type, or the code of an
     * instance made through the public constructor, yields def.
     */
    public static LineType fromType(String type, LineType def) {
        LineType returned = null;
        LineType availableType;

        for (LineType allLineType : allLineTypes) {
            availableType = allLineType;
            if (availableType.getType().equalsIgnoreCase(type)) {
                returned = availableType;
                break;
            }
        }
        if (returned == null) {
            returned = def;
        }
        return returned;
    }
}
