/*
 * Has one method, dispose, with no result and no declared exceptions.
 */
package com.peltalor.util;

/**
 * An object holding listeners, timers or other resources that must be released when it is no
 * longer used.
 */
public interface Disposable {

	void dispose();
}
