/*
 * Holds a UTC offset in minutes that setOffset can change, notifying TimeZoneOffsetListeners.
 * Status comes from SimpleStatusSource, and clone and dispose count references.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

/**
 * @see {@link TimeZoneOffset}
 * 
 */
public final class SimpleTimeZoneOffset extends SimpleStatusSource implements TimeZoneOffset, DbgDisposable {

	private int offsetMinutes;
	private int refCount = 1;
	private FastVector listeners = new FastVector();
	private boolean offsetSet;

	public SimpleTimeZoneOffset(final int offsetMinutes) {
		this(offsetMinutes, 0);
	}

	public SimpleTimeZoneOffset(final int offsetMinutes, final int status) {
		// The status argument only selects the description; the stored status code stays 0.
		super(0, SimpleStatusSource.getDescriptionFor(status));
		DbgLeakHook.createIfEnabled(this);

		offsetSet = false;
		this.offsetMinutes = offsetMinutes;
	}

	public final int getOffsetFromUTCInMinutes() {
		return offsetMinutes;
	}

	public final void addTimeZoneOffsetListener(TimeZoneOffsetListener l) {
		if (Debug.assertsEnabled) {
			Debug.ifAssertsEnabled(refCount > 0);
		}
		listeners.append(l);
	}

	public final void removeTimeZoneOffsetListener(TimeZoneOffsetListener l) {
		if (Debug.assertsEnabled) {
			Debug.ifAssertsEnabled(refCount > 0);
			Debug.ifAssertsEnabled(listeners.containsItem(l));
		}

		listeners.removeItem(l);
	}

	@Override
	public final Object clone() {
		if (Debug.assertsEnabled) {
			Debug.ifAssertsEnabled(refCount > 0);
		}

		++refCount;
		return this;
	}

	public final void dispose() {
		if (Debug.assertsEnabled) {
			Debug.ifAssertsEnabled(refCount > 0);
		}
		--refCount;
		// At zero references, enabled assertions require every listener to have been removed.
		if (refCount == 0 && Debug.assertsEnabled) {
			Debug.ifAssertsEnabled(listeners.isEmpty());
		}
	}

	public final boolean isDisposed() {
		if (refCount == 0) {
			return true;
		}
		return false;
	}

	public final void setOffset(final int offsetMinutes) {
		// The first call always notifies, even with the constructor's value. Built with 60,
		// setOffset(60) notifies once, and a second setOffset(60) returns early.
		if (offsetSet && this.offsetMinutes == offsetMinutes) {
			return;
		}
		offsetSet = true;
		this.offsetMinutes = offsetMinutes;
		for (int i = 0, size = listeners.itemCount(); i < size; ++i) {
			TimeZoneOffsetListener l = (TimeZoneOffsetListener) listeners.get(i);
			l.onTimeZoneOffsetChanged(this);
		}
	}
}
