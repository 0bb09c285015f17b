/*
 * Quote data for an option trade: prices, the underlier and strike, the option type and the
 * expiration. Primitive fields read 0.0 when not set, and the string, enum and DateTime fields
 * read null.
 */
package com.lanvofen.jmaf.baml.option;

import com.lanvofen.jmaf.baml.tradingcommon.BamlTradeQuoteResponseBase;
import com.lanvofen.jmaf.util.DateTime;

public final class BamlOptionTradeQuoteResponse extends BamlTradeQuoteResponseBase {
   private double lastPrice;
   private double change;
   private double changePercent;
   /**
    * Bid and ask are stored independently; nothing here enforces any order between them.
    */
   private double bid;
   private double ask;

   private String underlier;
   private double strikePrice;

   /**
    * Null until set, which is distinct from the NOT_SET constant.
    */
   private BamlOptionType optionType;
   /**
    * A DateTime here, whereas BamlOptionsLeg keeps its expiration as a String.
    */
   private DateTime expirationDate;

   public final double getLastPrice() {
      return lastPrice;
   }

   public final void setLastPrice(double val) {
      this.lastPrice = val;
   }

   public final double getChange() {
      return change;
   }

   public final void setChange(double val) {
      this.change = val;
   }

   public final double getChangePercent() {
      return changePercent;
   }

   public final void setChangePercent(double val) {
      this.changePercent = val;
   }

   public final double getBid() {
      return bid;
   }

   public final void setBid(double val) {
      this.bid = val;
   }

   public final double getAsk() {
      return ask;
   }

   public final void setAsk(double val) {
      this.ask = val;
   }

   public final String getUnderlier() {
      return underlier;
   }

   public final void setUnderlier(String val) {
      this.underlier = val;
   }

   public final double getStrikePrice() {
      return strikePrice;
   }

   public final void setStrikePrice(double val) {
      this.strikePrice = val;
   }

   public final BamlOptionType getOptionType() {
      return optionType;
   }

   public final void setOptionType(BamlOptionType val) {
      this.optionType = val;
   }

   public final DateTime getExpirationDate() {
      return expirationDate;
   }

   public final void setExpirationDate(DateTime val) {
      this.expirationDate = val;
   }
}
