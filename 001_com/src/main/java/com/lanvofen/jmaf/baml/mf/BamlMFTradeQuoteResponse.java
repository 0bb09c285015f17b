/*
 * Quote data for a mutual fund trade, held as primitive doubles plus one flag, so any field never
 * set reads 0.0 or false.
 */
package com.lanvofen.jmaf.baml.mf;

import com.lanvofen.jmaf.baml.tradingcommon.BamlTradeQuoteResponseBase;

public final class BamlMFTradeQuoteResponse extends BamlTradeQuoteResponseBase {
   private double marketPriceNAV;
   private double change;
   /**
    * Stored as given; nothing here derives it from change and previousNAV.
    */
   private double changePercent;
   private double maxOfferingPrice;
   private double previousNAV;
   /**
    * These two investment amounts are kept side by side; nothing in this class chooses between
    * them using the initial flag.
    */
   private double initialMinInvestment;
   private double subsequentInvestment;
   /**
    * Plain flag that defaults to false.
    */
   private boolean initial;

   public final double getMarketPriceNAV() {
      return marketPriceNAV;
   }

   public final void setMarketPriceNAV(double val) {
      marketPriceNAV = val;
   }

   public final double getChange() {
      return change;
   }

   public final void setChange(double val) {
      change = val;
   }

   public final double getChangePercent() {
      return changePercent;
   }

   public final void setChangePercent(double val) {
      changePercent = val;
   }

   public final double getMaxOfferingPrice() {
      return maxOfferingPrice;
   }

   public final void setMaxOfferingPrice(double val) {
      maxOfferingPrice = val;
   }

   public final double getPreviousNAV() {
      return previousNAV;
   }

   public final void setPreviousNAV(double val) {
      previousNAV = val;
   }

   public final double getInitialMinInvestment() {
      return initialMinInvestment;
   }

   public final void setInitialMinInvestment(double val) {
      initialMinInvestment = val;
   }

   public final double getSubsequentInvestment() {
      return subsequentInvestment;
   }

   public final void setSubsequentInvestment(double val) {
      subsequentInvestment = val;
   }

   public final boolean isInitial() {
      return initial;
   }

   public final void setInitial(boolean val) {
      initial = val;
   }
}
