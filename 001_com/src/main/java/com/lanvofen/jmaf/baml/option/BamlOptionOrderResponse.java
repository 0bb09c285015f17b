/*
 * Base response for option orders that holds the order's action, symbol and sizing plus up to two
 * legs. The amend, detail and validate responses extend it, and the detail response overrides the
 * leg accessors.
 */
package com.lanvofen.jmaf.baml.option;

import com.lanvofen.jmaf.baml.tradingcommon.BamlBaseOrderResponse;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeActionType;

public class BamlOptionOrderResponse extends BamlBaseOrderResponse {
   /**
    * Null until set.
    */
   private BamlTradeActionType optionAction;
   private String optionSymbol;
   /**
    * Primitive flag, so it reads false when never set.
    */
   private boolean closeAll;
   /**
    * Held as a double rather than an integer count; defaults to 0.0.
    */
   private double numberOfContracts;
   /**
    * A double here, while BamlOptionsLeg holds its root symbol id as a String.
    */
   private double rootSymbolId;
   /**
    * Both legs are null until set.
    */
   private BamlOptionsLeg leg1;
   private BamlOptionsLeg leg2;

   /**
    * Empty body, so the implicit super() call runs the base no-argument constructor.
    */
   public BamlOptionOrderResponse() {

   }

   public BamlOptionOrderResponse(String message, Exception cause) {
      super(message, cause);
   }

   public BamlTradeActionType getOptionAction() {
      return optionAction;
   }

   public void setOptionAction(BamlTradeActionType optionAction) {
      this.optionAction = optionAction;
   }

   public String getOptionSymbol() {
      return optionSymbol;
   }

   public void setOptionSymbol(String optionSymbol) {
      this.optionSymbol = optionSymbol;
   }

   public boolean isCloseAll() {
      return closeAll;
   }

   public void setCloseAll(boolean closeAll) {
      this.closeAll = closeAll;
   }

   public double getNumberOfContracts() {
      return numberOfContracts;
   }

   public void setNumberOfContracts(double numberOfContracts) {
      this.numberOfContracts = numberOfContracts;
   }

   public double getRootSymbolId() {
      return rootSymbolId;
   }

   public void setRootSymbolId(double rootSymbolId) {
      this.rootSymbolId = rootSymbolId;
   }

   public BamlOptionsLeg getLeg1() {
      return leg1;
   }

   public void setLeg1(BamlOptionsLeg leg1) {
      this.leg1 = leg1;
   }

   public BamlOptionsLeg getLeg2() {
      return leg2;
   }

   public void setLeg2(BamlOptionsLeg leg2) {
      this.leg2 = leg2;
   }
}
