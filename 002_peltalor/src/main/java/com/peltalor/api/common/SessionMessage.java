/*
 * A Message subclass that adds only a type of its own; severity, source and text go unchanged to
 * Message.
 */
package com.peltalor.api.common;

import com.peltalor.util.Message;

/**
 * A message a session passes to its own handling (see JSession.onCommonEvent).
 */
public class SessionMessage extends Message {

	public SessionMessage(MessageSeverity severity, String source, String text) {
		super(severity, source, text);
	}
}
