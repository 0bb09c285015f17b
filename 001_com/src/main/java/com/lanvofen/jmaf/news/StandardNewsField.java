/*
 * Holds a story field's name, value class and short code, and turns the name into a display label
 * through the language manager; StandardNewsFields subclasses it to add alternative lookup names.
 */
package com.lanvofen.jmaf.news;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

public class StandardNewsField implements NewsField {
    private static LanguageManager languageManager = LanguageManager.getInstance();
    private String name;
    private Class type;
    private String shortName;

    public StandardNewsField(String name, Class type, String shortName) {
        this.name = name;
        this.type = type;
        this.shortName = shortName;
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    public String getShortName() {
        return shortName;
    }

    public String[] getPossibleNames() {
        return new String[] { name };
    }

    @Override
    public final String toString() {
        if (name!=null) {
            // Spaces become three underscores in the key, so "Story ID" looks up
            // "newsfld.Story___ID.name"; name serves as the fallback both for the lookup and for
            // the final check.
            String key = "newsfld." + name.replaceAll(" ", "___") + ".name";
            String translated = languageManager.lookup(key, name);
            return CommonUtils.nonEmptyStringOrDefault((Object) translated, name);
        }
        return name;
    }
}
