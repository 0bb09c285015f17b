package org.raltatix.core;

/**
 * This class helps determine whether MyJTable is in a valid state.
 * 
 */
public class MyJTableValidator {
	private MyJTableValidator() {
	}

	public static class TableCell {
		public final int row;
		public final int col;

		public TableCell(int row, int col) {
			this.row = row;
			this.col = col;
		}
	}

	/**
	 * Scans rows top-down and columns left to right, and returns null when no cell is in error.
	 */
	public static TableCell getFirstInvalidTableCell(MyJTable pt) {
		for (int i = 0; i < pt.getRowCount(); i++) {
			for (int j = 0; j < pt.getColumnCount(); j++) {
				if (pt.isCellInError(i, j)) {
					return new TableCell(i, j);
				}
			}
		}
		return null;
	}

	/**
	 * Iterate over the rows of the table top-down. Return the index of the
	 * first row that is incomplete, or -1 if there is none. A row is
	 * incomplete if it contains both null and non-null cells.
	 */
	public static int getFirstIncompleteRow(MyJTable pt) {
		// Only null counts as blank here, so an empty string counts as filled.
		for (int i = 0; i < pt.getRowCount(); i++) {
			boolean hasNull = false;
			boolean hasNonNull = false;
			for (int j = 0; j < pt.getColumnCount(); j++) {
				Object value = pt.getValueAt(i, j);
				hasNull |= (value == null);
				hasNonNull |= (value != null);
				if (hasNull && hasNonNull) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Checks only the listed columns, and counts "" as blank like null. For example, {"a", ""}
	 * makes a row incomplete, while {"", null} does not.
	 */
	public static int getFirstIncompleteRow(MyJTable pt, int[] cols) {
		for (int i = 0; i < pt.getRowCount(); i++) {
			boolean hasNull = false;
			boolean hasNonNull = false;
			for (int j = 0; j < cols.length; j++) {
				Object value = pt.getValueAt(i, cols[j]);
				hasNull |= (value == null) || "".equals(value);
				hasNonNull |= (value != null) && !"".equals(value);
				if (hasNull && hasNonNull) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * An empty row is a row whose cells are all blank.
	 */
	public static boolean isEmptyRow(MyJTable pt, int row) {
		for (int j = 0; j < pt.getColumnCount(); j++) {
			Object value = pt.getValueAt(row, j);
			if (value != null && !"".equals(value)) {
				return false;
			}
		}
		return true;
	}
}
