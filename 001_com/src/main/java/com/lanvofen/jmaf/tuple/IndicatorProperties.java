/*
 * Immutable indicator setting: a raw property key, an enabled flag and an action string.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.util.i18n.LanguageManager;

public final class IndicatorProperties {

    /**
     * One LanguageManager instance is shared by all objects of this class.
     */
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    private String rawPropertyName;
    private boolean enabled;
    private String action;

    public IndicatorProperties(String rawPropertyName, boolean enabled, String action) {
        this.rawPropertyName = rawPropertyName;
        this.enabled = enabled;
        this.action = action;
    }

    public final String getRawPropertyName() {
        return rawPropertyName;
    }

    /**
     * Translates the raw key on every call without caching the result.
     */
    public final String getPropertyName() {
        return languageManager.getText(rawPropertyName);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getAction() {
        return action;
    }

}
