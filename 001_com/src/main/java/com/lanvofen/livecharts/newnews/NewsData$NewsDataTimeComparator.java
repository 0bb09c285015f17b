package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.util.DateTime;

import java.util.Comparator;

/**
 The default comparator used for sorting the stories.
 */
final class NewsData$NewsDataTimeComparator implements Comparator {
    private NewsData data;

    NewsData$NewsDataTimeComparator(NewsData newsData) {
        this.data = newsData;
    }

    public final int compare(Object o1, Object o2) {
        NewsStory s1 =(NewsStory) o1;
        NewsStory s2 =(NewsStory) o2;
        int result = 0;

        // A null story, or a missing time on either side, compares equal to anything.
        if ((s1 != null) & (s2 != null)) {
            DateTime time1 =(DateTime) s1.getValue(StandardNewsFields.timeField);
            DateTime time2 =(DateTime) s2.getValue(StandardNewsFields.timeField);

            if ((time1 != null) && (time2 != null)) {
                long t1 = time1.getTotalMilliseconds();
                long t2 = time2.getTotalMilliseconds();

                if (t1 != t2) {
                    // Later times sort after earlier ones, and descending reverses that. Equal
                    // times give 0.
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
