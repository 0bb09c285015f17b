/*
 * Keeps news stories in a list ordered by one sort field and direction, guarding the list with its
 * own monitor. updateComparator picks a comparator for sortField and caches it per field. Each
 * comparator reads descending from this object at compare time, so one cached instance serves both
 * directions. insertStory relies on the list already being in comparator order, which sortBy
 * restores after changing the field or direction. lookupIndex and removeStory find stories by
 * identity or news id rather than through the comparator.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.StandardNewsFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.common.CommonUtils;

/**
 This is the class which holds the actual news stories.
 */
public final class NewsData {
    /**
     * List of NewsStory objects; every method here except getSize locks it.
     */
    ArrayList stories = new ArrayList();

    /**
     * Comparators keyed by sort field, filled lazily by updateComparator.
     */
    Map comparatorCache = new HashMap();

    Comparator comparator = null;

    NewsField sortField = StandardNewsFields.timeField;

    /**
     * Read live by the comparators, so changing it without a resort leaves the list out of the
     * order that insertStory assumes.
     */
    boolean descending = true;
    //------------------------------------------------------------------------

    public NewsData(int initialCapacity) {
        updateComparator();
    }
    //------------------------------------------------------------------------

    void updateComparator() {
        // A null field leaves the previous comparator in place.
        if (sortField != null) {
            comparator =(Comparator) comparatorCache.get(sortField);

            if (comparator == null) {
                // Time and date fields share the time comparator, which reads only the time field.
                if ((sortField == StandardNewsFields.timeField) || (sortField == StandardNewsFields.dateField)) {
                    comparator = new NewsDataTimeComparator(this);
                } else if (sortField == StandardNewsFields.storyNumField) {
                    comparator = new NewsStoryIdComparator(this);
                } else if (sortField == StandardNewsFields.newsIdField) {
                    comparator = new NewsNewsIdComparator(this);
                } else {
                    comparator = new NewsDefaultComparator(this, sortField);
                }

                comparatorCache.put(sortField, comparator);
            }
        }
    }
    //------------------------------------------------------------------------

    public final int insertStory(NewsStory story) {
        int index;

        synchronized (stories) {
            // binarySearch assumes stories is sorted by this comparator. On an exact match, the
            // new story is inserted at the matching index, ahead of that equal entry.
            index = Collections.binarySearch(stories, story, comparator);

            // A negative result means the story was not found; convert it
            // to the position at which the story is to be inserted.
            if (index < 0) {
                // For example, a result of -3 means insertion point 2.
                index = -index - 1;
            }

            stories.add(index, story);
        }

        return index;
    }
    //------------------------------------------------------------------------

    public final int getSize() {
        return stories.size();
    }
    //------------------------------------------------------------------------

    public final NewsStory getNewsStoryAt(int index) {
        NewsStory story = null;

        synchronized (stories) {
            // Out-of-range indexes return null instead of throwing.
            if ((index >= 0) && (index < getSize())) {
                story =(NewsStory) stories.get(index);
            }
        }

        return story;
    }
    //------------------------------------------------------------------------

    public final boolean isDescending() {
        return descending;
    }
    //------------------------------------------------------------------------

    public final NewsField getSortField() {
        return sortField;
    }
    //------------------------------------------------------------------------

    /**
     * Orders the stories by the field, newest or largest first when descending.
     */
    public final void sortBy(NewsField field, boolean descending) {
        sortField = field;
        this.descending = descending;
        // descending is set before the comparator is chosen and the list sorted, because the
        // comparators read it during the sort.
        updateComparator();
        synchronized (stories) {
            Collections.sort(stories, comparator);
        }
    }
    //------------------------------------------------------------------------

    /**
     * Index of the held story that is the given one or has its news id, or -1.
     */
    public final int lookupIndex(NewsStory story) {
        Object id = story.getValue(StandardNewsFields.newsIdField);
        synchronized (stories) {
            for (int i = 0; i < stories.size(); i++) {
                NewsStory held = (NewsStory) stories.get(i);
                // A story counts as present if it is the same object, or, when its news id is
                // non-null, if a held story has an equal id. The first match wins.
                if (held == story || (id != null && id.equals(held.getValue(StandardNewsFields.newsIdField))))
                    return i;
            }
        }
        return -1;
    }
    //------------------------------------------------------------------------

