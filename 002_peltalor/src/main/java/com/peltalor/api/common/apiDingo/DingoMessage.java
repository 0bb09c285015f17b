/*
 * Holds the UTF-8 bytes of an event's text and a header built from their length, the creation time
 * and the tag. toString decodes the bytes back into text.
 */
package com.peltalor.api.common.apiDingo;

import com.peltalor.util.dingo.MessageHeader;
import com.peltalor.util.dingo.MessageLogger.LogMessageTag;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * One API event as the session's japi log keeps it: its text and the header (length, time and
 * tag) it is logged with.
 */
public class DingoMessage {

	private final byte[] originalMessage;
	private final MessageHeader header;

	public DingoMessage(String text, LogMessageTag tag) {
		this.originalMessage = text.getBytes(StandardCharsets.UTF_8);
		// The header length counts bytes, not characters: a character that takes two bytes in
		// UTF-8 adds 2.
		this.header = new MessageHeader(originalMessage.length, new Date(), tag);
	}

	public byte[] getOriginalMessage() {
		// Returns the stored array itself, not a copy.
		return originalMessage;
	}

	public MessageHeader getHeader() {
		return header;
	}

	@Override
	public String toString() {
		return new String(originalMessage, StandardCharsets.UTF_8);
	}
}
