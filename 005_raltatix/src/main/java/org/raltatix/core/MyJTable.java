package org.raltatix.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Implements a multi-colum JTable which has a row header as the first column of the table e.g.
 * <table>
 * <tr><td>Row Header</td><td>Column 1</td><td>Column 2</td><td>Column 3</td></tr>  
 * <tr><td>Row 1</td><td></td><td></td><td></td></tr>  
 * <tr><td>Row 2</td><td></td><td></td><td></td></tr>  
 * <tr><td>Row 3</td><td></td><td></td><td></td></tr>  
 * </table>
 * 
 */
public class MyJTable extends JPanel {
	/**
	 * These colours and borders are shared with the MainTable renderers.
	 */
	protected static final Color SELECTED_BACKGROUND_COLOUR = new Color(198, 227, 244);
	protected static final Color SELECTED_FOREGROUND_COLOUR = Color.BLACK;
	protected static final Color NON_EDITABLE_BACKGROUND_COLOUR = new Color(233, 231, 167);
	protected static final Border SELECTED_BORDER = BorderFactory.createLineBorder(Color.BLACK, 1);
	protected static final Border NON_SELECTED_BORDER = BorderFactory.createEmptyBorder();
	private MainTable mainTable_;
	
	/**
	 * Creates a multi-column JTable with row header  where the row header name is the row count  e.g.
	 * <table>
	 * <tr><td>1</td><td></td><td></td><td></td></tr>  
	 * <tr><td>2</td><td></td><td></td><td></td></tr>  
	 * <tr><td>3</td><td></td><td></td><td></td></tr>  
	 * </table>
	 * 
	 * @param rowCount  the row count
	 * @param colCount  the column count
	 */
	public MyJTable(int rowCount, int colCount) {
		// Default headers run from "1" to colCount; for example, 3 columns give 1, 2, 3.
		String[] colNames = new String[colCount];
		for (int i = 0; i < colCount; i++) {
			colNames[i] = String.valueOf(i+1);
		}
		initTable(rowCount, colNames, true);
	}
	
	/**
	 * Creates a multi-column JTable with row header e.g.
	 * <table>
	 * <tr><td>1</td><td>Column 1</td><td>Column 2</td><td>Column 3</td></tr>  
	 * <tr><td>2</td><td></td><td></td><td></td></tr>  
	 * <tr><td>3</td><td></td><td></td><td></td></tr>  
	 * </table>
	 * 
	 * @param rowCount  the row count
	 * @param colNames  the column names
	 * @param showRowHeaders  whether the row header is shown
	 */
	public MyJTable(int rowCount, String[] colNames, boolean showRowHeaders) {
		initTable(rowCount, colNames, showRowHeaders);
	}

