/*
 * Builds fonts in the label font's family, so custom text matches the look and feel.
 */
package com.peltalor.util.font;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * Fonts of the look and feel's label font family in a given style and size.
 */
public final class FontFactory {

	private FontFactory() {
	}

	public static Font getFont(int style, int size) {
		Font base = UIManager.getFont("Label.font");
		// Falls back to the logical Dialog family when the look and feel has no Label.font.
		String family = base != null ? base.getFamily() : Font.DIALOG;
		return new Font(family, style, size);
	}
}
