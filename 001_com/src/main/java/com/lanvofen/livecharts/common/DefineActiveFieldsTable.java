/*
 * Edits a two-dimensional grid of ActiveField values in place through a table that selects one
 * cell at a time. The table model reads cell values and dimensions straight from the shared
 * fieldGrid array, so writes made by the Delete/Backspace handler and by editingStopped appear on
 * the next repaint. Editing starts on a double click and uses a combo box that offers only the
 * fields not already placed elsewhere in the grid. The edit is committed when the selection moves
 * to another cell.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class DefineActiveFieldsTable extends DialogTable
{
    /**
     * The caller's array, stored by reference, so every edit made here changes it directly; a null
     * element marks an empty cell.
     */
    ActiveField[][] fieldGrid;
    
    // Public Constructors ------------------------------------------------------

    public DefineActiveFieldsTable(ActiveField[][] fieldGrid)
    {
        this.fieldGrid = fieldGrid;

        // Together with cell selection, only one cell is
        // selected at a time, and the delete and edit code relies on that.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellSelectionEnabled(true);
        // The model keeps no data of its own and every read goes to fieldGrid, so after changing
        // an element only a cell-updated event is needed to redraw it.
        setModel
        (
            new DefaultTableModel()
            {
                @Override
                public final Object getValueAt(int y, int x)
                {
                    return DefineActiveFieldsTable.this.fieldGrid[y][x];
                }
                @Override
                public final boolean isCellEditable(int y, int x)
                {
                    return true;
                }
                @Override
                public final int getRowCount()
                {
                    return DefineActiveFieldsTable.this.fieldGrid.length;
                }
                @Override
                public final int getColumnCount()
                {
                    // The column count is taken from row 0, so every row is expected to have that
                    // length; an empty grid yields zero rows and zero columns.
                    if (DefineActiveFieldsTable.this.fieldGrid.length > 0) return DefineActiveFieldsTable.this.fieldGrid[0].length;
                    else return 0;
                }
            }
        );
        
        // Add delete support.
        addKeyListener
        (
            new KeyAdapter()
            {
                @Override
                public final void keyPressed(KeyEvent e)
                {
                    int keyCode = e.getKeyCode();

                    if (keyCode == KeyEvent.VK_DELETE ||
                        keyCode == KeyEvent.VK_BACK_SPACE)
                    {
                        // Find the place in the grid that was selected.
                        int selY = getSelectedRow();
                        int selX = getSelectedColumn();
                        
                        // Both indexes are -1 when nothing is selected, and the key is then
                        // ignored.
                        if (selY >= 0 && selX >= 0)
                        {
                            // Remove the value.
                            DefineActiveFieldsTable.this.fieldGrid[selY][selX] = null;
                            ((DefaultTableModel)getModel()).fireTableCellUpdated(selY, selX);
                        }
                    }
                }
            }
        );        
        addFocusListener
        (
            new FocusAdapter()
            {
                public final void focusLost(FocusEvent e)
                {
                    // Clearing the selection on focus loss removes the highlighted cell once the
                    // table is no longer the active component.
                    DefineActiveFieldsTable.this.clearSelection();
                }
            }
        );        
    }    
    
    /**
     * Commits the editor's value into fieldGrid. The row, column and value are read before
     * super.editingStopped, because JTable's version removes the editor, which resets the editing
     * row and column to -1 and sets cellEditor to null. A non-null value that is not an
     * ActiveField leaves the cell unchanged.
     */
    public final void editingStopped(ChangeEvent e)
    {
        // Find the cell in the grid that is being edited.
        int selY = getEditingRow();
        int selX = getEditingColumn();

        if (selY >= 0 && selX >= 0)
        {
            Object valueObj = cellEditor.getCellEditorValue();
            
            if (valueObj == null || valueObj instanceof ActiveField)
            {
                fieldGrid[selY][selX] = (ActiveField)valueObj;
            }
        }
        
        super.editingStopped(e);
        // Uses the indexes captured above, because the editing position is no longer available
        // once super has returned.
        selectAndScrollTo(selY, selX, true);
    }
    // Public methods -----------------------------------------------------------    
   
    public final TableCellEditor getCellEditor(int selectedRow, int selectedColumn)
    {
        // Builds a new combo-box editor for each edit. Fields placed in any other cell are removed
        // from the available list, but the field in the cell being edited stays so the user can
        // keep it. For example, with A at (0,0) and B at (0,1), editing (0,1) offers every field
        // except A. Removal relies on ActiveField equality.
        List<ActiveField> fieldList = StandardActiveFields.getAvailableFieldsAsList();
        
        // Iterate through the currently used fields.
        for (int y = 0; y < fieldGrid.length; y++)
        {
            for (int x = 0; x < fieldGrid[y].length; x++)
            {
                if (fieldGrid[y][x] != null &&
                    (y != selectedRow || x != selectedColumn))
                {
                    // Remove those fields from the list of possible fields to choose.
                    fieldList.remove(fieldGrid[y][x]);
                }
            }
        }
        
        // Sort the list.
        Collections.sort
        (
            fieldList, 
            new Comparator()
            {
                public final int compare(Object zero, Object one)
                {
                    ActiveField field0 = (ActiveField)zero;
                    ActiveField field1 = (ActiveField)one;
        
                    // Orders the choices by display name using String.compareTo, which is
                    // case-sensitive.
                    return field0.getDisplayName().compareTo(field1.getDisplayName());
                }
            }
        );
                
        LCComboBox fieldComboBox = new LCComboBox();
        
        fieldComboBox.addItems(fieldList);
        
        return new DefaultCellEditor(fieldComboBox);
    }
        
    /**
     * Fixes every column at exactly width pixels; setting the minimum and maximum to the same
     * value stops both user resizing and auto-resize from changing it.
     */
    public final void setPreferedColumnWidth(int width)
    {
        TableColumnModel tcm = getColumnModel();
        
        for (int x = 0; x < tcm.getColumnCount(); x++)
        {
            TableColumn tc = tcm.getColumn(x);
            
            tc.setPreferredWidth(width);
            tc.setMinWidth(width);     
            tc.setMaxWidth(width);
        }
    }
    
    public final boolean editCellAt(int row, int column, EventObject e)
    {
        if (e instanceof MouseEvent)
        {
            MouseEvent me = (MouseEvent)e;
            
            // A single click only selects the cell. Editing begins on a double click or through
            // non-mouse events such as typing, which go to the base class.
            if (me.getClickCount() == 1)
            {
                return false;
            }
        }
        
        return super.editCellAt(row, column, e);
    }        
    
    //	Process the KeyBoard bindings
    protected final boolean processKeyBinding
        (KeyStroke ks, KeyEvent e, int condition, boolean pressed)

    {
        // When no edit is active, Backspace (with any modifiers) and Delete without modifiers
        // return false without reaching JTable's bindings, so they don't start an edit in the
        // cell; the key listener added in the constructor clears the cell instead. All other keys,
        // and every key during an edit, get JTable's normal handling.
        boolean retValue;	// return value of processKeyBinding of the base class
        int keyCode = e.getKeyCode();
        int modifiers = ks.getModifiers();
        
        // If the user is already editing then let the base class handle it.
        if (isEditing() == true)
        {
            retValue = super.processKeyBinding(ks, e, condition, pressed);
            return retValue;
        }
        
        // Only intercept Backspace and unmodified Delete.
        if (keyCode != KeyEvent.VK_BACK_SPACE &&
            (keyCode != KeyEvent.VK_DELETE ||
             modifiers != 0))
        {
            // For the ENTER key & general characters, allow the
            // base class of processKeyBinding to handle the keyStroke.
            retValue = super.processKeyBinding(ks, e, condition, pressed);
            return retValue;
        }
        
        return false;
    }    
   
    public final void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend)
    {
        // Stops an active edit before the selection moves to a different cell; this routes through
        // editingStopped and writes the value into fieldGrid. Clicking the cell already being
        // edited leaves the edit running.
        if (isEditing() && 
            cellEditor != null &&
            (rowIndex != getSelectedRow() || columnIndex != getSelectedColumn()))
        {
            cellEditor.stopCellEditing();
        }
        
        super.changeSelection(rowIndex, columnIndex, toggle, extend);
    } 
}
