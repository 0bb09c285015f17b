/*
 * Each setEnvironment call starts a daemon thread that probes the servers and records the result
 * under the shared lock. Only the newest call's result is stored, and the lock is notified when it
 * is. close, called from another thread, closes the socket of a running probe.
 */
package com.peltalor.api.pdd;

import com.peltalor.util.PddEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Checks, before login, that the price servers give subscriptions for an environment. Setting the
 * environment starts the check in the background: it connects to the first reachable server, sends
 * the environment's name on one line and reads one line back; subscriptions are available when the
 * reply is "OK" followed by nothing or a space. The lock is notified when the check ends.
 */
public class PddSubscriptionTester extends PddConnector {

	private static final Logger logger = Logger.getLogger(PddSubscriptionTester.class);

	private final Object lock;
	private volatile boolean available;
	private volatile Socket socket;
	/**
	 * Counts setEnvironment calls under the lock. A thread stores its result only if no newer call
	 * has started: if calls 1 and 2 overlap and call 1 finishes last, its result is dropped.
	 */
	private int generation;

	public PddSubscriptionTester(Object lock) {
		this.lock = lock;
	}

	public Object getLock() {
		return lock;
	}

	public void setEnvironment(final PddEnvironment environment) {
		final int gen;
		synchronized (lock) {
			gen = ++generation;
			// Reads as unavailable from the moment a new check starts until that check finishes.
			available = false;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					ok = probe(environment);
				} catch (IOException e) {
					logger.warn("PDD subscription test failed: " + e.getMessage());
				} finally {
					synchronized (lock) {
						if (gen == generation) {
							available = ok;
							// A failed or dropped connection leaves ok false, so waiters are woken
							// with available false.
							lock.notifyAll();
						}
					}
				}
			}
		}, "PddSubscriptionTester");
		// A daemon thread, so a hanging probe does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private boolean probe(PddEnvironment environment) throws IOException {
		Socket s = connect();
		// Kept so close can close the socket, which ends a blocked write or read in this thread.
		socket = s;
		try {
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
			out.write(environment.name() + "\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			String reply = in.readLine();
			// The reply must be exactly "OK" or begin with "OK " (with a space); "OKAY" or a
			// closed stream (null) count as unavailable.
			return reply != null && (reply.equals("OK") || reply.startsWith("OK "));
		} finally {
			synchronized (this) {
				// Cleared only if close or a newer probe has not already replaced it.
				if (socket == s) {
					socket = null;
				}
			}
			try {
				s.close();
			} catch (IOException e) {
				logger.debug("Closing the PDD test connection", e);
			}
		}
	}

	public boolean isAvailable() {
		return available;
	}

	public void close() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				logger.debug("Closing the PDD test connection", e);
			}
		}
	}
}
