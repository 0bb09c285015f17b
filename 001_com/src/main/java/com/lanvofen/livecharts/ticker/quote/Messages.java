/*
 * One static lookup, getMessage, hands a key to getText on the shared LanguageManager instance;
 * the private constructor keeps the class from being instantiated.
 */
package com.lanvofen.livecharts.ticker.quote;

import com.lanvofen.util.i18n.LanguageManager;

/**
 * Translations for the classes of this package, looked up through LanguageManager: full keys
 * ("comp.", "common.") as they are, short common words under "common.", patterns formatted with
 * their parameters. A key without a translation gives the key itself.
 */
final class Messages {
    private Messages() {
    }

    public static String getMessage(String key) {
        return LanguageManager.getInstance().getText(key);
    }
}
