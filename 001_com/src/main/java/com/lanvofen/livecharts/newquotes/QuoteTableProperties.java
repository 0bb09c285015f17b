/*
 * Holds the display and behaviour settings of a quote table as public mutable fields, with
 * defaults set in the constructor. There are no accessors, so callers read and write the fields
 * directly and share one instance however they choose.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;

import java.awt.Color;
import java.awt.Font;
import java.util.Set;
import java.util.TreeSet;

public final class QuoteTableProperties
{

  public Color background;
  public Color headerBackground;
  public Color textColor;
  public Color upBackground;
  public Color downBackground;
  public Color upText;
  public Color neutralBackground;
  public Color highlightBackground;
  public Color neutralText;
  public Color negativeColor;
  public boolean showGridLines;
  public int columnBorderWidth;
  public Font plainFont;
  public Font italicFont;
  public Color gridColor;
  public Color summaryTextColor;
  public Color totalsTextColor;
  public Color totalsBackground;
  public Color cursorColor;
  public Color positiveColor;
  public Color alertColor;
  public boolean showHeader;
  public boolean showRowNumbers;
  public Color separatorColor;
  public boolean wrapText;
  public boolean autoFit;
  public boolean showIcons;
  public boolean showUsd;
  public boolean sortable;
  public boolean resizable;
  public boolean draggable;
  public String highlightMode;
  public String changeDisplayMode;
  public boolean flashOnChange;
  public boolean animateChanges;
  public int decimalPlaces;
  public boolean showSummary;
  public boolean compactRows;
  public boolean fitToWidth;
  public boolean showFooter;
  public boolean boldHeader;
  public boolean sortColumnsAroundSeparator;
  /**
   * Starts as a policy built from the two strings "change", "change".
   */
  public FieldHighlightPolicy changeHighlightPolicy;
  public boolean retainSymbolColor;
  /**
   * Null by default, as is `singleClickAction`, so readers of these fields must handle null.
   */
  public FieldHighlightPolicy flashingPolicy;
  /**
   * Defaults to 0.5.
   */
  public float fadeRatio;
  public boolean singleClickActionEnabled;
  public String doubleClickAction;
  public boolean doubleClickActionEnabled;
  public String singleClickAction;
  /**
   * Raw `TreeSet`, so it holds no duplicates and iterates in ascending order; the constructor
   * fills it with the `Integer` values 0, 2, 4, 5 and 6.
   */
  public Set statusIndexes;
  /**
   * Its length is taken from `StatusFlags.getNumberOfIndicators()` at construction, and the
   * constructor sets every slot to black.
   */
  public Color[] statusColors;
  public Color upHighlight;
  public Color neutralHighlight;
  public Color downHighlight;
  public int maxFlashCount;
  public Color dividerColor;
  /**
   * Package-private and left false by the constructor; no code here sets it to true.
   */
  boolean initialized;

  public QuoteTableProperties(){
	// White backgrounds and black text are the defaults for the colour fields.
	background = new Color(255, 255, 255);
    headerBackground = new Color(255, 255, 255);
    textColor = new Color(0, 0, 0);
    upBackground = new Color(255, 255, 255);
    downBackground = new Color(255, 255, 255);
    upText = new Color(0, 0, 0);
    neutralBackground = new Color(255, 255, 255);
    highlightBackground = new Color(255, 255, 255);
    neutralText = new Color(0, 0, 0);
    negativeColor = new Color(255, 0, 0);
    showGridLines = false;
    columnBorderWidth = 1;
    // Both at 11 points.
    plainFont = new Font("Tahoma", Font.PLAIN, 11);
    italicFont = new Font("Tahoma", Font.ITALIC, 11);
    gridColor = new Color(220, 220, 220);
    summaryTextColor = new Color(0, 0, 0);
    totalsTextColor = new Color(0, 0, 0);
    totalsBackground = new Color(255, 255, 255);
    cursorColor = Color.black;
    positiveColor = new Color(0, 128, 0);
    alertColor = new Color(255, 0, 0);
    showHeader = true;
    showRowNumbers = true;
    separatorColor = new Color(192, 192, 192);
    wrapText = false;
    autoFit = false;
    showIcons = true;
    showUsd = true;
    sortable = true;
    resizable = true;
    draggable = true;
    highlightMode = "off";
    changeDisplayMode = "sign";
    flashOnChange = false;
    animateChanges = true;
    // One decimal place by default.
    decimalPlaces = 1;
    showSummary = false;
    compactRows = false;
    fitToWidth = false;
    showFooter = true;
    boldHeader = false;
    sortColumnsAroundSeparator = false;
    changeHighlightPolicy = new FieldHighlightPolicy("change", "change");
    retainSymbolColor = false;
    flashingPolicy = null;
    fadeRatio = 0.5F;
    singleClickActionEnabled = true;
    doubleClickAction = "link";
    doubleClickActionEnabled = true;
    singleClickAction = null;
    statusIndexes = new TreeSet();
    // The array must be allocated before the loop below fills it; if the indicator count is zero,
    // the array is empty and the loop does nothing.
    statusColors = new Color[StatusFlags.getNumberOfIndicators()];
    upHighlight = new Color(204, 255, 204);
    neutralHighlight = new Color(255, 255, 180);
    downHighlight = new Color(255, 204, 204);
    maxFlashCount = 5;
    dividerColor = new Color(192, 192, 192);
	// These values go in after the `TreeSet` exists and are autoboxed to `Integer`.
	statusIndexes.add(0);
	statusIndexes.add(2);
	statusIndexes.add(4);
	statusIndexes.add(5);
	statusIndexes.add(6);

    // Each slot defaults to black so no status colour is ever null after construction.
    for(int i = 0; i < statusColors.length; i++)
      statusColors[i] = Color.black;

    initialized = false;
  }

}
