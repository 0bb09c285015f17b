/*
 * Holds a reflector tool's settings, fixed once in the constructor, plus one switch that can
 * change later. Only that switch fires a property change, carrying its old and new values, to the
 * observers ObservableModel keeps.
 */
package com.peltalor.tools.reflector;

import com.peltalor.util.ObservableModel;

/**
 * The settings of a reflector (ladder) tool that its models read: the inside market style, how
 * dragged orders are amended, how many rows the ladder shows, and whether DOM control is on (a
 * change fires ENABLE_DOM_CONTROL_PROPERTY_CHANGE).
 */
public class RflrTool extends ObservableModel {

	public static final String ENABLE_DOM_CONTROL_PROPERTY_CHANGE = "ENABLE_DOM_CONTROL_PROPERTY_CHANGE";

	/** Amend modes: newest orders changed first, or the change shared out over the orders. */
	public static final int AMEND_LIFO = 1, AMEND_SPLIT = 3;

	private final InsideMarketStyle marketStyle;
	private final int amendMode;
	private final int visibleRows;
	private boolean domControlEnabled;

	public RflrTool(InsideMarketStyle marketStyle, int amendMode, int visibleRows) {
		this.marketStyle = marketStyle;
		this.amendMode = amendMode;
		this.visibleRows = visibleRows;
	}

	public InsideMarketStyle getMarketStyle() {
		return marketStyle;
	}

	public int getAmendMode() {
		return amendMode;
	}

	public int getVisibleRows() {
		return visibleRows;
	}

	public boolean isDomControlEnabled() {
		return domControlEnabled;
	}

	public void setDomControlEnabled(boolean enabled) {
		boolean old = domControlEnabled;
		domControlEnabled = enabled;
		// The old value is read before the assignment, so listeners get both.
		firePropertyChange(ENABLE_DOM_CONTROL_PROPERTY_CHANGE, Boolean.valueOf(old), Boolean.valueOf(enabled));
	}
}
