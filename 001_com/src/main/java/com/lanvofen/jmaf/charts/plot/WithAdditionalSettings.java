/*
 * Settings are listed by getAvailableSettings and read or written by name as strings. The default
 * methods answer whether a name is listed by a linear scan of that list, and the three of them all
 * run the same check.
 */
package com.lanvofen.jmaf.charts.plot;

/**
 * A plot with named settings beyond its color (such as "usespc", colour by previous close), kept
 * as strings so they can be saved and copied between plots.
 */
public interface WithAdditionalSettings {
    public String[] getAvailableSettings();

    public String getSetting(String name);

    public void setSetting(String name, String value);

    /**
     * Whether name is one of getAvailableSettings.
     */
    public default boolean supportsSetting(String name) {
        // The list is fetched again on every call, and matching uses case-sensitive equals. A null
        // name gives false, since equals(null) is false.
        String[] settings = getAvailableSettings();
        for (int i = 0; i < settings.length; i++) {
            if (settings[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as supportsSetting.
     */
    public default boolean isSettingSupported(String name) {
        return supportsSetting(name);
    }

    /**
     * Same as supportsSetting.
     */
    public default boolean hasSetting(String name) {
        return supportsSetting(name);
    }
}
