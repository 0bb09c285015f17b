/*
 * Takes its text from the ui_resources bundle and sets its visibility at construction, when it
 * joins a displayable hierarchy, and on every tick of a Swing timer, which runs on the event
 * thread. addNotify starts the timer and removeNotify stops it. Hiding the label does not call
 * removeNotify, so the timer keeps polling and can show the label again.
 */
package com.peltalor.util;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A label beside a password field that shows while Caps Lock is on. It looks at the key state
 * twice a second while it is on screen; where the platform cannot tell, it stays hidden.
 */
public class CapsLockControl extends JLabel {

	private static final int INTERVAL = 500;

	private final Timer timer = new Timer(INTERVAL, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			update();
		}
	});

	public CapsLockControl() {
		super(ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources").getString("CapsLockOn"));
		update();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		update();
		timer.start();
	}

	@Override
	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

	private void update() {
		boolean on;
		try {
			on = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
		} catch (UnsupportedOperationException e) {
			on = false;
		}
		if (on != isVisible()) {
			setVisible(on);
		}
	}
}
