/*
 * Holds the group header and footer styling and the show-groups flag as public fields, which the
 * pad, table component and dialog read and write directly.
 */
package com.lanvofen.livecharts.cobrand.baml.portfoliosummary;

import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonProperties;

import java.awt.Color;
import java.awt.Font;

public final class PortfolioSummaryProperties extends BamlCommonProperties {
	/**
	 * Starts true, so group rows show unless a saved showgroup value or the dialog turns them off.
	 */
	public boolean showGroupInfo = true;
	public Font groupHeaderFont;
	public Color groupHeaderBackground;
	public Color groupHeaderForeground;
	public Font groupFooterFont;
	public Color groupFooterBackground;
	public Color groupFooterForeground;

	/**
	 * Defaults are an italic 13 pt header and a bold 11 pt footer, both
	 * white on black.
	 */
	public PortfolioSummaryProperties() {
		this.groupHeaderFont = new Font("Tahoma", Font.ITALIC, 13);
		this.groupHeaderBackground = Color.BLACK;
		this.groupHeaderForeground = Color.WHITE;
		this.groupFooterFont = new Font("Tahoma", Font.BOLD, 11);
		this.groupFooterBackground = Color.BLACK;
		this.groupFooterForeground = Color.WHITE;
	}
}
