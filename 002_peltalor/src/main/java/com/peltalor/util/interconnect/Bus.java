/*
 * Keeps one list of identifier and listener registrations behind a shared instance and delivers
 * each post by walking that list. The list is copied on every change, so a post never locks, and a
 * change made by a listener does not affect the post in progress.
 */
package com.peltalor.util.interconnect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * In-process event bus: listeners register for an identifier and get every value posted under it,
 * on the posting thread, in registration order. A listener may remove itself while it is called.
 */
public class Bus {

	public interface Listener {
		void grab(Object identifier, Object value);
	}

	private static final Logger logger = Logger.getLogger(Bus.class);
	private static final Bus INSTANCE = new Bus();

	private static final class Registration {
		final Object identifier;
		final Listener listener;

		Registration(Object identifier, Listener listener) {
			this.identifier = identifier;
			this.listener = listener;
		}
	}

	/**
	 * A post iterates a snapshot, so a listener removed during it still gets that post if it comes
	 * later in the list, and one added during it does not.
	 */
	private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

	public static Bus getInstance() {
		return INSTANCE;
	}

	public void addListener(Object identifier, Listener listener) {
		// Adding a listener twice for an identifier makes it get each post twice.
		registrations.add(new Registration(identifier, listener));
	}

	/**
	 * Removes the listener from every identifier it was registered for.
	 */
	public void removeListener(Listener listener) {
		for (Registration r : registrations) {
			if (r.listener == listener) {
				// Registration has no equals of its own, so exactly this registration is removed.
				registrations.remove(r);
			}
		}
	}

	public void post(Object identifier) {
		post(identifier, null);
	}

	/**
	 * A listener that throws is logged; the others are still called.
	 */
	public void post(Object identifier, Object value) {
		for (Registration r : registrations) {
			// Matching calls equals on the registered identifier, which must therefore not be
			// null.
			if (r.identifier.equals(identifier)) {
				try {
					r.listener.grab(identifier, value);
				} catch (RuntimeException e) {
					logger.error("Bus listener failed for " + identifier, e);
				}
			}
		}
	}
}
