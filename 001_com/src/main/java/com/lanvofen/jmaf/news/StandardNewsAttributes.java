/*
 * Defines the shared NewsAttribute constants that name the keys of a news filter, each with a
 * display name, value class and short code. It also builds the defaultAttributes set that a
 * StandardNewsFilter uses when built without its own list. Begin and end times use
 * DateTimeNewsAttribute, whose format turns a DateTime into Unix seconds for the filter's text
 * form. The uppercase constants further down add attributes outside the default set, plus extra
 * names that point at the same objects, so an alias and its original are one key.
 */
package com.lanvofen.jmaf.news;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;

public final class StandardNewsAttributes {
    public static final NewsAttribute categoryAttribute = new NewsAttribute("Category", String.class, "CAT");
    public static final NewsAttribute fsnAttribute = new NewsAttribute("FSN", String.class, "FSN", true);
    public static final NewsAttribute serviceAttribute = new NewsAttribute("Service", String.class, "SRV");
    public static final NewsAttribute searchStringAttribute = new NewsAttribute("SearchString", SearchString.class, "STR", true);
    public static final NewsAttribute beginTimeAttribute = new DateTimeNewsAttribute("BeginTime", "BTM");
    public static final NewsAttribute endTimeAttribute = new DateTimeNewsAttribute("EndTime", "ETM");
    public static final NewsAttribute collectionIdAttribute = new NewsAttribute("CollectionID", Long.class, "CID", true);
    public static final NewsAttribute numberOfStoriesAttribute = new NewsAttribute("NumberOfStories", Long.class, "CNT", true);
    public static final NewsAttribute newsIdAttribute = new NewsAttribute("NewsID", Long.class, "NID", true);
    public static final NewsAttribute storyNumAttribute = new NewsAttribute("StoryNum", Long.class, "SNM", true);
    public static final NewsAttribute symbolAttribute = new NewsAttribute("Symbol", String.class, "SYM", false);
    public static final NewsAttribute daysAttribute = new NewsAttribute("Days", Long.class, "DAY", false);
    public static final NewsAttribute newsServiceAttribute = new NewsAttribute("NewsService", StandardNewsService.class, "SRCT");

    public static final NewsAttribute[] defaultAttributes;

    static {
        // Static fields and this block run in textual order, so the block must stay after the
        // attribute fields it reads; moved above them, it would read nulls.
        NewsAttribute[] allAttributes = {
            categoryAttribute,
            serviceAttribute,
            searchStringAttribute,
            beginTimeAttribute,
            endTimeAttribute,
            collectionIdAttribute,
            numberOfStoriesAttribute,
            newsIdAttribute,
            storyNumAttribute,
            newsServiceAttribute,
            symbolAttribute,
            daysAttribute
            };
        // Holds every attribute above except newsServiceAttribute, and none of the uppercase
        // constants declared further down.
        defaultAttributes = new NewsAttribute[] {
            categoryAttribute,
            serviceAttribute,
            searchStringAttribute,
            beginTimeAttribute,
            endTimeAttribute,
            collectionIdAttribute,
            numberOfStoriesAttribute,
            newsIdAttribute,
            storyNumAttribute,
            symbolAttribute,
            daysAttribute
            };
    }

    /**
     * Attribute whose values are DateTime objects; its format reports them as whole seconds since
     * 1970-01-01.
     */
    static final class DateTimeNewsAttribute extends NewsAttribute {
        public DateTimeNewsAttribute(String name, String shortName) {
            super(name, DateTime.class, shortName, true);
        }

        /**
         * Example: millis of 62135683200000 gives (62135683200000 - 62135596800000) / 1000 =
         * 86400, one day after the epoch; long division truncates toward zero, so times before
         * 1970 drop their partial second toward zero rather than down.
         */
        @Override
        public final String format(Object object) {
            // Both checks run only when Debug.assertsEnabled; the second demands the exact
            // DateTime class, so a subclass instance fails it.
            if (Debug.assertsEnabled) Debug.requireTrue(object != null);
            if (Debug.assertsEnabled) Debug.requireTrue(object.getClass() == DateTime.class);
            // 62135596800000 ms lie between 0001-01-01 and 1970-01-01; the result is in Unix seconds
            return (((DateTime)object).millis - 62135596800000L) / 1000 + "";
        }
    }

    // Attributes of the news servers that the list above lacks; they are not default attributes.
    public static final NewsAttribute PROVIDER = new NewsAttribute("Provider", String.class, "PRV");
    public static final NewsAttribute SOURCE = new NewsAttribute("Source", String.class, "SRC");
    public static final NewsAttribute PRIORITY = new NewsAttribute("Priority", String.class, "PRI");
    public static final NewsAttribute LANGUAGE = new NewsAttribute("Language", String.class, "LNG");
    public static final NewsAttribute REGION = new NewsAttribute("Region", String.class, "RGN");

    // Other names callers use for the attributes above.
    public static final NewsAttribute CATEGORY = categoryAttribute;
    public static final NewsAttribute SERVICE = serviceAttribute;
    public static final NewsAttribute SERVICES = newsServiceAttribute;
    public static final NewsAttribute KEYWORD = searchStringAttribute;
    public static final NewsAttribute BEGIN_TIME = beginTimeAttribute;
    /**
     * START_DATE, SINCE and timeField are the same object as beginTimeAttribute, so a filter holds
     * one value list for all of them; this timeField is an attribute and has nothing to do with
     * StandardNewsFields.timeField.
     */
    public static final NewsAttribute START_DATE = beginTimeAttribute;
    public static final NewsAttribute SINCE = beginTimeAttribute;
    public static final NewsAttribute timeField = beginTimeAttribute;
    public static final NewsAttribute END_TIME = endTimeAttribute;
    public static final NewsAttribute END_DATE = endTimeAttribute;
    public static final NewsAttribute MAX_HEADLINES = numberOfStoriesAttribute;
    public static final NewsAttribute STORY_ID = storyNumAttribute;
    public static final NewsAttribute SYMBOL = symbolAttribute;
    /**
     * SYMBOL and STATION share symbolAttribute, so values set through either name meet under the
     * short code SYM.
     */
    public static final NewsAttribute STATION = symbolAttribute;
    public static final NewsAttribute DAYS_BACK = daysAttribute;
}
