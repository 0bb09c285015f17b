/*
 * Static helpers that pass keys to the shared LanguageManager: getString returns the result of
 * getText, and format hands the key and its parameter array to format3.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.util.i18n.LanguageManager;

/**
 * Translations for the classes of this package, looked up through LanguageManager: full keys
 * ("comp.", "common.") as they are, short common words under "common.", patterns formatted with
 * their parameters. A key without a translation gives the key itself.
 */
final class Messages2 {
    private Messages2() {
    }

    /**
     * NewViewNameDialog calls this with the view name as the single parameter of the overwrite
     * question.
     */
    public static String format(String key, Object... params) {
        return LanguageManager.getInstance().format3(key, params);
    }

    public static String getString(String key) {
        return LanguageManager.getInstance().getText(key);
    }
}
