package com.lanvofen.livecharts.webfeed;

import java.util.Comparator;

/**
 * Base class for WebFed Item Comparators.
 * Implemented method {@link #compare(Object, Object)}
 */
abstract class WebFeedTableModel$WebFeedItemComparator implements Comparator {
    /**
     * Set by the model before each sort; with null, all items compare as equal.
     */
    WebFeedTableModel.ColumnInfo sortColumn;
    private WebFeedTableModel model;

    /**
     * Contructor for <code>WebFeedItemComparator</code>
     * @param model The model for which the comparator is created.
     */
    WebFeedTableModel$WebFeedItemComparator(WebFeedTableModel model) {
        this.model = model;
        this.sortColumn = null;
    }

    /**
     * Compares two values.
     *
     * @param o1 Fist Object
     * @param o2 Second Object
     * @return   a positive value if the first value is greater than the second;
     *           a negative value if the first value is less than the second;
     *           0 if the values are equal
     */
    protected abstract int compareValues(Object o1, Object o2);

    /**
     * Null items, a null sort column and null values all compare as 0, so such items keep their
     * relative order in the stable Collections.sort.
     */
    public int compare(Object param1, Object param2) {
        WebFeedItem wfi1 = (WebFeedItem) param1;
        WebFeedItem wfi2 = (WebFeedItem) param2;

        if (sortColumn == null || wfi1 == null || wfi2 == null) {
            return 0;
        }

        Object v1 = WebFeedTableModel.fetchValue(wfi1, sortColumn);
        Object v2 = WebFeedTableModel.fetchValue(wfi2, sortColumn);

        if (v1 == null || v2 == null) {
            return 0;
        }
        // Descending order only negates the result, so equal values keep their order either way.
        return compareValues(v1, v2) * (model.sortDescending ? -1 : 1);
    }
}
