/*
 * Builds the editable grid half of a two-table layout whose other half is a row-header table. The
 * constructor installs a MyJTableModel, and initTable must then be called with the row-header
 * table. That call installs header and body renderers, selection listeners that repaint the other
 * component, and keyboard actions that delegate to CopyPasteJTable. Per-cell editors and renderers
 * are stored in maps keyed by a "row_col" string, so lookups rely on view indices matching the
 * indices used when they were registered. Header presses and drags build a separate
 * column-selection list, which both renderers check alongside the normal JTable selection.
 */
package org.raltatix.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * The class representing the main (non-row header) table of the composite table structure.
 * 
 *
 */
public class MainTable extends JTable {
	/**
	 * Created in initTable, so setColumnRenderer needs initTable to have run first.
	 */
	private TableBodyRenderer tableBodyRenderer_;
	/**
	 * Holds the header-driven column selection; getSelColumns and clearSelectedColumns need
	 * initTable to have run.
	 */
	private ColumnMouseListener colMouseListener_; 
	/**
	 * Maps getCellId keys to TableCellEditor instances; a cell with no entry gets a null editor.
	 */
	private HashMap columnEditors_;
	
	protected MainTable(int rowNum, String[] colNames) {
		super(new MyJTableModel(rowNum, colNames));
		columnEditors_ = new HashMap();
		// Enables rectangular cell selection, which copy, cut and delete walk as selected rows by
		// selected columns.
		this.setCellSelectionEnabled(true);
		this.setGridColor(Color.lightGray);
		// With auto-resize off each column keeps its preferred width, so setColumnWidth has a
		// visible effect and wide tables scroll horizontally.
		this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Reordering would make view column indices differ from the ones baked into the row_col
        // keys of editors and renderers.
        getTableHeader().setReorderingAllowed(false);
	}
	
