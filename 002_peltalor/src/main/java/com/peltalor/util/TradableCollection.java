/*
 * Keeps tradables in a list that backs a Swing list model and indexes them by code in a map. add
 * and remove update both structures under the monitor and fire one event for the affected row.
 */
package com.peltalor.util;

import com.peltalor.api.Tradable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;

/**
 * The tradables of an exchange or session, as a list in the order added and by code.
 */
public class TradableCollection extends AbstractListModel {

	private final List<Tradable> tradables = new ArrayList<Tradable>();
	private final Map<String, Tradable> byCode = new HashMap<String, Tradable>();

	/**
	 * A tradable already present is not added twice.
	 */
	public synchronized void add(Tradable tradable) {
		// Presence is judged by Tradable's equals.
		if (tradables.contains(tradable)) {
			return;
		}
		tradables.add(tradable);
		// A later tradable with the same code replaces the earlier one in the index, though both
		// stay in the list.
		byCode.put(tradable.getCode(), tradable);
		fireIntervalAdded(this, tradables.size() - 1, tradables.size() - 1);
	}

	public synchronized void remove(Tradable tradable) {
		int index = tradables.indexOf(tradable);
		if (index >= 0) {
			tradables.remove(index);
			// The code entry is dropped only when it points at this instance, so a newer tradable
			// that took over the code stays findable.
			if (byCode.get(tradable.getCode()) == tradable) {
				byCode.remove(tradable.getCode());
			}
			fireIntervalRemoved(this, index, index);
		}
	}

	/**
	 * The tradable with this code, or null.
	 */
	public synchronized Tradable getTradable(String code) {
		return byCode.get(code);
	}

	@Override
	public synchronized int getSize() {
		return tradables.size();
	}

	@Override
	public synchronized Object getElementAt(int index) {
		return tradables.get(index);
	}
}
