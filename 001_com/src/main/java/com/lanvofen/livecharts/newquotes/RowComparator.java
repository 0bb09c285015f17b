/*
 * Orders row providers for QuoteTableModel.sort by one field. It compares numbers when both prices
 * are valid and otherwise compares the formatted values as text, placing nulls by the sort
 * direction.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.util.Price;

import java.util.Comparator;

final class RowComparator implements Comparator
{
  private ActiveField field;
  private boolean ascendingOrder;
  /**
   * Supplies the display properties used to format values and titles.
   */
  private QuoteTableModel model;

  RowComparator(QuoteTableModel tableModel,
      ActiveField sortField, boolean sortAsc)
  {
    model = tableModel;
    ascendingOrder = true;
    field = sortField;
    ascendingOrder = sortAsc;
  }

  public final int compare(Object obj, Object obj1)
  {
    // A missing sort field, nulls, or objects that are not providers skip the numeric comparison
    // and fall through to the null and text rules below.
    boolean case1 = (field == null || obj == null || !(obj instanceof QuotesRowDataProvider))
        || obj1 == null || !(obj1 instanceof QuotesRowDataProvider);

    if (!case1)
    {
      double d = ((QuotesRowDataProvider)obj).getNumericValue(field);
      double d1 = ((QuotesRowDataProvider)obj1).getNumericValue(field);

      // Numbers are compared only when both prices are valid. Otherwise the display values are
      // compared as text.
      if (Price.isValid(d) && Price.isValid(d1))
      {
        // With prices 12.5 and 9, ascending order returns 1 and descending order returns -1.
        if (ascendingOrder)
        {
          if (d > d1)
            return 1;
          if (d < d1)
            return -1;
          return 0;
        }
        if (d > d1)
          return -1;
        if (d < d1)
          return 1;
        return 0;
      }

      // After this point an invalid price has been replaced by its formatted value, and a null
      // formatted value is ordered by the null rules below.
      obj = ((QuotesRowDataProvider)obj).getFieldValue(field, model.properties);
      obj1 = ((QuotesRowDataProvider)obj1).getFieldValue(field, model.properties);
    }

    // Nulls sort first when ascending and last when descending.
    if (obj == null)
    {
      if (ascendingOrder)
      {
        if (obj1 == null)
          return 0;
        return -1;
      }
      if (obj1 == null)
        return 0;
      return 1;
    }

    if (obj1 == null)
    {
      if (ascendingOrder)
      {
        if (obj == null)
          return 0;
        return 1;
      }
      if (obj == null)
        return 0;
      return -1;
    }

    // Providers reach this point only without a sort field, and then they compare by title.
    String s = obj instanceof QuotesRowDataProvider ? ((QuotesRowDataProvider)obj).getTitle(model.properties)
        : obj.toString();
    String s1 = obj1 instanceof QuotesRowDataProvider ? ((QuotesRowDataProvider)obj1).getTitle(model.properties)
        : obj1.toString();

    // For descending order the operands are swapped rather than the result negated.
    int i = ascendingOrder ? s.compareTo(s1) : s1.compareTo(s);

    if (i == 0)
      return 0;

    return i;
  }
}
