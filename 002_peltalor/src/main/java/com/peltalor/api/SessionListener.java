/*
 * Callback for login state events and for host-forced logouts with a reason.
 */
package com.peltalor.api;

/**
 * Told about the login state of a session.
 */
public interface SessionListener {

	void stateChanged(LoginStateEvent evt);

	void forcedLogout(String reason);
}
