/*
 * Builds the quote grid pad around a SpanCellTable backed by a QuoteGridModel. Edits flow through
 * setValueAt into the model, the renderer decides the tile size, and applyCellSize pushes that
 * size onto the rows and every column. The model listens to AlertManager from construction until
 * dispose. Session properties save and restore the grid size and each tile's symbol; activate
 * reloads the tiles, and dispose takes them out of the model.
 */
package com.lanvofen.livecharts.quotegrid;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.SpanCellTable;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

/**
 * The quote grid pad (pad type "quotegrid"): a grid of symbol tiles, each drawn by the
 * QuoteGridCellRenderer and edited (typing a symbol) by the QuoteGridCellEditor. Every column is
 * as wide and every row as high as the largest tile the renderer needs.
 */
public class QuoteGrid extends LCPad
{
  private final QuoteGridProperties quoteGridProperties = new QuoteGridProperties();
  private final SpanCellTable table;
  private final QuoteGridModel model;
  private final QuoteGridCellRenderer renderer;
  /**
   * Starting size, used until the renderer has been measured; updateCellSize replaces it.
   */
  private int cellWidth = 120;
  private int cellHeight = 60;

  public QuoteGrid(LiveChartState state, LCSessionProperties properties)
  {
    super(state, ResourceStrings.getString("comp.quotegrid.title"), properties);
    table = new SpanCellTable()
    {
      public void tableChanged(TableModelEvent e)
      {
        super.tableChanged(e);
        // A header-row event means the columns were rebuilt, and new TableColumns lack the tile
        // width, so the size is applied again. The renderer check skips events fired while the
        // table is being built, before renderer is assigned.
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW && renderer != null)
          applyCellSize();
      }

      /** The symbol typed into a tile by the cell editor goes into the grid model. */
      public void setValueAt(Object value, int row, int column)
      {
        // Edits bypass the default model path and go to putCell. A null value stays null rather
        // than becoming the text "null".
        model.putCell(value != null ? value.toString() : null, row, column, true);
      }
    };
    model = new QuoteGridModel(this);
    renderer = new QuoteGridCellRenderer(this);
    table.setModel(model);
    table.setDefaultRenderer(Object.class, renderer);
    table.setDefaultEditor(Object.class, new QuoteGridCellEditor(this));
    table.setTableHeader(null);
    table.setCellSelectionEnabled(true);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    add(new JScrollPane(table), BorderLayout.CENTER);
    AlertManager.getInstance().addListener(model);
    if (properties != null)
      setProperties(properties);
    propertiesChanged();
  }

  public QuoteGridProperties getQuoteGridProperties()
  {
    return quoteGridProperties;
  }

  public JTable getTable()
  {
    return table;
  }

  public int getCellWidth()
  {
    return cellWidth;
  }

  public int getCellHeight()
  {
    return cellHeight;
  }

  /** Takes the tile size the renderer needs now and sizes the rows and columns to it. */
  public void updateCellSize()
  {
    // Floors of 20 and 10 keep a tile usable when the renderer reports a tiny or zero size.
    int width = Math.max(renderer.getPrefCellWidth(), 20);
    int height = Math.max(renderer.getPrefCellHeight(), 10);
    // Resizes only on a real change, so repeated calls cost nothing.
    if (width != cellWidth || height != cellHeight)
    {
      cellWidth = width;
      cellHeight = height;
      applyCellSize();
    }
  }

  private void applyCellSize()
  {
    table.setRowHeight(cellHeight);
    // Sets the minimum as well as the preferred width, so a column is never narrower than a tile;
    // with AUTO_RESIZE_OFF, the preferred width is the width the column gets.
    for (int c = 0; c < table.getColumnModel().getColumnCount(); c++)
    {
      TableColumn column = table.getColumnModel().getColumn(c);
      column.setMinWidth(cellWidth);
      column.setPreferredWidth(cellWidth);
    }
  }

  public void refreshGrid()
  {
    table.revalidate();
    table.repaint();
  }

  /** The properties dialog changed the settings: the tiles are measured and drawn again. */
  public void propertiesChanged()
  {
    // Cleared first, so the size measured next reflects the new settings.
    renderer.resetCache();
    table.setBackground(quoteGridProperties.background);
    table.setShowGrid(quoteGridProperties.showGridLines);
    updateCellSize();
    // Applied again even when updateCellSize saw no change, so columns added since the last sizing
    // also get the tile width.
    applyCellSize();
    refreshGrid();
  }

  public boolean isLinkable()
  {
    return true;
  }

  public void showProperties()
  {
    new QuoteGridPropertiesDialog(this).showCentered(this);
  }

  /** The grid size ("rows", "columns") and its tiles as "row|column|symbol" entries ("cells"). */
  public LCSessionProperties getProperties()
  {
    LCSessionProperties properties = super.getProperties();
    properties.setInt("rows", model.getRowCount());
    properties.setInt("columns", model.getColumnCount());
    // Example: symbols ABC at row 0, column 1 and XYZ at row 2, column 0 give "0|1|ABC,2|0|XYZ".
    StringBuffer cells = new StringBuffer();
    for (int r = 0; r < model.getRowCount(); r++)
    {
      for (int c = 0; c < model.getColumnCount(); c++)
      {
        Object value = model.getValueAt(r, c);
        // Only tiles with a symbol are written; empty tiles come back empty from the row and
        // column counts.
        if (value instanceof QuoteGridCellElement && ((QuoteGridCellElement) value).getSymbol() != null)
          cells.append(cells.length() > 0 ? "," : "").append(r).append('|').append(c).append('|')
            .append(((QuoteGridCellElement) value).getSymbol());
      }
    }
    properties.setProperty("cells", cells.toString());
    return properties;
  }

  public void setProperties(LCSessionProperties properties)
  {
    super.setProperties(properties);
    // Missing keys keep the current size. The size is set before the cells, so every saved
    // position already exists when setCells runs.
    model.setRowCount(properties.getInt("rows", model.getRowCount()));
    model.setColumnCount(properties.getInt("columns", model.getColumnCount()));
    // Tiles restored into an active pad subscribe at once; a hibernated pad subscribes them in activate.
    model.notifyOnSet = !isHibernated();
    model.setCells(properties.getProperty("cells", null));
  }

  public boolean activate()
  {
    // If the base activation is refused, the tiles are not reloaded.
    if (!super.activate())
      return false;
    for (int r = 0; r < model.getRowCount(); r++)
      for (int c = 0; c < model.getColumnCount(); c++)
        if (model.getValueAt(r, c) != null)
          ((QuoteGridCellElement) model.getValueAt(r, c)).reload();
    return true;
  }

  public void dispose()
  {
    // Undoes the addListener made in the constructor before the tiles are removed.
    AlertManager.getInstance().removeListener(model);
    // Tiles are collected first and removed in one call, not while the loops are still reading the
    // model.
    java.util.List cells = new java.util.ArrayList();
    for (int r = 0; r < model.getRowCount(); r++)
      for (int c = 0; c < model.getColumnCount(); c++)
        if (model.getValueAt(r, c) != null)
          cells.add(model.getValueAt(r, c));
    model.removeCells(cells);
    super.dispose();
  }
}
