/*
 * Holds three values, all set by the constructor and never changed; toString joins them as
 * severity, source in brackets and text, e.g. "WARN [Ticker] late", the form Dispatcher logs.
 */
package com.peltalor.util;

/**
 * A notice for the user: how serious it is, where it comes from and its text.
 */
public class Message {

	public enum MessageSeverity {
		INFO, WARN, ALERT, ERROR
	}

	private final MessageSeverity severity;
	private final String source;
	private final String text;

	public Message(MessageSeverity severity, String source, String text) {
		this.severity = severity;
		this.source = source;
		this.text = text;
	}

	public MessageSeverity getSeverity() {
		return severity;
	}

	public String getSource() {
		return source;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return severity + " [" + source + "] " + text;
	}
}
