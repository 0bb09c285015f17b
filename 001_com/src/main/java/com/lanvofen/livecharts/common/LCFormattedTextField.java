package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFormattedTextField;

/**
 * 
 * <code>LCFormattedTextField</code> is the look and feel version of
 * {@link JFormattedTextField}. It uses colors found in the {@link LCProperties}
 * file to define the look of the <code>LCFormattedTextField</code>
 * 
 */
public final class LCFormattedTextField extends JFormattedTextField {

	/**
	 * Changed only by mouse enter and exit while the field is enabled. A field that is disabled
	 * while hovered keeps the hover color until it is enabled and the mouse leaves.
	 */
	boolean hovered = false;

	/**
	 * Creates a <code>LCFormattedTextField</code> and changes the border
	 */
	public LCFormattedTextField() {
		final LCFormattedTextField textField = this;
		setBorder(new LCControlsBorder());

		addKeyListener(new KeyAdapter() {

			public final void keyPressed(KeyEvent e) {
				e.getKeyCode();
			}
		});
		addMouseListener(new MouseAdapter() {

			public final void mouseEntered(MouseEvent e) {
				if (textField.isEnabled()) {
					textField.hovered = true;
					textField.repaint();
				}
			}

			public final void mouseExited(MouseEvent e) {
				if (textField.isEnabled()) {
					textField.hovered = false;
					textField.repaint();
				}
			}
		});
	}

	/**
	 * Changes the preferred size when requested
	 */
	public final Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// The height is always 16 pixels whatever the font, and the width comes from the default
		// calculation.
		return new Dimension(d.width, 16);
	}

	/**
	 * Gets the background color of the <code>LCFormattedTextField</code> if the
	 * mouse is hovering over the top of the field the mouse over color will display
	 * according to the set LCProperties
	 */
	public final Color getBackground() {
		// Colors are read from LCProperties on every call, so a theme change shows on the next
		// paint. Values passed to setBackground and the other color setters are never returned by
		// these getters.
		return LCProperties.getInstance().getColor(hovered ? "UI_EDITOVER_BG" : "UI_EDIT_BG");
	}

	/**
	 * Gets the foreground color according to the LCProperties for the enabled
	 * attribute
	 */
	public final Color getForeground() {
		return LCProperties.getInstance().getColor("UI_FG");
	}

	/**
	 * Gets the font color according to the LCProperties for the disabled attribute
	 */
	public final Color getDisabledTextColor() {
		return LCProperties.getInstance().getColor("UI_DIS_FG");
	}

	/**
	 * Gets the caret color according to the LCProperties
	 */
	public final Color getCaretColor() {
		return LCProperties.getInstance().getColor("UI_FG");
	}

	/**
	 * Gets the selected background color according to the LCProperties
	 */
	public final Color getSelectionColor() {
		return LCProperties.getInstance().getColor("UI_SELECT_BG");
	}

	/**
	 * Gets the font color of selected text according to the LCProperties
	 */
	public final Color getSelectedTextColor() {
		return LCProperties.getInstance().getColor("UI_SELECT_FG");
	}
}
