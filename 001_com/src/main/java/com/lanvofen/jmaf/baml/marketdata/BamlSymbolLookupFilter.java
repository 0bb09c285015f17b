/*
 * Maps each symbol lookup filter to the name used in lookups and, for the trade filters only, an
 * instrument label.
 */
package com.lanvofen.jmaf.baml.marketdata;

public enum BamlSymbolLookupFilter {
   GLOBAL("Global"),
   WATCHLIST("Watchlist"),
   ALERT("Alert"),
   EQUITY_TRADE("EquityTrade", "Equity" ),
   MUTUAL_FUND_TRADE("MutualFundTrade", "Mutual Fund"),
   OPTION_TRADE_UNDERLYING_SEC("OptionTrade_UnderlyingSec", "Option Underlying Security"),
   OPTION_TRADE("OptionTrade", "Option");

   private final String lookupName;
   /**
    * Null for GLOBAL, WATCHLIST and ALERT, which use the one-argument constructor.
    */
   private final String instrumentName;

   private BamlSymbolLookupFilter(String name) {
      lookupName = name;
      instrumentName = null;
   }

   private BamlSymbolLookupFilter(String name, String instrument) {
      lookupName = name;
      instrumentName = instrument;
   }

   public final String getLookupName() {
      return lookupName;
   }

   public final String getInstrumentName() {
      return instrumentName;
   }

   /**
    * Linear, case-sensitive scan over values(). For example, "OptionTrade" gives OPTION_TRADE,
    * while "optiontrade", an unknown name or null gives null.
    */
   public static BamlSymbolLookupFilter fromLookupName(String name) {
      for (BamlSymbolLookupFilter filter : BamlSymbolLookupFilter.values()) {
         if (filter.lookupName.equals(name)) {
            return filter;
         }
      }

      return null;
   }
}
