/*
 * Subclasses define range matching, an inner selector and label text; isLeaf returns false unless
 * overridden.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.DateTime;

abstract class ImportantTimeSelector {
    abstract boolean matchesRange(DateTime t1, DateTime t2);
    abstract ImportantTimeSelector getInnerSelector();
    abstract String formatLabel(DateTime t);
    boolean isLeaf() { return false; }
}
