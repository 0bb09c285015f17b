package com.lanvofen.jmaf.charts;

import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;

/**
 * Forwards every change of the plot's color property to the owner, so the header text follows the
 * plot color.
 */
final class InvalidLayerObject$MyPlotColorListener
	implements LivePropertyListener
{

	InvalidLayerObject$MyPlotColorListener(InvalidLayerObject invalidlayerobject)
	{
		super();
		owner = invalidlayerobject;
	}

	public final void onPropertyChanged(LiveProperty liveproperty)
	{
		InvalidLayerObject invalidlayerobject;
		(invalidlayerobject = owner).refreshHeaderColor();
	}

	private InvalidLayerObject owner;
}
