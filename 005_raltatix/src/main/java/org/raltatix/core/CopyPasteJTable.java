package org.raltatix.core;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.StringTokenizer;

import javax.swing.JTable;

/**
 * Helper class to allow easy copying and pasting of cell values, using the keyboard shortcuts of ctrl+c, ctrl+v. 
 * It does this by transferring to and from the system clipboard
 *
 */
public class CopyPasteJTable {
	/**
	 * One system clipboard, shared by every table that uses these static methods.
	 */
	private static Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	private static CopyPasteJTable copyPaste = new CopyPasteJTable();

	/**
	 * Method responsible for pasting what is in the clipboard to a specific
	 * region of the table - tries to paste the entire contents of the clipboard,
	 * starting at the first selected cell; cells that are not editable are
	 * skipped. Requires a selection.
	 * 
	 * @param table
	 */
	public static void paste(JTable table) {
		// With an empty selection, rows[0] throws inside the try below, so nothing is pasted and
		// only a trace is printed.
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();

		try {
			// Clipboard content without a text flavour also ends in the catch and leaves the table
			// untouched.
			String clipboardString = (String) clipboard.getContents(copyPaste).getTransferData(
					DataFlavor.stringFlavor);
			//splitting the text on the clipboard on row demarkation of new line;
			StringTokenizer st1 = new StringTokenizer(clipboardString, "\n", true);
			int copiedRows = 0;
			String prevRowToken = null;
			while (st1.hasMoreTokens()) {
				String rowString = st1.nextToken();
				if (rowString.equals("\n")) {
					// A newline at the start, or right after another newline, is an empty row. A
					// newline after text only ends a row that is counted below. For example,
					// "a\n\nb" puts a in the first row and b two rows down.
					if (prevRowToken == null || prevRowToken.equals("\n")) {
						copiedRows++;
					}
					prevRowToken = rowString;
					continue;
				}
				//splitting the row on tab demarkation;
				StringTokenizer st2 = new StringTokenizer(rowString, "\t", true);
				int copiedCols = 0;
				String prevColToken = null;
				while (st2.hasMoreTokens()) {
					String colString = st2.nextToken();
					if (colString.equals("\t")) {
						// Tabs follow the same rule: "a\t\tb" puts b two columns to the right of
						// a.
						if (prevColToken == null || prevColToken.equals("\t")) {
							copiedCols++;
						}
						prevColToken = colString;
						continue;
					}
					setValueOnTable(table, colString, rows[0] + copiedRows, cols[0] + copiedCols);
					prevColToken = colString;
					copiedCols++;
				}
				prevRowToken = rowString;
				copiedRows++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Method responsible for transferring the contents of the selection to the
	 * clipboard;
	 * @param table
	 */
	public static void copy(JTable table) {
		StringBuffer sbf = new StringBuffer();
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();

		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < cols.length; j++) {
				// Each row is tab-separated and newline-terminated, which is the format paste
				// reads. Null cells become empty fields, so later columns keep their positions.
				if (table.isCellSelected(rows[i],cols[j])) {
					Object datum = table.getValueAt(rows[i], cols[j]);
					sbf.append(datum == null ? "" : datum);
					if (j < cols.length - 1) sbf.append("\t");
					else sbf.append("\n");
				}
			}
		}
		StringSelection ss = new StringSelection(sbf.toString());
		clipboard.setContents(ss, ss);

	}

	/**
	 * Non-editable cells are skipped, but the paste offsets still advance past them.
	 */
	private final static void setValueOnTable(JTable table, String data, int row, int col) {
		if (table.isCellEditable(row, col)) table.setValueAt(data, row, col);
	}
}
