/*
 * Keeps elements sorted as they are added and serves them as a Swing list model, firing one
 * interval event per change. The comparator decides the order, while remove and contains find
 * elements by equals. Every method holds the monitor, and listeners are notified on the calling
 * thread while the monitor is held.
 */
package com.peltalor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List kept in the order of a comparator. An element equal in order to ones already present goes
 * after them.
 */
public class SortedList extends AbstractListModel {

	private final List<Object> elements = new ArrayList<Object>();
	private final Comparator comparator;

	public SortedList(Comparator comparator) {
		this.comparator = comparator;
	}

	@SuppressWarnings("unchecked")
	public synchronized void add(Object element) {
		int index = elements.size();
		// The scan stops at the first element from the end that is not greater than the new one.
		// For [1,3,3,5], adding 3 stops at index 3 and gives [1,3,3,3,5]. Elements that arrive in
		// order cost one comparison each.
		while (index > 0 && comparator.compare(elements.get(index - 1), element) > 0) {
			index--;
		}
		elements.add(index, element);
		fireIntervalAdded(this, index, index);
	}

	public synchronized boolean remove(Object element) {
		// equals, not the comparator, picks the element, and the first equal one is removed.
		int index = elements.indexOf(element);
		if (index < 0) {
			return false;
		}
		elements.remove(index);
		fireIntervalRemoved(this, index, index);
		return true;
	}

	public synchronized boolean contains(Object element) {
		return elements.contains(element);
	}

	public synchronized void clear() {
		int size = elements.size();
		if (size > 0) {
			elements.clear();
			// One event covers rows 0 to size-1; an empty list fires nothing.
			fireIntervalRemoved(this, 0, size - 1);
		}
	}

	public synchronized int size() {
		return elements.size();
	}

	@Override
	public synchronized int getSize() {
		return elements.size();
	}

	@Override
	public synchronized Object getElementAt(int index) {
		return elements.get(index);
	}
}
