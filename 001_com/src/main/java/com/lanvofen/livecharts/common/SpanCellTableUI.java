/*
 * Paints a table whose rows may merge neighbouring columns into one wider cell, and uses the
 * standard table painting when the table is not a SpanCellTable. paint finds the rows the clip
 * touches and hands each to paintRow, which walks the columns, skips those covered by an earlier
 * span and moves a running cell rectangle along by span widths. paintCell draws the grid for that
 * rectangle, shrinks it by the margins and lays out the editor or a renderer in it. Without a
 * SpanCellInfoProvider every cell spans one column.
 */
package com.lanvofen.livecharts.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * A version of <code>BasicTableUI</code> that supports spanning cells. If
 * <code>table</code> is an instance of <code>SpanCellTable</code>
 * then spanning cells are supported.
 */
public class SpanCellTableUI extends BasicTableUI {

  @Override
  public void paint(Graphics g, JComponent componentToPaint) {
    // Tables of any other type get the stock painting; everything below casts table to
    // SpanCellTable.
    if (!(table instanceof SpanCellTable)) {
      super.paint(g, componentToPaint);
      return;
    } 

    // Rows are painted one by one with paintRow(...), only if the JTable
    // is an instance of SpanCellTable.

    boolean showing                      = ((SpanCellTable)table).isSummaryMode();
    
    Rectangle clip  = g.getClipBounds();
    
    // In summary mode the row lookup uses the clip's x range; otherwise x is pinned to 0, so only
    // the clip's vertical extent picks the rows.
    Point minPoint = new Point(showing ? clip.x : 0, clip.y);
    Point maxPoint = new Point(showing ? clip.x + clip.width : 0, clip.y + clip.height);
    
    int minRow = table.rowAtPoint(minPoint);
    int maxRow = table.rowAtPoint(maxPoint);
    
    // rowAtPoint gives -1 outside the rows, so a clip starting above the rows starts at row 0 and
    // one ending below them runs to the last row, e.g. row 9 of 10.
    if (minRow < 0) minRow = 0;
    if (maxRow < 0) maxRow = table.getRowCount() - 1;
    
    for (int i=minRow; i <= maxRow; i++) {
      paintRow(i, g);
    }
  }
  
  /**
   * Sums the widths of the columns in the span covering the cell, from the span's first column;
   * columns past the column count are skipped, so a span of 3 starting at the last of 5 columns
   * adds only that one width.
   */
  private int getSpanWidth(int row, int column) {
    SpanCellInfoProvider provider = ((SpanCellTable)table).getSpanCellInfoProvider();
    TableColumnModel columnModel = table.getColumnModel();
    
    int count = table.getColumnCount();
    
    int startColumn = (provider == null) ? column : provider.getSpanStartColumn(row, column);
    int span        = (provider == null) ? 1 : provider.getColumnSpan(row, startColumn);
    
    int w = 0;
    for (int i=0; i < span; i++) {
      int col = startColumn + i;
      if (col < count) {
        w += columnModel.getColumn(col).getWidth();
      }
    }
    
    return w;
  }
  
  private void paintRow(int row, Graphics g) {
    SpanCellInfoProvider provider = ((SpanCellTable)table).getSpanCellInfoProvider();
    
    Rectangle rect = g.getClipBounds();

    int columnCount = table.getColumnCount();
    if (columnCount <= 0) return;

    Rectangle cellRect = table.getCellRect(row, 0, true);
    
    // A row is painted only if it overlaps the clip vertically, either with the clip starting
    // inside the row or the row starting inside the clip.
    if ((rect.y >= cellRect.y && rect.y <= cellRect.y + cellRect.height) ||
        (cellRect.y >= rect.y && cellRect.y <= rect.y + rect.height)) {
      boolean hasPaintedAtLeastOneCell       = false;

      for (int column = 0; column < columnCount; column++) {
        // Only a span's first column is painted; the columns it covers are skipped by the step at
        // the end of this block.
        if ((provider == null) || provider.getSpanStartColumn(row, column) == column) {
          int span = (provider == null) ? 1 : provider.getColumnSpan(row, column);

          if ((rect.x >= cellRect.x && rect.x <= cellRect.x + cellRect.width) ||
             (cellRect.x >= rect.x && cellRect.x <= rect.x + rect.width)) {
              Rectangle paintRect = new Rectangle(cellRect);
              paintCell(row, column, g, paintRect);
              hasPaintedAtLeastOneCell = true;
          } else if (hasPaintedAtLeastOneCell) {
            break;
          }
          
          // Moves the rectangle past the current span and sizes it for the next span; after the
          // last span it is left unchanged.
          if (column + span < columnCount) {
            cellRect.x += getSpanWidth(row, column);
            cellRect.width = getSpanWidth(row, column + span);
          }
          
          // With the loop's own increment this lands on the column after the span: a span of 3 at
          // column 2 continues at column 5.
          column += (span - 1);
        }
      }
    }
  }
  
  private void paintCell(int row, int column, Graphics g, Rectangle cellRect)
    {
      int spacingHeight = table.getRowMargin();
      int spacingWidth = table.getColumnModel().getColumnMargin();

      SpanCellTable jtt = (SpanCellTable) table;

      Color c = g.getColor();
      // The vertical line uses the table-wide grid colour; the horizontal rule uses a per-row
      // colour and is getHorizontalGridHeight(row) pixels thick along the bottom edge.
      g.setColor(jtt.getGridColor());
      if (table.getShowVerticalLines()) {
        g.drawLine(cellRect.x+cellRect.width-1, cellRect.y, cellRect.x+cellRect.width-1, cellRect.y+cellRect.height-1);
      }
      g.setColor(jtt.getGridColor(row));
      if (table.getShowHorizontalLines()) {
        int height = jtt.getHorizontalGridHeight(row);
        for (int i = 0; i < height; ++i) {
          g.drawLine(cellRect.x, cellRect.y+cellRect.height-1+i,
                     cellRect.x+cellRect.width-1, cellRect.y+cellRect.height-1+i);
        }
        
        if (table instanceof SpanCellTable) {
          jtt.paintSpanCell(g, cellRect, column);
        }
      }
      g.setColor(c);

      // Margins are split evenly around the cell so the renderer or editor sits inside the grid
      // lines just drawn.
      cellRect.setBounds(cellRect.x + spacingWidth/2,
                         cellRect.y + spacingHeight/2,
                         cellRect.width - spacingWidth,
                         cellRect.height - spacingHeight);

      // The cell being edited is not rendered; the editor component is moved to the shrunk
      // rectangle and validated instead.
      if (table.isEditing() && table.getEditingRow()==row &&
          table.getEditingColumn()==column) {
        Component component = table.getEditorComponent();
        component.setBounds(cellRect);
        component.validate();
      }
      else {
        TableCellRenderer renderer = table.getCellRenderer(row, column);
        Component component = table.prepareRenderer(renderer, row, column);
        // A renderer not yet in any container is added to rendererPane so it can be painted there.
        if (component.getParent() == null) rendererPane.add(component);
        rendererPane.paintComponent(g, component, table, cellRect.x, cellRect.y,
                                    cellRect.width, cellRect.height, true);
      }
    }
}
