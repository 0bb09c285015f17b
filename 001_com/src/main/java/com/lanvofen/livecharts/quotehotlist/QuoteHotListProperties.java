/*
 * Holds the pad's shared appearance defaults in public fields that the pad reads and writes
 * directly.
 */
package com.lanvofen.livecharts.quotehotlist;

import java.awt.Color;
import java.awt.Font;

public final class QuoteHotListProperties {
   /**
    * Plain, 11 point.
    */
   public Font font = new Font("Tahoma", Font.PLAIN, 11);
   public Color background = Color.white;
   public Color foreground;
   public Color selectionBackground;
   public Color selectionForeground;
   public Color errorColor;
   public Color gridColor;
   public boolean showHeader;
   public boolean showGrid;
   public boolean showChangeColumn;
   public String linkType;
   public boolean showFlags;

   public QuoteHotListProperties() {
      this.foreground = Color.black;
      this.selectionBackground = Color.black;
      this.selectionForeground = Color.white;
      this.errorColor = Color.red;
      // A mid grey, the same value on all three channels.
      this.gridColor = new Color(120, 120, 120);
      this.showHeader = false;
      this.showGrid = true;
      this.showChangeColumn = true;
      // Default link mode used by the pad.
      this.linkType = "link";
      this.showFlags = false;
   }
}
