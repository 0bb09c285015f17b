/*
 * Runs submitted session commands in batches on a single background thread. submit appends to a
 * queue under the queue's lock and notifies. The worker copies and clears the whole queue, then
 * runs each command outside the lock, so submitters do not wait on a running command. The
 * constructor queues a ControlConnectCommand before starting the thread, so the first batch sets
 * the connection that later commands read through getConnection.
 */
package com.peltalor.koalasession;

import com.peltalor.stas.StasConnection;
import com.peltalor.util.HostAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;

public class KoalaSession {
	
	private class CommandRunnable implements Runnable {
		public void run() {
			while(running) {
				Queue<SessionCommand> cmds;
				synchronized(KoalaSession.this.commandQueue) {
					try {
						// An if rather than a loop: after a spurious wakeup or an interrupt the
						// copy is empty, and the outer loop simply waits again.
						if(KoalaSession.this.commandQueue.isEmpty()) {
							KoalaSession.this.commandQueue.wait();
						}
					} catch (InterruptedException e) {
						logger.error("interrupt", e);
					}
					cmds = new LinkedList<SessionCommand>(KoalaSession.this.commandQueue);
					KoalaSession.this.commandQueue.clear();
				}
				for(SessionCommand cmd : cmds) {
					cmd.execute(KoalaSession.this);
				}
			}
		}
	}
	
	private static final Logger logger = Logger.getLogger(KoalaSession.class);
	private final Queue<SessionCommand> commandQueue = new LinkedList<SessionCommand>();
	private boolean running = true;
	private StasConnection connection;
	private Thread thread;
	/**
	 * The latest ControlConnectCommand submitted; SessionCommand.execute reapplies it when the
	 * connection is not connected.
	 */
	SessionCommand controlCommand;

	public KoalaSession(String ipAddress, int port) throws UnknownHostException {
		thread = new Thread(new CommandRunnable());
		List<HostAddress> hosts = new ArrayList<HostAddress>();
		hosts.add(new HostAddress(InetAddress.getByName(ipAddress), port));
		submit(new ControlConnectCommand(this, hosts));
		thread.start();	
	}
	
	 public void submit(SessionCommand command) {
		if(command instanceof ControlConnectCommand) {
			controlCommand = command;
		}
		synchronized(commandQueue) {
			commandQueue.add(command);
			commandQueue.notify();
		}
	}

	public void setConnection(StasConnection inConnection) {
		connection = inConnection;
	}
	
	public StasConnection getConnection() {
		return connection;
	}
	
}
