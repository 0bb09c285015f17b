/*
 * Packages one login step for listeners as an immutable event. Its type selects which of message,
 * result and error code matters.
 */
package com.peltalor.api;

import java.util.EventObject;

/**
 * A step of a session's login.
 * <p>
 * The type says what the event reports: 0 a result (see {@link #getResult()}), 2 progress text, 3
 * a warning, 4 a failure, 5 the failed attempt count (as the message), 6 an error, 7 an
 * information message after success. The result and state codes follow the session states: 2
 * connecting, 3 connected (logged in), 4 failed, 6 refused.
 */
public class LoginStateEvent extends EventObject {

	/**
	 * Fixed, so serialized events stay readable as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private final int type;
	private final int state;
	private final int result;
	private final String message;
	private final int errorCode;

	/**
	 * The source is the object raising the event and must not be null, since EventObject rejects a
	 * null source.
	 */
	public LoginStateEvent(Object source, int type, int state, int result, String message, int errorCode) {
		super(source);
		this.type = type;
		this.state = state;
		this.result = result;
		this.message = message;
		this.errorCode = errorCode;
	}

	public int getType() {
		return type;
	}

	/**
	 * The session state after the event.
	 */
	public int getState() {
		return state;
	}

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
