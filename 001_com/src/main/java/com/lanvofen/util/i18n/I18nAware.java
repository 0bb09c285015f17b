package com.lanvofen.util.i18n;

/**
 * This is an interface for marking objects which are able to translate
 * their own text for the current locale.
 */
public interface I18nAware {
    /**
     * Implementations of this method must translate/literalize itself using the current
     * locale and return the translated string.  If no translation is available, simply
     * return a non-translated representation.
     */
    public String translate();
}
