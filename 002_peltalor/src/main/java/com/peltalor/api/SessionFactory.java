/*
 * Picks one process-wide session factory and caches it: the demo factory loaded by reflection in
 * the demo edition, otherwise a private default factory that builds sessions reflectively through
 * a boolean constructor. getInstance is synchronized, so concurrent first calls create only one
 * factory.
 */
package com.peltalor.api;

import com.peltalor.util.Settings;
import com.peltalor.util.config.Config;

/**
 * Makes sessions.
 * <p>
 * In the demo edition ({@link Config#isDemo()}) the factory is {@value #DEMO_FACTORY_CLASS}, whose
 * sessions trade in the demo matching engine; otherwise sessions are instances of
 * {@value #DEFAULT_SESSION_CLASS}, live when the setting "live" is "true".
 */
public abstract class SessionFactory {

	public static final String DEMO_FACTORY_CLASS = "com.peltalor.api.demo.DemoSessionFactory";
	public static final String DEFAULT_SESSION_CLASS = "com.peltalor.api.japi.JSession";

	private static SessionFactory instance;

	public abstract Session createSession();

	public static synchronized SessionFactory getInstance() {
		// The edition is checked only on the first call; a later change to Config.isDemo does not
		// replace the cached factory.
		if (instance == null) {
			if (!Config.isDemo()) {
				instance = new DefaultSessionFactory();
			} else {
				try {
					instance = Class.forName(DEMO_FACTORY_CLASS).asSubclass(SessionFactory.class)
							.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException | ClassCastException e) {
					throw new IllegalStateException("Cannot create session factory " + DEMO_FACTORY_CLASS, e);
				}
			}
		}
		return instance;
	}

	private static final class DefaultSessionFactory extends SessionFactory {

		@Override
		public Session createSession() {
			// Any value other than "true" in any letter case, and a missing setting, gives false.
			boolean live = "true".equalsIgnoreCase(Settings.get("live", "false"));
			try {
				// getConstructor needs a public constructor taking a primitive boolean; reflection
				// unboxes the Boolean argument.
				return Class.forName(DEFAULT_SESSION_CLASS).asSubclass(Session.class)
						.getConstructor(boolean.class).newInstance(Boolean.valueOf(live));
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new IllegalStateException("Cannot create a session of " + DEFAULT_SESSION_CLASS, e);
			}
		}
	}
}
