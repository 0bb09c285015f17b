package com.lanvofen.livecharts.cobrand.baml.portfoliodetail;

import java.awt.Color;
import java.awt.Font;

/**
 * Defaults are white text on black backgrounds and Tahoma plain 11 for the font. The pad and the dialog
 * read and write these fields directly.
 */
public final class PortfolioDetailProperties {
	  public Color pageBackground;
	  public Color headerBackground;
	  public Color headerText;
	  public Color labelColor;
	  public Color valueColor;
	  public Font pageFont;

	  public PortfolioDetailProperties() {
	      this.pageBackground = Color.BLACK;
	      this.headerBackground = Color.BLACK;
	      this.headerText = Color.WHITE;
	      this.labelColor = Color.WHITE;
	      this.valueColor = Color.WHITE;
	      this.pageFont = new Font("Tahoma", Font.PLAIN, 11);
	   }
}
