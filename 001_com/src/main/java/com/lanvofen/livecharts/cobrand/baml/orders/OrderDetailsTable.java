/*
 * Displays order detail records from its model, formatting every cell through one shared renderer.
 * The header supports sorting and auto-fitting columns. A single left click on a header cell tells
 * the model which column and direction to sort by, and the header renderer reads that sort state
 * back from the model when it paints. A double click on a column edge measures the header and
 * every rendered cell to set that column's width. Cell colors come from the properties on screen,
 * with banded rows, and switch to black, white and light gray when printing with print-friendly
 * colors.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.livecharts.common.LCTableHeader;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/** Table showing order details with sortable, auto-sizing column headers.

*/
public final class OrderDetailsTable extends PrinterFriendlyTable {

    OrdersProperties properties;
    /**
     * This is the same object passed to super, kept with its concrete type for sort state,
     * alignment, records and fields.
     */
    OrderDetailsTableModel model;
    
/** Cell renderer used for every column. */
DefaultTableCellRenderer cellRenderer;

/** Header renderer interface. */
TableHeaderRenderer headerRenderer;

public OrderDetailsTable(OrdersProperties properties, 
        OrderDetailsTableModel mod) {

    super(mod);

    this.properties = properties;
    this.model = mod;

    // header render & header interaction

    headerRenderer = new TableHeaderRenderer() {
        @Override
        public final Component getTableCellRendererComponent
                    (JTable table, Object value, boolean isSelected, 
                                    boolean hasFocus, int row, int column) {

            super.getTableCellRendererComponent
                    (table,value, isSelected, hasFocus, row, column);
    
            setHorizontalAlignment(model.getAlignment(column));
            
            return this;
        }


        @Override
        protected final boolean isColumnAscending(int column) {
            // A column counts as ascending only when it is the model's sort column and the sort is
            // not descending, so every other column reports neither direction.
            return (column == model.getSortColumnIndex() && 
                    !model.isSortDescending());
        }

        @Override
        protected final boolean isColumnDescending(int column) {
            return (column == model.getSortColumnIndex() && 
                    model.isSortDescending());
        }

 
    };

    final LCTableHeader header = new LCTableHeader
            (getColumnModel());
    header.setReorderingAllowed(false);
    header.setCursor(new Cursor(Cursor.HAND_CURSOR));
    header.setDefaultRenderer(headerRenderer);
    header.addMouseListener(new MouseAdapter() {

        @Override
        public final void mouseClicked(MouseEvent me) {

            final Point p = me.getPoint();

            // if we're resizing, don't do anything
            final TableColumn resizeColumn = header.getResizingColumn();

            // A non-null resizing column means the click landed on a column edge, so sorting is
            // skipped and only the double-click fit below can run.
            if (resizeColumn == null) {
                
                if (me.getButton() == MouseEvent.BUTTON1 && 
                        me.getClickCount() == 1 &&
                        !me.isAltDown() && !me.isControlDown()) {
                
                    final int column = columnAtPoint(p);
                    if (column >= 0) {

                        // Clicking the current sort column flips its direction, while a new column
                        // keeps the current direction. If sorted ascending on column 2, clicking 2
                        // gives descending and clicking 4 gives ascending on 4; if sorted
                        // descending, clicking 4 gives descending on 4.
                        final boolean descending = 
                                (column == model.getSortColumnIndex() && 
                                 !model.isSortDescending()) 
                                 || (column != model.getSortColumnIndex() && 
                                      model.isSortDescending());
                                      
                        model.setSortColumn(column, descending);
                        // The repaint makes the header renderer read the new sort state, and
                        // consuming the event keeps other listeners from acting on it.
                        getTableHeader().repaint();

                        me.consume();
                    }

                }

            }

            // double click on a column edge fits the column to its content
            if (resizeColumn != null && me.getButton() == 
                    MouseEvent.BUTTON1 && me.getClickCount() >= 2) {
                final int colIndex = header.indexOfColumn(resizeColumn);

                autoResizeColumn(header, resizeColumn, colIndex);
            }
        }

    });
    setTableHeader(header);


// table cell renderer *********************************************************

    cellRenderer = new DefaultTableCellRenderer() {
        @Override
        public final Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            // The value argument is ignored: the text is formatted from the model's record and
            // field for this cell. Selection and focus are passed as false so the default
            // highlight is not applied; colors are set below instead.
            super.getTableCellRendererComponent(table,
                    BamlStandardActiveFieldFormater.formatField(
                    model.getRecord(row), model.getField(column)),
                    false, false, row, column);
    
            final PrinterFriendlyTable pftable = (PrinterFriendlyTable) table;
            final boolean useMonochrome = pftable.isPrinting() && 
                    pftable.isUsePrintFriendlyColors();
                    
            boolean isOdd = false;
            if (properties.alternateRows) {
                // An alternateFill of zero or less is treated as 1, which avoids dividing by zero.
                // Rows are banded in groups of that size, so with 3, rows 0-2 are plain and rows
                // 3-5 use the alternate color.
                final int fillHeight = (properties.alternateFill <= 0) 
                        ? 1 : properties.alternateFill;
    
                isOdd = (((row/fillHeight) % 2) == 1);
            }
            
            Color foreground;
            Color background;
            
            if (useMonochrome) {
                    
                 foreground = PrintUtils.black;
                 background = (isOdd) ? 
                         PrintUtils.lightGray235 
                         : PrintUtils.white; 
                                    
            } else {
                 foreground = properties.foreground;
                 background = (isOdd) ? 
                         properties.alternateBackground 
                         : properties.background; 
    
                // simply blend in selection color
                if (isSelected) {
                    // Selection mixes the row color half and half with the selected background, so
                    // the band stays visible; in monochrome print mode selection is not shown.
                    background = GuiUtil.blendColors(background, 
                                       properties.selectedBackground, 
                                       0.5f);
                }
                
            }

            setForeground(foreground);
            setBackground(background);

            setToolTipText(model.getFormattedValue(row,column));

            setHorizontalAlignment(model.getAlignment(column));
            setFont(properties.font);

            return this;
        }
    };
    }

    /** Sizes the column to the wider of its header and its widest cell. */
    private void autoResizeColumn(LCTableHeader header,
            TableColumn resizeColumn, int colIndex) {

        int maxCellWidth = 0;
        final TableColumn column = getColumnModel().getColumn(colIndex);
        final int headerWidth = headerRenderer.getTableCellRendererComponent(this,
                column.getHeaderValue(), false, false, 0, colIndex).getPreferredSize().width;

        for (int row = 0; row < getRowCount(); row++) {
            // Each cell goes through the shared renderer, which formats from the model record, so
            // the width measured is that of the displayed text.
            maxCellWidth = Math.max(maxCellWidth,
                    cellRenderer.getTableCellRendererComponent(this, getValueAt(row, colIndex),
                            false, false, row, colIndex).getPreferredSize().width);
        }

        // Only the widest cell gets one extra pixel: a header of 60 and a widest cell of 72 give
        // 73, while a header of 90 and a cell of 72 give 90.
        final int width = Math.max(headerWidth, maxCellWidth + 1);
        header.setResizingColumn(resizeColumn);
        resizeColumn.setWidth(width);
        resizeColumn.setPreferredWidth(width);
    }


    @Override
    public final TableCellRenderer getCellRenderer(
            final int row, final int column) {

        // Every cell, whatever its class or column, uses this one renderer instead of JTable's
        // lookup by column class.
        return cellRenderer;
    }

}
