package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders dialog table cells in the current scheme's colors, or black on white while a
 * printer-friendly table prints with print-friendly colors.
 */
public class DialogTableCellRenderer extends DefaultTableCellRenderer
{
    private EmptyBorder cellBorder = new EmptyBorder(0, 2, 0, 2);
    
    /**
     * Configures this renderer for the given cell.
     *
     * @param table  the <code>JTable</code>.
     * @param value  the value of the cell to be rendered.
     * @param isSelected  is the cell selected.
     * @param hasFocus  ignored; cells are always rendered as not focused.
     * @param row  the row index of the cell being drawn.
     * @param column  the column index of the cell being drawn.
     *
     * @return this renderer.
     */
    public Component getTableCellRendererComponent
        (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // hasFocus is passed as false so the focused-cell look never appears.
        super.getTableCellRendererComponent
            (table, value, isSelected, false, row, column);

        boolean    printing = false;
        
        if (table instanceof PrinterFriendlyTable)
        {
            PrinterFriendlyTable pft = (PrinterFriendlyTable)table;
            printing = pft.isPrinting() && pft.isUsePrintFriendlyColors();
        }
        
        if (printing)
        {
            setBackground(PrintUtils.white);
            setForeground(PrintUtils.black);
        }
        else
        {
            LCProperties props = LCProperties.getInstance();

            if (isSelected)
            {
                setBackground(props.getColor("UI_SELECT_BG"));
                setForeground(props.getColor("UI_SELECT_FG"));
            }
            else
            {
                setBackground(props.getColor("UI_EDIT_BG"));
                setForeground(props.getColor("UI_FG"));
            }
        }
                        
        // The border must be set after the super call, because that call assigns its own border
        // every time. The result is 2 pixels of padding left and right.
        setBorder(cellBorder);
        
        return this;
    }    
}
