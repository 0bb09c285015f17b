/*
 * Wraps a throwable in a RuntimeException, keeping it both as the cause and in its own field that
 * getContainedThrowable returns.
 */
package com.lanvofen.util;

/**
 * An unchecked wrapper that carries a checked (or any) throwable through code that cannot declare
 * it. Debug.logUnwrapped and ConvenientAppletBase unwrap it again with getContainedThrowable.
 */
public class PackagedException extends RuntimeException
{
	private final Throwable containedThrowable;

	public PackagedException(Throwable t)
	{
		super(t);
		containedThrowable = t;
	}

	/** Returns t itself when it already is a PackagedException, so wrappers do not pile up. */
	public static PackagedException wrap(Throwable t)
	{
		// Example: wrap(wrap(e)) gives one wrapper whose contained throwable is e.
		return (t instanceof PackagedException) ? (PackagedException) t : new PackagedException(t);
	}

	public final Throwable getContainedThrowable()
	{
		return containedThrowable;
	}
}
