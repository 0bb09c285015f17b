/*
 * Shows the leg rows of an AbstractLegTableModel in a JTable whose per-column editors and
 * preferred widths come from the model. The constructor applies them once the superclass has built
 * columns from the model. It also adds a renderer for account cells and sets the row height from
 * the shared font line height.
 */
package com.peltalor.generalgui.ui.synthtemplates;

import com.peltalor.api.TraderAccount;
import com.peltalor.util.font.FontUtils;

import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class LegTable extends JTable
{
    public static final String COPYRIGHT = "Copyright (c) Acme Trading Software 2000-2006";

    private static final long serialVersionUID = -1L;

    private final AbstractLegTableModel legTableModel;

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
    
    /**
     * Shared by every LegTable; a null cell value shows the resource text for no account, and any
     * other value renders as usual.
     */
    private static TableCellRenderer accountRenderer = new DefaultTableCellRenderer()
	{
		@Override
		protected void setValue(Object value)
		{
			if ( value == null )
			{
				super.setValue(bundle.getString("StrategyTableNoAccount"));
			}
			else
				super.setValue(value);
		}
	};

    public LegTable(AbstractLegTableModel model)
    {
        // super(model) builds the column model that assignCellEditors and applyColumnWidths walk,
        // so the settings reach only the columns that exist at this point.
        super(model);
        legTableModel = model;

        assignCellEditors();
        registerRenderers();
        applyColumnWidths();
        // Adds five pixels of padding above the font's line height.
        setRowHeight(FontUtils.getLineHeight() + 5);
    }

    private void assignCellEditors()
    {
        int numColumns = getColumnModel().getColumnCount();

        for (int columnNum = 0; columnNum < numColumns; columnNum++)
        {
            TableCellEditor editor = legTableModel.getCellEditor(columnNum);

            // A null editor leaves the column on the table's default editor for its class.
            if (editor != null)
            {
                getColumnModel().getColumn(columnNum).setCellEditor(editor);
            }
        }
    }

    private void registerRenderers()
    {
		// Applies to any column whose model class is TraderAccount, since default renderers are
		// chosen by column class.
		setDefaultRenderer(TraderAccount.class, accountRenderer);
    }

    private void applyColumnWidths()
    {
        int numColumns = getColumnModel().getColumnCount();

        for (int columnNum = 0; columnNum < numColumns; columnNum++)
        {
            int columnWidth = legTableModel.getColumnWidth(columnNum);

            // A zero or negative width leaves the column's default preferred width.
            if (columnWidth > 0)
            {
                getColumnModel().getColumn(columnNum).setPreferredWidth(columnWidth);
            }
        }
    }
}
