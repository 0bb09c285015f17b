/*
 * configure reads session properties to pick a flag type code and to set the properties of each of
 * the seven indicator slots, and create then builds the StatusFlags class that matches that code.
 * Until configure runs, the static block leaves type 1, so create makes MQStatusFlags.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.util.struct.LCSessionProperties;

import java.util.HashMap;
import java.util.Map;

public final class StatusFlagFactory {
   private static Map flagCodes;
   private static int flagType;

   public static void configure(LCSessionProperties properties) {
      // The "sf.id" value is upper-cased before lookup; an empty or NONE value maps to 0.
      flagType = ((Integer)flagCodes.get(properties.getProperty("sf.id", "").toUpperCase())).intValue();

      // For each slot 0 to 6, missing keys default to the slot's current raw property name,
      // enabled true and an empty action.
      for(int i = 0; i < 7; ++i) {
         String name = properties.getProperty("sf.name-" + i, StatusFlags.getIndicatorProperties(i).getRawPropertyName());
         boolean enabled = properties.getBoolean("sf.enbl-" + i, true);
         String action = properties.getProperty("sf.act-" + i, "");
         StatusFlags.setIndicatorProperties(i, new IndicatorProperties(name, enabled, action));
      }

   }

   public static StatusFlags create(String symbol, ActiveRecord record, ActiveRecordListener listener, WithAdditionalRecordFieldValuesProviderSupport support) {
      // Codes 1 to 5 select a subclass; 0 or any other value gives plain StatusFlags.
      return flagType == 1?new MQStatusFlags(symbol, record, listener, support):(flagType == 2?new RJStatusFlags(symbol, record, listener, support):(flagType == 3?new JPStatusFlags(symbol, record, listener, support):(flagType == 4?new CitiStatusFlags(symbol, record, listener, support):(flagType == 5?new CitiGStatusFlags(symbol, record, listener, support):new StatusFlags(symbol, record, listener, support)))));
   }

   static {
      flagCodes = new HashMap();
      flagType = 1;
      flagCodes.put("", 0);
      flagCodes.put("NONE", 0);
      flagCodes.put("MQ", 1);
      flagCodes.put("RJ", 2);
      flagCodes.put("JP", 3);
      flagCodes.put("CITI", 4);
      flagCodes.put("CITIG", 5);
   }
}
