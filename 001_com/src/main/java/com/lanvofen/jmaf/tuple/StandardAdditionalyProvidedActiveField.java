package com.lanvofen.jmaf.tuple;

/**
 * Marks a field as additionally provided; it adds no state, and both constructors leave the field
 * type at 0.
 */
public class StandardAdditionalyProvidedActiveField extends StandardActiveField {
   public StandardAdditionalyProvidedActiveField(int ordinal, String name, String abbreviatedName, String displayName, Class type) {
      super(ordinal, name, abbreviatedName, displayName, displayName, type);
   }

   public StandardAdditionalyProvidedActiveField(int ordinal, String name, String abbreviatedName, String displayName, String description, Class type) {
      super(ordinal, name, abbreviatedName, displayName, description, type);
   }
}