    /**
     * Removes the story as found by lookupIndex; returns its former index, or -1.
     */
    public final int removeStory(NewsStory story) {
        synchronized (stories) {
            // lookupIndex locks stories again. The monitor is reentrant, so the scan and the
            // removal happen under one lock.
            int index = lookupIndex(story);
            if (index >= 0)
                stories.remove(index);
            return index;
        }
    }

    /**
     The default comparator used for sorting the stories.
     */
    static final class NewsDataTimeComparator implements Comparator {
        private NewsData data;

        NewsDataTimeComparator(NewsData newsData) {
            this.data = newsData;
        }

        public final int compare(Object o1, Object o2) {
            NewsStory s1 =(NewsStory) o1;
            NewsStory s2 =(NewsStory) o2;
            int result = 0;

            // If either story is null, or either lacks a time, the pair compares as equal (0).
            if ((s1 != null) & (s2 != null)) {
                DateTime time1 =(DateTime) s1.getValue(StandardNewsFields.timeField);
                DateTime time2 =(DateTime) s2.getValue(StandardNewsFields.timeField);

                if ((time1 != null) && (time2 != null)) {
                    long t1 = time1.getTotalMilliseconds();
                    long t2 = time2.getTotalMilliseconds();

                    // Equal times give 0. Example: t1 = 2000 and t2 = 1000 give 1, which is
                    // negated to -1 when descending, so the newer story comes first.
                    if (t1 != t2) {
                        result = (t1 > t2) ? 1 : -1;

                        if (data.descending) {
                            result = -result;
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     Compares stories by their story ids.
     */
    static final class NewsStoryIdComparator implements Comparator {
        private NewsData data;

        NewsStoryIdComparator(NewsData newsData) {
            this.data = newsData;
        }

        public final int compare(Object o1, Object o2) {
            NewsStory s1 =(NewsStory) o1;
            NewsStory s2 =(NewsStory) o2;
            int result = 0;

            if ((s1 != null) & (s2 != null)) {
                Long storyId1 =(Long) s1.getValue(StandardNewsFields.storyNumField);
                Long storyId2 =(Long) s2.getValue(StandardNewsFields.storyNumField);

                // Missing ids count as 0; the values must be Long or the cast throws
                // ClassCastException.
                storyId1 = (storyId1 == null) ? 0l : storyId1;
                storyId2 = (storyId2 == null) ? 0l : storyId2;
                result = storyId1.compareTo(storyId2);

                if (data.descending) {
                    result = -result;
                }
            }

            return result;
        }
    }

    /**
     Compares stories by their news ids.
     */
    static final class NewsNewsIdComparator implements Comparator {
        private NewsData data;

        NewsNewsIdComparator(NewsData newsData) {
            this.data = newsData;
        }

        public final int compare(Object o1, Object o2) {
            NewsStory s1 =(NewsStory) o1;
            NewsStory s2 =(NewsStory) o2;
            int result = 0;

            if ((s1 != null) & (s2 != null)) {
                Long newsId1 =(Long) s1.getValue(StandardNewsFields.newsIdField);
                Long newsId2 =(Long) s2.getValue(StandardNewsFields.newsIdField);

                // Same rule as the story id comparator: a missing news id counts as 0.
                newsId1 = (newsId1 == null) ? 0l : newsId1;
                newsId2 = (newsId2 == null) ? 0l : newsId2;
                result = newsId1.compareTo(newsId2);

                if (data.descending) {
                    result = -result;
                }
            }

            return result;
        }
    }

    /**
     * Fallback for any other field: it compares the field values as text, ignoring case, with an
     * empty-string default passed to stringOrDefault.
     */
    static final class NewsDefaultComparator implements Comparator {
        private NewsField field;

        private NewsData data;

        NewsDefaultComparator(NewsData newsData, NewsField _field) {
            this.data = newsData;
            this.field = _field;
        }

        public final int compare(Object o1, Object o2) {
            NewsStory s1 =(NewsStory) o1;
            NewsStory s2 =(NewsStory) o2;
            int result = 0;

            if ((s1 != null) & (s2 != null)) {
                String value1 = CommonUtils.stringOrDefault(s1.getValue(field), "");
                String value2 = CommonUtils.stringOrDefault(s2.getValue(field), "");

                result = value1.compareToIgnoreCase(value2);

                if (data.descending) {
                    result = -result;
                }
            }

            return result;
        }
    }
}