	/**
	 * Must run once after construction, before any renderer, column-selection query or key action
	 * is used.
	 */
	public void initTable(final RowHeaderTable rowHeadTable) {
		Color tableHeaderBackground = rowHeadTable.getTableHeader().getBackground();
		getTableHeader().setDefaultRenderer(new TableHeaderRenderer(this, tableHeaderBackground));
		// Built before setDefaultRenderer so that it captures the stock Object renderer to
		// delegate to, rather than itself.
		tableBodyRenderer_ = new TableBodyRenderer(this, rowHeadTable);
		setDefaultRenderer(Object.class, tableBodyRenderer_);
		addMouseListener(new MouseAdapter(){
			// A press in the body drops any header column selection, so only the regular cell
			// selection stays highlighted.
			public void mousePressed(MouseEvent event){
				clearSelectedColumns();
				getTableHeader().repaint();
			}
		});
		
		colMouseListener_ = new ColumnMouseListener(rowHeadTable, this);
		getTableHeader().addMouseListener(colMouseListener_);
		getTableHeader().addMouseMotionListener(colMouseListener_);
		
		// Column selection changes repaint the header, whose renderer highlights selected columns.
		getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent event){
				if(getTableHeader() != null)
						getTableHeader().repaint();
			}
		});
		// Row selection changes repaint the row-header table so its rows are redrawn with the new
		// selection.
		getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent event){
				if(rowHeadTable != null)
						rowHeadTable.repaint();
			}
		});
	    registerKeyStrokes();
	}
	
	/**
	 * Returns the listener's own list of Integer column indices, not a copy; entries may repeat
	 * after a drag.
	 */
	public ArrayList getSelColumns(){
	    return colMouseListener_.getSelectedColumn();
	}
	
	/**
	 * Repaints the body because TableBodyRenderer colours every cell of a header-selected column.
	 */
	public void clearSelectedColumns(){
	    colMouseListener_.clearColumnSelected();
	    repaint();
	}
	
	private void registerKeyStrokes() {
		KeyStroke copyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		KeyStroke pasteStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		KeyStroke cutStroke = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
		KeyStroke selectStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);		
		KeyStroke deleteStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		// Bindings go in the WHEN_FOCUSED input map, so the shortcuts fire only while this table
		// has focus.
		getInputMap().put(copyStroke, "copyAction");
		getInputMap().put(pasteStroke, "pasteAction");
		getInputMap().put(deleteStroke, "deleteAction");
		getInputMap().put(cutStroke, "cutAction");
		getInputMap().put(selectStroke, "selectAction");
		getActionMap().put("copyAction", new CopyAction(this));
		getActionMap().put("pasteAction", new PasteAction(this));
		getActionMap().put("deleteAction", new DeleteAction(this));
		getActionMap().put("cutAction", new CutAction(this));
		getActionMap().put("selectAction", new SelectAction(this));
	}
	
	public void setColumnWidth(int col, int width){
		getColumnModel().getColumn(col).setPreferredWidth(width);
	}
	
	/**
	 * Overrides JTable's lookup so only explicitly registered cells have an editor; for any other
	 * cell this returns null, and JTable's editCellAt then starts no edit.
	 */
	public TableCellEditor getCellEditor(int row, int column){
		return (TableCellEditor)columnEditors_.get(getCellId(row, column));
	}
	
	public void setColumnEditor(int row, int col, TableCellEditor cr) {
		columnEditors_.put(getCellId(row, col), cr);
	}
	
	public void setColumnRenderer(int row, int col, ColumnRenderer cr) {
		tableBodyRenderer_.setColumnRenderer(row, col, cr);
	}
	
	/**
	 * Joins row and column with an underscore, e.g. row 3, column 12 gives "3_12"; the separator
	 * keeps row 1, column 12 ("1_12") distinct from row 11, column 2 ("11_2").
	 */
	private static String getCellId(int row, int col) {
			return new StringBuffer()
			.append(row)
			.append("_")
			.append(col)
			.toString();
	}
	
	/********************************************************************************/
	/* Inner classes from here...
	/********************************************************************************/
	
	private static class TableHeaderRenderer implements TableCellRenderer {
		private MainTable table_;
		private Color backGroundColor_;
		/**
		 * One label is shared by every header cell; each call resets its background and text
		 * before returning it.
		 */
		private JLabel rowHeaderRenderer_;
		public TableHeaderRenderer(MainTable table, Color backGroundColor) {
			table_ = table;
			backGroundColor_ = backGroundColor;
			rowHeaderRenderer_ = new JLabel();
			rowHeaderRenderer_.setHorizontalAlignment(SwingConstants.CENTER);
			rowHeaderRenderer_.setOpaque(true);
			rowHeaderRenderer_.setBackground(Color.lightGray);
			rowHeaderRenderer_.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.lightGray));
			table.getTableHeader().setBackground(Color.gray);
		}
		/**
		 * Highlights a header when its column is in the table's column selection or in the header
		 * drag list; otherwise it uses the background taken from the row-header table's header.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		    
            for(int i = 0; i < table_.getSelectedColumns().length; i++){
                if(table_.getSelectedColumns()[i] == column){
                    rowHeaderRenderer_.setBackground(MyJTable.SELECTED_BACKGROUND_COLOUR);
		            rowHeaderRenderer_.setText(value.toString());
		            return rowHeaderRenderer_;
                }
            }
            // The list holds Integer objects, and contains compares with equals, so the match is
            // by value.
            if(table_.getSelColumns().contains(new Integer(column))){
                rowHeaderRenderer_.setBackground(MyJTable.SELECTED_BACKGROUND_COLOUR);
                rowHeaderRenderer_.setText(value.toString());
                table_.repaint();
                return rowHeaderRenderer_;
                
            }
            
            rowHeaderRenderer_.setBackground(backGroundColor_);
			rowHeaderRenderer_.setText(value.toString());
			return rowHeaderRenderer_;
		
		}
	}
	
	/**
	 * Delegates to the stock renderer, swaps in a per-cell ColumnRenderer result when one is
	 * registered, then applies selection, editability and default colours.
	 */
	private static class TableBodyRenderer implements TableCellRenderer {
		private HashMap columnRenderers_ ;
		private TableCellRenderer defaultRenderer_; 
		private JTable rowHeaderTable_; 
		private MainTable mainTable_; 
		public TableBodyRenderer(MainTable mainTable, JTable rowHeaderTable) {	
			columnRenderers_ = new HashMap();
			defaultRenderer_ = mainTable.getDefaultRenderer(Object.class);
			rowHeaderTable_ = rowHeaderTable;
			mainTable_ = mainTable;
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The cast holds because the stock Object renderer is a DefaultTableCellRenderer,
			// which extends JLabel.
			JLabel renderer = (JLabel) defaultRenderer_.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			JLabel customRenderer = null;
			
			// Null values skip custom renderers, so such cells show the stock rendering.
			if(value != null) {
				customRenderer = applyColumnRender(getCellId(row, column), value.toString());
				if(customRenderer != null) {
					renderer = customRenderer;
				}
			}
			// A cell counts as selected if JTable selects it or its column is in the header drag
			// list; e.g. after dragging across header column 2, every cell in column 2 takes the
			// selected colours even though isSelected is false.
			if(!isSelected && !mainTable_.getSelColumns().contains(new Integer(column))){
			    // Custom labels keep their own colours when unselected; only stock labels are
			    // reset to white.
			    if(customRenderer == null) {
		            renderer.setBackground(Color.WHITE);
		            renderer.setForeground(table.getForeground());
		        }
				// The non-editable colour overrides both the white default and any custom
				// background.
				if(!table.getModel().isCellEditable(row,column))
						renderer.setBackground(MyJTable.NON_EDITABLE_BACKGROUND_COLOUR);
				renderer.setBorder(MyJTable.NON_SELECTED_BORDER);
				return renderer;
			}
			// Selected colours override any custom renderer's colours.
			renderer.setBackground(MyJTable.SELECTED_BACKGROUND_COLOUR);
			renderer.setForeground(MyJTable.SELECTED_FOREGROUND_COLOUR);
			return renderer;
		}
		
		/**
		 * Returns null when the cell has no registered renderer, which the caller treats as
		 * keeping the stock label.
		 */
		private JLabel applyColumnRender(String cellId, String value) {
			ColumnRenderer cr =(ColumnRenderer) columnRenderers_.get(cellId);
			if(cr != null){
				return cr.render(value);
			}
			return null;
		}
		
		public void setColumnRenderer(int row, int col, ColumnRenderer cr) {
			columnRenderers_.put(getCellId(row, col), cr);
		}
	}
	
	private static class CutAction extends AbstractAction{
		private JTable table_; 
		public CutAction(JTable table){
			table_ = table;
		}
		public void actionPerformed(ActionEvent event){
			//copy the selection before clearing it
			CopyPasteJTable.copy(table_);
			// Every combination of selected rows and columns is cleared, e.g. rows {1,2} and
			// columns {0,3} clear four cells.
			int[]rows = table_.getSelectedRows();
			int[]cols = table_.getSelectedColumns();
			for (int i = 0; i < rows.length; i++){
			    for(int j = 0; j< cols.length; j++){
			        table_.setValueAt(null, rows[i], cols[j]);
			    }
			}
		}
	}
	
	private static class SelectAction extends AbstractAction{
		private JTable table_; 
		public SelectAction(JTable table){
			table_ = table;
		}
		public void actionPerformed(ActionEvent event){
			table_.selectAll();
		}
	}

	private static class DeleteAction extends AbstractAction{
		private JTable table_; 
		public DeleteAction(JTable table){
			table_ = table;
		}
		public void actionPerformed(ActionEvent event){
			int[]rows = table_.getSelectedRows();
			int[]cols = table_.getSelectedColumns();
			for (int i = 0; i < rows.length; i++){
			    for(int j = 0; j< cols.length; j++){
			    	// Only cells the model reports as editable are cleared; the others keep their
			    	// values.
			    	if(table_.getModel().isCellEditable(rows[i],cols[j]))
			    		table_.setValueAt(null, rows[i], cols[j]);
			    }
			}
		}
	}

	
	private static class PasteAction extends AbstractAction{
		private JTable table_;
		public PasteAction(JTable table){
			table_ = table;
		}
		public void actionPerformed(ActionEvent event){
		    // Pasting starts at the lowest selected row and column, since getSelectedRows and
		    // getSelectedColumns return ascending indices.
		    CopyPasteJTable.paste(table_);
		}
	}
	
	private static class CopyAction extends AbstractAction{
		private JTable table_; 
		public CopyAction(JTable table){
			table_ = table;
		}
		public void actionPerformed(ActionEvent event){
			CopyPasteJTable.copy(table_);
		}
	}

	/**
	 * Tracks columns chosen by pressing and dragging over the table header; it is registered as
	 * both mouse and motion listener, and only press and drag carry logic.
	 */
	private static class ColumnMouseListener extends MouseMotionAdapter implements MouseListener{
	    
	    private RowHeaderTable rhTable_;
	    private MainTable mainTable_;
	    private ArrayList columnsSelected_ = new ArrayList();
	    public ColumnMouseListener(RowHeaderTable rhTable, MainTable mainTable){
	        rhTable_ = rhTable; 
	        mainTable_ = mainTable;
	    }
	    
	    /**
	     * A press clears both tables' regular selections and restarts the list with the column
	     * under the pointer.
	     */
	    public void mousePressed(MouseEvent event){
		    columnsSelected_.clear();
		    rhTable_.clearSelection();
			mainTable_.clearSelection();
			columnsSelected_.add(new Integer(mainTable_.columnAtPoint(event.getPoint())));
			mainTable_.repaint();
		    mainTable_.getTableHeader().repaint();
	    }
	    
	    /**
	     * Each drag event appends the column under the pointer, so dragging from column 1 to 3 may
	     * record 1, 1, 2, 2, 3; repeats do not matter because readers only call contains.
	     */
	    public void mouseDragged(MouseEvent event){
	        columnsSelected_.add(new Integer(mainTable_.columnAtPoint(event.getPoint())));
	        mainTable_.repaint();
	    }
	    
	    public void mouseClicked(MouseEvent e){
	    
	    }
	    
	    public void mouseReleased(MouseEvent e){
	    
	    }
	    
	    public void mouseEntered(MouseEvent e){
	    
	    }
	    
	    public void mouseExited(MouseEvent e){
	    
	    }
	 
	    public ArrayList getSelectedColumn(){
	        return columnsSelected_;
	    }
	    
	    /**
	     * Called through MainTable.clearSelectedColumns when the table body is pressed.
	     */
	    public void clearColumnSelected(){
	        columnsSelected_.clear();
	    }
	}

}
