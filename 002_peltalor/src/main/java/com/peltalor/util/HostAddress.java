/*
 * Holds a resolved InetAddress and a port from 0 to 65535, checked by the constructor. parse
 * builds one from text, resolving the host part with InetAddress.getByName. toString writes it
 * back with the scheme and puts brackets round an IPv6 literal, so the last colon still marks the
 * port.
 */
package com.peltalor.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address and port of a host, written "socket://address:port".
 */
public class HostAddress {

	public static final String SCHEME = "socket://";

	private final InetAddress address;
	private final int port;

	public HostAddress(InetAddress address, int port) {
		if (port < 0 || port > 0xFFFF) {
			throw new IllegalArgumentException("port out of range: " + port);
		}
		this.address = address;
		this.port = port;
	}

	/**
	 * Parses "socket://address:port"; the scheme may be left out. Returns null for null or blank
	 * text and for any other scheme. The port follows the last colon, so "[::1]:4444" works.
	 *
	 * @throws NumberFormatException when the port is missing, not a number or out of range
	 * @throws UnknownHostException when the address cannot be resolved
	 */
	public static HostAddress parse(String text) throws UnknownHostException {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String s = text.trim();
		if (s.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
			s = s.substring(SCHEME.length());
		} else if (s.contains("://")) {
			return null;
		}
		int colon = s.lastIndexOf(':');
		if (colon < 0) {
			throw new NumberFormatException("no port in " + text);
		}
		// Port text that is empty or not a number throws from parseInt, so "name:" fails here.
		int port = Integer.parseInt(s.substring(colon + 1).trim());
		if (port < 0 || port > 0xFFFF) {
			throw new NumberFormatException("port out of range in " + text);
		}
		String host = s.substring(0, colon).trim();
		if (host.isEmpty()) {
			throw new UnknownHostException("no address in " + text);
		}
		return new HostAddress(InetAddress.getByName(host), port);
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		String host = address.getHostAddress();
		if (host.indexOf(':') >= 0) {
			host = "[" + host + "]";
		}
		return SCHEME + host + ":" + port;
	}
}
