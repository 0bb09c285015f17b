/*
 * Holds the list model being shown and one listener that turns its interval events into table
 * events at the same indices, so rows and list indices stay aligned. Subclasses supply the columns
 * and cell values. setModel swaps the list, and dispose detaches the listener while the list stays
 * the source of the row count.
 */
package com.peltalor.util;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table with one row per element of a list model (tradables, fills, log entries ...). Changes of
 * the list are passed on as row events.
 */
public abstract class BaseTradableTableModel extends AbstractTableModel implements Disposable {

	private ListModel model;

	private final ListDataListener listListener = new ListDataListener() {
		@Override
		public void intervalAdded(ListDataEvent e) {
			fireTableRowsInserted(e.getIndex0(), e.getIndex1());
		}

		@Override
		public void intervalRemoved(ListDataEvent e) {
			fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
		}

		@Override
		public void contentsChanged(ListDataEvent e) {
			// A negative index marks a change of unknown extent, so the whole table is redrawn.
			if (e.getIndex0() < 0) {
				fireTableDataChanged();
			} else {
				fireTableRowsUpdated(e.getIndex0(), e.getIndex1());
			}
		}
	};

	protected BaseTradableTableModel(ListModel model) {
		setModel(model);
	}

	public ListModel getModel() {
		return model;
	}

	/**
	 * Follows the new list instead of the old one and redraws all rows.
	 */
	public void setModel(ListModel newModel) {
		if (model != null) {
			model.removeListDataListener(listListener);
		}
		model = newModel;
		if (model != null) {
			model.addListDataListener(listListener);
		}
		// Fired even when the same list is set again, so views ask again for every row.
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return model == null ? 0 : model.getSize();
	}

	/**
	 * Stops following the list.
	 */
	@Override
	public void dispose() {
		if (model != null) {
			model.removeListDataListener(listListener);
		}
	}
}
