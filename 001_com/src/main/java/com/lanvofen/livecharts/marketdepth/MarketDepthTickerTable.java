/*
 * A Swing table for market-depth ticker rows that turns off all selection and draws every cell
 * with one shared renderer. Double-clicking a header sets that column to its best width and gives
 * or takes the difference from a neighbouring column. Dragging a column to a new place rotates the
 * model's field list in the same way before the normal column-move handling runs, so the field
 * order follows the view. Header alignments are refreshed from the model after each column add,
 * remove and move. The header listener and column moves cast the model to
 * MarketDepthTableModel.TickerTableModel without checking.
 */
package com.lanvofen.livecharts.marketdepth;

import com.lanvofen.jmaf.marketdepth.MarketDepthField;
import com.lanvofen.livecharts.common.LCTableHeader;
import com.lanvofen.livecharts.common.SpanCellInfoProvider;
import com.lanvofen.livecharts.common.SpanCellTable;
import com.lanvofen.livecharts.common.TableHeaderRenderer;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public final class MarketDepthTickerTable extends SpanCellTable {
  /**
   * Created once in the constructor and returned by getDefaultRenderer for every column class.
   */
  private MarketDepthTickerCellRenderer cellRenderer;

  public MarketDepthTickerTable(TableModel model, final MarketDepthProperties marketDepthProperties) {
    setModel(model);

    cellRenderer = new MarketDepthTickerCellRenderer(marketDepthProperties);

    setRowSelectionAllowed(false);
    setColumnSelectionAllowed(false);
    setCellSelectionEnabled(false);

    // A drag on a column edge changes only the next column, the same pairing the double-click
    // handler uses.
    setAutoResizeMode(AUTO_RESIZE_NEXT_COLUMN);

    final LCTableHeader header = new LCTableHeader(getColumnModel());
    setTableHeader(header);
    header.setDefaultRenderer(new TableHeaderRenderer());

    header.setReorderingAllowed(true);

    // double click on a header resizes the column to its best width, taking the difference from its neighbour
    header.addMouseListener(new MouseAdapter() {
      @Override
      public final void mousePressed(MouseEvent event) {
        final Point point = event.getPoint();
        final int column;
        final MarketDepthTableModel.TickerTableModel model = (MarketDepthTableModel.TickerTableModel) getModel();
        final int columnCount = model.getColumnCount();

        column = columnAtPoint(point);

        final TableColumn insertCol = header.getInsertionColumn(point);
        // When the header reports an insertion column at the pointer, that column's index is used
        // instead of the column under the pointer.
        final int col = null != insertCol ? header.indexOfColumn(insertCol) : column;

        // Only a left-button click with a click count of two or more resizes; any other press does
        // nothing here.
        if (MouseEvent.BUTTON1 == event.getButton() && 2 <= event.getClickCount()) {
          int[] newWidths = new int[columnCount];
          // The target width is the larger of the preferred header width and the model's best
          // width for the column.
          int width = Math.max(getPreferedHeaderWidth(col), getPreferedHeaderWidth(col));
          width = Math.max(width, model.getBestColumnWidth(col));

          TableColumn currColumn = columnModel.getColumn(col);
          int w = currColumn.getWidth();
          int diff = w - width;
          // The neighbour is the next column, or the previous one when the clicked column is last.
          int adjustingNo = (col == columnCount - 1) ? col - 1 : col + 1;
          TableColumn adjustingColumn = columnModel.getColumn(adjustingNo);
          int minWidth = adjustingColumn.getMinWidth();
          int avail = adjustingColumn.getWidth() + diff;
          // Worked example: w=100 and best width 160 give diff=-60; a neighbour at 80 with minimum
          // 40 gives avail=20, below 40, so diff=-20 and width becomes 140, leaving the neighbour
          // 40.
          if (avail < minWidth) {
            diff = avail - minWidth;
            width += diff;
          }

          newWidths[col] = width;
          // The pair's total width stays w plus the neighbour's old width, so the other columns
          // keep their size.
          newWidths[adjustingNo] = w + adjustingColumn.getWidth() - width;

          for (int i = 0; i < columnCount; i++) {
            // Only the two entries set above are non-zero; a width of zero or less is not applied.
            if (newWidths[i] > 0) {
              TableColumn resCol = columnModel.getColumn(i);
              resCol.setWidth(newWidths[i]);
              resCol.setPreferredWidth(newWidths[i]);
            }
          }
        }
      }
    });

    updateHeaderAligns();

    // Every cell spans exactly one column and starts at its own column, so no cells are merged.
    setSpanCellInfoProvider(new SpanCellInfoProvider() {
      public final int getColumnSpan(int row, int column) {
        return 1;
      }

      public final int getSpanStartColumn(int row, int column) {
        return column;
      }
    });
  }

  @Override
  public final TableCellRenderer getDefaultRenderer(Class columnClass) {
    return cellRenderer;
  }

  public final void updateHeaderAligns() {
    final JTableHeader tableHeader = getTableHeader();
    final TableCellRenderer tableCellRenderer = tableHeader.getDefaultRenderer();

    if (tableCellRenderer instanceof TableHeaderRenderer) {
      final TableModel model = getModel();

      if (model instanceof MarketDepthTableModel.TickerTableModel) {
        final MarketDepthTableModel.TickerTableModel tickerTableModel = (MarketDepthTableModel.TickerTableModel) model;
        ((TableHeaderRenderer) tableCellRenderer).setAligns(tickerTableModel.getAlignments());
      }
    }
  }

  @Override
  public final void addColumn(TableColumn tableColumn) {
    super.addColumn(tableColumn);
    updateHeaderAligns();
  }

  @Override
  public final void removeColumn(TableColumn tableColumn) {
    super.removeColumn(tableColumn);
    updateHeaderAligns();
  }

  @Override
  public final Object getValueAt(int row, int column) {
    // The row and column go to the model as given, with no view-to-model conversion, which works
    // because columnMoved keeps the model's field order in step with the view.
    return getModel().getValueAt(row, column);
  }

  @Override
  public final void columnMoved(TableColumnModelEvent e) {
    int from = e.getFromIndex();
    int to = e.getToIndex();

    if (from != to) {
      MarketDepthTableModel.TickerTableModel model = (MarketDepthTableModel.TickerTableModel) getModel();

      int size = model.fields.size();
      // A move with either index outside the field list leaves the fields unchanged, but the table
      // still handles the move below.
      if ((from != to) && (from >= 0) && (to >= 0) && (from < size) && (to < size)) {
        final MarketDepthField order = (MarketDepthField) model.fields.get(from);
        // Example: fields [A,B,C,D] with from=1, to=3 shift to [A,C,D,D], and then B is stored at
        // index 3, giving [A,C,D,B].
        if (from < to) {
          for (int i = from + 1; i <= to; i++) model.fields.set(i - 1, model.fields.get(i));
          model.fields.set(to, order);
        }
        else {
          for (int i = from - 1; i >= to; i--) model.fields.set(i + 1, model.fields.get(i));
          model.fields.set(to, order);
        }
      }
    }

    // Runs even when from equals to, so the base table still sees every move event.
    super.columnMoved(e);
    updateHeaderAligns();
    validate();
  }
}
