/*
 * Static pass-throughs to the ChartObjectDefaultProperties singleton. applyDefaults and initialize
 * reset an annotation to the stored defaults of its kind. getProperties and getString return the
 * stored theme text for a name.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectDefaultProperties;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesInterface;

/**
 * The stored defaults of the annotations of this package, handed on to
 * ChartObjectDefaultProperties: the default properties of an annotation kind, and its theme (the
 * colors only) by name.
 */
final class Messages {
    private Messages() {
    }

    /** Clears the annotation's properties and sets the stored default of its kind, if any. */
    public static void applyDefaults(ChartObjectPropertiesInterface annotation) {
        ChartObjectDefaultProperties.getInstance().applyDefaults(annotation);
    }

    /**
     * Does the same as applyDefaults and keeps no state of its own.
     */
    public static void initialize(ChartObjectPropertiesInterface annotation) {
        applyDefaults(annotation);
    }

    /** The theme properties (colors) stored for the name, or null. */
    public static String getProperties(String name) {
        return ChartObjectDefaultProperties.getInstance().getTheme(name);
    }

    /**
     * Returns the same theme text as getProperties, not a translated string.
     */
    public static String getString(String name) {
        return getProperties(name);
    }
}