	private void initTable(int rowCount, String[] colNames, boolean showRowHeaders) {
		// Both tables are built before either initTable call, since each one's init takes the
		// other.
		RowHeaderTable rowHeadTable = new RowHeaderTable(rowCount);
		mainTable_ = new MainTable(rowCount, colNames);	
		rowHeadTable.initTable(mainTable_);
		mainTable_.initTable(rowHeadTable);
		
		JScrollPane spRowHeader=new JScrollPane(rowHeadTable);
		JScrollPane spMain=new JScrollPane(mainTable_);
		JLabel uppperRightCorner = new JLabel();
		uppperRightCorner.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.lightGray));
		spMain.setCorner(JScrollPane.UPPER_RIGHT_CORNER, uppperRightCorner);
		spMain.getViewport().setBackground(Color.GRAY);
		spMain.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// Fixed width of 40 pixels. The zero height lets BorderLayout stretch it to the panel
		// height.
		spRowHeader.setPreferredSize(new Dimension(40,0));
		spRowHeader.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		// Both panes always show a horizontal scrollbar, so their viewports have equal height and
		// rows stay aligned. The border frames the row header's bar in the header background
		// colour.
		spRowHeader.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		spRowHeader.getHorizontalScrollBar().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.lightGray), BorderFactory.createMatteBorder(10, 10, 10, 10, rowHeadTable.getTableHeader().getBackground())));
		// After these two calls both panes hold the same vertical scrollbar, so header rows and
		// body scroll together. The row-header pane never displays it.
		spRowHeader.setVerticalScrollBar(spMain.getVerticalScrollBar());
		spRowHeader.setBorder(BorderFactory.createEmptyBorder());
		spMain.setVerticalScrollBar(spRowHeader.getVerticalScrollBar());
		spMain.setBorder(BorderFactory.createEmptyBorder());
		spMain.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Color.lightGray));
		this.setLayout(new BorderLayout());
		this.add(spMain, BorderLayout.CENTER);
		// When hidden, the row header is still built and wired to the main table; it is only left
		// out of the layout.
		if(showRowHeaders)
			this.add(spRowHeader, BorderLayout.WEST);
		this.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
	}
	
	public void setColumnWidth(int col, int width){
		mainTable_.setColumnWidth(col,  width);
	}
	
	public void setRowHeight(int height) {
		mainTable_.setRowHeight(height);
	}
	public void setRowHeight(int row, int height) {
		mainTable_.setRowHeight(row, height);
	}

	public void setAllColumnWidths(int width){
		for (int i = 0; i < this.getColumnCount(); i++) {
			mainTable_.setColumnWidth(i, width);
		}
	}
	
	/**
	 * Set the given column to be rendered using the provided renderer - as defined by the ColumnRenderer interface
	 * @param col   the column number
	 * @param renderer  the renderer to render the column value
	 */
	public void setColumnRendererForColumn(int col, ColumnRenderer renderer) {
		// Renderers are stored per cell, so only the rows that exist now get this one.
		for (int i = 0; i < this.getRowCount(); i++) {
			mainTable_.setColumnRenderer(i, col, renderer);
		}
	}
	
	/**
	 * Set the given cell to be rendered using the provided renderer - as defined by the ColumnRenderer interface
	 * @param row   the row number
	 * @param col   the column number
	 * @param renderer  the renderer to render the cell value
	 */
	public void setColumnRendererForCell(int row, int col, ColumnRenderer renderer) {
		for (int i = 0; i < this.getRowCount(); i++) {
			mainTable_.setColumnRenderer(row, col, renderer);
		}
	}	
	
	/**
	 * Set the given row to be rendered using the provided renderer - as defined by the ColumnRenderer interface
	 * @param row   the row number
	 * @param renderer  the renderer to render the cell values of the row
	 */
	public void setColumnRendererForRow(int row, ColumnRenderer renderer) {
		for (int i = 0; i < this.getColumnCount(); i++) {
			mainTable_.setColumnRenderer(row, i, renderer);
		}
	}

	/**
	 * Set the given range of the column to be rendered using the provided renderer - as defined by the ColumnRenderer interface
	 * @param col   the column number
	 * @param fromRow the row from which the range is to start
	 * @param toRow the row at the end of the range
	 * @param renderer  the renderer to render the column values of the range
	 */
	public void setColumnRendererForColumn(int col, int fromRow, int toRow, ColumnRenderer renderer) {
		// Both ends are inclusive: fromRow 2 and toRow 4 cover rows 2, 3 and 4.
		for (int i = fromRow; i < toRow+1; i++) {
			mainTable_.setColumnRenderer(i, col, renderer);
		}
	}

	/**
	 * Set the given range of the row to be rendered using the provided renderer  - as defined by the ColumnRenderer interface
	 * @param row   the row number
	 * @param fromCol the column from which the range is to start
	 * @param toCol the column at the end of the range
	 * @param renderer the renderer to render the column values of the range
	 */
	public void setColumnRendererForRow(int row, int fromCol, int toCol, ColumnRenderer renderer) {
		// Both ends are inclusive, as with the column range.
		for (int i = fromCol; i < toCol+1; i++) {
			mainTable_.setColumnRenderer(row, i, renderer);
		}
	}
	
	/**
	 * Determine if the value of the given cell represents an error state 
	 * @param row	the row of the cell
	 * @param col	the colunn of the cell
	 * @return true if the cell's value represents an error
	 */
	public boolean isCellInError(int row, int col) {
		// Renders the cell as unselected and checks the label text for INVALID_TOKEN. A cell whose
		// value is null is never in error, since custom renderers are skipped for null and the
		// stock one shows empty text.
		TableCellRenderer tcr = mainTable_.getCellRenderer(row, col);
		Component comp = tcr.getTableCellRendererComponent(mainTable_, mainTable_.getValueAt(row, col), false, false, row, col);
		// A component other than a JLabel counts as not in error.
		if (comp instanceof JLabel) {
			String displayValue = ((JLabel)comp).getText();
			if(ColumnRenderer.INVALID_TOKEN.equals(displayValue)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Set the given cell to be edited using the provided editor - as defined by the TableCellEditor interface
	 * @param row   the row number
	 * @param col   the column number
	 * @param editor  the editor to apply to the cell
	 */
	public void setColumnEditorForCell(int row, int col, TableCellEditor editor) {
		for (int i = 0; i < this.getRowCount(); i++) {
			mainTable_.setColumnEditor(row, col, editor);
		}
		// The table listens to the editor, so stopping or cancelling an edit reaches JTable's
		// editingStopped and editingCanceled.
		editor.addCellEditorListener(mainTable_);
	}
	
	/**
	 * Set the given column to be edited using the provided editor - as defined by the TableCellEditor interface
	 * @param col   the column number
	 * @param editor  the editor to apply to the cells
	 */
	public void setColumnEditorForColumn(int col, TableCellEditor editor) {
		for (int i = 0; i < this.getRowCount(); i++) {
			mainTable_.setColumnEditor(i, col, editor);
		}
		editor.addCellEditorListener(mainTable_);
	}
	
	/**
	 * Set the given range of the column to be edited using the provided editor - as defined by the TableCellEditor interface
	 * @param col   the column number
	 * @param fromRow the row from which the range is to start
	 * @param toRow the row at the end of the range
	 * @param editor  the editor to apply to the cells
	 */
	public void setColumnEditorForColumn(int col, int fromRow, int toRow, TableCellEditor editor) {
		// The range is inclusive, as with the renderer version.
		for (int i = fromRow; i < toRow+1; i++) {
			mainTable_.setColumnEditor(i, col, editor);
		}
		editor.addCellEditorListener(mainTable_);
	}
	
	/**
	 * Set the given row to be edited using the provided editor - as defined by the TableCellEditor interface
	 * @param row   the row number
	 * @param editor  the editor to apply to the cells
	 */
	public void setColumnEditorForRow(int row, TableCellEditor editor) {
		// Covers only the current column count.
		for (int i = 0; i < this.getColumnCount(); i++) {
			mainTable_.setColumnEditor(row, i, editor);
		}
		editor.addCellEditorListener(mainTable_);
	}

	/**
	 * Set the given range of the row to be edited using the provided editor  - as defined by the TableCellEditor interface
	 * @param row   the row number
	 * @param fromCol the column from which the range is to start
	 * @param toCol the column at the end of the range
	 * @param editor the editor to apply to the cells
	 */
	public void setColumnEditorForRow(int row, int fromCol, int toCol, TableCellEditor editor) {
		for (int i = fromCol; i < toCol+1; i++) {
			mainTable_.setColumnEditor(row, i, editor);
		}
		editor.addCellEditorListener(mainTable_);
	}
	
    /**
     * Adds a listener to the list that's notified each time a change
     * to the data model occurs.
     * @param		tableModelListener		the TableModelListener
     * @see			TableModel#addTableModelListener
     */
    public void addTableModelListener(TableModelListener tableModelListener) {
    	mainTable_.getModel().addTableModelListener(tableModelListener);
    }

    /**
     * Removes a listener from the list that's notified each time a change to
     * the data model occurs.
     *
     * @param		tableModelListener		the TableModelListener
	 * @see			TableModel#removeTableModelListener
     */
    public void removeTableModelListener(TableModelListener tableModelListener) {
    	mainTable_.getModel().removeTableModelListener(tableModelListener);
    }


	public String getValueAt(int row, int column) {
		// Values are read back as String; a cleared cell gives null.
		return (String) mainTable_.getValueAt(row, column);
	}

	public void setValueAt(String value, int row, int column) {
		mainTable_.setValueAt(value, row, column);
	}

	public int getRowCount() {
		return mainTable_.getRowCount();
	}

	public int getColumnCount() {
		return mainTable_.getColumnCount();
	}
	
	/**
	 * Writes null through the table without checking isCellEditable.
	 */
	public void clear() {
		int rowCount = getRowCount();
		int colCount = getColumnCount();
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				setValueAt(null, i, j);
			}
		}
	}

	/*
	 * @param column the wanted column number to be editable or not
	 * @param isEditable true, will set the column to be editable; 
	 * 			false, will set the column to be non editable
	 */
	public void setEditableColumn(int column, boolean isEditable){
		// MainTable's constructor installs a MyJTableModel, which this cast relies on.
		MyJTableModel myJTableModel = (MyJTableModel) mainTable_.getModel();
		myJTableModel.setEditableColumn(column, isEditable);
	}
	
	/*
	 * @param column the wanted column to determine if it can be edited
	 * @return boolean, will be true for if the values in the column
	 * 			can be edited, false if otherwise.
	 */
	public boolean isEditableColumn(int column){
		MyJTableModel myJTableModel = (MyJTableModel) mainTable_.getModel();
		return myJTableModel.isEditableColumn(column);
	}
}
