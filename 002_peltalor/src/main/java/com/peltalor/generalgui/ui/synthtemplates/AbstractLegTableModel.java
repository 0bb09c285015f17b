/*
 * Adds two per-column hooks to the Swing table model of a template's legs: an editor and a
 * preferred width. The table that shows the model can query them column by column.
 */
package com.peltalor.generalgui.ui.synthtemplates;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * The table model of the legs of a synthetic strategy template. Each column can bring its own
 * editor and preferred width.
 */
public abstract class AbstractLegTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * The editor of the column; null keeps the table's default editor.
	 */
	public abstract TableCellEditor getCellEditor(int column);

	/**
	 * The preferred width of the column in pixels; 0 or less keeps the default width.
	 */
	public abstract int getColumnWidth(int column);
}
