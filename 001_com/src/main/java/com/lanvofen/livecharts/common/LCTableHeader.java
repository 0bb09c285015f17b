/*
 * Table header that finds the column boundary near a point, finds a column's position by identity,
 * and prints on white when printer-friendly mode is on.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class LCTableHeader extends JTableHeader implements PrinterFriendlyComponent
{
    /**
     * Starts at -1, meaning no column.
     */
    private int hoverColumnIndex = -1;
    
    private boolean printerFriendly = false;
    
    public LCTableHeader()
    {
        this(null);
    }
    
    public LCTableHeader(TableColumnModel cm)
    {
        super(cm);
        
        this.addMouseListener(new MouseAdapter()
        {
            public final void mouseClicked(MouseEvent e){}
            public final void mouseEntered(MouseEvent e){}
            public final void mouseExited(MouseEvent e){}
        });
        this.addMouseMotionListener(new MouseMotionAdapter()
        {
            public final void mouseMoved(MouseEvent e){}
        });
    }
    
    /**
     * Returns the column left of a boundary when the point lies within 3 pixels of a column edge,
     * and null deeper inside a column, outside all columns, or at the first column's leading edge.
     * Left to right, a column 2 spanning x 100 to 199 shrinks to 103 to 196 with midpoint 150: x
     * 101 gives column 1, x 198 column 2, x 150 null. Right to left swaps the two cases.
     */
    final public TableColumn getInsertionColumn(Point point)
    {
        int columnIndex = columnAtPoint(point);
        if (columnIndex == -1) return null;
        
        Rectangle headerRect = getHeaderRect(columnIndex);
        headerRect.grow(-3,0);
        if (headerRect.contains(point)) return null;
        
        int midPoint = headerRect.x + headerRect.width/2;
        int columnIndex2;
        
        if (getComponentOrientation().isLeftToRight())
            columnIndex2 = point.x < midPoint ? columnIndex-1 : columnIndex;
        else
            columnIndex2 = point.x < midPoint ? columnIndex : columnIndex-1;
        
        if (columnIndex2 == -1) return null;
        
        return getColumnModel().getColumn(columnIndex2);
    }
    
    /**
     * Matches by reference rather than equals; -1 when the column is not in the model.
     */
    final public int indexOfColumn(final TableColumn tableColumn)
    {
        final int count = columnModel.getColumnCount();
        for (int i = 0; i < count; i++)
        {
            TableColumn thisColumn =  columnModel.getColumn(i);
            if (thisColumn == tableColumn) return i;
        }
        return -1;
    }
    
    /**
     * Override this function if you want a popup to appear when the header is hovered on
     *
     * @param columnIndex int
     */
    protected JPopupMenu getHoverPopupMenu(int columnIndex)
    {
        return null;
    }
    
    
    /**
     * Get the column index we last hovered
     * @return int
     */
    public int getHoverColumnIndex()
    {
        return hoverColumnIndex;
    }
    
    public void setPrinterFriendly(boolean printerFriendly)
    {
        this.printerFriendly = printerFriendly;
    }
    
    public boolean isPrinterFriendly()
    {
        return printerFriendly;
    }
    
    /**
     * The finally block restores the old background even when printing throws, so the screen
     * colour is unchanged afterwards.
     */
    public void print(Graphics g)
    {
        Color oldBackground = this.getBackground();
        
        if (printerFriendly)
            this.setBackground(PrintUtils.white);
        try
        {
            super.print(g);
        }
        finally
        {
            if (printerFriendly)
                this.setBackground(oldBackground);
        }
    }
    
    
}
