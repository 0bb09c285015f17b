/*
 * Shows a titled two-row panel with a title and the quantity and value of one holding, styled from
 * the shared trade ticket properties. The constructor lays out the labels, fills them with the
 * common.na text and styles them, and setHolding later replaces those texts with the holding's
 * figures.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.jmaf.baml.holdings.BamlHolding;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;

public final class QuoteHoldingsInfo {
   private static LanguageManager languageManager = LanguageManager.getInstance();

   private LCLabel titleLabel;
   private LCLabel quantityCaption;
   private LCLabel quantityValue;
   private LCLabel valueCaption;
   private LCLabel valueLabel;
   private BamlTradeTicketProperties properties;

   public QuoteHoldingsInfo(GridPanel gridpanel, String id, int xcell, int ycell, int width, int height,
         BamlTradeTicketProperties smalltradetextareaproperties, String title, String qtytitle, String valtitle) {
      properties = smalltradetextareaproperties;
      gridpanel.addTitledPanel(id, null, xcell, ycell, width, height);
      titleLabel = new LCLabel(title);
      // The ":" is appended here, so callers pass caption titles without it.
      quantityCaption = new LCLabel(qtytitle.concat(":"));
      quantityValue = new LCLabel();
      valueCaption = new LCLabel(valtitle.concat(":"));
      valueLabel = new LCLabel();
      gridpanel.addComponentRow(id, new Component[] { titleLabel }, 0, 0, 1, 1);
      // A 10 by 1 pixel rigid area separates the quantity pair from the value pair.
      gridpanel.addComponentRow(id, new Component[] { quantityCaption, quantityValue, Box.createRigidArea(new Dimension(10, 1)), valueCaption,
            valueLabel }, 0, 1, 1, 1);
      // Both values show common.na until setHolding receives a holding.
      setHolding(null);
      applyStyles();
   }

   /**
    * Captions and the title take captionColor, the two values take valueColor, and all use
    * textFont.
    */
   public final void applyStyles() {
      titleLabel.setForeground(properties.captionColor);
      titleLabel.setFont(properties.textFont);
      quantityCaption.setForeground(properties.captionColor);
      quantityCaption.setFont(properties.textFont);
      quantityValue.setForeground(properties.valueColor);
      quantityValue.setFont(properties.textFont);
      valueCaption.setForeground(properties.captionColor);
      valueCaption.setFont(properties.textFont);
      valueLabel.setForeground(properties.valueColor);
      valueLabel.setFont(properties.textFont);
   }

   /**
    * Null shows common.na in both value labels; otherwise quantity uses the holding's own
    * formatting and value is the BamlStandardActiveFieldFormater output prefixed with "$".
    */
   public final void setHolding(BamlHolding bamlholding) {
      if (bamlholding == null) {
         quantityValue.setText(languageManager.getText("common.na"));
         valueLabel.setText(languageManager.getText("common.na"));
      } else {
         quantityValue.setText(bamlholding.getFormattedQuantity());
         valueLabel.setText("$" + BamlStandardActiveFieldFormater.format(Double.valueOf(bamlholding.getValue())));
      }
   }
}
