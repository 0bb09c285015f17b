/*
 * Defines the fixed set of ten broker-history table columns. Each column pairs a position id, a
 * language-manager message key for its heading and a SwingConstants horizontal alignment. The
 * static columns list holds them in id order, so forIndex(i) returns the column whose id is i.
 * Heading text is resolved through the shared LanguageManager each time it is asked for, not
 * stored.
 */
package com.lanvofen.livecharts.brokerhistory;

import com.lanvofen.util.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

public final class BrokerHistoryColumnInfo
{
  private static final LanguageManager languageManager = LanguageManager.getInstance();

  public static final BrokerHistoryColumnInfo brokerColumn = new BrokerHistoryColumnInfo(0, "comp.brokerhistory.broker", SwingConstants.LEFT);
  private static BrokerHistoryColumnInfo buyAverageColumn = new BrokerHistoryColumnInfo(1, "comp.brokerhistory.buyaverage", SwingConstants.RIGHT);
  private static BrokerHistoryColumnInfo buyVolumeColumn = new BrokerHistoryColumnInfo(2, "comp.brokerhistory.buyvolume", SwingConstants.RIGHT);
  private static BrokerHistoryColumnInfo buyValueColumn = new BrokerHistoryColumnInfo(3, "comp.brokerhistory.buyvalue", SwingConstants.RIGHT);
  private static BrokerHistoryColumnInfo sellAverageColumn = new BrokerHistoryColumnInfo(4, "comp.brokerhistory.sellaverage", SwingConstants.RIGHT);
  private static BrokerHistoryColumnInfo sellVolumeColumn = new BrokerHistoryColumnInfo(5, "comp.brokerhistory.sellvolume", SwingConstants.RIGHT);
  private static BrokerHistoryColumnInfo sellValueColumn = new BrokerHistoryColumnInfo(6, "comp.brokerhistory.sellvalue", SwingConstants.RIGHT);
  private static BrokerHistoryColumnInfo netVolumeColumn = new BrokerHistoryColumnInfo(7, "comp.brokerhistory.netvolume", SwingConstants.RIGHT);
  private static BrokerHistoryColumnInfo netValueColumn = new BrokerHistoryColumnInfo(8, "comp.brokerhistory.netvalue", SwingConstants.RIGHT);
  private static BrokerHistoryColumnInfo totalVolumeColumn = new BrokerHistoryColumnInfo(9, "comp.brokerhistory.totalvolume", SwingConstants.RIGHT);
  
  /**
   * Raw list filled once in the static block below. Positions 0 to 9 match the ids passed to each
   * constructor, and forIndex depends on that match.
   */
  public static final List columns;
  static 
  {
    columns = new ArrayList();
    columns.add(brokerColumn);
    columns.add(buyAverageColumn);
    columns.add(buyVolumeColumn);
    columns.add(buyValueColumn);
    columns.add(sellAverageColumn);
    columns.add(sellVolumeColumn);
    columns.add(sellValueColumn);
    columns.add(netVolumeColumn);
    columns.add(netValueColumn);
    columns.add(totalVolumeColumn);
  }

  /**
   * Looks up by list position, so any index outside 0 to 9 throws IndexOutOfBoundsException from
   * the list.
   */
  public static BrokerHistoryColumnInfo forIndex(int index)
  {
    return (BrokerHistoryColumnInfo)columns.get(index);
  }
  
  private int id;
  private String messageKey;
  private int alignment;

  public BrokerHistoryColumnInfo(int id, String messageKey, int alignment)
  {
    this.id = id;
    this.messageKey = messageKey;
    this.alignment = alignment;
  }

  public final int getId()
  {
    return id;
  }
  
  /**
   * Resolves the text on every call, so it follows whichever language the manager currently
   * serves.
   */
  public final String getDisplayValue()
  {
    return languageManager.getText(messageKey);
  }

  public final int getAlignment()
  {
    return alignment;
  }
  
  /**
   * Returning the localized heading lets any Swing component that shows objects through toString
   * display the column's text directly.
   */
  @Override
  public final String toString()
  {
    return getDisplayValue();
  }  
}
