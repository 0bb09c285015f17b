/*
 * Holds one mutable set of display and behaviour settings for the web feed views: fonts, colours,
 * grid lines, date and time patterns, layout flags and the item filter. The panel, table, viewer
 * and properties dialog read and write the public fields directly. Three fields are derived from
 * others: the plain and bold body fonts come from bodyFont, and dateTimeFormat comes from the two
 * pattern strings. Whoever changes a source field must rebuild what is derived from it, as the
 * constructor and updateDateTimeFormat do.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.jmaf.util.DateTimeFormat;

import java.awt.Color;
import java.awt.Font;

public final class WebFeedProperties {
   public Font bodyFont = new Font("Tahoma", Font.PLAIN, 11);
   public Font bodyFontPlain;
   public Font bodyFontBold;
   public Color background;
   public Color foreground;
   public Color selectionBackground;
   public Color selectionForeground;
   public Font headerFont;
   public Color headerBackground;
   public Color headerForeground;
   public Color highlightForeground;
   public Font storyFont;
   public Color storyBackground;
   public Color storyForeground;
   public boolean showHorizontalGrid;
   public boolean showVerticalGrid;
   public Color gridColor;
   public String dateFormatPattern;
   public String timeFormatPattern;
   public DateTimeFormat dateTimeFormat;
   public boolean fitToWidth;
   public boolean multiColumn;
   public boolean waitBeforeMark;
   public int itemFilterType;

   public WebFeedProperties() {
      // bodyFont's initializer runs before this body, so it is already set here.
      // Whoever replaces bodyFont must re-derive both variants.
      this.bodyFontPlain = this.bodyFont.deriveFont(this.bodyFont.getStyle());
      this.bodyFontBold = this.bodyFont.deriveFont(this.bodyFont.getStyle() | Font.BOLD);
      this.background = Color.WHITE;
      this.foreground = Color.BLACK;
      this.selectionBackground = Color.BLACK;
      this.selectionForeground = Color.WHITE;
      this.headerFont = new Font("Tahoma", Font.PLAIN, 11);
      this.headerBackground = Color.WHITE;
      this.headerForeground = Color.BLACK;
      this.highlightForeground = Color.BLUE;
      this.storyFont = new Font("Tahoma", Font.PLAIN, 11);
      this.storyBackground = Color.WHITE;
      this.storyForeground = Color.BLACK;
      this.showHorizontalGrid = false;
      this.showVerticalGrid = false;
      this.gridColor = new Color(192, 192, 192);
      this.dateFormatPattern = "MM/DD/YY";
      this.timeFormatPattern = "HH:MM:SS AM";
      // Built from the two patterns just set, so it must stay after them.
      this.dateTimeFormat = new DateTimeFormat(this.dateFormatPattern, this.timeFormatPattern);
      this.fitToWidth = true;
      this.multiColumn = true;
      this.waitBeforeMark = false;
      // 0 shows all items and 1 shows unread items only, as the panel's context menu uses these
      // values.
      this.itemFilterType = 0;
   }

   /**
    * Must be called after either pattern changes. Otherwise the old format object stays in use.
    */
   public final void updateDateTimeFormat() {
      this.dateTimeFormat = new DateTimeFormat(this.dateFormatPattern, this.timeFormatPattern);
   }
}
