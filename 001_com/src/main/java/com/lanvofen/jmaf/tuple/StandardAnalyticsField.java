package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

/**
 * Additionally provided field that carries an OpinionInfoListener as its analytics model. The
 * model is null until setAnalyticsModel is called, and since it belongs to the field object, every
 * reader of this field sees the same model.
 */
public final class StandardAnalyticsField extends StandardAdditionalyProvidedActiveField {
   private OpinionInfoListener analyticsModel;

   public StandardAnalyticsField(int ordinal, String name, String abbreviatedName, String displayName, Class type) {
      // Passes displayName twice, so the description equals the display name.
      super(ordinal, name, abbreviatedName, displayName, displayName, type);
   }

   public StandardAnalyticsField(int ordinal, String name, String abbreviatedName, String displayName, String description, Class type) {
      super(ordinal, name, abbreviatedName, displayName, description, type);
   }

   public final void setAnalyticsModel(OpinionInfoListener analyticsModel) {
      this.analyticsModel = analyticsModel;
   }

   public final OpinionInfoListener getAnalyticsModel() {
      return this.analyticsModel;
   }
}
