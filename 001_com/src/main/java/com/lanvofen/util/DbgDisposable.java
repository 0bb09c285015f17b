package com.lanvofen.util;

/** A disposable to be used along with DbgLeakHook for leak tracking. */
public interface DbgDisposable
{
	/**
	 * Polled by DbgLeakHook.finalize(); false there is reported as a leak.
	 */
	public boolean isDisposed();
}
