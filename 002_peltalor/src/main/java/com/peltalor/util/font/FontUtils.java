/*
 * Queries AWT afresh on each call for the screen width and for the label font's metrics.
 */
package com.peltalor.util.font;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.JLabel;

/**
 * Facts about the screen and the standard font.
 */
public final class FontUtils {

	/** Width in pixels from which a screen counts as 4K. */
	public static final int WIDTH_4K = 3840;

	private FontUtils() {
	}

	public static boolean is4kDisplay() {
		// Checked first, because getScreenSize throws HeadlessException without a display.
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		}
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		return size.width >= WIDTH_4K;
	}

	/**
	 * Height of a line of text in the standard label font.
	 */
	public static int getLineHeight() {
		// A fresh label carries the look and feel's default font; the metrics height is ascent
		// plus descent plus leading.
		JLabel label = new JLabel();
		Font font = label.getFont();
		return label.getFontMetrics(font).getHeight();
	}
}
