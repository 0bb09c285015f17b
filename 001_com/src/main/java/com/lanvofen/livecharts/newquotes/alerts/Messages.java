/*
 * Gives this package's classes two lookups through the shared LanguageManager instance: getIcon
 * reads the common-text table and getString the full-key table.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.util.i18n.LanguageManager;

/**
 * Translations for the classes of this package, looked up through LanguageManager: full keys
 * ("comp.", "common.") as they are, short common words under "common.", patterns formatted with
 * their parameters. A key without a translation gives the key itself.
 */
final class Messages {
    private Messages() {
    }

    /**
     * The label of a title-bar button: the translated common word for the key (the buttons of
     * these pads show text, not an image).
     */
    public static String getIcon(String key) {
        return LanguageManager.getInstance().getCommonText(key);
    }

    /**
     * Full keys go here rather than through getIcon, which reads only the common-text table.
     */
    public static String getString(String key) {
        return LanguageManager.getInstance().getText(key);
    }
}
