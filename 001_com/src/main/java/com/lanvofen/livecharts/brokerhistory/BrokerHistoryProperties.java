/*
 * Mutable holder of table display settings with public fields. The constructor sets the defaults,
 * the properties dialog overwrites them on confirm, and the table reads them when it applies
 * properties or renders a cell.
 */
package com.lanvofen.livecharts.brokerhistory;

import java.awt.Color;
import java.awt.Font;

public final class BrokerHistoryProperties
{
  public Font font;
  public Color backgroundColor;
  public Color textColor;
  public Color selectionColor;
  public boolean alternateRows;
  public int alternateRowInterval;
  public Color alternateRowColor;
  public boolean showVerticalLines;
  public boolean showHorizontalLines;  
  public Color gridColor;
  public boolean fitToWidth;

  public BrokerHistoryProperties() 
  {
    font = new Font("Tahoma", Font.PLAIN, 11);
    backgroundColor = new Color(255, 255, 255);
    textColor = new Color(0, 0, 0);
    selectionColor =new Color(0, 57, 114);
    alternateRows = false;
    // An interval of 1 alternates every other row.
    alternateRowInterval = 1;
    alternateRowColor = new Color(0, 0, 0);
    showVerticalLines = true;
    showHorizontalLines = true;
    gridColor = new Color(192, 192, 192);
    fitToWidth = true;
  }
}
