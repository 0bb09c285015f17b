/*
 * Collects Disposable objects and disposes them together, then forgets them. Null or unregistered
 * arguments are checked only while Debug.parametersChecked is on.
 */
package com.lanvofen.util;

/** Implements helper class for disposing objects that need resource cleanup. */
public final class AutoDisposer
{
	public final void add (Disposable d)
	{
		if (Debug.parametersChecked)
		{
			Debug.requireTrue (d != null);
		}

		disposables.addElement (d);
	}

	public final void remove (Disposable d)
	{
		if (Debug.parametersChecked)
		{
			Debug.requireTrue (d != null);
			Debug.requireTrue (disposables.contains (d));
		}

		disposables.removeElement (d);
	}

	public final void disposeAll()
	{
		for (int i = 0; i < disposables.size(); i++)
		{
			Disposable d = (Disposable) disposables.elementAt (i);
			d.dispose();
		}
		// Clearing after the loop keeps a later disposeAll from disposing the same objects again.
		disposables.removeAllElements();
	}

	private FastVector disposables = new FastVector();
}
