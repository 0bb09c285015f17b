package com.lanvofen.livecharts.webfeed;

import com.lanvofen.util.common.CommonUtils;

/**
 * String comparator for WebFeedItems.
 */
final class WebFeedTableModel$WebFeedItemStringComparator extends WebFeedTableModel$WebFeedItemComparator {
    /**
     * Constructor for <code>WebFeedItemStringComparator</code>
     * @param model The model for which this comparator is created.
     */
    WebFeedTableModel$WebFeedItemStringComparator(final WebFeedTableModel model) {
        super(model);
    }

    @Override
    protected final int compareValues(Object o1, Object o2) {
        // The comparison ignores case, so "apple" and "Apple" compare equal and keep their
        // original relative order.
        return CommonUtils.stringOrDefault((String) o1, "").compareToIgnoreCase(CommonUtils.stringOrDefault((String) o2, ""));
    }

}
