package com.lanvofen.livecharts.brokerhistory;

import com.lanvofen.jmaf.brokerhistory.BrokerHistoryInfo;
import com.lanvofen.util.common.CommonUtils;

import java.util.Comparator;

/**
 * Comparator used to sort a BrokerHistoryInfo column by brokerID.
 */
final class BrokerHistoryTableModel$BrokerHistoryInfoIDComparator implements Comparator
{
  private BrokerHistoryTableModel model;

  BrokerHistoryTableModel$BrokerHistoryInfoIDComparator(BrokerHistoryTableModel model)
  {
    super();
    this.model = model;
  }
  public final int compare(Object o1, Object o2)
  {
    BrokerHistoryInfo i1 = (BrokerHistoryInfo) o1;
    BrokerHistoryInfo i2 = (BrokerHistoryInfo) o2;

    int result = 0;
    if((i1 != null) & (i2 != null))
    {
      String v1 = CommonUtils.stringOrDefault(i1.getBrokerID(), "");
      String v2 = CommonUtils.stringOrDefault(i2.getBrokerID(), "");

      // Case is ignored, so "ab" and "AB" compare equal and keep their previous relative order.
      result = v1.compareToIgnoreCase(v2);
    }
    // Direction is read from the model on each call, so this cached instance serves both orders.
    result *= (model.sortDescending ? -1 : 1);
    return result;
  }
}
