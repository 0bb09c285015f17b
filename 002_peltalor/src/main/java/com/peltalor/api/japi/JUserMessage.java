/*
 * Turns host user-message records into session messages and maps the severity text to an enum.
 * Each message goes to the session's listeners first and then to the session's own handling.
 */
package com.peltalor.api.japi;

import com.peltalor.api.common.SessionMessage;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasUserMessage;
import com.peltalor.util.Message;

import java.util.Date;

/**
 * A text the host sends to the session's user, as the session posts it to its listeners (the
 * "message" property) and its own handling ({@link JSession#onCommonEvent}).
 */
public class JUserMessage extends SessionMessage {

	private final Date sentTime;

	public JUserMessage(StasUserMessage m) {
		super(severityOf(m.getSeverity()), m.getSender(), m.getText());
		this.sentTime = m.getSentTime();
	}

	public Date getSentTime() {
		return sentTime;
	}

	/** The severity by its name; a missing or unknown one is INFO. */
	static Message.MessageSeverity severityOf(String name) {
		for (Message.MessageSeverity s : Message.MessageSeverity.values()) {
			// Matched case-insensitively, so "info" gives INFO. A null name matches nothing and
			// also ends as INFO.
			if (s.name().equalsIgnoreCase(name)) {
				return s;
			}
		}
		return Message.MessageSeverity.INFO;
	}

	/**
	 * Posts the texts the host sends to the user on the session's connection (notifications are
	 * left to {@link JNotificationSubscriber}).
	 */
	public static void register(final JSession session) {
		StasUserMessage.MESSAGE_HANDLER.addListener(new StasMessageListener<StasUserMessage>() {
			@Override
			public void newObject(StasUserMessage m, StasConnection connection) {
				// Only messages that arrive on this session's connection and are not notifications
				// are delivered.
				if (connection == session.getStasConnection() && !m.isNotification()) {
					deliver(session, new JUserMessage(m));
				}
			}
		});
	}

	static void deliver(JSession session, JUserMessage message) {
		// Listeners get the message before the session's own handling runs.
		session.postMessage(message);
		session.onCommonEvent(message);
	}
}
