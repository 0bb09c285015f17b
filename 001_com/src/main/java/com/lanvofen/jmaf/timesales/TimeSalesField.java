/*
 * Describes one time-and-sales column: an internal name, a language key for its localized label,
 * and an alignment value. Two fields are equal when their names match, and toString gives the
 * localized label.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.util.i18n.LanguageManager;

public final class TimeSalesField {

    private static final LanguageManager languageManager = LanguageManager.getInstance();

    private String name;
    private String displayKey;

    private int alignment;

    public TimeSalesField(String name, int alignment) {
        // Derives the language key from the name, so "price" gives "common.price"; a null name
        // gives a null key.
        this(name, name != null ? "common."+name : null, alignment); //NON-NLS
    }

    public TimeSalesField(String name, String displayKey, int alignment) {
        this.name = name;
        this.displayKey = displayKey;
        this.alignment = alignment;
    }

    public final String getName() {
        return name;
    }

    public final String getDisplayName() {
        return languageManager.getText(displayKey);
    }

    public final int getAlignment() {
        return alignment;
    }

    @Override
    public final String toString() {
        return getDisplayName();
    }

    @Override
    public final boolean equals(Object o) {
        return o != null && o instanceof TimeSalesField &&
            name.equals(((TimeSalesField) o).getName());
    }
    
}
