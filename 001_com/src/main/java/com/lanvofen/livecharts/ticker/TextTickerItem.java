package com.lanvofen.livecharts.ticker;

import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

/** 
 * 
 * Text label within a ticker
 * 
 */

public class TextTickerItem extends TickerItem {

	// whether item width should be set by text length
	private boolean dynamicWidth = true;

	// padding margins around the text label. If negative, the value is
	// inherited from the ticker
	private int horisontalPadding = -1;

	private int verticalPadding = -1;

	private Font font = null;

	private Color foreground = null;

	private String text;

	private int maxTextLength = 80;

	/**
	 * Creates new text item. Inherits foreground, font and padding values from
	 * the ticker panel.
	 */
	public TextTickerItem(TickerPanel tickerPanel) {
		super(tickerPanel);
	}

	/**
	 * Creates new item. Defaults foreground, font and padding values from the
	 * ticker panel
	 */
	public TextTickerItem(TickerPanel tickerPanel, String text) {
		super(tickerPanel);
		this.text = text;
	}

	/**
	 * Draws itself by rendering text using specified graphic. This method is
	 * called by ticker, no need to call it otherwise
	 */
	public void draw(Graphics g, int x, int y, int width, int height) {
		if (visible) {
			Font font = getFont();
			FontMetrics fm = g.getFontMetrics(font);
			// Centres the text vertically. For example, height 20, padding 2, ascent 12 and
			// descent 4 give (20 + 2 + 12 - 4) / 2 - 1 = 14.
			int baseline = (height + getVerticalPadding() + fm.getMaxAscent() - fm
					.getMaxDescent()) / 2 - 1;
			g.setFont(font);
			g.setColor(getForeground());

			GuiUtil.setActiveTextAntialiasing((Graphics2D) g);
			// Only the left padding is applied here. The right padding is counted in
			// measureWidth().
			g.drawString(getTextForDisplay(), x + getHorisontalPadding(),
					baseline);
		}
	}

	/**
	 * Returns whether item width should be calculated based on the label width.
	 */
	public boolean isDinamicWidth() {
		return dynamicWidth;
	}

	/**
	 * Sets dynamic calculation of width of this item based on the label's
	 * width.
	 */
	public void setDinamicWidth(boolean relative) {
		// Only an actual change marks the item dirty.
		if (this.dynamicWidth != relative) {
			this.dynamicWidth = relative;
			setDirty(true);
		}
	}

	/**
	 * Returns width of this item.
	 */
	public int getWidth() {
		if (!visible)
			return 0;
		else if (dynamicWidth && isDirty()) {
			width = measureWidth();
			dirty = false;
		}
		return width;
	}

	/**
	 * Sets width of this item. If this parameter is zero or negative, then item
	 * is layed out in its natural size based on the label's width and
	 * paddings.
	 */
	public void setWidth(int width) {
		this.width = width;
		// Zero or negative switches back to measuring the text. Any positive value fixes the
		// width.
		if (width <= 0)
			dynamicWidth = true;
		else
			dynamicWidth = false;
		setDirty(true);
	}

	private String getTextForDisplay() {
		String txt = getText();
		if (txt == null)
			txt = "";
		else if (txt.length() > maxTextLength)
			txt = txt.substring(0, maxTextLength - 6) + "...";
		return txt;
	}

	/**
	 * Measures natural (requered to display entire text's length) width of the
	 * item
	 */
	protected final int measureWidth() {
		String txt = getTextForDisplay();
		FontMetrics fm = tickerPanel.getFontMetrics(getFont());
		// Padding is counted on both sides of the text. Needs a tickerPanel for font metrics and
		// inherited values.
		return (2 * getHorisontalPadding() + fm.stringWidth(txt));
	}

	/**
	 * Returns horizontal padding (offset) from the left of this item's
	 * available space, to the label. Returning value either inherited from the
	 * ticker panel or value set by the setHorisontalPadding().
	 */
	public int getHorisontalPadding() {
		// Any negative value means inherit from the panel, not only -1.
		if (horisontalPadding < 0)
			return tickerPanel.horizontalPadding;
		else
			return horisontalPadding;
	}

	/**
	 * Sets horizontal padding surrounding this item's label. A negative value
	 * to revert the value back to the value inherited from the ticker.
	 * 
	 * @see #getHorisontalPadding
	 */
	public void setHorisontalPadding(int horisontalPadding) {
		this.horisontalPadding = horisontalPadding;

		setDirty(true);
	}

	/**
	 * Returns vertical padding of this item's label. Returning value either
	 * inherited from the ticker panel or value set by the setVerticalPadding().
	 */
	public int getVerticalPadding() {
		if (verticalPadding < 0)
			return tickerPanel.verticalPadding;
		else
			return verticalPadding;
	}

	/**
	 * Sets vertical padding surrounding this item's label. A negative value to
	 * revert to the value inherited from the ticker.
	 * 
	 * @see #getVerticalPadding
	 */
	public void setVerticalPadding(int verticalPadding) {
		this.verticalPadding = verticalPadding;

		setDirty(true);
	}

	/**
	 * Returns this item's Font
	 */
	public Font getFont() {
		if (font == null)
			return tickerPanel.getFont();
		else
			return font;
	}

	/**
	 * Sets the item's Font
	 */
	public void setFont(Font font) {
		this.font = font;
		setDirty(true);
	}

	/**
	 * Returns this item's text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets this item's text
	 */
	public void setText(String text) {
		this.text = text;
		setDirty(true);
	}

	/**
	 * Retrieves this item text color.
	 */
	public Color getForeground() {
		if (foreground == null)
			return tickerPanel.getForeground();
		else
			return foreground;
	}

	/**
	 * Sets this item's foreground color
	 */
	public void setForeground(Color c) {
		this.foreground = c;
		setDirty(true);
	}

	public int getMaxTextLenght() {
		return maxTextLength;
	}

	public void setMaxTextLenght(int maxTextLength) {
		this.maxTextLength = maxTextLength;

		setDirty(true);
	}

}
