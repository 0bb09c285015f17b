/*
 * Global switches and logging helpers for runtime checks. configure reads three flags from session
 * properties, and copyFlags mirrors them into the alias fields. The assert and require methods
 * only log an error carrying a new exception while their flag is on; they do not throw.
 * logUnwrapped strips wrapper exceptions before logging.
 */
package com.lanvofen.util;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.InvocationTargetException;

public abstract class Debug
{
	public static final void assertTrue (boolean value)
	{
		if (assertsEnabled)
		{
			if (!value)
			{
				log.error ("Assert failed.",new AssertFailed());
			}
		}
	}

	public static final void requireTrue (boolean value)
	{
		if (parametersChecked)
		{
			if (!value)
			{
				log.error("Bad Parameters",new IllegalArgumentException());
			}
		}
	}

	/**
	 * The message reads like "12 not in [0, 10]" for val 12 and max 10.
	 */
	public static final void requireInRange (int val, int min, int max)
	{
		if (parametersChecked)
		{
			if (val < 0 || val > max)
			{
				String elaboration =
					val + " not in [" + 0 + ", " + (max) + "]";

				log.error("Bad Parameters",new IllegalArgumentException (elaboration));
			}
		}
	}

	public static final void requireTrueWithMessage (boolean value,
			String message)
	{
		if (parametersChecked)
		{
			if (!value)
			{
				log.error("Bad Parameters",new IllegalArgumentException (message));
			}
		}
	}

	// Other names the callers use for the checks above.

	public static final void ifAssertsEnabled (boolean value) { assertTrue (value); }
	public static final void check (boolean value) { assertTrue (value); }
	public static final void ifParametersChecked (boolean value) { requireTrue (value); }
	public static final void printException (Throwable t) { logUnwrapped (t); }

	public static final void logStackTrace()
	{
		// The guard means the throwaway exception is built only when debug logging is on.
		if ( log.isDebugEnabled() )
		{
			log.debug("", new Exception ("Stack Trace"));
		}
	}

	public static final void logInfo( String s )
	{
		log.info( s );
	}

	public static final void logUnwrapped( Throwable t )
	{
		Throwable inner = t;

		// Loops because wrappers can nest, e.g. a PackagedException inside an
		// InvocationTargetException. It stops at the first throwable that is neither.
		while ((inner instanceof InvocationTargetException)
		|| (inner instanceof PackagedException))
		{
			if (inner instanceof InvocationTargetException)
			{
				inner = ((InvocationTargetException) inner)
				.getTargetException();
			}
			else
				if (inner instanceof PackagedException)
				{
					inner = ((PackagedException) inner).getContainedThrowable();
				}
		}

		log.error("",inner);
	}

	public static void configure (LCSessionProperties properties)
	{
		// The containsKey check leaves a flag at its current value when its key is absent.
		if ( properties.containsKey("debug.on") )
		{
			assertsEnabled =
				properties.getBoolean("debug.on", assertsEnabled);
		}

		if ( properties.containsKey("debug.parameters") )
		{
			parametersChecked =
				properties.getBoolean("debug.parameters", parametersChecked);
		}

		if ( properties.containsKey("debug.leaks") )
		{
			leakTrackingEnabled =
				properties.getBoolean("debug.leaks", leakTrackingEnabled);
		}
		// Must run after the three flags change so the aliases match. Assigning the public flags
		// directly does not update the aliases.
		copyFlags();
	}

	/** The flag aliases follow the three flags that configure sets. */
	private static void copyFlags ()
	{
		ASSERTS = ENABLED = enabled = assertionsEnabled = assertionEnabled = assertionsChecked = assertsEnabled;
		CHECKS = checksEnabled = PARAMETERS_CHECKED = requireEnabled = parametersChecked;
		leakTracking = LEAK_CHECKS = leakTrackingEnabled;
	}

	/**
	 * All off by default, so the checks do nothing until configure turns them on.
	 */
	public static boolean assertsEnabled = false;
	public static boolean parametersChecked = false;
	public static boolean leakTrackingEnabled = false;
	public static boolean ASSERTS, ENABLED, enabled, assertionsEnabled, assertionEnabled, assertionsChecked;
	public static boolean CHECKS, checksEnabled, PARAMETERS_CHECKED, requireEnabled;
	public static boolean leakTracking, LEAK_CHECKS;
	
	private static final Logger log = Logger.getLogger(Debug.class);
}
