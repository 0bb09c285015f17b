/*
 * Contract for objects that release the resources they hold when dispose is called.
 */
package com.lanvofen.util;

public interface Disposable
{
	public abstract void dispose();
}
