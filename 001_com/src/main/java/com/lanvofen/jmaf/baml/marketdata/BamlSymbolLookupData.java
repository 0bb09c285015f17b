/*
 * Response bean carrying the records found by a symbol lookup; its three constructors pass
 * straight through to BamlSoapResponseBean.
 */
package com.lanvofen.jmaf.baml.marketdata;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

import java.util.List;

public class BamlSymbolLookupData extends BamlSoapResponseBean {
   
   /**
    * Raw, untyped List, so no element type is fixed here; it stays null until the setter is
    * called.
    */
   private List symbolLookupRecords;

   public BamlSymbolLookupData() {
      super();
   }

   public BamlSymbolLookupData(String message, Exception cause) {
      super(message, cause);
   }

   public BamlSymbolLookupData(String message) {
      super(message);
   }
   
   public List getSymbolLookupRecords() {
      return symbolLookupRecords;
   }

   public void setSymbolLookupRecords(List symbolLookupRecords) {
      this.symbolLookupRecords = symbolLookupRecords;
   }
}
