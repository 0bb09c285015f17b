/*
 * Response bean for a mutual fund order that mirrors most order fields and adds a maximum load
 * percentage. BamlValidateMFOrderResponse extends it to also carry a trade quote.
 */
package com.lanvofen.jmaf.baml.mf;

import com.lanvofen.jmaf.baml.tradingcommon.BamlBaseOrderResponse;
import com.lanvofen.jmaf.baml.tradingcommon.BamlQuantityType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlDividendReinvestType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeActionType;

public class BamlMFOrderResponse extends BamlBaseOrderResponse {
   private BamlTradeActionType mfAction;
   private String exchToSymbol;
   /**
    * Named qtyType here, where the order uses quantityType; both hold a BamlQuantityType.
    */
   private BamlQuantityType qtyType;
   private BamlDividendReinvestType dividendReinvestment;
   /**
    * Primitive, so it reads false when never set, whereas the order's boxed sellAll can instead be
    * null.
    */
   private boolean sellAll;
   /**
    * Defaults to 0.0 when not set, the same value an explicit zero gives; no range is enforced
    * here.
    */
   private double maxLoadPercentage;
   private boolean newFund;

   /**
    * Both constructors defer to BamlBaseOrderResponse; the two-argument form passes an error
    * message and its cause.
    */
   public BamlMFOrderResponse() {
      super();
   }

   public BamlMFOrderResponse(String message, Exception cause) {
      super(message, cause);
   }

   public BamlTradeActionType getMFAction() {
      return mfAction;
   }

   public void setMFAction(BamlTradeActionType mfAction) {
      this.mfAction = mfAction;
   }

   public String getExchToSymbol() {
      return exchToSymbol;
   }

   public void setExchToSymbol(String exchToSymbol) {
      this.exchToSymbol = exchToSymbol;
   }

   public BamlQuantityType getQtyType() {
      return qtyType;
   }

   public void setQtyType(BamlQuantityType qtyType) {
      this.qtyType = qtyType;
   }

   public BamlDividendReinvestType getDividendReinvestment() {
      return dividendReinvestment;
   }

   public void setDividendReinvestment(BamlDividendReinvestType dividendReinvestment) {
      this.dividendReinvestment = dividendReinvestment;
   }

   public boolean isSellAll() {
      return sellAll;
   }

   public void setSellAll(boolean sellAll) {
      this.sellAll = sellAll;
   }

   public double getMaxLoadPercentage() {
      return maxLoadPercentage;
   }

   public void setMaxLoadPercentage(double maxLoadPercentage) {
      this.maxLoadPercentage = maxLoadPercentage;
   }

   public boolean isNewFund() {
      return newFund;
   }

   public void setNewFund(boolean newFund) {
      this.newFund = newFund;
   }
}
