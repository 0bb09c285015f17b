package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.StandardNewsFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 This is the class which holds the actual news stories.
 */
public final class NewsData {
    /**
     * Kept sorted by the current comparator. insertStory depends on this order for its binary
     * search.
     */
    ArrayList stories = new ArrayList();

    /**
     * One comparator per sort field, created on first use and then reused.
     */
    Map comparatorCache = new HashMap();

    Comparator comparator = null;

    NewsField sortField = StandardNewsFields.timeField;

    /**
     * The comparators read this flag on every compare, so changing it changes their order without
     * rebuilding them.
     */
    boolean descending = true;
    //------------------------------------------------------------------------

    public NewsData(int initialCapacity) {
        // Built at construction so insertStory always has a comparator for the default time field.
        updateComparator();
    }
    //------------------------------------------------------------------------

    void updateComparator() {
        // A null sort field leaves the previous comparator in place.
        if (sortField != null) {
            comparator =(Comparator) comparatorCache.get(sortField);

            if (comparator == null) {
                // The date and time fields both sort by the time field's value.
                if ((sortField == StandardNewsFields.timeField) || (sortField == StandardNewsFields.dateField)) {
                    comparator = new NewsData$NewsDataTimeComparator(this);
                } else if (sortField == StandardNewsFields.storyNumField) {
                    comparator = new NewsData$NewsStoryIdComparator(this);
                } else if (sortField == StandardNewsFields.newsIdField) {
                    comparator = new NewsData$NewsNewsIdComparator(this);
                } else {
                    comparator = new NewsData$NewsDefaultComparator(this, sortField);
                }

                comparatorCache.put(sortField, comparator);
            }
        }
    }
    //------------------------------------------------------------------------

    public final int insertStory(NewsStory story) {
        int index;

        synchronized (stories) {
            // The result is only meaningful if the list is already ordered by this same comparator
            // and direction. A story that compares equal to an existing one is still added.
            index = Collections.binarySearch(stories, story, comparator);

            // A negative result means the story was not found; convert it
            // to the position at which the story is to be inserted.
            if (index < 0) {
                // Converts the binary search result to an insertion point. For example, -3 becomes
                // 2.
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

        // An out-of-range index returns null instead of throwing.
        synchronized (stories) {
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
            int index = lookupIndex(story);
            if (index >= 0)
                stories.remove(index);
            return index;
        }
    }
}
