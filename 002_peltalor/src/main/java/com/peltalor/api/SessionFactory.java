package com.peltalor.api;

import com.peltalor.util.Settings;

/**
 * Makes sessions.
 * <p>
 * The factory is the class named by the system property {@value #FACTORY_PROPERTY}; without it,
 * sessions are instances of {@value #DEFAULT_SESSION_CLASS}, live when the setting "live" is
 * "true".
 */
public abstract class SessionFactory {

	public static final String FACTORY_PROPERTY = "com.peltalor.api.SessionFactory";
	public static final String DEFAULT_SESSION_CLASS = "com.peltalor.api.japi.JSession";

	private static SessionFactory instance;

	public abstract Session createSession();

	public static synchronized SessionFactory getInstance() {
		if (instance == null) {
			String className = System.getProperty(FACTORY_PROPERTY);
			if (className == null || className.trim().isEmpty()) {
				instance = new DefaultSessionFactory();
			} else {
				try {
					instance = Class.forName(className.trim()).asSubclass(SessionFactory.class)
							.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException | ClassCastException e) {
					throw new IllegalStateException("Cannot create session factory " + className, e);
				}
			}
		}
		return instance;
	}

	private static final class DefaultSessionFactory extends SessionFactory {

		@Override
		public Session createSession() {
			boolean live = "true".equalsIgnoreCase(Settings.get("live", "false"));
			try {
				return Class.forName(DEFAULT_SESSION_CLASS).asSubclass(Session.class)
						.getConstructor(boolean.class).newInstance(Boolean.valueOf(live));
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new IllegalStateException("Cannot create a session of " + DEFAULT_SESSION_CLASS, e);
			}
		}
	}
}
