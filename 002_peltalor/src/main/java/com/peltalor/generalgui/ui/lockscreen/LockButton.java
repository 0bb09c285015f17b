/*
 * Provides an icon-only button, with no margin and no opaque background, that locks the screen
 * through the given LockScreenManager when pressed.
 */
package com.peltalor.generalgui.ui.lockscreen;

import com.peltalor.swingext.ButtonIcons;
import com.peltalor.swingext.GuiUtils;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class LockButton extends JButton {
	private static final long serialVersionUID = 6362195919979310601L;
	private static final String LOCK_ICON_URL = "/com/peltalor/generalgui/images/lockScreen.png";
	/**
	 * Loaded once and shared by every lock button.
	 */
	private static final Icon LOCK_ICON = ButtonIcons.loadIcon(GuiUtils.getResource(LOCK_ICON_URL));

	boolean enabled = true;
	private LockScreenManager lockScreenManager;

	public LockButton(final LockScreenManager lockScreenManager) {
		setIcon(LOCK_ICON);
		setMargin(new Insets(0, 0, 0, 0));
		setOpaque(false);
		this.lockScreenManager = lockScreenManager;

		// Each press calls lock directly, with no confirmation or countdown dialog.
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				lockScreenManager.lock();
			}
		});
	}
}
