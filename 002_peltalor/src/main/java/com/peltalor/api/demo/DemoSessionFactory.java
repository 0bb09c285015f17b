/*
 * Returns a new DemoSession, loaded from the default markets resource, on every call.
 */
package com.peltalor.api.demo;

import com.peltalor.api.Session;
import com.peltalor.api.SessionFactory;

/**
 * Makes demo sessions: the session factory of the demo edition (see SessionFactory).
 */
public class DemoSessionFactory extends SessionFactory {

	@Override
	public Session createSession() {
		return new DemoSession();
	}
}
