/*
 * Gives this package three static entry points onto the LanguageManager singleton, which is
 * fetched afresh on every call.
 */
package com.lanvofen.livecharts.jtemplate;

import com.lanvofen.util.i18n.LanguageManager;

/**
 * Translations for the classes of this package, looked up through LanguageManager: full keys
 * ("comp.", "common.") as they are, short common words under "common.", patterns formatted with
 * their parameters. A key without a translation gives the key itself.
 */
final class LocalizedStrings {
    /**
     * Private, so the class is used only through its static methods.
     */
    private LocalizedStrings() {
    }

    /**
     * The parameters reach format3 as one array, in the order given.
     */
    public static String format(String key, Object... params) {
        return LanguageManager.getInstance().format3(key, params);
    }

    public static String getString(String key) {
        return LanguageManager.getInstance().getText(key);
    }

    public static String getText(String key) {
        return LanguageManager.getInstance().getCommonText(key);
    }
}
