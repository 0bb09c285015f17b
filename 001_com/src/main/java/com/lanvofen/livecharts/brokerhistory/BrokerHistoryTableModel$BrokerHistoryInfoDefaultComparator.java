package com.lanvofen.livecharts.brokerhistory;

import com.lanvofen.jmaf.brokerhistory.BrokerHistoryInfo;

import java.util.Comparator;

/**
 * Comparator used to sort columns. This is the default main comparator used to sort a
 * BrokerHistoryInfo column. Compares Double values.
 */
final class BrokerHistoryTableModel$BrokerHistoryInfoDefaultComparator implements Comparator
{
  private BrokerHistoryTableModel model;
  private int columnId;

  BrokerHistoryTableModel$BrokerHistoryInfoDefaultComparator(BrokerHistoryTableModel model, int colId)
  {
    super();
    this.model = model;
    this.columnId = colId;
  }
  public final int compare(Object o1, Object o2)
  {
    BrokerHistoryInfo i1 = (BrokerHistoryInfo) o1;
    BrokerHistoryInfo i2 = (BrokerHistoryInfo) o2;

    int result = 0;
    // If either row is null the result stays 0, so that pair compares as equal.
    if((i1 != null) & (i2 != null))
    {
      Double v1;
      Double v2;
      // Values are widened to Double so one compareTo covers every numeric column; it orders NaN
      // above all values and -0.0 below 0.0.
      switch(columnId)
      {
        case 1:
          v1 = new Double(i1.getBuyAverage());
          v2 = new Double(i2.getBuyAverage());
          break;
        case 2:
          v1 = new Double(i1.getBuyVolume());
          v2 = new Double(i2.getBuyVolume());
          break;
        case 3:
          v1 = new Double(i1.getBuyValue());
          v2 = new Double(i2.getBuyValue());
          break;
        case 4:
          v1 = new Double(i1.getSellAverage());
          v2 = new Double(i2.getSellAverage());
          break;
        case 5:
          v1 = new Double(i1.getSellVolume());
          v2 = new Double(i2.getSellVolume());
          break;
        case 6:
          v1 = new Double(i1.getSellValue());
          v2 = new Double(i2.getSellValue());
          break;
        case 7:
          v1 = new Double(i1.getNetVolume());
          v2 = new Double(i2.getNetVolume());
          break;
        case 8:
          v1 = new Double(i1.getNetValue());
          v2 = new Double(i2.getNetValue());
          break;
        case 9:
          v1 = new Double(i1.getTotalVolume());
          v2 = new Double(i2.getTotalVolume());
          break;
        default:
          // An unknown id makes all rows equal, so a stable sort leaves the order unchanged.
          v1 = new Double(0);
          v2 = new Double(0);
      }
      result = v1.compareTo(v2);
    }
    // Direction is read from the model on every call, so a cached comparator follows later changes
    // to sortDescending.
    result *= (model.sortDescending ? -1 : 1);
    return result;
  }
}
