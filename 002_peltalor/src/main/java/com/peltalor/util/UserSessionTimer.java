package com.peltalor.util;

/**
 * The session timer of a user whose trading host ends idle sessions. The host gives the session
 * timeout and the graceful period before it (both in seconds); the warning comes when only the
 * graceful period is left.
 */
public class UserSessionTimer extends SessionTimer {

	private final boolean extendRequestRequired;

	public UserSessionTimer(int timeoutSeconds, int gracefulSeconds, boolean extendRequestRequired) {
		super(timeoutSeconds * 1000L, Math.max(0, timeoutSeconds - gracefulSeconds) * 1000L);
		this.extendRequestRequired = extendRequestRequired;
	}

	/**
	 * Whether the host must be asked to extend the session while the user is active.
	 */
	public boolean isExtendRequestRequired() {
		return extendRequestRequired;
	}
}
