/*
 * Keeps at most one non-modal message dialog open and closes it on user activity anywhere in the
 * application. The single instance registers a global AWT listener when built; a mouse event with
 * a click count, any key event, or focus gained by a window other than the active dialog calls
 * dismissDialog. Creating a dialog disposes the previous active one and makes the new one active,
 * and a null or empty title is replaced by the branding title.
 */
package com.peltalor.generalgui.ui.lockscreen;

import com.peltalor.generalgui.branding.Branding;
import com.peltalor.swingext.desktop.DialogPlacement;
import com.peltalor.util.ObservableModel;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import sun.awt.TimedWindowEvent;

public class FadeAwayActionManager extends ObservableModel {
	private final static FadeAwayActionManager INSTANCE = new FadeAwayActionManager();

	/**
	 * Property name fired to observers each time dismissDialog runs, with null old and new values.
	 */
	public static String PTA_WINDOW_ACTION = "PTAWindowActionEvent";

	public static FadeAwayActionManager getInstance() {
		return INSTANCE;
	}

	private FadeAwayDialog activeDialog;
	private PTAWindowActionListener windowActionListener = new PTAWindowActionListener();

	private FadeAwayActionManager() {
		// Registered once for the life of the singleton, so mouse, window focus and key events
		// from every window reach the listener.
		Toolkit.getDefaultToolkit().addAWTEventListener(windowActionListener,
				AWTEvent.MOUSE_EVENT_MASK | AWTEvent.WINDOW_FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
	}

	public FadeAwayDialog createDialog(Frame frame, String title, String messageString) {
		JLabel messageLabel = new JLabel(messageString,SwingConstants.CENTER);
		return createDialogWithLabel(frame, title, messageLabel);
	}

	public FadeAwayDialog createDialogWithLabel(Frame frame, String title, JLabel messageLabel) {
		FadeAwayDialog dialog;

		if (title == null || title.isEmpty()) {
			dialog = new FadeAwayDialog(frame, Branding.getTitle(), messageLabel);

		} else {
			dialog = new FadeAwayDialog(frame, title, messageLabel);
		}

		// Disposing the previous dialog keeps only the newest message on screen.
		if (activeDialog != null) {
			activeDialog.dispose();
		}

		activeDialog = dialog;
		return dialog;
	}

	public void dismissDialog() {
		// Observers are told at once, while the dispose is deferred to the event dispatch thread;
		// activeDialog is not cleared here, so isActiveDialog still matches the disposed dialog
		// until a new one is created or OK is used.
		firePropertyChange(PTA_WINDOW_ACTION, null, null);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (activeDialog != null) {
					activeDialog.dispose();
				}

			}
		});
	}

	public boolean isActiveDialog(Object source) {
		// Compared by identity, so only the exact dialog instance counts.
		if (activeDialog == source) {
			return true;
		}

		return false;
	}

	private class PTAWindowActionListener implements AWTEventListener {

		@Override
		public void eventDispatched(AWTEvent event) {
			Object source = event.getSource();

			if (event instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) event;

				// Entered and exited events carry a zero click count, so moving the pointer over
				// windows does not dismiss; presses, releases and clicks do.
				if (me.getClickCount() > 0) {
					dismissDialog();
				}
			} else if (event instanceof WindowEvent && event instanceof TimedWindowEvent) {
				WindowEvent we = (WindowEvent) event;

				if (we.getID() == WindowEvent.WINDOW_GAINED_FOCUS) {
					if (!isActiveDialog(source)) {
						dismissDialog();
					}
				}
			} else if (event instanceof KeyEvent) {
				// Any key event dismisses, including keys pressed in the dialog itself.
				dismissDialog();
			}
		}
	}

	public class FadeAwayDialog extends JDialog {
		FadeAwayDialog(Frame parentComponent, String title, JLabel messageLabel) {
			// Non-modal, so the rest of the application keeps receiving input while the message is
			// shown.
			super(parentComponent, title, false);
			this.setLocationRelativeTo(parentComponent);
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			this.setIconImage(Branding.getLogo().getIconImage());

			JPanel panel = new JPanel();
			JPanel centeringPanel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			JButton ok = new JButton("OK", null);
			ok.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					dispose();
					// Clears the outer manager's reference so a later dismissDialog has nothing to
					// dispose.
					activeDialog = null;
				}
			});

			ok.addKeyListener(new KeyListener() {
				@Override
				public void keyTyped(KeyEvent ke) {
				}

				@Override
				public void keyPressed(KeyEvent ke) {
				}

				@Override
				public void keyReleased(KeyEvent ke) {
					// Enter is handled on key release and does the same as clicking OK.
					if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
						dispose();
						activeDialog = null;
					}
				}
			});
			ok.setAlignmentX(JComponent.CENTER_ALIGNMENT);

			centeringPanel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			messageLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

			centeringPanel.add(messageLabel);
			panel.add(centeringPanel);
			// A blank label acts as a spacer between the message and the button.
			panel.add(new JLabel(" "));
			panel.add(ok);

			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
			getContentPane().add(panel);
			pack();
			setResizable(false);

			// Placement runs after pack so the final dialog size is known.
			DialogPlacement.place(this);
		}
	}
}
