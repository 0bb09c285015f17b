/*
 * Time-axis selector that reports a boundary whenever two times fall in different years and labels
 * it with an apostrophe and a two-digit year. It holds a finer selector supplied by the caller and
 * returns it from getInnerSelector.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.DateTime;

final class YearSelector extends ImportantTimeSelector {
    private ImportantTimeSelector innerSelector = null;

    YearSelector(ImportantTimeSelector innerSelector) {
        this.innerSelector = innerSelector;
    }

    @Override
    final boolean matchesRange(DateTime gtime1,
                               DateTime gtime2) {
        if (gtime1.getYear() != gtime2.getYear()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    final ImportantTimeSelector getInnerSelector() {
        return innerSelector;
    }

    @Override
    final String formatLabel(DateTime gtime) {
        // The code below is for displaying '97 for year 1997
        String yearStr = new Integer(gtime.getYear() % 100).toString();
        if (yearStr.length() == 1) {
            return "'0" + yearStr;
        }
        return "'" + yearStr;
    }


    @Override
    final boolean isLeaf() {
        return true;
    }
}
