/*
 * A LinkedHashMap subtype whose class also keeps one shared static table, filled once at class
 * load, mapping four display labels to code strings.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PendingActivityMap extends LinkedHashMap {

  /**
   * Reverse lookup map from activity labels to their codes.
   */
  private static Map labelToCodeMap;

  static {
    // HashMap keys are the label strings, so case and punctuation must match exactly.
    labelToCodeMap = new HashMap();
    labelToCodeMap.put("Cash/Security Activity","CashSecurityActivity");
    labelToCodeMap.put("Visa Delayed Debits","VisaDelayedDebits");
    labelToCodeMap.put("Net Trades Executed","NetTradeExecuted");
    labelToCodeMap.put("Net Total","TotalBalance");
  }

}
