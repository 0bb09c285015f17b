/*
 * A client socket connection for session control whose handshake succeeds at once with no
 * exchange, and whose sequence-number reset only logs an error. The user name and password given
 * are set right after the superclass is built.
 */
package com.peltalor.koalasession;

import com.peltalor.stas.StasClientSocketConnection;
import com.peltalor.stas.StasConnectionListener;
import com.peltalor.util.HostAddress;
import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class ControlConnection extends StasClientSocketConnection {
	
	public static final String LOGTAG = "control";
	private static final Logger logger = Logger.getLogger(ControlConnection.class);
	
	public ControlConnection(MessageLogger messageLogger, StasConnectionListener eventListener, List<HostAddress> theHosts, boolean useExternalEncryption, String theUserName, String thePassword) {
		super(messageLogger, eventListener, theHosts, useExternalEncryption, false);
		setUserName(theUserName);
		setPassword(thePassword);
	}

	@Override
	public void resetSequenceNumber() {
		// Nothing is reset; the call only writes an error to the log.
		logger.error("Resetting sequence number on control connection is not allowed");
	}
	
	@Override
	public boolean handshake() throws IOException {
		return true;
	}
}
