/*
 * dispatch only logs, through log4j, at a level derived from the severity. showError and
 * showWarning build a Message and log it the same way; unless the environment is headless, they
 * also queue a dialog on the event thread, titled with the source.
 */
package com.peltalor.util;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Delivers notices for the user. Every notice is logged; errors and warnings are also shown in a
 * dialog when there is a display.
 */
public class Dispatcher {

	private static final Logger logger = Logger.getLogger(Dispatcher.class);
	private static final Dispatcher INSTANCE = new Dispatcher();

	public static Dispatcher getInstance() {
		return INSTANCE;
	}

	public void dispatch(Message message) {
		// Logs the Message's toString, e.g. "WARN [Ticker] late".
		logger.log(toLevel(message.getSeverity()), message.toString());
	}

	/**
	 * Text comes first and source second, the reverse of the Message constructor's order.
	 */
	public static void showError(String text, String source) {
		show(new Message(Message.MessageSeverity.ERROR, source, text), JOptionPane.ERROR_MESSAGE);
	}

	public static void showWarning(String text, String source) {
		show(new Message(Message.MessageSeverity.WARN, source, text), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * The dialog is posted to the event thread and does not block the caller.
	 */
	private static void show(final Message message, final int type) {
		getInstance().dispatch(message);
		if (!GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(null, message.getText(), message.getSource(), type);
				}
			});
		}
	}

	private static Level toLevel(Message.MessageSeverity severity) {
		switch (severity) {
		case INFO:
			return Level.INFO;
		case WARN:
			return Level.WARN;
		// ALERT and ERROR both end here; a null severity makes the switch throw
		// NullPointerException.
		default:
			return Level.ERROR;
		}
	}
}
