package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

/**
 * <p>Description: An enum defining fonts sizes for the Monsoon components</p>
 */
public enum MonsoonFontSize {

    /**
     * Constants are declared smallest to largest; stepping to the previous or next size relies on
     * this ordinal order.
     */
    TINY("tiny", "comp.mmbar.tiny", "data/font_tiny.properties"),
    SMALL("small", "comp.mmbar.small", "data/font_small.properties"),
    MEDIUM("medium", "comp.mmbar.medium", "data/font_medium.properties"),
    LARGE("large", "comp.mmbar.large", "data/font_large.properties"),
    XLARGE("xlarge", "comp.mmbar.xlarge", "data/font_xlarge.properties"),
    XXLARGE("xxlarge", "comp.mmbar.xxlarge", "data/font_xxlarge.properties"),
    ;

    private static final LanguageManager languageManager = LanguageManager.getInstance();

    private String id;
    private String nameKey;
    private String fileName;

    /**
     * Public and non-final; the returned size falls back to this when the fontsizefile parameter
     * is empty or matches no constant.
     */
    public static MonsoonFontSize defaultSize = MEDIUM;

    MonsoonFontSize(String id, String nameKey, String fileName) {
        this.id = id;
        this.nameKey = nameKey;
        this.fileName = fileName;
    }

    public final String getId() {
        return id;
    }

    /**
     * Enum constants are shared single instances, so this changes the id seen by every user of
     * that size.
     */
    public final void setId(String id) {
        this.id = id;
    }

    public final String getName() {
        return languageManager.getText(nameKey);
    }

    public final String getFileName() {
        return fileName;
    }

    @Override
    public final String toString() {
        return getName();
    }

    /**
     * Finds the active size by matching the fontsizefile parameter against each constant's file
     * name. For example, "data/font_large.properties" gives LARGE.
     */
    private static MonsoonFontSize getActiveFontSize() {
        LiveChartState liveChartState = LiveChartState.getInstance();
        String fontSizeFileName = liveChartState.getParameter("fontsizefile");

        // Nobody has set the font size, just return default.
        if (CommonUtils.isEmpty((Object) fontSizeFileName))
            return defaultSize;

        MonsoonFontSize[] allFontSizes = MonsoonFontSize.values();
        for (int i = 0, array = allFontSizes.length; i < array; i++) {
            MonsoonFontSize fontSize = allFontSizes[i];
            if (fontSizeFileName.equals(fontSize.getFileName()))
                return fontSize;
        }

        // Could not find correct file by name, just return default.
        return defaultSize;
    }

    /**
     * Returns the next smaller size, or null at TINY. For example, if the active size is LARGE,
     * this returns MEDIUM.
     */
    public static MonsoonFontSize getPrevFontFile() {
        int activeFontSizeIndex = getActiveFontSize().ordinal();

        // We are the smallest font size, return null, to indicate no more smaller fonts.
        if (activeFontSizeIndex <= 0)
            return null;

        MonsoonFontSize[] allFontSizes = MonsoonFontSize.values();
        return allFontSizes[activeFontSizeIndex - 1];
    }

    /**
     * Returns the next larger size, or null at XXLARGE. For example, if the active size is LARGE,
     * this returns XLARGE.
     */
    public static MonsoonFontSize getNextFontFile() {
        int activeFontSizeIndex = getActiveFontSize().ordinal();
        MonsoonFontSize[] allFontSizes = MonsoonFontSize.values();

        // We are the biggest font size, return null, to indicate no more bigger fonts.
        if (activeFontSizeIndex >= allFontSizes.length - 1)
            return null;

        return allFontSizes[activeFontSizeIndex + 1];
    }

    public static int getActiveFontSizeIndex() {
        // Searches values() by identity, so the result equals the active size's ordinal.
        return ArrayUtil.indexOfIdentical(MonsoonFontSize.values(), getActiveFontSize());
    }
}
