package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.StandardNewsFields;

import java.util.Comparator;

/**
 Compares stories by their story ids.
 */
final class NewsData$NewsStoryIdComparator implements Comparator {
    private NewsData data;

    NewsData$NewsStoryIdComparator(NewsData newsData) {
        this.data = newsData;
    }

    public final int compare(Object o1, Object o2) {
        NewsStory s1 =(NewsStory) o1;
        NewsStory s2 =(NewsStory) o2;
        int result = 0;

        if ((s1 != null) & (s2 != null)) {
            Long storyId1 =(Long) s1.getValue(StandardNewsFields.storyNumField);
            Long storyId2 =(Long) s2.getValue(StandardNewsFields.storyNumField);

            // A missing story number counts as 0, so such stories sort with the lowest numbers.
            storyId1 = (storyId1 == null) ? 0l : storyId1;
            storyId2 = (storyId2 == null) ? 0l : storyId2;
            result = storyId1.compareTo(storyId2);

            // Descending reverses the natural ascending order of the story numbers.
            if (data.descending) {
                result = -result;
            }
        }

        return result;
    }
}
