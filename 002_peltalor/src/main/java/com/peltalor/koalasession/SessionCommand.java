/*
 * Base of queued session commands. When a connection exists but is not CONNECTED, execute first
 * reapplies the session's control command (unless this is one), then applies this command to the
 * current connection.
 */
package com.peltalor.koalasession;

import com.peltalor.stas.StasConnection;
import com.peltalor.stas.ConnectionState;

public abstract class SessionCommand {
	
	void execute(KoalaSession ks) {
		if(ks.getConnection() != null && ks.getConnection().getState() != ConnectionState.CONNECTED) {
			if(ks.controlCommand != null && !(this instanceof ControlConnectCommand)) {
				ks.controlCommand.apply(ks.getConnection());
			}
		}
		apply(ks.getConnection());
	}

	abstract void apply(StasConnection inConnection) ;
}
