package com.lanvofen.util;

import com.lanvofen.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A class used to track leaks in the presence of automatic resource cleanup.
 * Objects that might be leaked have this attached if leak tracking
 * is enabled.  finalize() can detect that an object is being destroyed
 * without being disposed.
 */
public class DbgLeakHook
{
	private static final Logger log = Logger.getLogger( DbgLeakHook.class );
	
	public static final DbgLeakHook create (DbgDisposable d)
	{
		return createIfEnabled (d);
	}

	/**
	 * Returns null when leak tracking is off, so callers must null-check before adding
	 * checkpoints.
	 */
	public static final DbgLeakHook createIfEnabled (DbgDisposable d)
	{
		if (Debug.leakTrackingEnabled)
		{
			return new DbgLeakHook (d);
		}
		else
		{
			return null;
		}
	}

	protected DbgLeakHook (DbgDisposable d)
	{
		m_tracked = d;

		// Records the creation stack as the first, unnamed checkpoint.
		addNamedCheckpoint( (String) null );
	}

	private DbgDisposable m_tracked;
	private List m_checkpoints = new ArrayList();

	static
	{
		new ArrayList();
	}

	@Override
	public void finalize()
	{
		// Runs when the hook is garbage-collected. An object still not disposed is logged with
		// every checkpoint's name and stack trace.
		if (!m_tracked.isDisposed())
		{
			DbgLeakHook me = this;

			log.warn ("-------> Leak detected.");
			log.warn ("Object " + me.m_tracked.toString() + " of type " +
							me.m_tracked.getClass().toString());

			int size;

			if ((size = me.m_checkpoints.size()) != 0)
			{
				StringBuilder checkpointsLog =
					new StringBuilder ("A list of checkpoints follows:");

				for (int i = 0; i < size; i++)
				{
					Pair pair = (Pair) me.m_checkpoints.get (i);
					if (pair.getA() != null)
					{
						checkpointsLog.append( (String) pair.getA() );
					}
					
					log.warn(checkpointsLog.toString());
					log.warn("",(Throwable) pair.getB());
				}
			}
		}
	}

	/** Adds an unnamed checkpoint. */
	public final void addCheckpoint()
	{
		addNamedCheckpoint ( (String) null);
	}

	/** Adds a checkpoint with the specified description. */
	public final void addNamedCheckpoint (String inf)
	{
		// The Throwable only captures the caller's stack for later logging; it is never thrown.
		Throwable t = new Throwable();

		t.fillInStackTrace();

		m_checkpoints.add (new Pair (inf, t));
	}
}
