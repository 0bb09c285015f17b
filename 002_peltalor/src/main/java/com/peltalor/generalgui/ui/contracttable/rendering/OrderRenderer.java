/*
 * Renders a grid cell that holds an order as its working lot count followed by its price, with a
 * cancel icon. setValue decides per cell whether the price goes into the text or, when spread
 * prices are enabled and the price is not a market price, is kept in spreadPrice for
 * paintComponent to draw itself. That custom path draws the lots and main value in the cell font,
 * then a smaller bid/ask pair raised to share the top line. Both paths then outline the cell with
 * a gradient frame when the content is wider than the cell.
 */
package com.peltalor.generalgui.ui.contracttable.rendering;

import com.peltalor.api.MarketPrice;
import com.peltalor.api.SpecialPrice;
import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.Price;
import com.peltalor.generalgui.ui.settings.GUIDisplaySettings;
import com.peltalor.generalgui.ui.settings.GUISettings;
import com.peltalor.swingext.ButtonIcons;
import com.peltalor.swingext.grid.GridCellRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Displays an order with special rendering for prices
 */
public class OrderRenderer extends GridCellRenderer {

	/**
	 * Loaded once for the class and shared by every order cell.
	 */
	private static final Icon CANCEL_ICON = ButtonIcons.loadIcon(ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources"),
			"Cancel_image");
	protected SpecialPrice spreadPrice;
	private final Insets emptyInsets = new Insets(0, 0, 0, 0);

	@Override
	protected void setValue(Object value) {
		// Cleared first because the renderer is reused across cells; a value left from an earlier
		// order would make paintComponent draw that spread for a later cell.
		spreadPrice = null;

		if (value instanceof Order) {
			Order order = (Order) value;

			setIcon(CANCEL_ICON);

			OrderData orderData = order.getStrategy();
			Price price = orderData.getPrice();
			StringBuilder sb = new StringBuilder();
			sb.append(String.valueOf(orderData.getWorkingLots())).append(" @ ");

			GUIDisplaySettings displaySettings = GUISettings.getDisplaySettings();
			if (!(price instanceof MarketPrice) && displaySettings.isSpreadPriceEnabled()) {
				// The price is kept out of the text here and paintComponent appends it, so the
				// text ends at the separator, e.g. "5 @ ".
				spreadPrice = (SpecialPrice) price;
			} else {
				sb.append(price.getDisplayValue());
			}

			setText(sb.toString());
		} else {
			setIcon(null);
			setText("");
			super.setValue(value);
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		int width = 0;

		if (spreadPrice == null) {
			super.paintComponent(g);
		} else {

			// LEADING and TRAILING are turned into LEFT or RIGHT from the text direction, because
			// the switch below handles only CENTER, RIGHT and a left default.
			if (this.alignment == SwingConstants.LEADING) {
				this.alignment = isLeftToRight ? SwingConstants.LEFT : SwingConstants.RIGHT;
			} else if (this.alignment == SwingConstants.TRAILING) {
				this.alignment = isLeftToRight ? SwingConstants.RIGHT : SwingConstants.LEFT;
			}

			Insets insets = getInsets(emptyInsets);
			size = getSize(size);

			Font font = getFont();
			// The bid/ask part uses three quarters of the cell font size, e.g. 9 points for a
			// 12-point font.
			Font smallerFont = font.deriveFont(font.getSize() * 3 / 4f);
			FontMetrics fm = getFontMetrics(font);
			FontMetrics smallerFm = getFontMetrics(smallerFont);

			boolean negative = spreadPrice.isNegative();
			boolean showFractions = GUISettings.getDisplaySettings().isShowFractions();
			String mainName = String.valueOf(spreadPrice.getMainValue());

			// Joins the lots text from setValue, a minus sign for a negative spread and the main
			// value, e.g. "5 @ -3".
			StringBuilder sb = new StringBuilder(getText());
			if (negative) {
				sb.append("-");
			}
			sb.append(mainName);
			String mainString = sb.toString();
			sb.setLength(0);

			// With a zero bid size the small string stays empty and only the main string is drawn;
			// otherwise it shows prices or sizes depending on the fractions setting.
			if (spreadPrice.getBidSize() != 0) {
				String bid = String.valueOf(showFractions ? spreadPrice.getBidPrice() : spreadPrice.getBidSize());
				String ask = String.valueOf(showFractions ? spreadPrice.getAskPrice() : spreadPrice.getAskSize());
				sb.append(bid);
				sb.append('/');
				sb.append(ask);
			}

			String smallString = sb.toString();

			int mainWidth = fm.stringWidth(mainString);
			int smallWidth = smallerFm.stringWidth(smallString);
			width = mainWidth + smallWidth;
			int x;
			switch (alignment) {
			case SwingConstants.CENTER:
				x = (size.width - width) / 2;
				break;
			case SwingConstants.RIGHT:
				x = size.width - insets.right - margin.right - width;
				break;
			default: // LEFT
				x = insets.left + margin.left;
				break;
			}
			
			// Centers the main font's line height vertically and puts the baseline at its ascent,
			// e.g. cell height 20, font height 14 and ascent 11 give baseline 14.
			int baseline = (size.height - fm.getHeight()) / 2 + fm.getAscent();

			g.setColor(getForeground());

			// Draw the Icon
			if (icon != null) {
				icon.paintIcon(component,g,x,(size.height - icon.getIconHeight())/2);
				// The 4-pixel gap after the icon is the same one counted in the required width
				// below.
				x += (icon.getIconWidth() + 4);
			}

			g.setFont(font);
			g.drawString(mainString, x, baseline);
			g.setFont(smallerFont);
			// Raising the small baseline by the difference in ascents lines up the tops of both
			// fonts, e.g. ascents 11 and 8 with baseline 14 give 11, so the bid/ask reads like a
			// superscript.
			g.drawString(smallString, x + mainWidth, baseline - fm.getAscent()
					+ smallerFm.getAscent());
		}

		// width is non-zero only after the spread path, so the plain path measures the cell text
		// instead.
		int requiredWidth = 0;
		FontMetrics fm = super.getFontMetrics(getFont());
		if (getIcon()!=null) {
			requiredWidth += getIcon().getIconWidth()+4;
		}
		if (width > 0) {
			requiredWidth += width;
		} else if (getText()!=null) {
			requiredWidth += fm.stringWidth(getText());
		}
		
		Insets insets = getPadding();
		// When icon, content and padding exceed the cell width, a 3-pixel cyclic black-to-yellow
		// frame marks the cell as clipped.
		if (requiredWidth + (insets.left + insets.right) > getWidth()) {
			GradientPaint gp = new GradientPaint(0, 0, Color.BLACK, getWidth() / 10, getHeight() / 10,
					Color.YELLOW, true);
			Graphics2D g2 = (Graphics2D) g;
			g2.setPaint(gp);
			g2.setStroke(new BasicStroke(3));

			g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}
}
