package com.peltalor.api.demo;

import com.peltalor.api.Session;
import com.peltalor.api.SessionFactory;

/**
 * Makes demo sessions (named by the system property com.peltalor.api.SessionFactory).
 */
public class DemoSessionFactory extends SessionFactory {

	@Override
	public Session createSession() {
		return new DemoSession();
	}
}
