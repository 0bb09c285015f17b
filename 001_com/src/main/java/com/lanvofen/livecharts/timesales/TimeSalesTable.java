/*
 * Shows time-and-sales rows in a span-capable table backed by a TimeSalesTableModel, which owns
 * column order, sorting and the short and long field lists. Every cell is drawn by one shared
 * TimeSalesCellRenderer, and header alignment is copied from the model into the header renderer
 * through updateAligns after each change to the columns. Dragging a header column swaps the
 * model's columns so view and model indices stay equal, and a plain header click sorts the model.
 * The table also carries downloading and connecting flags; setDownloading clears connecting and
 * refreshes the first and last rows.
 */
package com.lanvofen.livecharts.timesales;

import com.lanvofen.jmaf.timesales.TimeSalesField;
import com.lanvofen.livecharts.common.LCTableHeader;
import com.lanvofen.livecharts.common.SpanCellInfoProvider;
import com.lanvofen.livecharts.common.SpanCellTable;
import com.lanvofen.livecharts.common.TableHeaderRenderer;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class TimeSalesTable extends SpanCellTable {
  /**
   * Status flags held by the table; setDownloading also resets connecting to false.
   */
  private boolean downloading = false;
  private boolean connecting = false;
  private LCTimeSalesProperties properties;
  /**
   * Package-visible and read by the header and span-provider inner classes.
   */
  TimeSalesTableModel model;
  private TableCellRenderer cellRenderer;
  private TableHeaderRenderer headerRenderer;

  public TimeSalesTable(final TimeSalesTableModel model, final LCTimeSalesProperties properties) {
    this.properties = properties;
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.model = model;
    setModel(this.model);
    cellRenderer = new TimeSalesCellRenderer(this);
    // Header renderer that takes its sort arrows from the model; it must exist before updateAligns
    // runs just below, since updateAligns writes into it.
    this.headerRenderer = new TableHeaderRenderer() {
      @Override
      protected final boolean isColumnAscending(final int index) { return TimeSalesTable.this.model.isColumnAscending(index); }

      @Override
      protected final boolean isColumnDescending(final int index) { return TimeSalesTable.this.model.isColumnDescending(index); }
    };
    updateAligns();
    JTableHeader tableHeader = new TimeSalesTableHeader(getColumnModel());
    setTableHeader(tableHeader);
    // Replaces the renderer the header installed in its own constructor, so the renderer shown is
    // the one updateAligns keeps aligned.
    tableHeader.setDefaultRenderer(this.headerRenderer);

    // The "more" button row spans the whole table width.
    setSpanCellInfoProvider(new SpanCellInfoProvider() {
      // A row the model reports as the more-button row spans every column, e.g. all 6 of a
      // 6-column table; every other cell spans 1.
      public final int getColumnSpan(final int row, final int column) {
        return TimeSalesTable.this.model.isMoreButtonRow(row) ? TimeSalesTable.this.model.getColumnCount() : 1;
      }

      // The "more" button row has one span starting at column zero; other cells start their own.
      public final int getSpanStartColumn(final int row, final int column) {
        return TimeSalesTable.this.model.isMoreButtonRow(row) ? 0 : column;
      }
    });
  }

  @Override
  public final TableCellRenderer getCellRenderer(final int row, final int column) {
    // The same renderer serves every cell whatever the row and column.
    return cellRenderer;
  }

  public final void setProperties(final LCTimeSalesProperties properties) {
    this.properties = properties;
  }

  public final LCTimeSalesProperties getProperties() {
    return properties;
  }

  /**
   * Widths are listed in the column model's current view order; with no columns the list is empty.
   */
  public final Collection getColumnWidths() {
    TableColumnModel colModel = getColumnModel();
    int numCols = colModel.getColumnCount();
    Collection widths = new ArrayList();
    for (int i = 0; i < numCols; i++) {
      widths.add(colModel.getColumn(i).getWidth());
    }
    return widths;
  }

  public final boolean isDownloading() {
    return downloading;
  }

  public final void setDownloading(final boolean downloading) {
    this.connecting = false;
    this.downloading = downloading;
    // Index of the last row; an empty model gives -1 and skips the refresh.
    int rowCount = model.getRowCount() - 1;
    if (rowCount >= 0) {
      // Only the first and last rows are reported as updated, e.g. rows 0 and 9 of a 10-row model.
      model.fireTableRowsUpdated(0, 0);
      model.fireTableRowsUpdated(rowCount, rowCount);
    }
  }

  public final boolean isConnecting() {
    return connecting;
  }

  public final void setConnecting(final boolean connecting) {
    this.connecting = connecting;
  }

  @Override
  public final void columnMoved(TableColumnModelEvent e) {
    int fromColumn = e.getFromIndex();
    int toColumn = e.getToIndex();
    // Events where the column has not changed position are skipped; otherwise the model swaps the
    // same two columns so its order follows the view.
    if (fromColumn != toColumn) {
      model.swapColumns(fromColumn, toColumn);
      updateAligns();
    }

    // Runs after the swap, so JTable handles the move with the model already updated.
    super.columnMoved(e);
    repaint();
  }

  @Override
  public final Object getValueAt(final int row, final int column) {
    // Reads the model directly with the view indices, skipping JTable's view-to-model index
    // conversion; this holds because columnMoved keeps the model's column order equal to the
    // view's.
    return getModel().getValueAt(row, column);
  }

  public final String getShortFields() {
    return model.getShortFields();
  }

  public final String getLongFields() {
    return model.getLongFields();
  }

  /**
   * Each field-list or view change is followed by updateAligns, since it can change which columns
   * exist and their alignment.
   */
  public final void setShortFields(final String fields) {
    model.setShortFields(fields);
    updateAligns();
  }

  public final void setLongFields(final String fields) {
    model.setLongFields(fields);
    updateAligns();
  }

  public final void setLongView(final boolean longView) {
    model.setLongView(longView);
    updateAligns();
  }

  public final void updateAligns() {
    headerRenderer.setAligns(model.getAligns());
  }

  final class TimeSalesTableHeader extends LCTableHeader {
    private TimeSalesTableHeader(TableColumnModel columnModel) {
      super(columnModel);
      // Reordering must stay enabled for header drags to produce the columnMoved events that swap
      // the model's columns.
      setReorderingAllowed(true);
      Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
      setCursor(handCursor);
      setDefaultRenderer(new TableHeaderRenderer() {
        @Override
        protected final boolean isColumnAscending(final int index) { return model.isColumnAscending(index);}

        @Override
        protected final boolean isColumnDescending(final int index) { return model.isColumnDescending(index); }
      });
      // A plain single left click on a header sorts by that column, toggling direction on the current sort column.
      addMouseListener(new MouseAdapter() {
        @Override
        public final void mouseClicked(final MouseEvent e) {
          // Sorting only happens when getInsertionColumn returns null for the click point, the
          // click is a single left click, and Alt and Ctrl are not held.
          TableColumn col = getInsertionColumn(e.getPoint());
          if (col == null && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1 &&
              !e.isAltDown() && !e.isControlDown()) {
            TimeSalesField sortBy = model.getSortField();
            TimeSalesField clickedField = model.getField(columnAtPoint(e.getPoint()));
            boolean ascending = model.isAscending();
            // Clicking the current sort column flips the direction; clicking another column keeps
            // the current direction, e.g. ascending by one column, then a click on another sorts
            // that one ascending.
            model.sortBy(clickedField, clickedField == sortBy ? !ascending : ascending);
          }
        }
      });
    }
  }
}
