/*
 * Holds the appearance settings and view mode of the ratings research view as public mutable
 * fields, with defaults set in the constructor. One instance is shared by the panel, its
 * sub-panels and the properties dialog, which read and write the fields directly.
 */
package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.jmaf.defaultproperties.DefaultProperties;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;

import java.awt.Color;
import java.awt.Font;

/**
 * Ratings research properties.
 */
public final class RatingsResearchProperties extends DefaultProperties {

  /**
   * Rating layout.
   */
  public final static int RATINGLAYOUT_1 = 0;

  /**
   * Research view modes.
   */
  public final static int VIEW_NORATINGS = 0;
  /**
   * Mode 0 hides both research sections, 1 shows only the simple section and 2 only the full one;
   * the popup and the dialog offer only 1 and 2.
   */
  public final static int VIEW_SIMPLERESRATINGS = 1;
  public final static int VIEW_FULLRESRATINGS = 2;

  public int ratingLayout = RATINGLAYOUT_1;
  public boolean showRatingName = false;
  public boolean showSymbol = false;

  /**
   * Font
   */
  public Font font;

  /**
   * Panel background color.
   */
  public Color backgroundColor;

  /**
   * Foreground color.
   */
  public Color foregroundColor;

  /**
   * Label color.
   */
  public Color labelColor;

  public Color ratingBackColor;
  public Color ratingForeColor;
  public Color ratingSelBackColor;
  public Color ratingSelForeColor;
  public Color symbolColor;
  public Color upChangeColor;
  public Color downChangeColor;
  public Color zeroChangeColor;
  public FieldHighlightPolicy colorPolicy;
  public boolean showMonthName;
  public boolean showFullPrec;
  public boolean showFullPricePrec;

  /**
   * One of the VIEW_ constants; the constructor sets full research as the default.
   */
  public int viewMode;

  public RatingsResearchProperties() {
    font = new Font("Tahoma", Font.PLAIN, 11);
    backgroundColor = Color.WHITE;
    foregroundColor = Color.BLACK;
    labelColor = new Color(120, 120, 120);
    ratingBackColor = new Color(217, 217, 217);
    ratingForeColor = new Color(255, 255, 255);
    ratingSelBackColor = new Color(6, 130, 214);
    ratingSelForeColor = new Color(255, 255, 255);
    symbolColor = Color.black;
    upChangeColor = new Color(0, 128, 0);
    downChangeColor = new Color(128, 0, 0);
    zeroChangeColor = Color.BLACK;
    // A key plus an extra value; this is the pair that setProperties rebuilds from a two-part
    // "coloring" entry.
    colorPolicy = new FieldHighlightPolicy("netchange", "change");
    showMonthName = false;
    showFullPrec = false;
    showFullPricePrec = true;
    viewMode = VIEW_FULLRESRATINGS;
  }
}
