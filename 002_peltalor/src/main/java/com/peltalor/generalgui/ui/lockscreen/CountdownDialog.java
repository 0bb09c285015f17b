/*
 * Shows a fade-away dialog that counts down to a screen lock once per second and locks through the
 * manager when the count runs out. Closing the dialog any other way stops the timer and restarts
 * the session timer instead; because FadeAwayActionManager builds the dialog, user clicks, keys or
 * focus changes close it.
 */
package com.peltalor.generalgui.ui.lockscreen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class CountdownDialog {
	private ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
	boolean dismissed = false;
	private final JDialog dialog;
	private final LockScreenManager lockScreenManager;
	private final JLabel messageLabel;
	private final Timer countdownTimer;

	public CountdownDialog(final long countdownDelay, LockScreenManager lockScreenManager) {
		this.lockScreenManager = lockScreenManager;

		// Formats the delay in milliseconds as minutes and seconds; UTC keeps a zone offset from
		// shifting the shown duration.
		final SimpleDateFormat sdf = new SimpleDateFormat("mm : ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		messageLabel = new JLabel(MessageFormat.format(bundle.getString("LockWarningAlertMessage"), sdf.format(countdownDelay)) ,SwingConstants.CENTER);
		dialog = FadeAwayActionManager.getInstance().createDialogWithLabel(lockScreenManager.getParentFrame(), null, messageLabel);

		countdownTimer = new Timer(1000, new ActionListener() {
			// Starts one second below the delay because the label already shows the full delay;
			// for 30000 ms the ticks show 00 : 29 down to 00 : 01 and the lock happens on the 29th
			// tick.
			long x = countdownDelay - 1000L;

			@Override
			public void actionPerformed(ActionEvent ae) {
				messageLabel.setText(MessageFormat.format(bundle.getString("LockWarningAlertMessage"), sdf.format(x)));
				x -= 1000L;

				if (x <= 0L) {
					// Set before dispose so the windowClosed handler sees it and skips restarting
					// the session timer.
					dismissed = true;
					dialog.dispose();
					CountdownDialog.this.lockScreenManager.lock();
				}
			}
		});

		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				countdownTimer.stop();

				if (!dismissed) {
					CountdownDialog.this.lockScreenManager.getSessionTimer().restartTimer();
				}
			}
		});

		countdownTimer.start();
	}

	public JDialog getDialog() {
		return dialog;
	}
}
