package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCLabelUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Label whose foreground and state icon follow the current theme unless an explicit color is
 * given.
 */
public class LCLabel extends JLabel implements PrinterFriendlyComponent {
	private int fixedWidth = 0;
	private int fixedHeight = 0;
	private ResourceManager.StateIconInfo stateIcon;

	private boolean darkMode;

	/**
	 * True only after a non-null color has been set. Otherwise getForeground reads the theme color
	 * on every call.
	 */
	private boolean foregroundSet = false;

	private boolean printerFriendly = false;

	/**
	 * Label constructors using icons
	 */

	public LCLabel() {
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		// Null selects the theme foreground. The color constructors apply their color after this
		// line.
		setForeground(null);
	}

	/**
	 * Constructor for an LCLabel using an Icon
	 */

	public LCLabel(Icon icon) {
		super(icon);
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		setForeground(null);
	}

	/**
	 * Constructor for an LCLabel using a State Icon
	 */

	public LCLabel(ResourceManager.StateIconInfo icon) {
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		setForeground(null);

		setStateIcon(icon);
	}

	/**
	 * 
	 * Sets the Icon of an LCLabel if using a State ICon
	 */

	public void setStateIcon(ResourceManager.StateIconInfo icon) {
		this.stateIcon = icon;
		// The icon for the current theme is loaded now, and paintComponent reloads it when the
		// dark setting changes.
		setIcon((icon != null ? stateIcon.getIcon() : null));
	}

	/**
	 * Constructor for an LCLabel using an Icon and an Integer.
	 */

	public LCLabel(Icon icon, int horizontalAlignment) {
		super(icon, horizontalAlignment);
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		setForeground(null);
	}

	/**
	 * 
	 * Label constructors using Strings
	 */

	/**
	 * Constructor for an LCLabel using a String
	 */

	public LCLabel(String text) {
		super(text);
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		setForeground(null);
	}

	/**
	 * Constructor for an LCLabel Using a color
	 */

	public LCLabel(String text, java.awt.Color color) {
		super(text);
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		setForeground(null);

		setForeground(color);
	}

	/**
	 * Constructor for an LCLabel using a Font
	 */

	public LCLabel(String text, java.awt.Font font) {
		super(text);
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		setForeground(null);

		setFont(font);
	}

	/**
	 * Constructor for an LCLabel using a Color and font
	 */

	public LCLabel(String text, java.awt.Color color, java.awt.Font font) {
		super(text);
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		setForeground(null);

		setForeground(color);
		setFont(font);
	}

	/**
	 * Constructor for an LCLabel using an Integer
	 */

	public LCLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		setForeground(null);
	}

	/**
	 * Constructor for an LCLabel using a String, Icon and Integer
	 */

	public LCLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		setForeground(null);
	}

	/**
	 * Constructor for an LCLabel using a string and a fixed width and height
	 */

	public LCLabel(String text, int width, int height) {
		super(text);
		darkMode = LCProperties.getInstance().isDark();
		setUI(new LCLabelUI());

		setFont(GuiUtil.getControlFont());
		setForeground(null);
		fixedWidth = width;
		fixedHeight = height;
		// When only the width is fixed, the height is estimated from line height plus 2, times a
		// line count. For example, line height 14, text 250 pixels wide, width 100: 250 / 100 is 2
		// by integer division, so lines = 4 and height = 16 * 4 = 64. The count is always at least
		// 2.
		if (fixedWidth != 0 && fixedHeight == 0) {
			fixedHeight = getFontMetrics(getFont()).getHeight() + 2;
			int strWidth = getFontMetrics(getFont()).stringWidth(getText());
			int lines = Math.max(1, (int) Math.floor(strWidth / fixedWidth) + 2);
			fixedHeight *= lines;
		}
	}

	/**
	 * Sets the fore ground color parameters for the LC Label.
	 */

	public void setForeground(java.awt.Color color) {
		foregroundSet = (color != null);
		super.setForeground(foregroundSet ? color : LCProperties.getInstance().getColor("UI_FG"));
	}

	/**
	 * Returns the preferred size, using the fixed width and height when set
	 */

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// A value of 0 means that dimension is not fixed.
		int width = fixedWidth != 0 ? fixedWidth : d.width;
		int height = fixedHeight != 0 ? fixedHeight : d.height;
		return new Dimension(width, height);
	}

	/**
	 * Reloads the state icon when the dark setting has changed since the last
	 * paint.
	 */
	protected void paintComponent(Graphics graphics) {
		// --- read from property manager
		boolean dark = LCProperties.getInstance().isDark();

		// The icon is reloaded only when the dark setting differs from the one seen at the last
		// paint.
		if ((stateIcon != null) && (dark != darkMode)) {
			setIcon(stateIcon.getIcon());
		}

		darkMode = dark;

		super.paintComponent(graphics);
	}

	/**
	 * Gets the fore ground color parameters for the LC Label.
	 */

	public Color getForeground() {
		if (foregroundSet) {
			return super.getForeground();
		}
		return LCProperties.getInstance().getColor("UI_FG");
	}

	// PRINTER FRIENDLY
	public void setPrinterFriendly(boolean printerFriendly) {
		this.printerFriendly = printerFriendly;
	}

	public boolean isPrinterFriendly() {
		return printerFriendly;
	}

	public void print(Graphics g) {
		Color prevBgColor = getBackground();
		// Null when the theme color is in use, so restoring with setForeground(null) goes back to
		// following the theme.
		Color prevFgColor = foregroundSet ? super.getForeground() : null;
		if (printerFriendly) {
			setBackground(PrintUtils.white);
			setForeground(PrintUtils.black);
		}
		try {
			super.print(g);
		} finally {
			// The finally block restores the colors even if printing throws.
			if (printerFriendly) {
				setBackground(prevBgColor);
				setForeground(prevFgColor);
			}
		}
	}

}
