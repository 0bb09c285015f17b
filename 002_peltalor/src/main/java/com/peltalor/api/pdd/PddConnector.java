/*
 * Keeps a list of price server addresses and tries them in order. connect returns the first socket
 * that connects within the connect timeout, with the read timeout already set.
 */
package com.peltalor.api.pdd;

import com.peltalor.api.PriceFeedAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Something that talks to the PDD price servers: it is given their addresses and opens a
 * connection to the first that answers, within the connect and read timeouts of
 * {@link PriceFeedAddress}.
 */
public abstract class PddConnector {

	private PriceFeedAddress[] addresses = new PriceFeedAddress[0];

	public synchronized void setAddresses(PriceFeedAddress[] addresses) {
		// The array is copied, so later changes by the caller do not affect the addresses used;
		// null becomes an empty list.
		this.addresses = addresses == null ? new PriceFeedAddress[0] : addresses.clone();
	}

	protected synchronized PriceFeedAddress[] getAddresses() {
		// Hands out a copy, so a connect loop is not affected by a concurrent setAddresses.
		return addresses.clone();
	}

	/**
	 * A connected socket to the first reachable server.
	 *
	 * @throws IOException when none is reachable
	 */
	protected Socket connect() throws IOException {
		// Thrown as is when there are no addresses; otherwise it is replaced by each failure in
		// turn, and the last one is thrown.
		IOException last = new IOException("No price server address");
		for (PriceFeedAddress address : getAddresses()) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(address.getHost(), address.getPort()),
						PriceFeedAddress.getConnectTimeout());
				socket.setSoTimeout(PriceFeedAddress.getReadTimeout());
				return socket;
			} catch (IOException e) {
				// A socket that failed to connect is closed before the next address is tried.
				socket.close();
				last = e;
			}
		}
		throw last;
	}
}
