/*
 * Mutual fund order response that also carries a mutual fund trade quote, which is null until set.
 */
package com.lanvofen.jmaf.baml.mf;

public final class BamlValidateMFOrderResponse extends BamlMFOrderResponse {

   private BamlMFTradeQuoteResponse mfTradeQuoteResponse;

   /**
    * Empty body, so the superclass no-argument constructor runs implicitly.
    */
   public BamlValidateMFOrderResponse() {

   }

   public BamlValidateMFOrderResponse(String message, Exception cause) {
      super(message, cause);
   }

   public final BamlMFTradeQuoteResponse getMFTradeQuoteResponse() {
      return mfTradeQuoteResponse;
   }

   public final void setMFTradeQuoteResponse(BamlMFTradeQuoteResponse val) {
      mfTradeQuoteResponse = val;
   }
}
