package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.util.common.CommonUtils;

import java.util.Comparator;

/**
 * Orders stories by the string form of one field, ignoring case. A missing value counts as "", so
 * it sorts first when ascending.
 */
final class NewsData$NewsDefaultComparator implements Comparator {
    private NewsField field;

    private NewsData data;

    NewsData$NewsDefaultComparator(NewsData newsData, NewsField _field) {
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

            // Case-insensitive, so "abc" and "ABC" compare equal and keep no fixed order between
            // them.
            result = value1.compareToIgnoreCase(value2);

            if (data.descending) {
                result = -result;
            }
        }

        return result;
    }
}
