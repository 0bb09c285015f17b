/*
 * Caches the quote table's cells two ways over the same objects: the map itself goes from row
 * provider to a per-provider map from field to cell, and an array is indexed by quote row and
 * column. getCell tries the array first and falls back to getOrCreateCell, which creates a missing
 * cell through the owning QuoteTableModel and records it in both places. getMaxColumnWidth scans
 * the array to find how wide one column's cells are.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;

import java.util.HashMap;
import java.util.Map;

/**
 * Each row provider maps to a map from field to cell, and each cell is created once per provider
 * and field. The cells array is a positional cache over those same cell objects.
 */
final class QuoteData extends HashMap
{
  /**
   * Null until a cell with non-negative indices is first stored. It is then sized from the owner's
   * row and column counts at that moment and is not resized here.
   */
  QuoteTableModel.QuoteCell[][] cells = null;

  private QuoteTableModel owner;

  QuoteData(QuoteTableModel model)
  {
    super();
    owner = model;
  }

  final QuoteTableModel.QuoteCell getCell(int rowIndex, int columnIndex)
  {
    // The length checks cover an array that is shorter than the index asked for; a null slot also
    // counts as a miss.
    if (cells != null && cells.length > rowIndex && cells[rowIndex].length > columnIndex)
    {
      QuoteTableModel.QuoteCell cell = cells[rowIndex][columnIndex];
      if (cell != null)
        return cell;
    }
    // On a cache miss the cell is looked up by provider and field, and that lookup also fills the
    // cache.
    QuotesRowDataProvider dataProj = owner.getDataProvider(rowIndex);
    ActiveField afield = owner.getActiveField(columnIndex);
    return getOrCreateCell(rowIndex, columnIndex, dataProj, afield);
  }

  final QuoteTableModel.QuoteCell getOrCreateCell(int rowIndex, int columnIndex, QuotesRowDataProvider dataProv,
      ActiveField aField)
  {
    // Returns null when either the provider or the field is missing, and nothing is cached.
    if (dataProv == null || aField == null)
      return null;
    Map _rowMap = (Map)get(dataProv);
    if (_rowMap == null)
    {
      _rowMap = new HashMap();
      put(dataProv, _rowMap);
    }
    QuoteTableModel.QuoteCell quoteCell = (QuoteTableModel.QuoteCell)_rowMap.get(aField);

    if (quoteCell == null)
    {
      // An inner-class instance tied to the owning model. It is created once per provider and
      // field and then always reused from the row map.
      quoteCell = owner.new QuoteCell(dataProv, aField);
      _rowMap.put(aField, quoteCell);
    }
    // Negative indices still create or reuse the cell but leave the positional cache alone.
    if (rowIndex >= 0 && columnIndex >= 0)
    {
      if (cells == null)
        cells = new QuoteTableModel.QuoteCell[owner.getQuoteRowCount()][owner.getQuoteColumnCount()];

      cells[rowIndex][columnIndex] = quoteCell;
    }
    return quoteCell;
  }

  int getMaxColumnWidth(int columnIndex)
  {
    int i = 0;

    if (cells != null)
    {
      // A column index may span pages. With 5 columns, index 12 is page 2, column 2.
      int y1 = columnIndex / owner.getQuoteColumnCount();
      columnIndex %= owner.getQuoteColumnCount(); // compute real column index first
      int j = 0;
      int k = cells.length;
      // Only the rows of that page are scanned. With pageSize 20, page 2 covers rows 40 to 59,
      // clamped to the array length.
      if (owner.isSummaryMode() && !owner.properties.showSummary)
      {
        // Page limits apply only in summary mode with the summary hidden; otherwise every cached
        // row is scanned.
        j = Math.min(cells.length, owner.pageSize * y1);
        k = Math.min(cells.length, j + owner.pageSize);
      }
      for (int l = j; l < k; l++)
      {
        QuoteTableModel.QuoteCell[] quoteCells = cells[l];

        if (quoteCells != null && columnIndex < quoteCells.length)
        {
          QuoteTableModel.QuoteCell quoteCell = quoteCells[columnIndex];

          if (quoteCell != null)
          {
            // Keeps the widest cell width. A column with no cached cells, or a cache not yet
            // built, gives 0.
            i = Math.max(i, quoteCell.getCellWidth());
          }
        }
      }
    }
    return i;
  }

}
