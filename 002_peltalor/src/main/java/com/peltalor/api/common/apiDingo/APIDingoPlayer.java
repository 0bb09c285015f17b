/*
 * A thin wrapper: play hands each DingoMessage straight to the session's logJapiMessage, with no
 * filtering or buffering of its own.
 */
package com.peltalor.api.common.apiDingo;

import com.peltalor.api.japi.JSession;

/**
 * Replays logged API events into a session: each event's text is written to the session's japi
 * log as a user event.
 */
public class APIDingoPlayer {

	private final JSession session;

	public APIDingoPlayer(JSession session) {
		this.session = session;
	}

	public void play(DingoMessage message) {
		session.logJapiMessage(message);
	}
}
