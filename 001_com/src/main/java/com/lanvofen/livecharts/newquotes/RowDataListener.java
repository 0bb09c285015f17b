/*
 * Callback for a row data provider to report a change to its whole row or to a given set of
 * fields.
 */
package com.lanvofen.livecharts.newquotes;

import java.util.Set;

public interface RowDataListener
{

  public abstract void onRowChanged(QuotesRowDataProvider provider);

  public abstract void onFieldsChanged(QuotesRowDataProvider provider, Set fields);
}
