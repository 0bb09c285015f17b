/*
 * Holds one field of a time series: its name, value class, ordinal and whether it is available as
 * input. equals and toString work from the name; the translated name from LanguageManager is used
 * only for display.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

public class TimeSeriesField {

    private LanguageManager languageManager = LanguageManager.getInstance();

    private String name;

    private Class fieldClass;

    private int ordinal;

    private boolean availableAsInput;

    public TimeSeriesField(String name, Class fieldClass, int ordinal) {
        this(name, fieldClass, ordinal, true);
    }

    public TimeSeriesField(String name, Class fieldClass, int ordinal, boolean availableAsInput) {
        this.name = name;
        this.fieldClass = fieldClass;
        this.ordinal = ordinal;
        this.availableAsInput = availableAsInput;
    }

    /**
     * Two fields are equal when their classes are the same Class object and their names match,
     * null matching only null; ordinal and availableAsInput are not compared.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof TimeSeriesField) {
            TimeSeriesField fd = (TimeSeriesField) obj;
            return (fd.getFieldClass() == this.fieldClass
                    && (this.name == null ? fd.getName() == null : this.name.equals(fd.getName())));
        }
        return false;
    }

    @Override
    public final String toString() {
        if (name != null) {
            // Spaces become "___" so a multi-word name fits one lookup key, e.g. "Open Price" is
            // looked up as "timeserfld.Open___Price.name", with the raw name as the lookup
            // default.
            String nameKey = name.replaceAll(" ", "___");
            String translation = languageManager.lookup("timeserfld." + nameKey + ".name", name);
            // The lookup result goes through CommonUtils.nonEmptyStringOrDefault with the raw name
            // as the fallback.
            return CommonUtils.nonEmptyStringOrDefault((Object) translation, name);
        } else {
            return name;
        }
    }

    public Class getFieldClass() {
        return this.fieldClass;
    }

    public String getName() {
        return this.name;
    }

    public int getOrdinal() {
        return this.ordinal;
    }

    public boolean isAvailableAsInput() {
        return availableAsInput;
    }
}
