/*
 * Serializable value holding ask, bid and trade prices, with a clone that copies all three fields
 * and equality compared field by field.
 */
package com.lanvofen.jmaf.timesales;

import java.io.Serializable;

/**
 * Small data class carrying ask, bid and trade prices.
 */

public final class AskBidTradePrices implements Serializable {
  /**
   * The float literal 0.0f widens to a double zero.
   */
  public double ask   = 0.0f;
  public double bid   = 0.0f;
  public double trade = 0.0f;


  public AskBidTradePrices() {
  }

  public AskBidTradePrices(double ask, double bid, double trade) {
    this.ask = ask;
    this.bid = bid;
    this.trade = trade;
  }

  @Override
  public final AskBidTradePrices clone() {
    return new AskBidTradePrices(ask, bid, trade);
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof AskBidTradePrices))
      return false;
    final AskBidTradePrices that = (AskBidTradePrices)o;

    // Primitive == on doubles makes a NaN field never equal itself, while 0.0 equals -0.0.
    return ask == that.ask && bid == that.bid && trade == that.trade;
  }
}
