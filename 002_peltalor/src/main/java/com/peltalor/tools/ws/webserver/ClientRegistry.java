/*
 * Holds the single registry, made when the class loads, which maps session ids to clients in a
 * ConcurrentHashMap; register replaces any client already stored under the id.
 */
package com.peltalor.tools.ws.webserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.peltalor.tools.ws.services.client.ProMarkClient;

/**
 * The web-service clients connected now, by session id.
 */
public class ClientRegistry {

	private static final ClientRegistry INSTANCE = new ClientRegistry();

	private final Map<String, ProMarkClient> clients = new ConcurrentHashMap<String, ProMarkClient>();

	public static ClientRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * The client of the session; null for an unknown or null session id.
	 */
	public ProMarkClient getClient(String sessionId) {
		// The null check is needed because ConcurrentHashMap.get throws on a null key.
		return sessionId == null ? null : clients.get(sessionId);
	}

	public void register(String sessionId, ProMarkClient client) {
		clients.put(sessionId, client);
	}
}
