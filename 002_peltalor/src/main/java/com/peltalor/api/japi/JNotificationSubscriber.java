/*
 * Delivers host notifications to a session only after the session has subscribed on its current
 * connection. subscribe records the connection in a weak, synchronized map and then sends the
 * subscription request. The listener added by register passes on a notification only when it
 * arrives on the session's connection and that connection is the one recorded, so after a
 * reconnect notifications stop until subscribe is called again.
 */
package com.peltalor.api.japi;

import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasNotificationSubscription;
import com.peltalor.stas.StasUserMessage;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The host's notifications for a session: once the download is complete the session subscribes
 * ({@link #subscribe}), and from then on the notifications that arrive on its connection are posted
 * like the user's messages. Notifications before the subscription are not the session's.
 */
public class JNotificationSubscriber {

	/** The connection on which each session subscribed. */
	private static final Map<JSession, StasConnection> SUBSCRIBED = Collections
			.synchronizedMap(new WeakHashMap<JSession, StasConnection>());

	/**
	 * Only static methods are used, so no instances are made.
	 */
	private JNotificationSubscriber() {
	}

	public static void register(final JSession session) {
		StasUserMessage.MESSAGE_HANDLER.addListener(new StasMessageListener<StasUserMessage>() {
			@Override
			public void newObject(StasUserMessage m, StasConnection connection) {
				// All three tests must pass: the message must be a notification, it must come from
				// this session's connection, and that connection must be the one the session
				// subscribed on.
				if (m.isNotification() && connection == session.getStasConnection()
						&& SUBSCRIBED.get(session) == connection) {
					JUserMessage.deliver(session, new JUserMessage(m));
				}
			}
		});
	}

	/**
	 * Asks the host for the notifications of the session's user on its current connection.
	 */
	public static void subscribe(JSession session) {
		StasConnection connection = session.getStasConnection();
		// With no connection, nothing is recorded or sent.
		if (connection == null) {
			return;
		}
		// The connection is recorded before the request goes out, so notifications answering it
		// straight away already pass the check in the listener.
		SUBSCRIBED.put(session, connection);
		session.sendMessage(new StasNotificationSubscription(session.getUserName()));
	}
}
