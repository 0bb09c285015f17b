/*
 * Orders ActiveField objects, putting portfolio fields of type 2 first and comparing everything
 * else with the shared StringComparator.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardPortfolioActiveField;
import com.lanvofen.util.common.StringComparator;

import java.util.Comparator;

public final class QuoteFieldComparator implements Comparator
{
    // Portfolio fields of type 2 sort before all other fields
    public final int compare(final Object o, final Object o2) {
        // Both arguments are cast unchecked, so any non-ActiveField argument throws
        // ClassCastException.
        ActiveField activeField = (ActiveField)o;
        ActiveField otherField = (ActiveField)o2;
        // Returns -1 only when the first field is type 2 and the second is not.
        if (activeField instanceof StandardPortfolioActiveField && ((StandardPortfolioActiveField)activeField).getFieldType() == 2 && (!(otherField instanceof StandardPortfolioActiveField) || (otherField instanceof StandardPortfolioActiveField && ((StandardPortfolioActiveField)otherField).getFieldType() != 2))) {
            return -1;
        }
        if (otherField instanceof StandardPortfolioActiveField && ((StandardPortfolioActiveField)otherField).getFieldType() == 2 && (!(activeField instanceof StandardPortfolioActiveField) || (activeField instanceof StandardPortfolioActiveField && ((StandardPortfolioActiveField)activeField).getFieldType() != 2))) {
            return 1;
        }
        // Reached when both fields are type 2 or neither is, so the string comparison decides ties
        // in either group.
        return StringComparator.getInstance().compare(activeField, otherField);
    }
}
