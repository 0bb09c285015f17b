package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.StandardNewsFields;

import java.util.Comparator;

/**
 Compares stories by their news ids.
 */
final class NewsData$NewsNewsIdComparator implements Comparator {
    private NewsData data;

    NewsData$NewsNewsIdComparator(NewsData newsData) {
        this.data = newsData;
    }

    public final int compare(Object o1, Object o2) {
        NewsStory s1 =(NewsStory) o1;
        NewsStory s2 =(NewsStory) o2;
        int result = 0;

        if ((s1 != null) & (s2 != null)) {
            Long newsId1 =(Long) s1.getValue(StandardNewsFields.newsIdField);
            Long newsId2 =(Long) s2.getValue(StandardNewsFields.newsIdField);

            // A missing news id counts as 0, so such stories sort with the lowest ids.
            newsId1 = (newsId1 == null) ? 0l : newsId1;
            newsId2 = (newsId2 == null) ? 0l : newsId2;
            result = newsId1.compareTo(newsId2);

            // Descending reverses the natural ascending order of the ids.
            if (data.descending) {
                result = -result;
            }
        }

        return result;
    }
}
