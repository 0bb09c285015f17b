package com.lanvofen.livecharts.webfeed;

import java.util.Date;

/**
 * Used for both the date column and the time column.
 */
final class WebFeedTableModel$WebFeedItemDateComparator extends WebFeedTableModel$WebFeedItemComparator {
    WebFeedTableModel$WebFeedItemDateComparator(WebFeedTableModel model) {
        super(model);
    }

    @Override
    protected final int compareValues(Object o1, Object o2) {
        // Values are the full item dates, so the earlier timestamp sorts first in ascending order.
        return ((Date) o1).compareTo((Date) o2);
    }

}
