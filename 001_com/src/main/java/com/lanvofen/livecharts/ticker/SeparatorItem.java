/*
 * Draws a separator mark between ticker entries: a filled, antialiased circle of diameter size,
 * centered across a 20-pixel-wide image that is size pixels tall. The image is built lazily by the
 * getImage path in TickerItem and rebuilt after any setter marks the item dirty. When no color is
 * set, the color comes from the panel's foreground.
 */
package com.lanvofen.livecharts.ticker;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * 
 *  Symbol separator within the ticker
 */
public class SeparatorItem extends TickerItem {

	/**
	 * Color used only by the no-argument constructor, since it has no panel to take a color from.
	 */
	private static Color defaultColor = Color.GRAY;

	private int size = 5;

	/**
	 * Null means inherit the panel's foreground at render time.
	 */
	private Color color = null;

	public SeparatorItem() {
		color = defaultColor;
		setWidth(20);
	}

	/**
	 * Leaves color null, so the separator follows the panel's foreground.
	 */
	public SeparatorItem(TickerPanel tickerPanel) {
		super(tickerPanel);
		setWidth(20);
	}

	public SeparatorItem(Color color, int size) {
		this.color = color;
		this.size = size;
		setWidth(20);
	}

	public SeparatorItem(TickerPanel tickerPanel, Color color, int size) {
		super(tickerPanel);
		this.color = color;
		this.size = size;
		setWidth(20);
	}

	/**
	 * Returns separator image color
	 */
	public Color getColor() {
		if (color == null && tickerPanel != null)
			return tickerPanel.getForeground();
		else
			return color;
	}

	/**
	 * Sets separator image color
	 */
	public void setColor(Color color) {
		this.color = color;
		// setDirty(true) also drops the cached image, so the next getImage call re-renders it in
		// the new color.
		setDirty(true);
	}

	/**
	 * Retusns size of separator's image
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Sets size of separator's image
	 */
	public void setSize(int size) {
		this.size = size;
		setDirty(true);
	}

	protected void renderImage() {
		image = new BufferedImage(width, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) image.getGraphics();
		g2.setColor(getColor());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// Centers the circle horizontally, e.g. width 20 and size 5 give x = (20 - 5) / 2 = 7. The
		// image height equals size, so TickerItem.draw centers it vertically in taller rows.
		g2.fillArc((width - size) / 2, 0, size, size, 0, 360);
	}

	public Cursor getCursor() {
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}

}
