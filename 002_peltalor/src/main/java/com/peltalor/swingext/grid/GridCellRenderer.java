/*
 * Lightweight table cell renderer that paints an optional icon followed by text itself, instead of
 * using a JLabel. getTableCellRendererComponent copies the table's font and colours, then calls
 * the overridable setValue to fill in the text and icon. getPreferredSize and paintComponent
 * measure the same content, with a fixed 4-pixel gap after the icon.
 */
package com.peltalor.swingext.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * A light cell renderer of grids: an optional icon, then the text, placed by the horizontal
 * alignment inside the padding. Subclasses turn cell values into icon and text in setValue.
 */
public class GridCellRenderer extends JComponent implements TableCellRenderer {

	private static final long serialVersionUID = 1L;
	private static final int ICON_GAP = 4;

	protected int alignment = SwingConstants.LEADING;
	protected boolean isLeftToRight = true;
	protected Dimension size = new Dimension();
	protected Insets margin = new Insets(0, 2, 0, 2);
	protected Icon icon;
	/**
	 * This is the component passed to Icon.paintIcon: the renderer itself unless a subclass points
	 * it elsewhere.
	 */
	protected Component component = this;
	private String text = "";

	public GridCellRenderer() {
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// With a null table, the previous font, colours and orientation stay in place.
		if (table != null) {
			setFont(table.getFont());
			setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			isLeftToRight = table.getComponentOrientation().isLeftToRight();
		}
		setValue(value);
		return this;
	}

	/**
	 * Shows the value as text (empty for null).
	 */
	protected void setValue(Object value) {
		setText(value == null ? "" : value.toString());
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setHorizontalAlignment(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * The space kept free around the content: the border's insets plus the margin.
	 */
	public Insets getPadding() {
		Insets in = getInsets();
		// With no border, the default margin gives 2 pixels of padding on the left and right and
		// none above or below.
		return new Insets(in.top + margin.top, in.left + margin.left, in.bottom + margin.bottom, in.right + margin.right);
	}

	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		Insets pad = getPadding();
		int w = pad.left + pad.right + (text == null ? 0 : fm.stringWidth(text));
		int h = fm.getHeight();
		if (icon != null) {
			w += icon.getIconWidth() + ICON_GAP;
			h = Math.max(h, icon.getIconHeight());
		}
		return new Dimension(w, h + pad.top + pad.bottom);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The size field is reused, so each paint fills the same Dimension instead of allocating a
		// new one.
		size = getSize(size);
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, size.width, size.height);
		}
		Insets pad = getPadding();
		FontMetrics fm = getFontMetrics(getFont());
		int width = (text == null ? 0 : fm.stringWidth(text)) + (icon == null ? 0 : icon.getIconWidth() + ICON_GAP);
		int align = alignment;
		// LEADING and TRAILING are resolved to LEFT or RIGHT from the table orientation captured
		// at the last render call.
		if (align == SwingConstants.LEADING)
			align = isLeftToRight ? SwingConstants.LEFT : SwingConstants.RIGHT;
		else if (align == SwingConstants.TRAILING)
			align = isLeftToRight ? SwingConstants.RIGHT : SwingConstants.LEFT;
		int x;
		// CENTER ignores the padding, while RIGHT measures from the right padding; e.g. a cell
		// width of 100, content of 30 and right padding of 2 give x 68.
		if (align == SwingConstants.CENTER)
			x = (size.width - width) / 2;
		else if (align == SwingConstants.RIGHT)
			x = size.width - pad.right - width;
		else
			x = pad.left;
		if (icon != null) {
			icon.paintIcon(component, g, x, (size.height - icon.getIconHeight()) / 2);
			x += icon.getIconWidth() + ICON_GAP;
		}
		if (text != null) {
			Color fg = getForeground();
			g.setColor(fg == null ? Color.BLACK : fg);
			g.setFont(getFont());
			// Centres the text line vertically and draws at its baseline: a cell height of 20,
			// font height of 16 and ascent of 12 give y 2 + 12 = 14.
			g.drawString(text, x, (size.height - fm.getHeight()) / 2 + fm.getAscent());
		}
	}
}
