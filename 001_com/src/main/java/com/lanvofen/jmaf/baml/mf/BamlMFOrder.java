/*
 * Mutable order object for a mutual fund trade. It is filled through setters and is the type taken
 * by the validate and place calls of BamlMFSession.
 */
package com.lanvofen.jmaf.baml.mf;

import com.lanvofen.jmaf.baml.tradingcommon.BamlOrderBase;
import com.lanvofen.jmaf.baml.tradingcommon.BamlQuantityType;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlDividendReinvestType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeActionType;

/**
 * Final, as are all its accessors, so neither the class nor its getters and setters can be
 * overridden.
 */
public final class BamlMFOrder extends BamlOrderBase {
   private BamlTradeActionType mfAction;
   /**
    * Free-form string; nothing here checks it against the chosen action, and it is null until set.
    */
   private String exchToSymbol;
   private BamlQuantityType quantityType;
   /**
    * Kept alongside quantityType. No range or sign check is made here, and it defaults to 0.0.
    */
   private double quantity;
   private BamlDividendReinvestType dividendReinvestment;
   /**
    * Boxed Boolean, so it has three states and is null when never set, unlike the primitive
    * sellAll in BamlMFOrderResponse.
    */
   private Boolean sellAll;
   private DateTime asOfDateTime;
   /**
    * Primitive flag that defaults to false.
    */
   private boolean newFund;

   public final BamlTradeActionType getMFAction() {
      return mfAction;
   }

   public final void setMFAction(BamlTradeActionType mfActionType) {
      this.mfAction = mfActionType;
   }

   public final String getExchToSymbol() {
      return exchToSymbol;
   }

   public final void setExchToSymbol(String val) {
      exchToSymbol = val;
   }

   public final BamlQuantityType getQuantityType() {
      return quantityType;
   }

   public final void setQuantityType(BamlQuantityType quantityType) {
      this.quantityType = quantityType;
   }

   public final double getQuantity() {
      return quantity;
   }

   public final void setQuantity(double qty) {
      quantity = qty;
   }

   public final BamlDividendReinvestType getDividendReinvestment() {
      return dividendReinvestment;
   }

   public final void setDividendReinvestment(BamlDividendReinvestType reinvestType) {
      dividendReinvestment = reinvestType;
   }

   /**
    * May return null; unboxing the result into a boolean then throws a NullPointerException.
    */
   public final Boolean getSellAll() {
      return sellAll;
   }

   public final void setSellAll(Boolean val) {
      sellAll = val;
   }

   public final DateTime getAsOfDateTime() {
      return asOfDateTime;
   }

   public final void setAsOfDateTime(DateTime val) {
      asOfDateTime = val;
   }

   public final boolean isNewFund() {
      return newFund;
   }

   public final void setNewFund(boolean fund) {
      newFund = fund;
   }
}
