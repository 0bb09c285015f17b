/*
 * Keeps the session it was made for and adds no members to SyntheticOrderManager.
 */
package com.peltalor.api.prism;

import com.peltalor.api.Session;

/**
 * The synthetic order manager of a prism manager: the prism orders of one session.
 */
public class PrismOrderManager implements SyntheticOrderManager {

	private final Session session;

	public PrismOrderManager(Session session) {
		this.session = session;
	}
}
