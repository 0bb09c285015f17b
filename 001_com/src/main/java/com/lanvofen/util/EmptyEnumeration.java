/*
 * Stateless enumeration with no elements. One shared INSTANCE serves every caller, since
 * hasMoreElements always returns false and nextElement always throws.
 */
package com.lanvofen.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class EmptyEnumeration implements Enumeration
{
	public static final EmptyEnumeration INSTANCE = new EmptyEnumeration();

	public final boolean hasMoreElements()
	{
		return false;
	}

	public final Object nextElement()
	{
		throw new NoSuchElementException();
	}
}
