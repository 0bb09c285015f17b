/*
 * Polls the price feed servers from a daemon thread and reports the result on the Swing event
 * thread. Each round tries the addresses in order until one accepts a TCP connection within the
 * timeout. The first result and every later change set the tab icon and re-run the Login check;
 * unchanged results post nothing. stopChecking ends the loop and wakes the thread from its sleep,
 * and a queued update that runs after that does nothing.
 */
package com.peltalor.login;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import com.peltalor.api.PriceFeedAddress;

import org.apache.log4j.Logger;

/**
 * Checks every few seconds whether a price feed server of the Price feed tab accepts a connection.
 * A change of the result switches the tab's icon and re-evaluates whether Login may be pressed.
 */
class ConnectionCheckThread extends Thread {

	private static final Logger logger = Logger.getLogger(ConnectionCheckThread.class);

	protected final LoginHandler loginHandler;
	private final int tabIndex;
	private final long intervalMillis;
	private final int timeoutMillis;
	private volatile boolean running = true;
	/**
	 * The last reported result; volatile so that isOk on another thread sees it.
	 */
	private volatile boolean ok;

	ConnectionCheckThread(LoginHandler loginHandler) {
		this(loginHandler, "PriceFeedCheck", 2, LoginHandler.DEFAULT_PDD_HANDSHAKE_INTERVAL, LoginHandler.DEFAULT_PDD_HANDSHAKE_TIMEOUT);
	}

	protected ConnectionCheckThread(LoginHandler loginHandler, String name, int tabIndex, int intervalSeconds, int timeoutSeconds) {
		super(name);
		// A daemon thread does not keep the JVM alive if stopChecking is never called.
		setDaemon(true);
		this.loginHandler = loginHandler;
		this.tabIndex = tabIndex;
		// Seconds become milliseconds, and the long literal keeps a large interval from
		// overflowing int.
		this.intervalMillis = intervalSeconds * 1000L;
		this.timeoutMillis = timeoutSeconds * 1000;
	}

	/**
	 * The addresses to check: host and port of each price feed server.
	 */
	protected List<InetSocketAddress> getAddresses() {
		List<InetSocketAddress> result = new ArrayList<InetSocketAddress>();
		// With no Price feed tab there are no addresses, so check returns false.
		if (loginHandler.priceFeedDetailsPanel != null)
			for (PriceFeedAddress a : loginHandler.priceFeedDetailsPanel.getAddresses())
				result.add(InetSocketAddress.createUnresolved(a.getHost(), a.getPort()));
		return result;
	}

	/**
	 * True when one of the addresses accepts a TCP connection within the timeout.
	 */
	protected boolean check() {
		for (InetSocketAddress a : getAddresses()) {
			Socket socket = new Socket();
			try {
				// The new InetSocketAddress resolves the host, so an unknown name fails in connect
				// with an IOException. A port outside 0..65535 throws IllegalArgumentException;
				// both are caught, and the next address is tried.
				socket.connect(new InetSocketAddress(a.getHostString(), a.getPort()), timeoutMillis);
				return true;
			} catch (IOException | IllegalArgumentException e) {
				logger.debug("No connection to " + a + ": " + e.getMessage());
			} finally {
				// Each socket is closed whether or not it connected, including just before
				// returning true.
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
		return false;
	}

	public boolean isOk() {
		return ok;
	}

	public void stopChecking() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		boolean first = true;
		while (running) {
			final boolean result = check();
			// Drops a result that finished after stopChecking.
			if (!running)
				break;
			// The first round always reports, so the icon is set even when the first result is
			// false.
			if (first || result != ok) {
				first = false;
				ok = result;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						// Checked again on the event thread, because stopChecking may come between
						// posting and running.
						if (running) {
							loginHandler.setTabIcon(tabIndex, result);
							loginHandler.updateLoginActionState();
						}
					}
				});
			}
			try {
				Thread.sleep(intervalMillis);
			} catch (InterruptedException e) {
				// stopChecking
			}
		}
	}
}
