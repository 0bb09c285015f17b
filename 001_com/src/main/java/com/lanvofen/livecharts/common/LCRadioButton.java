/*
 * Radio button styled from LCProperties: it takes the control font, the theme foreground and a
 * light or dark icon set, and it draws its own focus rectangle in place of the standard one.
 * darkMode holds the theme last applied, and paintComponent() reapplies foreground and icons
 * whenever the current theme differs, so a theme switch shows on the next repaint.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCRadioButtonUI;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JRadioButton;

public final class LCRadioButton extends JRadioButton {
	private boolean darkMode = LCProperties.getInstance().isDark();

	public LCRadioButton() {
		initUi();
	}

	public LCRadioButton(final String s) {
		super(s);
		initUi();
	}

	public LCRadioButton(final String s, final boolean flag) {
		super(s, flag);
		initUi();
	}

	private void initUi() {
		setUI(new LCRadioButtonUI());
		setFont(GuiUtil.getControlFont());

		LCProperties lcproperties = LCProperties.getInstance();
		setForeground(lcproperties.getColor("UI_FG"));

		setOpaque(false);
		updateIcons(lcproperties.isDark());
		setFocusPainted(false);

		// Repainting on both focus changes draws and then erases the custom focus rectangle.
		addFocusListener(new FocusAdapter() {
			public final void focusGained(final FocusEvent focusevent) {
				repaint();
			}

			public final void focusLost(final FocusEvent focusevent) {
				repaint();
			}
		});
	}

	private void updateIcons(final boolean dark) {
		if (dark) {
			setIcon(ResourceManager.radioUnselectedDarkIcon);
			setDisabledIcon(ResourceManager.radioDisUnselectedDarkIcon);
			setSelectedIcon(ResourceManager.radioSelectedDarkIcon);
			setDisabledSelectedIcon(ResourceManager.radioDisSelectedDarkIcon);
		} else {
			setIcon(ResourceManager.radioUnselectedIcon);
			setDisabledIcon(ResourceManager.radioDisUnselectedIcon);
			setSelectedIcon(ResourceManager.radioSelectedIcon);
			setDisabledSelectedIcon(ResourceManager.radioDisSelectedIcon);
		}
	}

	/**
	 * Keeps the width the look and feel computes but fixes the preferred height at 16 pixels.
	 */
	public final Dimension getPreferredSize() {
		Dimension dimension = super.getPreferredSize();
		return new Dimension(dimension.width, 16);
	}

	protected final void paintComponent(final Graphics g) {
		final LCProperties lcproperties = LCProperties.getInstance();
		final boolean dark = lcproperties.isDark();
		// refresh colours and icons when the theme changed
		if (dark != darkMode) {
			setForeground(lcproperties.getColor("UI_FG"));
			updateIcons(dark);
		}

		darkMode = dark;
		super.paintComponent(g);
		// The rectangle is 14 by 14 pixels, starting one pixel left of the left inset and one
		// pixel down. Its colour is the dialog background passed with 0x3c to GuiUtil.brighten in
		// dark mode and to GuiUtil.darken otherwise.
		if (GuiUtil.hasHighlightedFocus(this)) {
			g.setColor(darkMode ? GuiUtil.brighten(lcproperties.getColor("UI_DIALOG_BG"), 0x3c) : GuiUtil.darken(
					lcproperties.getColor("UI_DIALOG_BG"), 0x3c));
			g.drawRect(getInsets().left - 1, 1, 14, 14);
		}
	}
}
