/*
 * Two hooks, start then stop, that a session calls on each component.
 */
package com.peltalor.api.japi;

/**
 * A part of a session that listens while the session is logged in: started at login, stopped at
 * close.
 */
public interface LifecycleComponent {

	void start();

	void stop();
}
