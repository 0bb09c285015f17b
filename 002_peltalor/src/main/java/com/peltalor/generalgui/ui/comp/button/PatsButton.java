/*
 * Applies the shared look of the main action buttons to an existing button; the class itself is
 * never instantiated.
 */
package com.peltalor.generalgui.ui.comp.button;

import java.awt.Color;
import java.awt.Font;

import javax.swing.AbstractButton;

/**
 * The look of the application's main action buttons: bold text and, when given, a background
 * colour (null keeps the look and feel's background).
 */
public final class PatsButton {

	private PatsButton() {
	}

	public static void applyStyle(AbstractButton button, Color background) {
		button.setFont(button.getFont().deriveFont(Font.BOLD));
		button.setFocusPainted(false);
		if (background != null) {
			button.setBackground(background);
			// Opaque, so the colour set above is actually painted.
			button.setOpaque(true);
		}
	}
}
