/*
 * Places a flat array of hot list items over a fixed grid, filled column by column, with index =
 * column * rowCount + row. The grid size is set once in the constructor. setData replaces the
 * items, recomputes hasDecimals and fires a full data change. Grid cells past the end of the
 * array, or every cell when the array is null, return null as if empty. The cell renderer reads
 * hasDecimals to decide whether to format values to two decimal places.
 */
package com.lanvofen.livecharts.quotehotlist;

import com.lanvofen.livecharts.hotlists.data.HotList;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;

import javax.swing.table.AbstractTableModel;

public final class HotListModel extends AbstractTableModel
{
    /**
     * Null until setData is called with an array, and again after setData(null).
     */
    private HotList.Item[] items;
    /**
     * True when at least one non-empty value contains a '.' after whitespace is removed; the
     * renderer then formats every value.
     */
    boolean hasDecimals;

    private int rowCount = 0;
    private int columnCount = 0;

    public HotListModel(int rowCount, int columnCount)
    {
        // Both counts must be positive, because rowCount is used as a divisor in toCoords.
        Debug.requireTrueWithMessage(rowCount > 0, "row count can not be <= 0");
        Debug.requireTrueWithMessage(columnCount > 0, "column count can not be <= 0");

        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }

    public void setData(HotList.Item[] items)
    {
        this.items = items;
        this.hasDecimals = false;

        if (this.items != null)
        {
            for (HotList.Item item : this.items)
            {
                final String value = item.getValue();

                if (!CommonUtils.isEmpty(value))
                {
                    // Empty values are skipped and the loop stops at the first decimal, e.g. "12",
                    // "" and "3.5" give true at the third item.
                    this.hasDecimals = value.replaceAll("\\s", "").indexOf(".") != -1;

                    if (this.hasDecimals)
                    {
                        break;
                    }
                }
            }
        }

        // Always fired, even for null, so the table repaints every cell from the new array.
        fireTableDataChanged();
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public int toIndex(int row, int column)
    {
        // Column-major layout, e.g. with rowCount 5, row 2 and column 1 give index 7.
        return column * rowCount + row;
    }

    public TableCoords toCoords(int index)
    {
        TableCoords coords = null;

        // Reverse of toIndex, e.g. index 7 with rowCount 5 gives column 1 and row 2; an index
        // outside the item array gives null.
        if (index >= 0 && index < items.length)
        {
            coords = new TableCoords();
            coords.column = index / rowCount;
            coords.row = index % rowCount;
        }

        return coords;
    }

    private boolean isCellOccupied(int index)
    {
        // With 7 items in a 5 by 2 grid, indexes 7 to 9 are unoccupied and read as empty cells.
        return items != null && index >= 0 && index < items.length;
    }

    public Object getValueAt(int row, int column)
    {
        final int index = toIndex(row, column);
        return isCellOccupied(index) ? items[index] : null;
    }

    public String getSymbolAt(int row, int column)
    {
        final int index = toIndex(row, column);
        return isCellOccupied(index) ? items[index].getSymbol() : null;
    }

    public boolean hasItemAt(int row, int column)
    {
        final int index = toIndex(row, column);
        return isCellOccupied(index);
    }
}
