package com.lanvofen.jmaf.tuple;

/**
 * Field that carries a portfolio position. RecordFunction2 sends reads of such fields to this
 * position and yields NaN or null when none is set. Unlike its sibling subclasses, it takes an
 * explicit field type.
 */
public final class StandardPortfolioActiveField extends StandardActiveField {
   private IPortfolioPosition portfolioPosition;

   public StandardPortfolioActiveField(int ordinal, String name, String abbreviatedName, String displayName, Class type, byte fieldType) {
      super(ordinal, name, abbreviatedName, displayName, displayName, type, fieldType);
   }

   public StandardPortfolioActiveField(int ordinal, String name, String abbreviatedName, String displayName, String description, Class type, byte fieldType) {
      super(ordinal, name, abbreviatedName, displayName, description, type, fieldType);
   }

   public final void setPortfolioPosition(IPortfolioPosition portfolioPosition) {
      // One position per field object, so setting it changes the source for every record that
      // reads this field.
      this.portfolioPosition = portfolioPosition;
   }

   public final IPortfolioPosition getPortfolioPosition() {
      return this.portfolioPosition;
   }
}
