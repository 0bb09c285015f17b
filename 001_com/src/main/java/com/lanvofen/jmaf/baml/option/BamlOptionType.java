/*
 * Lists three option types, each constant built with a string label argument.
 */
package com.lanvofen.jmaf.baml.option;

public enum BamlOptionType {
   NOT_SET("NotSet"),
   CALL("Call"),
   PUT("Put");

   private BamlOptionType(String value) {
      // do nothing here
   }
}
