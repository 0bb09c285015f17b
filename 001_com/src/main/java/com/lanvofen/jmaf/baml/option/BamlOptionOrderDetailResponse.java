/*
 * Option order detail response that adds the original quantity and a trade quote, and keeps its
 * two legs in fields of its own.
 */
package com.lanvofen.jmaf.baml.option;

public final class BamlOptionOrderDetailResponse extends BamlOptionOrderResponse {
   /**
    * Defaults to 0.0 when not set.
    */
   private double originalQuantity;

   /**
    * The overridden leg accessors read and write these fields, not the inherited leg1 and leg2, so
    * a leg set through this type is not stored in the superclass's private fields.
    */
   private BamlOptionsLeg leg12;
   private BamlOptionsLeg leg22;

   /**
    * Null until set.
    */
   private BamlOptionTradeQuoteResponse optionTradeQuoteResponse;

   public BamlOptionOrderDetailResponse() {
      super();
   }

   public BamlOptionOrderDetailResponse(String message, Exception cause) {
      super(message, cause);
   }

   public final double getOriginalQuantity() {
      return originalQuantity;
   }

   public final void setOriginalQuantity(double val) {
      originalQuantity = val;
   }

   @Override
   public final BamlOptionsLeg getLeg1() {
      return leg12;
   }

   @Override
   public final void setLeg1(BamlOptionsLeg val) {
      leg12 = val;
   }

   @Override
   public final BamlOptionsLeg getLeg2() {
      return leg22;
   }

   @Override
   public final void setLeg2(BamlOptionsLeg val) {
      leg22 = val;
   }

   public final BamlOptionTradeQuoteResponse getOptionTradeQuoteResponse() {
      return optionTradeQuoteResponse;
   }

   public final void setOptionTradeQuoteResponse(BamlOptionTradeQuoteResponse val) {
      optionTradeQuoteResponse = val;
   }
}
