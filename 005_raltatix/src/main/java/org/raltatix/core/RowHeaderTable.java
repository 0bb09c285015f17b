/*
 * A one-column table that shows 1-based row numbers beside a main table and drives that table's
 * row selection. The constructor only builds the number model; initTable must then be called with
 * the main table to add the renderers, listeners and key bindings. Pressing a number, or any
 * change to this table's selection, selects whole rows in the main table, and the cell renderer
 * reads the main table's selection to highlight numbers. The keyboard actions work on the main
 * table: copy and paste go through CopyPasteJTable, while delete and cut blank the rows selected
 * here.
 */
package org.raltatix.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class RowHeaderTable extends JTable {

	protected RowHeaderTable(int rowCount) {
		// The row count is fixed here, and every listener below treats header row i as main-table
		// row i.
		setModel(createModelForRowHeader(rowCount));
		setGridColor(Color.lightGray);
		getTableHeader().setResizingAllowed(false);
	}

	protected void initTable(final MainTable mainTable) {
		// Render as a gray, regular column header
		final JLabel rowHeaderLbl = new JLabel("  ");
		// One shared label is returned for every header cell; the matte border draws only its
		// bottom and right edges.
		rowHeaderLbl.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.lightGray));

		getTableHeader().setDefaultRenderer(new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				return (rowHeaderLbl);
			}
		});

		// The header font is reused so that the row numbers match the column header text.
		final Font tf = getTableHeader().getFont();

		// Render as gray row header numbers
		final JLabel rowLbl = new JLabel();
		rowLbl.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Color.lightGray));
		rowLbl.setHorizontalAlignment(JLabel.CENTER);
		rowLbl.setOpaque(true);
		rowLbl.setFont(tf);

		// Highlight the numbers of the rows selected in the main table
		setDefaultRenderer(Object.class,
				new TableCellRenderer() {
					public Component getTableCellRendererComponent(JTable table, Object value,
							boolean isSelected, boolean hasFocus, int row, int column) {
						// Each cell scans the main table's selected rows; for example, with rows 2
						// and 5 selected, rendering row 5 matches on the second pass and gets the
						// selected background.
						for (int i = 0; i < mainTable.getSelectedRows().length; i++) {
							if (mainTable.getSelectedRows()[i] == row) {
								rowLbl.setBackground(MyJTable.SELECTED_BACKGROUND_COLOUR);
								// The value is the model's string, so row 0 shows "1".
								rowLbl.setText(value.toString());
								return (rowLbl);
							}
						}
						rowLbl.setBackground(getTableHeader().getBackground());
						rowLbl.setForeground(Color.BLACK);
						rowLbl.setText(value.toString());
						return (rowLbl);
					}
				});

		// Clicking a row header selects that whole row in the main table
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				// Clearing first makes a press replace any earlier selection with the single
				// pressed row.
				mainTable.clearSelection();
				mainTable.clearSelectedColumns();
				int row = rowAtPoint(event.getPoint());
				mainTable.getSelectionModel().addSelectionInterval(row, row);
				// Adding to this table's own selection model fires the listener below, which
				// mirrors the selection into the main table again as full rows.
				getSelectionModel().addSelectionInterval(row, row);
				// Repainting the main table's header redraws it after its column selection was
				// cleared.
				mainTable.getTableHeader().repaint();
			}
		});

		// Mirror the row header selection as full-row selection in the main table
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent event) {
				if (mainTable != null) {
					int[] rows = getSelectedRows();
					// The main selection is rebuilt from scratch; for example, header rows {1,3}
					// become main rows 1 and 3, and then every column is selected so both rows
					// show as fully selected.
					mainTable.getSelectionModel().clearSelection();
					for (int i = 0; i < rows.length; i++) {
						mainTable.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
					}
					mainTable.getColumnModel().getSelectionModel().setSelectionInterval(0,
							mainTable.getColumnCount() - 1);
				}
			}
		});

		// Bind some actions to key events.
		KeyStroke copyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C,
				InputEvent.CTRL_DOWN_MASK);
		KeyStroke pasteStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V,
				InputEvent.CTRL_DOWN_MASK);
		KeyStroke cutStroke = KeyStroke.getKeyStroke(KeyEvent.VK_X,
				InputEvent.CTRL_DOWN_MASK);
		KeyStroke selectStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A,
				InputEvent.CTRL_DOWN_MASK);
		KeyStroke deleteStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		// getInputMap() returns the map used while this table has focus, so these shortcuts act
		// only when the row header has focus.
		getInputMap().put(copyStroke, "copyAction");
		getInputMap().put(pasteStroke, "pasteAction");
		getInputMap().put(deleteStroke, "deleteAction");
		getInputMap().put(cutStroke, "cutAction");
		getInputMap().put(selectStroke, "selectAction");
		getActionMap().put("copyAction", new CopyAction(this, mainTable));
		getActionMap().put("pasteAction", new PasteAction(this, mainTable));
		getActionMap().put("deleteAction", new DeleteAction(this, mainTable));
		getActionMap().put("cutAction", new CutAction(this, mainTable));
		getActionMap().put("selectAction", new SelectAction(this, mainTable));
	}

	private AbstractTableModel createModelForRowHeader(final int rowCount) {
		return new AbstractTableModel() {
			// The blank title is never shown, because the header renderer installed in initTable
			// always returns its own label.
			public String getColumnName(int row) {
				return " ";
			}

			public int getRowCount() {
				return rowCount;
			}

			public int getColumnCount() {
				return 1;
			}

			public Object getValueAt(int row, int col) {
				// Numbers are computed from the index, so no per-row data is stored; row 4 shows
				// "5".
				return (String.valueOf(row + 1));
			}
		};
	}

	// Actions bound to the keyboard shortcuts
	private static class SelectAction extends AbstractAction {

		private javax.swing.JTable table_;
		private javax.swing.JTable mainTable_;

		public SelectAction(javax.swing.JTable table, javax.swing.JTable mainTable) {
			table_ = table;
			mainTable_ = mainTable;
		}

		public void actionPerformed(java.awt.event.ActionEvent event) {
			// selectAll on the header also fires its selection listener, which selects every main
			// row across all columns.
			table_.selectAll();
			mainTable_.selectAll();
		}
	}

	private static class DeleteAction extends AbstractAction {

		private javax.swing.JTable table_;
		private javax.swing.JTable mainTable_;

		public DeleteAction(javax.swing.JTable table, javax.swing.JTable mainTable) {
			table_ = table;
			mainTable_ = mainTable;
		}

		public void actionPerformed(java.awt.event.ActionEvent event) {
			// Every column of each header-selected row is set to null; with MyJTableModel each
			// null removes the stored entry and fires an update.
			int[] rows = table_.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < mainTable_.getColumnCount(); j++) {
					mainTable_.setValueAt(null, rows[i], j);
				}
			}
		}
	}

	private static class PasteAction extends AbstractAction {

		private javax.swing.JTable table_;
		private javax.swing.JTable mainTable_;

		public PasteAction(javax.swing.JTable table, javax.swing.JTable mainTable) {
			table_ = table;
			mainTable_ = mainTable;
		}

		public void actionPerformed(java.awt.event.ActionEvent event) {
			// Paste goes into the main table through CopyPasteJTable, whatever the header
			// selection is.
			org.raltatix.core.CopyPasteJTable.paste(mainTable_);
		}
	}

	private static class CutAction extends AbstractAction {

		private javax.swing.JTable table_;
		private javax.swing.JTable mainTable_;

		public CutAction(javax.swing.JTable table, javax.swing.JTable mainTable) {
			table_ = table;
			mainTable_ = mainTable;
		}

		public void actionPerformed(java.awt.event.ActionEvent event) {
			// The current main-table selection is copied before the same rows are blanked, column
			// by column, as DeleteAction does.
			org.raltatix.core.CopyPasteJTable.copy(mainTable_);
			int[] rows = table_.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < mainTable_.getColumnCount(); j++) {
					mainTable_.setValueAt(null, rows[i], j);
				}
			}
		}
	}

	/**
	 * Copies the cell selection to the clipboard
	 */
	private static class CopyAction extends AbstractAction {

		private javax.swing.JTable table_;
		private javax.swing.JTable mainTable_;

		public CopyAction(javax.swing.JTable table, javax.swing.JTable mainTable) {
			table_ = table;
			mainTable_ = mainTable;
		}

		public void actionPerformed(java.awt.event.ActionEvent event) {
			// The copy reads from the main table, whose selection the header keeps in step.
			org.raltatix.core.CopyPasteJTable.copy(mainTable_);
		}
	}
}
