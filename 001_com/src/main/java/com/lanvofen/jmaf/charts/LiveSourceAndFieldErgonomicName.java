/*
 * Builds a display name from a base ergonomic name and the field currently held in a LiveProperty.
 * Changes to either the base name or the property are passed on to this object's own listeners,
 * with this object as the changed name. The base name is owned here: the instance is reference
 * counted, and the last dispose unhooks from both sources and disposes the base name.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;

public final class LiveSourceAndFieldErgonomicName extends CompositeStatus
	implements ErgonomicName, DbgDisposable
{

	public LiveSourceAndFieldErgonomicName(ErgonomicName ergonomicname, TimeSeriesField timeseriesfield, LiveProperty liveproperty)
	{
		listener = new MyListener(this);
		refCount = 1;
		listeners = new FastVector();
		leakHook = DbgLeakHook.create(this);
		baseName = ergonomicname;
		defaultField = timeseriesfield;
		fieldProperty = liveproperty;
		baseName.addErgonomicNameListener(listener);
		fieldProperty.addListener(listener);
		// Registers as a status listener on the base name, so the composite status receives its
		// status events.
		baseName.addStatusListener(this);
	}

	public final String getShortName()
	{
		TimeSeriesField timeseriesfield = (TimeSeriesField)fieldProperty.get();
		String s = baseName.getShortName();
		// Compared by identity. With base "ABC" and a non-default field named "volume", the result
		// is "ABC.volume"; with the default field it is just "ABC".
		if(timeseriesfield == defaultField)
			return s;
		else
			return s + "." + timeseriesfield.getName();
	}

	public final String getLongName()
	{
		TimeSeriesField timeseriesfield = (TimeSeriesField)fieldProperty.get();
		String s = baseName.getLongName();
		if(timeseriesfield == defaultField)
			return s;
		else
			return s + "." + timeseriesfield.getName();
	}

	public final void addErgonomicNameListener(ErgonomicNameListener ergonomicnamelistener)
	{
		// The null check runs only when parameter checking is switched on in Debug.
		if(Debug.parametersChecked)
			Debug.requireTrue(ergonomicnamelistener != null);
		listeners.addItem(ergonomicnamelistener);
	}

	public final void removeErgonomicNameListener(ErgonomicNameListener ergonomicnamelistener)
	{
		if(Debug.parametersChecked)
			Debug.requireTrue(ergonomicnamelistener != null);
		listeners.removeItem(ergonomicnamelistener);
	}

	// Reference counted: a clone shares this instance.
	public final Object clone()
	{
		if(Debug.assertsEnabled)
			Debug.assertTrue(refCount > 0);
		if(Debug.leakTrackingEnabled)
			leakHook.addCheckpoint();
		refCount++;
		return this;
	}

	public final void dispose()
	{
		if(Debug.assertsEnabled)
			Debug.assertTrue(refCount > 0);
		if(Debug.leakTrackingEnabled)
			leakHook.addCheckpoint();
		refCount--;
		if(refCount == 0)
		{
			// Every name listener must be removed before the last reference is disposed.
			if(Debug.assertsEnabled)
				Debug.assertTrue(listeners.isEmpty());
			fieldProperty.removeListener(listener);
			baseName.removeErgonomicNameListener(listener);
			baseName.removeStatusListener(this);
			// The base name passed to the constructor is disposed here, so callers give up their
			// reference to it when they construct this object.
			baseName.dispose();
		}
	}

	public final boolean isDisposed()
	{
		boolean flag;
		if(refCount == 0)
			flag = true;
		else
			flag = false;
		return flag;
	}

	private ErgonomicName baseName;
	private LiveProperty fieldProperty;
	private TimeSeriesField defaultField;
	private MyListener listener;
	private int refCount;
	FastVector listeners;
	private DbgLeakHook leakHook;

	static final class MyListener
		implements ErgonomicNameListener, LivePropertyListener
	{

		MyListener(LiveSourceAndFieldErgonomicName liveSourceAndFieldErmagnomicName)
		{
			super();
			owner = liveSourceAndFieldErmagnomicName;
		}

		/**
		 * Both callbacks do the same thing: they notify every registered listener with the owning
		 * name, because either source changing alters the combined text.
		 */
		public final void onErgonomicNameChanged(ErgonomicName ergonomicname)
		{
			int count = owner.listeners.itemCount();
			for(int i = 0; i < count; i++)
				((ErgonomicNameListener)owner.listeners.get(i)).onErgonomicNameChanged(owner);

		}

		public final void onPropertyChanged(LiveProperty liveproperty)
		{
			int count = owner.listeners.itemCount();
			for(int i = 0; i < count; i++)
				((ErgonomicNameListener)owner.listeners.get(i)).onErgonomicNameChanged(owner);

		}

		private LiveSourceAndFieldErgonomicName owner;
	}
}
