/*
 * Converts host-given seconds into a SessionTimer's millisecond timeout and warning time.
 */
package com.peltalor.util;

/**
 * The session timer of a user whose trading host ends idle sessions. The host gives the session
 * timeout and the graceful period before it (both in seconds); the warning comes when only the
 * graceful period is left.
 */
public class UserSessionTimer extends SessionTimer {

	public UserSessionTimer(int timeoutSeconds, int gracefulSeconds, boolean extendRequestRequired) {
		// 900 s and 60 s give a timeout of 900000 ms and a warning at 840000 ms; 1000L makes the
		// product a long.
		super(timeoutSeconds * 1000L, Math.max(0, timeoutSeconds - gracefulSeconds) * 1000L);
	}
}
