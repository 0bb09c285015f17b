/*
 * Gives a table a dialog look using color settings from LCProperties: no intercell spacing, edit
 * background and grid colors, a custom header renderer, and one shared cell renderer for every
 * column. The header renderer asks the table whether a column sorts ascending or descending. Both
 * answers are false here, and subclasses override them to show sort state. paintComponent
 * reapplies the colors whenever the dark setting has changed since the last paint.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table styled for use in dialogs, following the current light or dark
 * color scheme.
 */
public class DialogTable extends SpanCellTable
{
    private DefaultTableCellRenderer cellRenderer;
    /**
     * The color scheme seen at the last paint or at construction; paintComponent compares it with
     * the current setting to decide whether to refresh the colors.
     */
    private boolean darkMode = LCProperties.getInstance().isDark();
    
    /**
     * The default constructor for this class.
     */
    public DialogTable()
    {
        initAppearance();
    }

    public DialogTable(TableModel model)
    {
        // Set the model.
        setModel(model);
        
        initAppearance();
    }
    
    private void initAppearance()
    {
        LCProperties props = LCProperties.getInstance();

        setIntercellSpacing(new Dimension(0,0));
        setBackground(props.getColor("UI_EDIT_BG"));
        setGridColor(props.getColor("UI_GRID_COLOR"));
        TableHeaderRenderer headerRenderer =
            new TableHeaderRenderer()
            {
                protected final boolean isColumnAscending(int column)
                {
                    return DialogTable.this.isColumnAscending(column);
                }
                protected final boolean isColumnDescending(int column)
                {
                    return DialogTable.this.isColumnDescending(column);
                }
            };
        headerRenderer.setDrawTopLine(false);
        headerRenderer.setUseAlwaysDefaultFont(true);
        getTableHeader().setDefaultRenderer(headerRenderer);
        cellRenderer = new DialogTableCellRenderer();
    }
    
    /**
     * The same renderer is returned whatever the column class, so every cell uses dialog colors
     * and padding.
     */
    public TableCellRenderer getDefaultRenderer(Class columnClass)
    {
        return cellRenderer;
    }

    protected boolean isColumnAscending(int column)
    {
        return false;
    }
    
    protected boolean isColumnDescending(int column)
    {
        return false;
    }
    
    protected void paintComponent(Graphics g)
    {
        LCProperties props = LCProperties.getInstance();
        boolean isDark = props.isDark();
        
        if (isDark != darkMode)
        {
            setBackground(props.getColor("UI_EDIT_BG"));
            setGridColor(props.getColor("UI_GRID_COLOR"));
        }
        darkMode = isDark;

        super.paintComponent(g);
    }
}
