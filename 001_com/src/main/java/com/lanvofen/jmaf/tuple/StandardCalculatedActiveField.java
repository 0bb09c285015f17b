package com.lanvofen.jmaf.tuple;

/**
 * Adds no state to a standard field, and its field type stays 0.
 */
public final class StandardCalculatedActiveField extends StandardActiveField {
   public StandardCalculatedActiveField(int ordinal, String name, String abbreviatedName, String displayName, Class type) {
      super(ordinal, name, abbreviatedName, displayName, type);
   }
}
