/*
 * Mutable display settings, shared by reference by the pad, tree and dialog; these defaults hold
 * until session properties override them.
 */
package com.lanvofen.livecharts.jweather;

import java.awt.Color;
import java.awt.Font;

public final class JWeatherProperties {

	public java.awt.Font font = new Font("Tahoma", Font.PLAIN, 11);
	public Color background = Color.WHITE;
	public Color foreground = Color.BLACK;
	public Color selectionBackground = Color.BLACK;
	public Color selectionForeground = Color.WHITE;
	public boolean showKey = true;
	public boolean keepAspectRatio;
	
}
