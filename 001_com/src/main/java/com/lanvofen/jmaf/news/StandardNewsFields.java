/*
 * Defines the standard news story fields and looks them up by name or short code. findByName trims
 * the name and compares it, ignoring case, with each entry of every allFields member's
 * getPossibleNames, returning the first field that matches or null. findByShortName compares short
 * codes exactly. The subclasses change only the names a field answers to. The uppercase constants
 * at the end add fields outside allFields, plus aliases for fields within it.
 */
package com.lanvofen.jmaf.news;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;

public final class StandardNewsFields {
    public static final NewsField timeField = new DateTimeNewsField("Time", "TIME");
    public static final NewsField dateField = new DateTimeNewsField("Date", "DATE");
    public static final NewsField headlineField = new StandardNewsField("Headline", String.class, "HDL");
    public static final NewsField newsIdField = new NewsIDField();
    public static final NewsField storyNumField = new StoryNumNewsField();
    public static final NewsField categoryField = new StandardNewsField("Category", String.class, "CAT");
    public static final NewsField serviceField = new StandardNewsField("Service", String.class, "SRV");
    public static final NewsField symbolsField = new StandardNewsField("Symbols", String.class, "SYM");

    /**
     * Search order for both finders; the first match wins, so a name listed by two fields would
     * resolve to the earlier one.
     */
    private static NewsField[] allFields = {
        timeField,
        dateField,
        headlineField,
        newsIdField,
        storyNumField,
        categoryField,
        serviceField,
        symbolsField};

    /**
     * isTime is true only for the name "Time", compared ignoring case; any other name makes the
     * field answer to "Date" alone.
     */
    static final class DateTimeNewsField extends StandardNewsField {
        private boolean isTime = false;

        public DateTimeNewsField(String name, String shortName) {
            super(name, DateTime.class, shortName);
            isTime = name.equalsIgnoreCase("Time");
        }

        @Override
        public final String[] getPossibleNames() {
            return new String[] { isTime ? "Time" : "Date" };
        }
    }

    static final class NewsIDField extends StandardNewsField {
        public NewsIDField() {
            super("News ID", Long.class, "NID");
        }

        @Override
        public final String[] getPossibleNames() {
            return new String[] { "NewsID", "News ID" };
        }
    }

    /**
     * Shows as "Story ID" but answers to each of the nine spellings below, compared ignoring case.
     */
    static final class StoryNumNewsField extends StandardNewsField {
        public StoryNumNewsField() {
            super("Story ID", Long.class, "SNM");
        }

        @Override
        public final String[] getPossibleNames() {
            return new String[] { "Story ID", "StoryID", "Story", "StoryNum", "Story Num", "Story#", "Story #", "StoryNumber", "Story Number" };
        }
    }


    /**
     * Example: "  storynum " trims to "storynum", which equals "StoryNum" ignoring case, so
     * storyNumField is returned. When parameter checks are off, a null name fails at trim with a
     * NullPointerException.
     */
    public static NewsField findByName(String name) {
        if (Debug.parametersChecked) Debug.requireTrue(name != null);
        name = name.trim();

        for(int i=0; i<allFields.length; i++) {
            String[] names = allFields[i].getPossibleNames();
            for(int j=0; j<names.length; j++)
                if (names[j].equalsIgnoreCase(name))
                    return allFields[i];
        }
        return null;
    }

    /**
     * No trimming is done and case counts: "HDL" returns headlineField, "hdl" returns null.
     */
    public static NewsField findByShortName(String shortName) {
        if (Debug.parametersChecked) Debug.requireTrue(shortName != null);

        for(int i=0; i<allFields.length; i++)
            if (allFields[i].getShortName().equals(shortName))
                return allFields[i];

        return null;
    }

    // Story fields that the list above lacks; findByName does not return them.
    public static final NewsField PRIORITY = new StandardNewsField("Priority", String.class, "PRI");
    /**
     * findByShortName skips these too, so "PRI" yields null.
     */
    public static final NewsField SOURCE = new StandardNewsField("Source", String.class, "SRC");
    public static final NewsField SECTIONS = new StandardNewsField("Sections", String.class, "SEC");

    // Other names callers use for the fields above.
    public static final NewsField TIME = timeField;
    public static final NewsField DATE = dateField;
    public static final NewsField HEADLINE = headlineField;
    public static final NewsField ID = newsIdField;
    public static final NewsField CATEGORY = categoryField;
    public static final NewsField SERVICE = serviceField;
    public static final NewsField SYMBOLS = symbolsField;
    public static final NewsField STATIONS = symbolsField;
}
