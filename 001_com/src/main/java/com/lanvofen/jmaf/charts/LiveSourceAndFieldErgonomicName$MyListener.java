package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;

/**
 * Turns both a base-name change and a field change into a name-changed event for every registered
 * listener. The event passes the composite name, not the base name.
 */
final class LiveSourceAndFieldErgonomicName$MyListener
	implements ErgonomicNameListener, LivePropertyListener
{

	LiveSourceAndFieldErgonomicName$MyListener(LiveSourceAndFieldErgonomicName liveSourceAndFieldErmagnomicName)
	{
		super();
		owner = liveSourceAndFieldErmagnomicName;
	}

	public final void onErgonomicNameChanged(ErgonomicName ergonomicname)
	{
		// The count is read once, so a listener added during notification is not called this
		// round.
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
