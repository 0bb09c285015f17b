/*
 * Computes the pixel size of a forex quote cell and the rectangles its parts are drawn in.
 * updateLayout measures four rows: the header with symbol and arrows, the bid/ask titles, the
 * split bid/ask prices, and the low/difference/high row. It uses the record's strings, or fixed
 * text when a field is missing, then sizes the cell to the widest row plus margin. The inner
 * Positions class reads the outer width and height when it is built, so it is rebuilt right after
 * those change. The size moves only when a measurement no longer fits, so cells keep a stable size
 * as quotes update.
 */
package com.lanvofen.livecharts.forex;

import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public final class ForexCellDimensions {
	
	/**
	 * Fixed sizes of the header arrow, dot and mark glyphs, reserved both in the width sums and in
	 * the Positions rectangles.
	 */
	protected static final Dimension ARROW_SIZE = new Dimension(19, 12);
	protected static final Dimension DOT_SIZE = new Dimension(5, 5);
	protected static final Dimension MARK_SIZE = new Dimension(7, 7);
	
	/**
	 * Text measured in place of a null record or an empty field, so a cell without data still gets
	 * a usable size.
	 */
	private static String placeholderSymbol = "XXXXXX XX-XX";
	private static String placeholderPrice = "XX.XXXX";
	private static String placeholderDifference = "XX";
	private static String placeholderLeading = "XX.XX";
	private static String placeholderSignificant = "XX";
	
	/**
	 * Starts at 130 by 110; updateLayout replaces these only when a measurement does not fit.
	 */
	private int width = 130;
	private int height = 110;
	/**
	 * Widest difference text measured so far; it only rises until resetDefaults.
	 */
	private int maxDifferenceWidth = 0;
	private Positions positions;
	
	/**
	 * Starts from the defaults so getPositions has a value before the first updateLayout.
	 */
	protected ForexCellDimensions() {
		resetDefaults();
	}
	
	protected final Positions getPositions() {
		return this.positions;
	}
	
	/**
	 * Caps the symbol at 20 characters before it is measured, so a long symbol cannot widen the
	 * cell without bound.
	 */
	protected static String truncate(String symbol) {
		if (symbol != null && symbol.length() > 20)
			return symbol.substring(0, 20);
		return new String(symbol);
	}
	
	/**
	 * Builds the low label from the first character of the field's abbreviated name, ": " and the
	 * value; labelHigh does the same for high.
	 */
	protected static String labelLow(String low) {
		return StandardActiveFields.low.getAbbreviatedName().substring(0, 1).concat(": ").concat(low);
	}
	
	protected static String labelHigh(String high) {
		return StandardActiveFields.high.getAbbreviatedName().substring(0, 1).concat(": ").concat(high);
	}
	
	/**
	 * Width and height are set before Positions is built because its constructor reads them.
	 */
	protected final void resetDefaults() {
		this.width = 130;
		this.height = 110;
		this.maxDifferenceWidth = 0;
		this.positions = new Positions(5, 20, 20, 40, 20, 20);
	}
	
	/**
	 * Returns true only when size and positions were replaced, so the caller knows to relayout;
	 * null graphics or properties leave everything as is and return false.
	 */
	protected final boolean updateLayout(Graphics g, ForexProperties properties, ForexSymbolRecord symbolRecord) {
		if (g == null || properties == null)
			return false;
		
		String symbol = truncate(symbolRecord != null && !CommonUtils.isEmpty(symbolRecord.getSymbol()) ? symbolRecord.getSymbol() : 
			ForexCellDimensions.placeholderSymbol); 
		// Header row: 4-pixel gaps around the left arrow, symbol, the wider of dot and mark (7)
		// and the right arrow. A symbol 60 pixels wide gives 4+19+4+60+4+7+4+19+4 = 125.
		int part1X = 4 + ARROW_SIZE.width + 4 + 
			GuiUtil.getStringWidth(g, properties.boldFont, symbol) + 4 + 
			Math.max(DOT_SIZE.width, MARK_SIZE.width) + 4 + 
			ARROW_SIZE.width + 4;
		
		int part1Y = Math.max(ARROW_SIZE.height, GuiUtil.getFontHeight(g,
				properties.boldFont));
		
		int ltWidth = Math.max(GuiUtil.getStringWidth(g, properties.boldAltFont, 
				StandardActiveFields.bid.getDisplayName()), 
			GuiUtil.getStringWidth(g, properties.boldAltFont,
				StandardActiveFields.ask.getDisplayName()));
		// Two equal bid and ask title boxes, each the wider title plus 23 pixels of fixed spacing,
		// with 4-pixel gaps at both sides and between them.
		int part2X = 
				4 + (ltWidth + (5 + 4 + 9 + 4 + 1 )) + 4 + 
				(ltWidth + (5 + 4 + 9 + 4 + 1)) + 4;
			
		int part2Y = GuiUtil.getFontHeight(g, properties.boldAltFont);
		
		String bidLeading = symbolRecord != null && !CommonUtils
				.isEmpty(symbolRecord.getBidLeading()) ? symbolRecord
				.getBidLeading() : ForexCellDimensions.placeholderLeading;
		String bidSignificant = symbolRecord != null
				&& !CommonUtils.isEmpty(symbolRecord.getBidSignificent()) ? symbolRecord
				.getBidSignificent() : ForexCellDimensions.placeholderSignificant;
		String askLeading = symbolRecord != null && !CommonUtils
				.isEmpty(symbolRecord.getAskLeading()) ? symbolRecord
				.getAskLeading() : ForexCellDimensions.placeholderLeading;
		String askSignificant = symbolRecord != null
				&& !CommonUtils.isEmpty(symbolRecord.getAskSignificent()) ? symbolRecord
				.getAskSignificent()
				: ForexCellDimensions.placeholderSignificant;
		// Leading and significant parts are measured for both sides and the wider of each is used,
		// so the bid and ask boxes come out the same width.
		int laWidth = Math.max(GuiUtil.getStringWidth(g, properties.boldAltFont, bidLeading), 
				GuiUtil.getStringWidth(g, properties.boldAltFont, askLeading));
		int asWidth = Math.max(GuiUtil.getStringWidth(g, properties.largeBoldFont, bidSignificant),
				GuiUtil.getStringWidth(g, properties.largeBoldFont, askSignificant));
		int part3X = 4 + (laWidth + (3 + 2 + asWidth + 2 + 1)) + 4 + 
				(laWidth + (3 + 2 + asWidth + 2 + 1))
				+ 4;
		
		int part3Y = Math.max(GuiUtil.getFontHeight(g, properties.boldAltFont),
				GuiUtil.getFontHeight(g, properties.largeBoldFont));
		
		String low = symbolRecord != null
				&& !CommonUtils.isEmpty(symbolRecord.getLow()) ? symbolRecord
				.getLow() : ForexCellDimensions.placeholderPrice;
		String difference = symbolRecord != null
				&& !CommonUtils.isEmpty(symbolRecord.getDifference()) ? symbolRecord
				.getDifference()
				: ForexCellDimensions.placeholderDifference;
		String high = symbolRecord != null
				&& !CommonUtils.isEmpty(symbolRecord.getHigh()) ? symbolRecord.getHigh()
				: ForexCellDimensions.placeholderPrice;
		// Low and high labels share the wider width so the row stays symmetric around the
		// difference.
		int labelWidth = Math.max(GuiUtil.getStringWidth(g, properties.font,
				labelLow(low)), GuiUtil.getStringWidth(g, properties.font,
				labelHigh(high)));
		
		int differenceWidth = measureText(g, properties.font, difference);
		int part4X = labelWidth + 4 + 4 + 2 + differenceWidth + 2 + 4 + labelWidth + 4;
		
		int part4Y = GuiUtil.getFontHeight(g, properties.font);
		
		int calculatedWidth = properties.cellMargin + 2 + Math.max(Math.max(part1X,
				part2X), Math.max(part3X, part4X));
		// Fixed gaps add 31 pixels besides the margin, so with margin 5 and row heights 15, 13, 20
		// and 13 the height is 5+31+61 = 97.
		int calculatedHeight = properties.cellMargin + 2 + 4 + part1Y + 4 + 1 + 4 + 1 + 2 + part2Y
				+ 2 + part3Y + 2 + 1 + 4 + part4Y + 4;
		
		// All three must fit for an early return; if any one exceeds, all new measurements are
		// adopted, which can also lower the other dimension.
		if (calculatedWidth <= this.width && calculatedHeight <= this.height
				&& differenceWidth <= this.maxDifferenceWidth)
			return false;
		
		this.width = calculatedWidth;
		this.height = calculatedHeight;
		if (this.maxDifferenceWidth < differenceWidth)
			this.maxDifferenceWidth = differenceWidth;
		
		// Built after width and height are updated because Positions reads them from the enclosing
		// instance.
		this.positions = new Positions(properties.cellMargin, part1Y, part2Y, part3Y, part4Y,
				differenceWidth);
		
		return true;
	}
	
	/**
	 * Text that is empty or shorter than the two-character difference placeholder is measured as
	 * that placeholder, giving the difference a minimum width.
	 */
	protected static int measureText(Graphics g, Font font, String text) {
		return GuiUtil.getStringWidth(g, font, ! CommonUtils.isEmpty(text) 
				&& text.length() >= ForexCellDimensions.placeholderDifference.length() ? text : 
					ForexCellDimensions.placeholderDifference);
	}
	
	public final int getWidth() {
		return this.width;
	}
	
	public final int getHeight() {
		return this.height;		
	}
	
	/**
	 * Precomputed rectangles and points for painting one cell, derived from the current width and
	 * height and the row heights passed in.
	 */
	public final class Positions {
		
		Rectangle bounds;
		Rectangle innerBorder;
		Rectangle content;
		Rectangle header;
		Rectangle symbolBox;
		Rectangle rightBox;
		Rectangle centerArea;
		Rectangle textArea;
		Point markerLeft;
		Point markerRight;
		Rectangle bidBox;
		Rectangle askBox;
		int leadingWidth;
		int significantWidth;
		Rectangle bottomArea;
		Rectangle footer;
		
		Positions(int borderExcess, int headerHeight, int leadingWidth, int
				significantHeight, int bottomHeight, int differenceWidth) {
			
			this.bounds = new Rectangle(0, 0, ForexCellDimensions.this.width, ForexCellDimensions.this.height);
			// An odd excess puts the extra pixel on the top-left: with 5, halfDiff is 2, the
			// border starts at 3 and is 5 pixels smaller than bounds.
			int halfDiff = borderExcess / 2;
			boolean evenExcess = borderExcess % 2 == 1;
			this.innerBorder = new Rectangle(this.bounds.x + halfDiff
					+ (evenExcess ? 1 : 0), this.bounds.y + halfDiff
					+ (evenExcess ? 1 : 0), this.bounds.width - borderExcess,
					this.bounds.height - borderExcess);
			// Content lies one pixel inside the border on each side, leaving room for the border
			// line.
			this.content = new Rectangle(this.innerBorder.x + 1,
					this.innerBorder.y + 1, this.innerBorder.width - 2,
					this.innerBorder.height - 2);
			int headerExcess = 4 + headerHeight + 4;
			this.header = new Rectangle(content.x, content.y, content.width,
					headerExcess);
			// The arrow is centered vertically when the header text is taller; with a header
			// height of 16 it sits (16-12)/2 = 2 pixels below the top gap.
			this.symbolBox = new Rectangle(this.content.x + 4, this.content.y
					+ 4 + (headerHeight > ForexCellDimensions.ARROW_SIZE.height ? (headerHeight - ForexCellDimensions.ARROW_SIZE.height) / 2
					: 0), ForexCellDimensions.ARROW_SIZE.width,
					ForexCellDimensions.ARROW_SIZE.height);
			this.rightBox = new Rectangle(this.content.x
					+ this.content.width - (4 + ForexCellDimensions.ARROW_SIZE.width), this.symbolBox.y,
					this.symbolBox.width, this.symbolBox.height);
			// The center area spans between the two arrows with 4-pixel gaps; textArea then gives
			// up the mark width plus a gap on its right for the markers.
			this.centerArea = new Rectangle(this.symbolBox.x + this.symbolBox.width + 4,
					this.content.y + 4, this.rightBox.x - 4 - this.symbolBox.x - this.symbolBox.width - 4,
					headerHeight);
			
			this.textArea = new Rectangle(this.centerArea.x, this.centerArea.y,
						this.centerArea.width - (MARK_SIZE.width + 4), this.centerArea.height);
			
			this.markerLeft = new Point(this.rightBox.x
					- ForexCellDimensions.DOT_SIZE.width - 4, this.rightBox.y);
			this.markerRight = new Point(this.textArea.x
					+ this.textArea.width + 4, this.rightBox.y + 3);
			
			// Bid and ask boxes split the content width after three 4-pixel gaps, left, middle and
			// right; the ask box is aligned to the right edge.
			this.bidBox = new Rectangle(this.content.x
					+ 4, this.header.y + this.header.height + 1 + 4, 
					(this.content.width - 12) / 2, 
					leadingWidth + 3 + 2 + significantHeight + 2 + 1);
			
			this.askBox = new Rectangle(this.content.x + this.content.width - this.bidBox.width - 4,
					this.bidBox.y, this.bidBox.width, this.bidBox.height);
			this.leadingWidth = leadingWidth;
			this.significantWidth = significantHeight;
			
			this.bottomArea = new Rectangle(this.content.x + 4, this.bidBox.y + this.bidBox.height + 4, this.content.width - 8, bottomHeight);
			
			// The footer covers all content below the header, and the editor panel centers its
			// prompt and text field in it.
			this.footer = new Rectangle(this.header.x, this.header.y + this.header.height, this
					.header.width, this.content.height - this.header.height);
		}
	}
}
