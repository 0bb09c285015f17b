package com.lanvofen.livecharts.ticker;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This ticker item consists of multiple ticker items (i.e. texts, symbols,
 * separators...)
 * 
 */

public class CompositeTickerItem extends TickerItem {

	protected List items = new ArrayList();

	public CompositeTickerItem(TickerPanel tickerPanel) {
		super(tickerPanel);
	}

	public CompositeTickerItem(TickerPanel tickerPanel, String toolTip) {
		super(tickerPanel);
		this.setToolTip(toolTip);
	}

	/**
	 * Returns total width of this item included all sub-items
	 */
	public int getWidth() {
		int width = 0;
		// Iterates over a copy of the list, so sub-items added or cleared during the walk do not
		// disturb it. A hidden composite reports zero width.
		if (visible)
			for (Iterator iter = new ArrayList(items).iterator(); iter
					.hasNext();)
				width += ((TickerItem) iter.next()).getWidth();
		// Measuring clears only this item's own flag. Sub-items keep theirs, so isDirty() may
		// still return true afterwards.
		dirty = false;
		return width;
	}

	public boolean isDirty() {
		if (dirty)
			return true;
		// Dirty if this item or any sub-item is dirty. An empty composite depends only on its own
		// flag.
		for (Iterator iter = new ArrayList(items).iterator(); iter.hasNext();)
			if (((TickerItem) iter.next()).isDirty())
				return true;
		return false;
	}

	/**
	 * Sets the dirty state of this item and of all its sub-items.
	 */
	public void setDirty(boolean dirty) {
		for (Iterator iter = new ArrayList(items).iterator(); iter.hasNext();) {
			TickerItem item = (TickerItem) iter.next();
			item.setDirty(dirty);
		}
		this.dirty = dirty;
	}

	/**
	 * Invalidates all sub-items and marks this item as dirty.
	 */
	public void invalidate() {
		for (Iterator iter = new ArrayList(items).iterator(); iter.hasNext();) {
			TickerItem s = (TickerItem) iter.next();
			s.invalidate();
		}
		dirty = true;
	}

	/**
	 * Adds new item to this ticker item
	 */
	public final void addItem(TickerItem item) {
		items.add(item);
		dirty = true;
	}

	/**
	 * Removes all sub-items
	 */
	public final void clear() {
		items.clear();
		dirty = true;
	}

	/** 
	 * Returns count of all available sub-items
	 */
	public int getItemsSize() {
		return items.size();
	}

	/**
	 * Returns sub-item by it index
	 */
	public TickerItem getItem(int index) {
		return (TickerItem) items.get(index);
	}

	public final void draw(Graphics g, int x, int y, int width, int height) {
		int posX = x, posY = y;
		if (visible) {
			if (highlighted)
				drawFrame(g, posX, posY);
			for (Iterator iter = new ArrayList(items).iterator(); iter
					.hasNext();) {
				TickerItem item = (TickerItem) iter.next();
				item.draw(g, posX, posY, width, height);
				// Sub-items are laid out left to right, each starting where the previous one's
				// width ends. Hidden sub-items report zero width and take no space.
				posX += item.getWidth();
			}
		}
		// Cleared even when hidden, so this item's own flag is reset after every draw call.
		dirty = false;
	}
}
