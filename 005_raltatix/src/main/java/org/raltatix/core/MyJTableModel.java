/*
 * Keeps only non-null cell values, in a map keyed by row and column, so any cell never set reads
 * as null. The row and column counts are fixed at construction. Setting null removes the entry and
 * fires a cell update only if a value was actually removed. Every column starts editable, and
 * editability is switched per column rather than per cell.
 */
package org.raltatix.core;

import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

/**
 * A table model that supports sparsely populated cells.
 * 
 */
public class MyJTableModel extends AbstractTableModel {
	private int rows_;
	private final String[] colNames_;
	private final boolean[] isEditableColumn_;
	/**
	 * A missing key means an empty cell, so the map grows only with filled cells; getValueAt does
	 * no bounds check, and a row past rows_ just yields null.
	 */
	private HashMap cellMap_ = new HashMap();

	public MyJTableModel(int rows, String[] colNames) {
		colNames_ = colNames;
		isEditableColumn_ = new boolean[colNames.length];
		for (int i = 0; i < isEditableColumn_.length; i++) {
			isEditableColumn_[i] = true;
		}
		rows_ = rows;
	}

	public int getColumnCount() {
		return colNames_.length;
	}

	public int getRowCount() {
		return rows_;
	}

	public Object getValueAt(int row, int col) {
		return cellMap_.get(new CellKey(row, col));
	}

	public void setValueAt(Object value, int row, int col) {
		CellKey key = new CellKey(row, col);
		if (value == null) {
			Object removed = cellMap_.remove(key);
			if (removed != null) {
				fireTableCellUpdated(row, col);
			}
		} else {
			cellMap_.put(key, value);
			fireTableCellUpdated(row, col);
		}
	}

	public String getColumnName(int col) {
		return colNames_[col];
	}

	public boolean isCellEditable(int row, int col) {
		return isEditableColumn(col);
	}

	public void setEditableColumn(int col, boolean isEditable) {
		isEditableColumn_[col] = isEditable;
	}

	public boolean isEditableColumn(int col) {
		return isEditableColumn_[col];
	}

	private static class CellKey {
		private final int row_;
		private final int col_;

		public CellKey(int row, int col) {
			row_ = row;
			col_ = col;
		}

		public int getRow() {
			return row_;
		}

		public int getCol() {
			return col_;
		}

		public boolean equals(Object o) {
			if (o == this) {
				return true;
			} else if (o == null) {
				return false;
			} else if (!(o instanceof CellKey)) {
				return false;
			} else {
				CellKey cellKey = (CellKey)o;
				return cellKey.getRow() == getRow() && cellKey.getCol() == getCol();
			}
		}

		public int hashCode() {
			// Keys such as (1,2) and (2,1) both hash to 3; equals still tells them apart by
			// comparing both fields.
			return getRow() ^ getCol();
		}
	}
}
