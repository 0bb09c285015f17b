/*
 * Wraps the common table model with one extra row after the records, the info row, which carries
 * no value or record. Account lookups for a row go through the account manager using the record's
 * account name.
 */
package com.lanvofen.livecharts.cobrand.baml.activity;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAccountData;
import com.lanvofen.jmaf.baml.research.BamlRatings;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableModel;
import com.lanvofen.util.common.CommonUtils;

import java.util.Collection;

public final class ActivityTableModel extends BamlCommonTableModel {

  public ActivityTableModel(ActivityProperties tableProp) {
    super(tableProp);
  }

  public ActivityTableModel(ActivityProperties tableProp, Collection summaryFields) {
    super(tableProp, summaryFields);
  }

  public ActivityTableModel(ActivityProperties tableProp, ActiveField[] columns) {
    super(tableProp, columns);
  }

  @Override
  protected final boolean isRowCorrect(int row) {
    return row >= 0 && row < getRowCount();
  }

  @Override
  public final int getRowCount() {
    // With no records the count is 1 and row 0 is the info row; isRowCorrect accepts that row too.
    return super.getRowCount() + 1;
  }

  public final boolean isInfoRow(int row) {
    return row == getRowCount() - 1;
  }

  @Override
  public final Object getValueAt(int row, int column) {
    // Empty value for the info row, whose text comes from the component's renderer.
    if (isInfoRow(row)) return "";
    return super.getValueAt(row, column);
  }

  @Override
  public final BamlRatings getRecord(int row) {
    if (isInfoRow(row)) return null;
    return (BamlRatings) super.getRecord(row);
  }

  @Override
  public final BamlAccountBaseItem getAccountItem(int row) {
    // Returns null for the info row, for a record with an empty account name, or when no account
    // data is loaded.
    BamlRatings ratings = getRecord(row);
    if (ratings != null) {
      String name = (String) ratings.getFieldValue(BamlStandardActiveFields.accountName);
      if (!CommonUtils.isEmpty((Object) name)) {
        BamlPortfolioAccountData accountData = BamlAccountManager.getInstance().getBamlPortfolioAccountData();
        if (accountData != null) return accountData.getAccountByName(name);
      }
    }
    return null;
  }

}
