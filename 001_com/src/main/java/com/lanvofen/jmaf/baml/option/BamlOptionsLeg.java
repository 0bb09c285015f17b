/*
 * Mutable description of one option leg: its action, symbols, expiration, strike and option type,
 * set and read through final accessors.
 */
package com.lanvofen.jmaf.baml.option;

import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeActionType;

public final class BamlOptionsLeg {
   private BamlTradeActionType optionAction;
   /**
    * Both symbol ids are Strings here; BamlOptionOrderResponse stores its root symbol id as a
    * double.
    */
   private String completeOptionSymbolId;
   private String rootSymbolId;
   /**
    * Kept as an unparsed String; no format is checked.
    */
   private String expirationDate;
   /**
    * Defaults to 0.0 when not set.
    */
   private double strikePrice;
   /**
    * Null until set; BamlOptionType.NOT_SET is a separate, explicit value.
    */
   private BamlOptionType optionType;

   public final BamlTradeActionType getOptionAction() {
      return optionAction;
   }

   public final void setOptionAction(BamlTradeActionType val) {
      this.optionAction = val;
   }

   public final String getCompleteOptionSymbolId() {
      return completeOptionSymbolId;
   }

   public final void setCompleteOptionSymbolId(String val) {
      this.completeOptionSymbolId = val;
   }

   public final String getRootSymbolId() {
      return rootSymbolId;
   }

   public final void setRootSymbolId(String val) {
      this.rootSymbolId = val;
   }

   public final String getExpirationDate() {
      return expirationDate;
   }

   public final void setExpirationDate(String val) {
      this.expirationDate = val;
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
}
