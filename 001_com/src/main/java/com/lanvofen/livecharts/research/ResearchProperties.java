/*
 * Adds the tree font and colours and the continuous printing flag to the template properties;
 * ResearchPad reads and writes these public fields directly when saving and restoring settings.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.jtemplate.JTemplateProperties;

import java.awt.Color;
import java.awt.Font;

/**
 * Display properties of the research pad.
 */
public final class ResearchProperties extends JTemplateProperties {
  public Font font2 = new Font("Tahoma", Font.PLAIN, 11);
  public Color background = Color.WHITE;
  public Color foreground = Color.BLACK;
  public Color selectionBackground = Color.BLACK;
  public Color selectionForeground = Color.WHITE;
  public boolean continuousPrinting = false;
}
