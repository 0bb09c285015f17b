/*
 * Keeps its parts in order and listens to each of them with one shared listener. An index in the
 * whole list is the index in a part plus the sizes of all parts before it. Sizes are summed afresh
 * on every call rather than cached, so a part can change at any time and this list learns of it
 * only through that part's events.
 */
package com.peltalor.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * One list made of other lists, one after the other. Changes in a part are passed on at the
 * part's place in the whole.
 */
public class ListModelImpl extends AbstractListModel {

	private final List<ListModel> parts = new ArrayList<ListModel>();

	private final ListDataListener partListener = new ListDataListener() {
		@Override
		public void intervalAdded(ListDataEvent e) {
			int offset = offsetOf((ListModel) e.getSource());
			fireIntervalAdded(ListModelImpl.this, offset + e.getIndex0(), offset + e.getIndex1());
		}

		@Override
		public void intervalRemoved(ListDataEvent e) {
			int offset = offsetOf((ListModel) e.getSource());
			fireIntervalRemoved(ListModelImpl.this, offset + e.getIndex0(), offset + e.getIndex1());
		}

		@Override
		public void contentsChanged(ListDataEvent e) {
			ListModel part = (ListModel) e.getSource();
			int offset = offsetOf(part);
			if (e.getIndex0() < 0) {
				// A negative index means a change of unknown extent in the part, so the part's
				// whole current range is reported; for an empty part that is just offset to
				// offset.
				fireContentsChanged(ListModelImpl.this, offset, offset + Math.max(0, part.getSize() - 1));
			} else {
				fireContentsChanged(ListModelImpl.this, offset + e.getIndex0(), offset + e.getIndex1());
			}
		}
	};

	public ListModelImpl() {
	}

	public ListModelImpl(ListModel[] models) {
		for (ListModel m : models) {
			add(m);
		}
	}

	/**
	 * Appends a list at the end.
	 */
	public synchronized void add(ListModel part) {
		int offset = getSize();
		parts.add(part);
		part.addListDataListener(partListener);
		// An empty part adds no indices, so no event is fired for it.
		if (part.getSize() > 0) {
			fireIntervalAdded(this, offset, offset + part.getSize() - 1);
		}
	}

	@Override
	public synchronized int getSize() {
		int size = 0;
		for (ListModel part : parts) {
			size += part.getSize();
		}
		return size;
	}

	@Override
	public synchronized Object getElementAt(int index) {
		// E.g. with parts of sizes 3 and 2, index 4 skips the first part (4 - 3 = 1) and returns
		// element 1 of the second.
		int i = index;
		for (ListModel part : parts) {
			if (i < part.getSize()) {
				return part.getElementAt(i);
			}
			i -= part.getSize();
		}
		throw new IndexOutOfBoundsException("index " + index + ", size " + getSize());
	}

	private synchronized int offsetOf(ListModel part) {
		int offset = 0;
		for (ListModel p : parts) {
			if (p == part) {
				return offset;
			}
			offset += p.getSize();
		}
		return offset;
	}
}
