/*
 * Shows broker-history rows from a BrokerHistoryTableModel in a printable table whose look comes
 * from a shared BrokerHistoryProperties. One cell renderer serves every cell, taking formatted
 * text, tooltip and alignment from the model and colors from the properties or from fixed print
 * colors. Grid lines, row height and resize mode change only when applyProperties runs. Header
 * clicks sort through the model, header column drags swap model columns, and double clicks or
 * autoSizeColumns fit columns to their content. Cells can be dragged out as a copy, and the
 * listener that watches those drags sits on the default DragSource until removeDragListener is
 * called.
 */
package com.lanvofen.livecharts.brokerhistory;

import com.lanvofen.livecharts.common.LCTableHeader;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class BrokerHistoryTable
  extends PrinterFriendlyTable
{
  static final LanguageManager languageManager = LanguageManager.getInstance();
  private BrokerHistoryProperties properties;
  private DefaultTableCellRenderer cellRenderer;
  TableHeaderRenderer headerRenderer;
  /**
   * Flipped on each drag enter and cleared when a drop ends. While it is true, changeSelection
   * ignores clicks, so a drag does not alter the selection.
   */
  private boolean selectionSuppressed = false;
  private DragSourceAdapter dragListener;
  BrokerHistoryTableModel model;

  public BrokerHistoryTable(final BrokerHistoryProperties properties, final BrokerHistoryTableModel model)
  {
    super(model);
    this.properties = properties;
    this.model = model;
    setAutoscrolls(true);
    setColumnSelectionAllowed(true);
    setRowSelectionAllowed(true);
    setCellSelectionEnabled(true);
    setShowHorizontalLines(false);
    setShowVerticalLines(false);
    setIntercellSpacing(new Dimension(0, 0));
    // Ignores the value JTable passes and renders the model's formatted value instead. Selection
    // and focus are passed as false so the default renderer adds no colors or border of its own,
    // leaving all coloring to the code below.
    this.cellRenderer = new DefaultTableCellRenderer(){
      @Override
      public final Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column)
      {
        super.getTableCellRendererComponent(table, BrokerHistoryTable.this.model.getFormattedValueAt(row, column), 
                                            false, false, row, column);
        PrinterFriendlyTable t = (PrinterFriendlyTable)table;
        boolean usePrintColors = t.isPrinting() && t.isUsePrintFriendlyColors();
        boolean alternateBG = false;
        // Rows are grouped in bands of alternateRowInterval, and odd bands get the alternate
        // color. With an interval of 2, rows 0-1 are plain, 2-3 alternate and 4-5 plain. A
        // non-positive interval is treated as 1, so the division never fails.
        if ((properties.alternateRows) && 
            (row / (properties.alternateRowInterval <= 0 ? 1 : properties.alternateRowInterval) % 2 == 1)) {
          alternateBG = true;
        }
        Color fg;
        Color bg;
        if (usePrintColors)
        {
          fg = PrintUtils.black;
          bg = alternateBG ? PrintUtils.lightGray235 : PrintUtils.white;
        }
        else
        {
          fg = properties.textColor;
          bg = alternateBG ? properties.alternateRowColor : properties.backgroundColor;
          if (isSelected) {
            // Selection mixes the row's background half and half with the selection color, so
            // alternate and normal rows still differ when selected.
            bg = GuiUtil.blendColors(bg, properties.selectionColor, 0.5F);
          }
        }
        setForeground(fg);
        setBackground(bg);
        setToolTipText(BrokerHistoryTable.this.model.getBrokerLabelAt(row, column));
        setHorizontalAlignment(BrokerHistoryTable.this.model.getAlignment(column));
        setFont(properties.font);
        return this;
      }
    };
    this.headerRenderer = new TableHeaderRenderer()
    {
      @Override
      public final Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column)
      {
        setHorizontalAlignment(BrokerHistoryTable.this.model.getAlignment(column));
        super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);
        return this;
      }
    
      @Override
      protected final boolean isColumnAscending(int column)
      {
        // Only the current sort column shows a direction; every other column reports neither
        // ascending nor descending.
        return (column == BrokerHistoryTable.this.model.getSortColumnIndex()) && (!BrokerHistoryTable.this.model.isSortDescending());
      }
      
      @Override
      protected final boolean isColumnDescending(int column)
      {
        return (column == BrokerHistoryTable.this.model.getSortColumnIndex()) && (BrokerHistoryTable.this.model.isSortDescending());
      }
    };
    LCTableHeader header = new LCTableHeader(getColumnModel())
    {
      {
        final LCTableHeader tableHeader = this;
        setReorderingAllowed(true);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        setToolTipText(BrokerHistoryTable.languageManager.getText("comp.brokerhistory.dblclssrt"));
        setDefaultRenderer(BrokerHistoryTable.this.headerRenderer);
        
        // Single click away from a column border sorts; double click on a border fits the column width
        addMouseListener(new MouseAdapter()
        {
          @Override
          public final void mouseClicked(MouseEvent e)
          {
            Point p = e.getPoint();
            TableColumn c = tableHeader.getInsertionColumn(p);
            // Uses the column from getInsertionColumn when there is one, otherwise the view column
            // under the pointer.
            int index = c != null ? tableHeader.indexOfColumn(c) : tableHeader.columnAtPoint(p);
            if ((c == null) && (e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 1) && (!e.isAltDown()) && (!e.isControlDown()))
            {
              int indexColumn = BrokerHistoryTable.this.model.getSortColumnIndex();
              boolean isSortDescending = BrokerHistoryTable.this.model.isSortDescending();
              // Clicking the current sort column flips its direction, and clicking another column
              // sorts it in the current direction. For example, if column 2 sorts descending,
              // clicking 2 sorts it ascending and clicking 5 sorts 5 descending.
              BrokerHistoryTable.this.setSortColumn(index, index == indexColumn ? !isSortDescending : isSortDescending);
              e.consume();
            }
            else if ((c != null) && (e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() >= 2))
            {
              int newWidth = BrokerHistoryTable.this.computeColumnWidth(index);
              tableHeader.setResizingColumn(c);
              c.setWidth(newWidth);
              c.setPreferredWidth(newWidth);
            }
          }
        });
      }
    };
    setTableHeader(header);
    this.dragListener = new DragSourceAdapter()
    {
      @Override
      public final void dragDropEnd(DragSourceDropEvent event)
      {
        BrokerHistoryTable.this.selectionSuppressed = false;
        super.dragDropEnd(event);
      }
      
      @Override
      public final void dragEnter(DragSourceDragEvent event)
      {
        BrokerHistoryTable.this.selectionSuppressed = (!BrokerHistoryTable.this.selectionSuppressed);
        super.dragEnter(event);
      }
    };
    
    DragSource defaultDragSource = DragSource.getDefaultDragSource();
    defaultDragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, 
                                                         SymbolDndListener.getInstance());
    // The default DragSource is shared across the JVM, so this listener hears every drag until
    // removeDragListener detaches it.
    defaultDragSource.addDragSourceListener(this.dragListener);
  }
  
  public final void removeDragListener()
  {
    DragSource.getDefaultDragSource().removeDragSourceListener(this.dragListener);
  }
  
  @Override
  public final void changeSelection(int row, int column, boolean toggle, boolean extend)
  {
    // Clicks are ignored while a drag suppresses selection. A plain or extending click on an
    // already selected cell also keeps the existing selection, so pressing on a multi-cell
    // selection to drag it does not collapse it. Toggle clicks always go through.
    if ((!this.selectionSuppressed) && (
        (!isCellSelected(row, column)) || (toggle))) {
      super.changeSelection(row, column, toggle, extend);
    }
  }

  @Override
  public final TableCellRenderer getCellRenderer(int row, int column)
  {
    return cellRenderer;
  }

  public final void applyProperties()
  {
    setBackground(properties.backgroundColor);
    getTableHeader().setBackground(properties.backgroundColor);
    setForeground(properties.textColor);
    setGridColor(properties.gridColor);
    setShowHorizontalLines(properties.showHorizontalLines);
    setShowVerticalLines(properties.showVerticalLines);
    // One pixel between cells in the direction of each visible grid line leaves room to paint that
    // line; otherwise the spacing is zero and the cells touch.
    setIntercellSpacing(new Dimension(properties.showVerticalLines ? 1 : 0, 
                                      properties.showHorizontalLines ? 1 : 0));
    setRowHeight(GuiUtil.getRowHeight(properties.font));
    // With fit-to-width, a resize adjusts only the neighbouring column; otherwise the other
    // columns keep their widths.
    if (properties.fitToWidth) {
      setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
    } else {
      setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }
  }
  
  public final void setSortColumn(int column, boolean descending)
  {
    model.setSortColumn(column, descending);
    // Repainted so the header renderer redraws the sort-direction marks for the new column.
    getTableHeader().repaint();
  }
  
  /**
   * Width is the larger of the header's preferred width and the widest rendered cell plus one
   * pixel; a 40-pixel header with a widest cell of 55 gives 56. The index is a view column, and
   * both renderers are asked for that same index.
   */
  private int computeColumnWidth(int index)
  {
    TableColumn column = columnModel.getColumn(index);
    Component comp = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), 
                                                                  false, false, 0, index);
    int newWidth = comp.getPreferredSize().width;
    

    int maxDataWidth = 0;
    for (int row = 0; row < getRowCount(); row++) {
      maxDataWidth = Math.max(maxDataWidth, 
                              cellRenderer.getTableCellRendererComponent(this, 
                                                                         model.getFormattedValueAt(row, index), 
                                                                         false, false, row, index)
                              .getPreferredSize().width);
    }
    newWidth = Math.max(newWidth, maxDataWidth + 1);
    
    return newWidth;
  }

  public final void autoSizeColumns()
  {
    TableColumnModel columnModel = getColumnModel();
    int[] widths = new int[columnModel.getColumnCount()];
    int totalWidth = 0;
    for (int col = 0; col < widths.length; col++) 
    {
      widths[col] = computeColumnWidth(col);
      totalWidth += widths[col];
    }
    // With fit-to-width, the total is stretched or shrunk to the table's current width. For widths
    // 50, 60 and 70 in a 200-pixel table, extra is 20 and portion is 6, so columns 1 and 2 gain 6
    // each and column 0 gets the remaining 8, giving 58, 66 and 76. A negative extra shrinks the
    // columns the same way, since integer division truncates toward zero.
    int extra;
    if ((properties.fitToWidth) && 
        ((extra = getWidth() - totalWidth) != 0))
    {
      // Spread the difference over the columns; the first column takes the remainder
      int portion = extra / widths.length;
      for (int col = 1; col < widths.length; col++) {
        widths[col] += portion;
        extra -= portion;
      }
      widths[0] += extra;
    }
    for (int col = 0; col < widths.length; col++) {
      columnModel.getColumn(col).setWidth(widths[col]);
      columnModel.getColumn(col).setPreferredWidth(widths[col]);
    }
  }
  
  @Override
  public final void columnMoved(TableColumnModelEvent event)
  {
    int fromIdx = event.getFromIndex();
    int toIdx = event.getToIndex();
    // Swaps the model's columns to follow the view, because the renderer and exportText read the
    // model by view column index. A move to the same index needs no swap.
    if (fromIdx != toIdx) {
      model.swapColumns(fromIdx, toIdx);
    }
    super.columnMoved(event);
  }
  
  public final String exportText(char delim)
  {
    // Produces a header line, then one line per row, with values separated by delim and each line
    // ended by a newline, all in the current view column order. Cell text comes from the model's
    // getTextValueAt rather than from the rendered formatted value.
    StringBuilder buffer = new StringBuilder();
    int columnCount = getColumnCount();
    int rowCount = getRowCount();
    TableColumnModel colModel = getColumnModel();
    for (int col = 0; col < columnCount; col++)
    {
      if (col > 0) {
        buffer.append(delim);
      }
      buffer.append(colModel.getColumn(col).getHeaderValue().toString());
    }
    buffer.append("\n");
    for (int row = 0; row < rowCount; row++)
    {
      for (int col = 0; col < columnCount; col++)
      {
        if (col > 0) {
          buffer.append(delim);
        }
        buffer.append(model.getTextValueAt(row, col));
      }
      buffer.append("\n");
    }
    return buffer.toString();
  }
}
