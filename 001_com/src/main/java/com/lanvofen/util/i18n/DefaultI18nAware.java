/*
 * Gives objects a translate method that looks up an optional key through the shared
 * LanguageManager, and falls back to toString when no key is set.
 */
package com.lanvofen.util.i18n;

/**
 * This class is a default implementation of an object that translates itself
 * using its i18n key if one is set, or otherwise returns its untranslated
 * string representation.
 */
public class DefaultI18nAware implements I18nAware {
    /**
     * Fetched once when the class loads, which initializes the manager with the default language
     * if nothing has yet; later initialize calls change this same singleton, so translations
     * follow locale changes.
     */
    private static LanguageManager languageManager = LanguageManager.getInstance();
    private String key = null;

    public DefaultI18nAware() {
    }

    public DefaultI18nAware(String i18nKey) {
        this();
        key = i18nKey;
    }

    /**
     * Returns the key used to look up the translation, or null if none is set.
     */
    public String getI18nKey() {
        return key;
    }

    public void setI18nKey(String i18nKey) {
        this.key = i18nKey;
    }

    /**
     * This method will use LanguageManager to translate the i18n key for the current
     * locale, returning the key itself if no translation exists.  If no key is set,
     * it returns the untranslated String representation of itself.
     */
    public final String translate() {
        // Subclasses choose the untranslated text by overriding toString, since translate itself
        // is final.
        return (key != null) ? languageManager.getText(key) : toString();
    }
}
