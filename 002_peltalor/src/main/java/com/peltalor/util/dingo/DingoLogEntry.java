/*
 * Holds the header and raw text of one logged message for replay, and subclasses supply play and
 * getLogPlayer. match searches the text and toString shows it, so a list of entries displays the
 * messages themselves.
 */
package com.peltalor.util.dingo;

import java.util.regex.Pattern;

/**
 * One logged message that can be replayed. Subclasses know how to play their kind of message and
 * name the player that does it.
 */
public abstract class DingoLogEntry {

	private final MessageHeader header;
	private final String text;
	private String failureReason;

	protected DingoLogEntry(MessageHeader header, String text) {
		this.header = header;
		this.text = text;
	}

	/**
	 * Replays the message; returns whether that succeeded.
	 */
	public abstract boolean play();

	/**
	 * The player that replays this entry; shown by its toString.
	 */
	public abstract Object getLogPlayer();

	public MessageHeader getHeader() {
		return header;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	/**
	 * Whether the pattern is found anywhere in the message text.
	 */
	public boolean match(Pattern pattern) {
		// find searches anywhere, so "ORD" matches "NEWORDER"; an entry without text never
		// matches.
		return text != null && pattern.matcher(text).find();
	}

	@Override
	public String toString() {
		// Null when the entry was made without text.
		return text;
	}
}
