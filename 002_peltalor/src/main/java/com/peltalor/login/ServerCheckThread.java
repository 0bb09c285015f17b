/*
 * Gives the inherited ConnectionCheckThread the socket addresses to probe, built from the Server
 * tab's lines, and passes it LoginHandler's handshake interval and timeout.
 */
package com.peltalor.login;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.peltalor.util.HostAddress;

/**
 * Checks every few seconds whether a trading host of the Server tab accepts a connection, and
 * shows the result on the Server tab.
 */
class ServerCheckThread extends ConnectionCheckThread {

	ServerCheckThread(LoginHandler loginHandler) {
		super(loginHandler, "ServerCheck", 1, LoginHandler.DEFAULT_STAS_HANDSHAKE_INTERVAL, LoginHandler.DEFAULT_STAS_HANDSHAKE_TIMEOUT);
	}

	@Override
	protected List<InetSocketAddress> getAddresses() {
		// Built anew from the panel's current lines on every call. With no panel yet the list is
		// empty, and lines that parse to null or throw are skipped.
		List<InetSocketAddress> result = new ArrayList<InetSocketAddress>();
		if (loginHandler.serverDetailsPanel != null)
			for (String server : loginHandler.serverDetailsPanel.getServers()) {
				try {
					HostAddress a = HostAddress.parse(server);
					if (a != null)
						result.add(new InetSocketAddress(a.getAddress(), a.getPort()));
				} catch (Exception e) {
					// not a host address: nothing to check
				}
			}
		return result;
	}
}
