/*
 * Holds a snap quote's display settings as public mutable fields, which SnapQuotePropertiesDialog
 * reads to seed its controls and overwrites on confirm.
 */
package com.lanvofen.livecharts.quotes;

import java.awt.Color;
import java.awt.Font;

public final class SnapQuoteProperties
{
   public Font font = new Font("Tahoma", Font.PLAIN, 11);
   /**
    * boldFont is derived from font, so it must be derived again whenever font changes.
    */
   public Font boldFont = font.deriveFont(Font.BOLD);
   public Color textColor = Color.black;
   public Color backgroundColor = Color.white;
   public Color gradientColor = Color.white;
   public boolean useGradient = true;
   public Color zeroColor = Color.black;
   public Color upColor = new Color(0, 128, 0);
   public Color downColor = Color.red;
   public boolean showTitle = true;
   public boolean showLabels = false;
   public boolean showFullPricePrecision = true;
}
