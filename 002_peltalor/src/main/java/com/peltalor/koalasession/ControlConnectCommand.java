/*
 * Opens a control connection to the given hosts, hands it to the session, then blocks the calling
 * thread until that connection reports CONNECTED. The command is its own connection listener:
 * apply starts the connection and waits on this object's monitor, and stasConnectionStateChanged
 * sets the connected flag and notifies under that same monitor.
 */
package com.peltalor.koalasession;

import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionListener;
import com.peltalor.stas.ConnectionState;
import com.peltalor.util.HostAddress;
import com.peltalor.util.dingo.MessageLogger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.log4j.Logger;

class ControlConnectCommand extends SessionCommand implements StasConnectionListener {

	private static final Logger logger = Logger.getLogger(ControlConnectCommand.class);
	private KoalaSession session;
	private List<HostAddress> hosts;
	/**
	 * Guarded by this object's monitor and only ever set to true, so a later apply on the same
	 * command does not wait.
	 */
	private boolean connected;

	ControlConnectCommand(KoalaSession ks, List<HostAddress> inHosts) {
		super();
		hosts = inHosts;
		session = ks;
		hosts = inHosts;
	}

	
	@Override
	public void apply(StasConnection inConnection) {
		MessageLogger messageLogger = null;
		
		try {
			 // If the file cannot be opened, the logger stays null and is passed on as null.
			 messageLogger = new MessageLogger(new FileOutputStream("controlCommands"), ControlConnection.LOGTAG);
		} catch (FileNotFoundException e1) {
			logger.error("could not create log file");
		}
		final ControlConnection connection = new ControlConnection(messageLogger, this, hosts, false, "", "");
		connection.start();
		session.setConnection(connection);
		
		synchronized(this) {
			try {
				while (!connected) {
					wait();
				}
			} catch (InterruptedException e) {
				logger.error("---", e);
			}
		}
		
	}


	@Override
	public void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
		if(newState == ConnectionState.CONNECTED) {
			synchronized(ControlConnectCommand.this) {
				connected = true;
				ControlConnectCommand.this.notify();
			}
		}
		
	} 


	public void messagesReceived(int messagesQueued) {
	}
}
