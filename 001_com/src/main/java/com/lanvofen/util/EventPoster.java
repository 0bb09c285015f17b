/*
 * Sends a Runnable to the AWT event thread, either through EventQueue.invokeLater or through the
 * shared instance's own queue, depending on JVMProperties.useInvokeLater. Both public methods
 * behave the same way.
 */
package com.lanvofen.util;

import java.awt.EventQueue;

public final class EventPoster extends EventPosterImplementation
{
	public static void postToEventQueue (Runnable r)
	{
		if ( JVMProperties.useInvokeLater )
		{
			EventQueue.invokeLater( r );
		}
		else
		{
			instance.post( r );
		}
	}

	public static void postRunnable (Runnable r)
	{
		if ( JVMProperties.useInvokeLater )
		{
			EventQueue.invokeLater( r );
		}
		else
		{
			instance.post( r );
		}
	}

	private static final EventPoster instance = new EventPoster();

	/**
	 * Locking on this makes additions from posting threads and removals on the event thread
	 * mutually exclusive.
	 */
	@Override
	protected final void enqueue (Runnable runnable)
	{
		synchronized (this)
		{
			super.enqueue (runnable);
		}
	}

	@Override
	protected final Runnable getNextRunnable()
	{
		synchronized (this)
		{
			return super.getNextRunnable();
		}
	}
}
