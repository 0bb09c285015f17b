/*
 * Five constants, each tied to a display label used for reverse lookup.
 */
package com.lanvofen.jmaf.baml.tradingcommon;

/**
 * This enum encapsulates the different types of load.
 */
public enum BamlFundType {
  no("No"),
  front("Front"),
  back("Back"),
  level("Level"),
  none("None");

  private final String label;

  BamlFundType(String label) {
    this.label = label;
  }
  /**
   * Case-sensitive linear search; unmatched or null input gives null.
   */
  public static BamlFundType fromLabel(String s) {
    for (BamlFundType type: BamlFundType.values()) {
      if (type.label.equals(s)) {
        return type;
      }
    }
    return null;
  }

}
