/*
 * Checked exception declared by MessageSubscriber.receive, carrying only a message text.
 */
package com.peltalor.msghandler;

/**
 * A subscriber could not handle a message.
 */
public class MessageHandlingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageHandlingException(String message) {
		super(message);
	}
}
