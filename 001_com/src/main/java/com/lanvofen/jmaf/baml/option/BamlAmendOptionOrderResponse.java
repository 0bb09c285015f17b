/*
 * Option order response subtype that adds no fields; both constructors pass straight to
 * BamlOptionOrderResponse.
 */
package com.lanvofen.jmaf.baml.option;

public class BamlAmendOptionOrderResponse extends BamlOptionOrderResponse {

   public BamlAmendOptionOrderResponse() {
      super();
   }

   public BamlAmendOptionOrderResponse(String message, Exception cause) {
      super(message, cause);
   }
}
