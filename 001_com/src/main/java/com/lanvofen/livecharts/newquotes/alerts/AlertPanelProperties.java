/*
 * Holds display settings for an alerts panel in public mutable fields. The constructor sets the
 * defaults: plain 11-point Tahoma, black text on white, a mid-grey separator, and timestamp,
 * symbol and icon all shown.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import java.awt.Color;
import java.awt.Font;

public final class AlertPanelProperties 
{
	public Font font;
	public Color backgroundColor;
	public Color textColor;
	public Color secondaryTextColor;
	public boolean showTimestamp;
	public boolean showSymbol;
	public Color separatorColor;
	public boolean showIcon;
	
	public AlertPanelProperties()
	{
		font = new Font("Tahoma", Font.PLAIN, 11);
		backgroundColor = Color.white;
		textColor = Color.black;
		secondaryTextColor = Color.black;
		showTimestamp = true;
		showSymbol = true;
		separatorColor = new Color(120,120,120);
		showIcon = true;
	}
}
