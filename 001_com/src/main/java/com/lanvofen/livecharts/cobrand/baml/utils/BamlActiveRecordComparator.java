/*
 * Sorts BAML active records by the value of one configurable field, for sorting APIs that take a
 * raw Comparator. Callers set the field and the direction first. With no field set, or when either
 * record is null, every pair compares as equal. Values are compared by the field's declared type:
 * strings ignoring case, doubles and integers by their natural order, and DateTime by total
 * milliseconds. Any other type is compared through Comparable when both values implement it, and
 * otherwise counts as equal.
 */
package com.lanvofen.livecharts.cobrand.baml.utils;

import com.lanvofen.jmaf.baml.tuple.BamlActiveRecordFieldInterface;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.util.DateTime;

import java.util.Comparator;

public final class BamlActiveRecordComparator implements Comparator {

    private ActiveField field;
    private boolean descending;

    public final ActiveField getField() {
        return field;
    }

    public final void setField(final ActiveField field) {
        this.field = field;
    }

    public final boolean isDescending() {
        return this.descending;
    }

    public final void setDescending(final boolean descending) {
        this.descending = descending;
    }


    public final int compare(final Object o1, final Object o2) {
        final BamlActiveRecordFieldInterface item1 = (BamlActiveRecordFieldInterface) o1;
        final BamlActiveRecordFieldInterface item2 = (BamlActiveRecordFieldInterface) o2;

        int rc = 0;

        if (this.field == null || !(item1 != null & item2 != null)) {
            rc = 0;
        } else {
            final Object o1Value = item1.getFieldValue(this.field);
            final Object o2Value = item2.getFieldValue(this.field);

            // A null value sorts before any non-null one in ascending order, so nulls come first;
            // the sign flip at the end moves them last when descending.
            if (o1Value == null && o2Value == null) {
                rc = 0;
            } else if (o1Value == null && o2Value != null) {
                rc = -1;
            } else if (o1Value != null && o2Value == null) {
                rc = 1;
            } else {
                if (this.field.getType() == String.class) {
                    rc = ((String) o1Value).compareToIgnoreCase((String) o2Value);
                } else if (this.field.getType() == Double.class) {
                    rc = ((Double) o1Value).compareTo((Double) o2Value);
                } else if (this.field.getType() == Integer.class) {
                    rc = ((Integer) o1Value).compareTo((Integer) o2Value);
                } else if (this.field.getType() == DateTime.class) {
                    // The millisecond difference is reduced to -1, 0 or 1; for example 1500 minus
                    // 1000 gives 500, so rc becomes 1, and equal times leave rc at 0.
                    final long lRc =
                            ((DateTime) o1Value).getTotalMilliseconds() -
                                    ((DateTime) o2Value).getTotalMilliseconds();

                    if (lRc > 0) {
                        rc = 1;
                    } else if (lRc < 0) {
                        rc = -1;
                    }
                } else {
                    if (o1Value instanceof Comparable && o2Value instanceof Comparable) {
                        rc = ((Comparable) o1Value).compareTo((Comparable) o2Value);
                    } else {
                        rc = 0;
                    }
                }
            }

        }

        // Negating reverses every nonzero outcome, including the null ordering, while equal pairs
        // stay at 0.
        return rc * (this.descending ? -1 : 1);

    }
}
