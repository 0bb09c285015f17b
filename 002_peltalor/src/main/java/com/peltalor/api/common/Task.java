/*
 * A unit of work with a single entry point, runInBackground, which the session invokes away from
 * the caller.
 */
package com.peltalor.api.common;

/**
 * Work a session runs off the caller's thread, one task after another.
 */
public interface Task {

	void runInBackground();
}
