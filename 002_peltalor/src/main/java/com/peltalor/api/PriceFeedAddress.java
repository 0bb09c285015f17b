/*
 * Holds a price feed server's host and a port parsed from text, while the connect and read
 * timeouts live in static fields that every address shares. The static accessors synchronize on
 * the class, so a timeout set on one thread is seen by the others.
 */
package com.peltalor.api;

/**
 * The address of a price feed server. The connect and read timeouts (milliseconds) are shared by
 * all addresses.
 */
public class PriceFeedAddress {

	private static int connectTimeout = 10000;
	private static int readTimeout = 10000;

	private final String host;
	private final int port;

	/**
	 * @throws NumberFormatException if the port is no number
	 */
	public PriceFeedAddress(String host, String port) {
		this.host = host;
		this.port = Integer.parseInt(port.trim());
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public static synchronized void setConnectTimeout(int millis) {
		connectTimeout = millis;
	}

	public static synchronized int getConnectTimeout() {
		return connectTimeout;
	}

	public static synchronized void setReadTimeout(int millis) {
		readTimeout = millis;
	}

	public static synchronized int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * How long a subscription may take: the time to connect plus the time to read the answer.
	 */
	public static synchronized long getSubscriptionTimeout() {
		// Widened to long before adding, so two large timeouts cannot overflow int; the defaults
		// give 10000 + 10000 = 20000 ms.
		return (long) connectTimeout + readTimeout;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
