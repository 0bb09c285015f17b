/*
 * Option order response that also carries an option trade quote, held in its own field and null
 * until set.
 */
package com.lanvofen.jmaf.baml.option;

public final class BamlValidateOptionOrderResponse extends BamlOptionOrderResponse {

   private BamlOptionTradeQuoteResponse optionTradeQuoteResponse;

   /**
    * Empty body, so the superclass no-argument constructor runs implicitly.
    */
   public BamlValidateOptionOrderResponse() {

   }

   public BamlValidateOptionOrderResponse(String message, Exception cause) {
      super(message, cause);
   }

   public final BamlOptionTradeQuoteResponse getOptionTradeQuoteResponse() {
      return optionTradeQuoteResponse;
   }

   public final void setOptionTradeQuoteResponse(BamlOptionTradeQuoteResponse val) {
      optionTradeQuoteResponse = val;
   }
}
