/*
 * Shows the strip calculator model as a cell-selectable grid whose cells can be dragged out as
 * comma-separated symbol lists. Every body cell goes through one shared renderer, and the header
 * uses a right-aligned renderer with per-column tooltips. The same two renderers are what
 * computeColumnWidth measures with, and fitColumnWidths, refreshLayout and the header double-click
 * all size columns through it. Column widths are kept in columnWidths across model-driven column
 * rebuilds, and a listener on the shared default DragSource keeps dragActive current so selection
 * changes are ignored while a drag is under way.
 */
package com.lanvofen.livecharts.stripcalculator;

import com.lanvofen.livecharts.common.LCTableHeader;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class StripCalculatorTable extends PrinterFriendlyTable implements DndComponent {
  private StripCalculatorProperties properties;
  StripCalculatorTableModel model;
  private StripCalculatorTableCellRenderer cellRenderer;
  TableHeaderRenderer headerRenderer;
  /**
   * Set by the drag listener: flipped on each drag enter and cleared when the drop ends; while
   * true, changeSelection ignores clicks.
   */
  boolean dragActive = false;
  DragSourceAdapter dragListener;
  /**
   * Widths to reapply when the columns are rebuilt from the model; set by setColumnWidths and by
   * each createDefaultColumnsFromModel.
   */
  private int[] columnWidths;

  public StripCalculatorTable(StripCalculatorProperties properties, StripCalculatorTableModel model) {
    super(model);

    this.model = model;
    this.properties = properties;

    setAutoscrolls(true);
    setColumnSelectionAllowed(true);
    setRowSelectionAllowed(true);
    setCellSelectionEnabled(true);
    setShowHorizontalLines(false);
    setShowVerticalLines(false);
    setIntercellSpacing(new Dimension(0, 0));

    cellRenderer = new StripCalculatorTableCellRenderer(properties);
    headerRenderer = new TableHeaderRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setHorizontalAlignment(column == 0 ? SwingConstants.LEFT : SwingConstants.RIGHT); // first column is left justified

        Component superComp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Each column's tooltip comes from the model, so the header reflects whatever the model
        // reports at render time.
        setToolTipText(StripCalculatorTable.this.model.getColumnTooltip(column));
        return superComp;
      }
    };

    JTableHeader header = new LCTableHeader(getColumnModel()) {
      {
        setReorderingAllowed(false);
        setDefaultRenderer(headerRenderer);

        addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent mouseClick) {
            Point mousePoint = mouseClick.getPoint();
            TableColumn col = getInsertionColumn(mousePoint);

            // A left-button double click on a column sizes it to fit its header and every cell, as
            // computed by computeColumnWidth.
            if (col != null && mouseClick.getButton() == MouseEvent.BUTTON1 && mouseClick.getClickCount() >= 2) {
              int colIndex = indexOfColumn(col);
              int width = computeColumnWidth(colIndex);
              // Marking the column as the resizing column tells JTable's layout which column the
              // new width belongs to.
              setResizingColumn(col);
              col.setWidth(width);
              col.setPreferredWidth(width);
            }
          }
        });
      }
    };
    setTableHeader(header);

    // Added to and removed from the default DragSource in addNotify and removeNotify.
    dragListener = new DragSourceAdapter() {
      @Override
      public void dragDropEnd(DragSourceDropEvent event) {
        dragActive = false;
        super.dragDropEnd(event);
      }

      @Override
      public void dragEnter(DragSourceDragEvent event) {
        dragActive = !dragActive;
        super.dragEnter(event);
      }
    };

    DragSource dragSource = DragSource.getDefaultDragSource();
    // Copy drags from this table are started by the shared SymbolDndListener, which gets its data
    // through getTransferableAt.
    dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, SymbolDndListener.getInstance());
  }

  // The drag listener is on the shared default DragSource only while the table is displayable.
  @Override
  public void addNotify() {
    super.addNotify();
    DragSource.getDefaultDragSource().addDragSourceListener(dragListener);
  }

  @Override
  public void removeNotify() {
    // Removing before super.removeNotify detaches the listener from the shared, application-wide
    // DragSource as the table stops being displayable.
    DragSource.getDefaultDragSource().removeDragSourceListener(dragListener);
    super.removeNotify();
  }

  @Override
  public void changeSelection(int row, int column, boolean addToSelection, boolean extend) {
    boolean isSelected = isCellSelected(row, column);

    // do this only when drag is not active
    if (!dragActive && (!isSelected || addToSelection) && !model.isUnusedCell(row, column)) {
      super.changeSelection(row, column, addToSelection, extend);
    }
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    // One renderer instance serves every cell; it keeps the last cell it was configured for, which
    // getPreferredWidth depends on.
    return cellRenderer;
  }

  @Override
  public void tableChanged(TableModelEvent e) {
    super.tableChanged(e);

    // A single-row change in column 0, other than row 0, renames one header column: row r maps to
    // column r + 3, so row 2 relabels column 5, and column 0's header is refreshed too.
    if (e != null && e.getColumn() == 0) {
      if (e.getFirstRow() == e.getLastRow() && e.getFirstRow() != 0) {
        JTableHeader header = getTableHeader();
        int column = 4 + e.getFirstRow() - 1;
        if (column < header.getColumnModel().getColumnCount()) {
          header.getColumnModel().getColumn(column).setHeaderValue(getModel().getColumnName(column));
          header.getColumnModel().getColumn(0).setHeaderValue(getModel().getColumnName(0));
          header.invalidate();
        }
      }
    }
  }

  public void fitColumnWidths() {
    int[] widths = new int[model.getColumnCount()];
    int totalWidth = 0;

    for (int x = 0; x < widths.length; x++) {
      widths[x] = computeColumnWidth(x);
      totalWidth += widths[x];
    }

    // Without fitToWidth the natural widths are applied unchanged.
    if (properties.fitToWidth) {
      int diff = getWidth() - totalWidth;
      if (diff > 0) {
        // Extra space is split evenly over columns 1 and up, and column 0 takes the remainder: 6
        // columns and 20 spare pixels give 3 each to columns 1 to 5 and 5 to column 0.
        int div = diff / widths.length;
        for (int x = 1; x < widths.length; x++) {
          widths[x] += div;
          diff -= div;
        }

        widths[0] += diff;
      } else if (diff < 0) {
        // The overflow is made positive and then taken from the columns in one of three ways,
        // depending on how big it is.
        diff = -diff;

        // measure the first word of the last row's text in column 3
        StripCalculatorTableModel.CellData priceCell = (StripCalculatorTableModel.CellData) model.getValueAt(model.getRowCount() - 1, 3);

        String priceStr = priceCell.text;
        int pos;
        if ((pos = priceStr.indexOf(" ")) != -1) {
          priceStr = priceStr.substring(0, pos);
        }

        FontMetrics fm = getGraphics().getFontMetrics(properties.font);

        int strWidth = fm.stringWidth(priceStr);
        // If the overflow is no wider than the measured word, column 4 gives up all of it.
        if (strWidth >= diff) {
          widths[4] -= diff;
        } else {

          int timeWidth = fm.stringWidth("*");

          // If the overflow fits within one asterisk width per column from index 3 on, it comes
          // off those columns: 7 columns and 10 pixels take 2 each from columns 4 to 6 and the
          // remaining 4 from column 3.
          if (timeWidth * (widths.length - 3) >= diff) {
            // shrink the columns from index 4 on, the rest comes off column 3
            int div = diff / (widths.length - 3);
            for (int x = 4; x < widths.length; x++) {
              widths[x] -= div;
              diff -= div;
            }

            widths[3] -= diff;
          } else {
            // shrink all columns, same portion for each column
            int div = diff / widths.length;
            for (int x = 1; x < widths.length; x++) {
              widths[x] -= div;
              diff -= div;
            }

            widths[0] -= diff;
          }
        }
      }
    }

    // Width and preferred width are both set so that later auto-resize passes start from the
    // fitted value.
    for (int x = 0; x < widths.length; x++) {
      TableColumn col = columnModel.getColumn(x);
      col.setWidth(widths[x]);
      col.setPreferredWidth(widths[x]);
    }
  }

  public void refreshLayout() {
    // Rows are one pixel taller than the taller of the body font and the header font, so both fit.
    int rh = Math.max(GuiUtil.getFontHeight(properties.font),
            GuiUtil.getFontHeight(LCProperties.getInstance().getFont("TABLE_HEADER_FONT"))) + 1;
    setRowHeight(rh);
    setBackground(properties.backgroundColor);
    getTableHeader().setBackground(properties.backgroundColor);

    if (properties.fitToWidth) {
      setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    } else {
      // Only a switch from an auto-resizing mode to AUTO_RESIZE_OFF widens columns; if resizing
      // was already off, user-set widths are left alone.
      boolean currentlyResizing = getAutoResizeMode() != JTable.AUTO_RESIZE_OFF;
      setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

      if (currentlyResizing) {
        for (int x = 0; x < getModel().getColumnCount(); x++) {
          int preferredWidth = computeColumnWidth(x);

          // An empty column would measure 0, so it gets 100 pixels instead.
          if (preferredWidth == 0) {
            preferredWidth = 100;
          }

          TableColumn tableCol = columnModel.getColumn(x);
          // Columns are only ever widened here, never narrowed.
          if (tableCol.getWidth() < preferredWidth) {
            tableCol.setWidth(preferredWidth);
          }

          if (tableCol.getPreferredWidth() < preferredWidth) {
            tableCol.setPreferredWidth(preferredWidth);
          }
        }
      }
    }
  }

  /**
   * Assembles symbols in the selected cells and creates a transferable
   *
   * @param pt   - the location of a mouse
   * @return Transferable
   */
  public Object getTransferableAt(Point pt) {
    int[] cols = getSelectedColumns(),
            rows = getSelectedRows();

    if (rows.length == 0 || cols.length == 0) {
      return null;
    }

    // Symbols are joined column by column, each followed by a comma; cells with no symbol add
    // nothing.
    String data = "";
    for (final int col : cols) {
      for (final int row : rows) {
        if (isCellSelected(row, col)) {
          String value = model.getSymbolAt(row, col);
          if (value != null) {
            data += model.getSymbolAt(row, col) + ",";
          }
        }
      }
    }

    // Returns null when no selected cell has a symbol, so no drag starts.
    if (CommonUtils.isEmpty((Object) data) || data.trim().equals(",")) {
      return null;
    }

    // The second argument is the cell under the point as a row-major index: with 6 columns, row 2
    // and column 1 give 13.
    return new SymbolTransferable(data, getColumnCount() * rowAtPoint(pt) + columnAtPoint(pt), this);
  }

  /**
   * Widths beyond the current column count are kept in columnWidths but not applied until the
   * columns are rebuilt.
   */
  public void setColumnWidths(int[] widths) {
    columnWidths = widths;

    int count = columnModel.getColumnCount();
    for (int x = 0; x < count && widths.length > x; x++) { // set widths for up to widths.length columns
      columnModel.getColumn(x).setWidth(widths[x]);
      columnModel.getColumn(x).setPreferredWidth(widths[x]);
    }
  }

  @Override
  public void createDefaultColumnsFromModel() {
    TableColumnModel cols = getColumnModel();
    int[] widths = null;

    // With no columns yet, the widths saved by setColumnWidths are used; otherwise the current
    // widths are captured before super discards the columns.
    if (cols.getColumnCount() == 0) {
      widths = columnWidths;
    } else { // get the widths from the existing columns
      widths = new int[cols.getColumnCount()];

      for (int x = 0; x < widths.length; x++) {
        widths[x] = cols.getColumn(x).getWidth();
      }
    }

    super.createDefaultColumnsFromModel();

    // apply the kept widths, falling back to the preferred widths
    TableColumn col;
    int width;
    for (int x = 0, max = cols.getColumnCount(); x < max; x++) {
      col = cols.getColumn(x);
      // A kept width is used only if it exists and is positive; otherwise the default preferred
      // width stays.
      width = widths != null && x < widths.length && widths[x] > 0 ? widths[x] : col.getPreferredWidth();

      col.setWidth(width);
      col.setPreferredWidth(width);
    }

    columnWidths = widths;
  }

  /*
   * Computes the width a column needs for its header and all of its cells.
   */
  int computeColumnWidth(int columnIndex) {
    TableColumn tableCol = columnModel.getColumn(columnIndex);

    int headerWidth = 0;
    int maxCellWidth = 0;

    // Rendering the header value gives the header renderer's preferred size for this column.
    Component headerComponent =
            headerRenderer.getTableCellRendererComponent(this, tableCol.getHeaderValue(), false, false, 0, columnIndex);
    headerWidth = headerComponent.getPreferredSize().width;

    // each cell is rendered first so that the renderer can report its preferred width
    for (int row = 0; row < getRowCount(); row++) {
      cellRenderer.getTableCellRendererComponent(
              this, model.getValueAt(row, columnIndex), false, false, row, columnIndex);

      // The renderer's preferred width is read straight after it is configured for this cell, so
      // these two calls must stay in this order.
      maxCellWidth = Math.max(maxCellWidth, cellRenderer.getPreferredWidth());
    }

    // One extra pixel is allowed for the cells, but none for the header.
    return Math.max(headerWidth, maxCellWidth + 1);
  }
}
