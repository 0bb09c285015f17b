/*
 * Serves a Swing table of live quotes: each quote row is a provider from the QuoteFactory, or null
 * for an empty row, and each quote column is an ActiveField. The view cell layout is derived from
 * those two lists by getQuoteCoords and getCellCoords. Row edits go through the
 * RowDataProviderArrayList, which inserts or removes the matching position in portfolio at the
 * same index, so row i and position i stay paired. Providers report changes back through the
 * RowDataListener callbacks, prompted by a 250 ms timer tick, and the model turns them into cell
 * flash and alert state, cleared totals and table events. Structural edits fire one structure
 * event each, or one per beginUpdate/endUpdate bracket, and none in batch mode.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.newquotes.alerts.BaseAlert;
import com.lanvofen.livecharts.newquotes.alerts.PriceAlert;
import com.lanvofen.livecharts.portfolio.Portfolio;
import com.lanvofen.livecharts.portfolio.PortfolioTypes;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * The rows (one QuotesRowDataProvider per quote row, null for an empty row) and columns (active
 * fields) of a quote table. The providers are kept in step with the portfolio positions by
 * RowDataProviderArrayList. In summary mode the quote rows are laid out in pages of
 * getRowsPerColumn() rows placed side by side, each page repeating the quote columns; in summary
 * unwrapped mode every page has one extra last row that shows the first quote of the next page.
 */
public class QuoteTableModel extends AbstractTableModel implements RowDataListener, SynchronizedTimerListener
{
  /**
   * Display settings handed to the providers when they format values and titles; RowComparator and
   * QuoteCell read it through this field.
   */
  QuoteTableProperties properties;
  /** Rows per page in summary mode. */
  int pageSize = 0;
  /**
   * The constructor substitutes a blank portfolio for null, and empty rows keep their position
   * only here, since they have no provider to hold it.
   */
  IPortfolio portfolio;

  private final QuoteFactory factory;
  private final RowDataProviderArrayList rows;
  private ActiveField[] fields = new ActiveField[0];
  /**
   * Holds the QuoteCell objects, one map of cells per provider; its cells grid is set to null
   * whenever the row or column layout changes.
   */
  private QuoteData quoteData = new QuoteData(this);
  private boolean summaryMode = false;
  private boolean summaryUnwrappedMode = false;
  private boolean snapshotMode = false;
  private boolean batchMode = false;
  /**
   * Nesting depth of beginUpdate calls; while above 0, changes only set changedInUpdate and the
   * event waits for the outermost endUpdate.
   */
  private int updateDepth = 0;
  private boolean changedInUpdate = false;
  /**
   * Cached sums per ActiveField for getTotal, emptied on any row, field or column change.
   */
  private final Map totals = new HashMap();
  /**
   * Field of the last sort, kept only to be reported by getSortField; rows inserted later are
   * placed by index, not by this field.
   */
  private ActiveField sortField = null;

  public QuoteTableModel(QuoteFactory factory, QuoteTableProperties properties, IPortfolio portfolio)
  {
    this.factory = factory;
    this.properties = properties;
    // A null portfolio is replaced by an empty blank one, so the row list always has somewhere to
    // put positions.
    this.portfolio = portfolio != null ? portfolio : new Portfolio("", PortfolioTypes.blankType);
    // The row list writes to owner.portfolio on every insertion, so the portfolio must be set
    // before this line.
    this.rows = new RowDataProviderArrayList(this);
    // Registers for ticks every 250 ms; dispose removes this listener again.
    SynchronizedTimer.DEFAULT.addListener(this, 250L);
  }

  /** Hands each row's field changes gathered since the last tick to its listeners (this model). */
  public void onTimerTick()
  {
    QuotesRowDataProvider[] providers = getRowDataProviders();
    // Only rows flagged by needsRefresh are notified, so a tick with no pending changes fires no
    // events.
    for (int i = 0; i < providers.length; i++)
      if (providers[i] != null && providers[i].needsRefresh())
        providers[i].notifyListeners();
  }

  /** The positions of the rows; a new portfolio replaces the rows by its positions' symbols. */
  public IPortfolio getPortfolio()
  {
    return portfolio;
  }

  public void setPortfolio(IPortfolio newPortfolio)
  {
    // All the insertions below are reported as one structure change at endUpdate.
    beginUpdate();
    try
    {
      // Releases the old providers and empties the old portfolio before the field is switched, so
      // the row list's writes now go to newPortfolio.
      clearProviders();
      portfolio = newPortfolio;
      // The positions are copied out and the portfolio emptied because each insertWithPosition
      // below puts its position back at the same index; without the clear every position would
      // appear twice.
      List positions = new ArrayList();
      for (int i = 0; i < newPortfolio.getPositionCount(); i++)
        positions.add(newPortfolio.getPosition(i));
      newPortfolio.clearPositions();
      for (Iterator it = positions.iterator(); it.hasNext();)
      {
        IPortfolioPosition position = (IPortfolioPosition) it.next();
        String id = position != null ? position.getId() : null;
        // A null position, a blank id or a factory that returns no provider gives an empty row,
        // which still keeps its position.
        QuotesRowDataProvider provider = CommonUtils.isEmpty((Object) id) ? null : createProvider(id);
        if (provider == null)
          rows.insertWithPosition(rows.size(), null, position);
        else
          rows.insertWithPosition(rows.size(), provider, position);
      }
    }
    finally
    {
      endUpdate();
    }
  }

  /**
   * New providers take the current snapshot mode and report to this model; returns null when the
   * factory has no provider for the symbol.
   */
  private QuotesRowDataProvider createProvider(String symbol)
  {
    QuotesRowDataProvider provider = factory.getRowDataProvider(symbol);
    if (provider != null)
    {
      provider.setSnapshotMode(snapshotMode);
      provider.addListener(this);
      // refresh wakes the row (live data, or a snapshot in snapshot mode); subscribe would only
      // leave it hibernated on a one-time snapshot.
      provider.refresh();
    }
    return provider;
  }

  /**
   * The cached cells are dropped and the listener is detached before unsubscribe and dispose, so
   * the model stops hearing from the provider before the provider is shut down.
   */
  private void releaseProvider(QuotesRowDataProvider provider)
  {
    if (provider != null)
    {
      quoteData.remove(provider);
      provider.removeListener(this);
      provider.unsubscribe();
      provider.dispose();
    }
  }

  // ---- rows

  public int getQuoteRowCount()
  {
    return rows.size();
  }

  public int getQuoteColumnCount()
  {
    // Never less than 1, because getQuoteCoords divides by it; with no fields a view column still
    // maps to quote column 0 and getValueAt returns null.
    return Math.max(fields.length, 1);
  }

  public QuotesRowDataProvider getDataProvider(int quoteRow)
  {
    // An out-of-range index gives null, the same result as an empty row.
    return quoteRow >= 0 && quoteRow < rows.size() ? (QuotesRowDataProvider) rows.get(quoteRow) : null;
  }

  public QuotesRowDataProvider[] getRowDataProviders()
  {
    return (QuotesRowDataProvider[]) rows.toArray(new QuotesRowDataProvider[rows.size()]);
  }

  public IPortfolioPosition getPortfolioPosition(int quoteRow)
  {
    QuotesRowDataProvider provider = getDataProvider(quoteRow);
    if (provider != null)
      return provider.getPortfolioPosition();
    // An empty row has no provider, so its position is read from the portfolio at the same index,
    // which the row list keeps aligned.
    return quoteRow >= 0 && quoteRow < portfolio.getPositionCount() ? portfolio.getPosition(quoteRow) : null;
  }

  /** The symbol of each row, "" for an empty row. */
  public String[] getSymbols()
  {
    String[] symbols = new String[rows.size()];
    for (int i = 0; i < symbols.length; i++)
    {
      QuotesRowDataProvider provider = getDataProvider(i);
      symbols[i] = provider != null ? provider.getId() : "";
    }
    return symbols;
  }

  public void addSymbol(String symbol)
  {
    insertSymbol(symbol, rows.size(), false, false, null);
  }

  /** Adds an empty row. */
  public void clearRow()
  {
    // Passes a null position, so the portfolio gets a null entry at the same index.
    rows.insertWithPosition(rows.size(), null, null);
    fireChanged();
  }

  /**
   * Inserts a row for the symbol before quote row index (appending past the end). A position taken
   * from another table keeps its quantities. With batch set the caller fires the change.
   */
  public int insertSymbol(String symbol, int index, boolean lastRowInUnwrappedMode, boolean batch, IPortfolioPosition position)
  {
    // Clamps index into 0..size: with 5 rows, -3 becomes 0 and 99 becomes 5, and the clamped value
    // is returned.
    int at = Math.max(0, Math.min(index, rows.size()));
    // The symbol is trimmed first; a null or empty symbol makes an empty row.
    QuotesRowDataProvider provider = CommonUtils.isEmpty((Object) symbol) ? null : createProvider(symbol.trim());
    // A given position replaces the provider's own and keeps its quantities; otherwise
    // insertProvider builds a new position from the provider's id when the provider has none.
    if (position != null)
      rows.insertWithPosition(at, provider, position);
    else if (provider != null)
      rows.insertProvider(at, provider);
    else
      rows.insertWithPosition(at, null, null);
    if (!batch)
      fireChanged();
    return at;
  }

  /** Puts the symbol in the quote row of the view cell, replacing its provider; returns that row. */
  public int setSymbolAt(String symbol, int viewRow, int viewColumn, boolean batch, IPortfolioPosition position)
  {
    // Maps the view cell to a quote row, so in summary mode a cell on a later page reaches a later
    // quote row.
    int quoteRow = getQuoteCoords(viewRow, viewColumn).row;
    if (quoteRow < 0)
      return -1;
    // Pads with empty rows up to the target: with 3 rows and quote row 5, rows 3, 4 and 5 are
    // added and row 5 is then replaced.
    while (rows.size() <= quoteRow)
      rows.insertWithPosition(rows.size(), null, null);
    QuotesRowDataProvider provider = CommonUtils.isEmpty((Object) symbol) ? null : createProvider(symbol.trim());
    // The position is used only when a provider was created; an empty row gets a null position
    // from setProvider.
    if (provider != null && position != null)
      provider.setPortfolioPosition(position);
    // The old provider is released only after the new one is in place, and the cached cells are
    // dropped because some belong to the old provider.
    releaseProvider(rows.setProvider(quoteRow, provider));
    quoteData.clear();
    quoteData.cells = null;
    if (!batch)
      fireChanged();
    return quoteRow;
  }

  /** Removes the given quote rows. */
  public void deleteRows(int[] quoteRows)
  {
    // Copied so the caller's array is not reordered; removing from the highest index down keeps
    // the lower indexes valid, and out-of-range indexes are skipped.
    int[] sorted = quoteRows.clone();
    Arrays.sort(sorted);
    for (int i = sorted.length - 1; i >= 0; i--)
    {
      if (sorted[i] >= 0 && sorted[i] < rows.size())
        releaseProvider(rows.remove(sorted[i]));
    }
    fireChanged();
  }

  /** Removes the empty rows. */
  public void deleteEmptyRows()
  {
    // Walks backwards so a removal does not shift rows still to be checked; empty rows hold no
    // provider, so nothing needs releasing.
    for (int i = rows.size() - 1; i >= 0; i--)
    {
      if (rows.get(i) == null)
        rows.remove(i);
    }
    fireChanged();
  }

  /**
   * Moves the quote rows to stand before target (in the order given); returns the new index of
   * the first one, or -1 when nothing moved.
   */
  public int moveRows(int[] quoteRows, int target, boolean lastRowInUnwrappedMode)
  {
    if (quoteRows == null || quoteRows.length == 0)
      return -1;
    int[] sorted = quoteRows.clone();
    Arrays.sort(sorted);
    List moved = new ArrayList();
    List positions = new ArrayList();
    // Rows are taken out from the highest index down and added at the front of moved, so moved
    // ends in ascending order, and each removed row below the target moves insertAt down by one.
    // Example: rows a..f, moving [1, 3] before 5 removes d (insertAt 4), then b (insertAt 3), and
    // gives a c e b d f.
    int insertAt = Math.min(target, rows.size());
    for (int i = sorted.length - 1; i >= 0; i--)
    {
      int r = sorted[i];
      if (r < 0 || r >= rows.size())
        continue;
      QuotesRowDataProvider provider = (QuotesRowDataProvider) rows.get(r);
      // An empty row has no provider, so its position is read from the portfolio before the row is
      // removed.
      IPortfolioPosition position = provider != null ? provider.getPortfolioPosition() : portfolio.getPosition(r);
      rows.remove(r);
      moved.add(0, provider);
      positions.add(0, position);
      if (r < insertAt)
        insertAt--;
    }
    if (moved.isEmpty())
      return -1;
    for (int i = 0; i < moved.size(); i++)
      rows.insertWithPosition(insertAt + i, (QuotesRowDataProvider) moved.get(i), (IPortfolioPosition) positions.get(i));
    fireChanged();
    return insertAt;
  }

  /** Removes every row. */
  public void clear()
  {
    clearProviders();
    fireChanged();
  }

  /** Removes every row and drops the cached cells and totals. */
  public void reset()
  {
    clear();
    sortField = null;
  }

  private void clearProviders()
  {
    // The providers are copied first because rows.clear empties the list; they are released only
    // after the list and the portfolio are empty.
    QuotesRowDataProvider[] old = getRowDataProviders();
    rows.clear();
    // The row list does not override clear, so the portfolio has to be emptied here to stay
    // aligned.
    portfolio.clearPositions();
    for (int i = 0; i < old.length; i++)
      releaseProvider(old[i]);
  }

  public void refreshRows()
  {
    for (int i = 0; i < rows.size(); i++)
    {
      QuotesRowDataProvider provider = getDataProvider(i);
      if (provider != null)
        provider.refresh();
    }
    // The row count and layout do not change, so a data change event is enough.
    fireTableDataChanged();
  }

  public void setSnapshotMode(boolean snapshot)
  {
    // Stored so that providers created later by createProvider get the same mode.
    snapshotMode = snapshot;
    for (int i = 0; i < rows.size(); i++)
    {
      QuotesRowDataProvider provider = getDataProvider(i);
      if (provider != null)
        provider.setSnapshotMode(snapshot);
    }
  }

  public boolean isSnapshotMode()
  {
    return snapshotMode;
  }

  // ---- columns

  public ActiveField[] getFields()
  {
    return fields;
  }

  public void setFields(ActiveField[] newFields)
  {
    // Copied, so later changes to the caller's array do not reach the model; null means no
    // columns. Cells and totals depend on the fields, so both are dropped.
    fields = newFields != null ? newFields.clone() : new ActiveField[0];
    quoteData.clear();
    quoteData.cells = null;
    totals.clear();
    fireTableStructureChanged();
  }

  /** The fields, without the factory's fixed ones unless withFixed. */
  public ActiveField[] getActiveFields(boolean withFixed)
  {
    if (withFixed)
      return getFields();
    ActiveField[] fixed = factory != null ? factory.getFixedFields() : null;
    // removeAll drops every field equal to a fixed one, wherever it sits in the list.
    List list = new ArrayList(Arrays.asList(fields));
    if (fixed != null)
      list.removeAll(Arrays.asList(fixed));
    return (ActiveField[]) list.toArray(new ActiveField[list.size()]);
  }

  /** The fields as a field set is matched: without the fixed fields unless withFixed. */
  public ActiveField[] createFieldSet(boolean withFixed)
  {
    return getActiveFields(withFixed);
  }

  public ActiveField getActiveField(int viewColumn)
  {
    if (viewColumn < 0 || fields.length == 0)
      return null;
    // A column on any page maps back to one field: with 3 fields, view column 7 gives fields[1].
    return fields[viewColumn % fields.length];
  }

  /** Moves a quote column (view indexes of the first page). */
  public void moveColumn(int from, int to)
  {
    int qc = fields.length;
    // Indexes are taken modulo the field count, so a column on any page moves the field on all
    // pages: with 3 fields, moving from 4 to 0 puts fields[1] first.
    if (qc == 0 || from % qc == to % qc)
      return;
    List list = new ArrayList(Arrays.asList(fields));
    Object field = list.remove(from % qc);
    list.add(to % qc, field);
    fields = (ActiveField[]) list.toArray(new ActiveField[qc]);
    quoteData.cells = null;
    // The column count is unchanged, so a data change event is fired rather than a structure
    // change.
    fireTableDataChanged();
  }

  public String getColumnName(int viewColumn)
  {
    ActiveField field = getActiveField(viewColumn);
    return field != null ? field.getDisplayName() : "";
  }

  /** Header line 1 is the field's display name, line 2 its abbreviated name. */
  public String getHeaderText(int viewColumn, int line)
  {
    ActiveField field = getActiveField(viewColumn);
    if (field == null)
      return "";
    String text = line == 2 ? field.getAbbreviatedName() : field.getDisplayName();
    return text != null ? text : "";
  }

  /** The header for the table's header view: 2 shows abbreviated names, others display names. */
  public String getComplexColumnHeader(int viewColumn)
  {
    return getHeaderText(viewColumn, Math.abs(properties.decimalPlaces) == 2 ? 2 : 1);
  }

  // ---- summary layout

  public boolean isSummaryMode()
  {
    return summaryMode;
  }

  public void setSummaryMode(boolean summary, boolean unwrapped, int rowsPerColumn)
  {
    summaryMode = summary;
    // Unwrapped mode counts only in summary mode. pageSize is kept at least 1 even when summary
    // mode is off, and the column count changes, hence the structure event.
    summaryUnwrappedMode = summary && unwrapped;
    pageSize = Math.max(1, rowsPerColumn);
    quoteData.cells = null;
    fireTableStructureChanged();
  }

  public int getRowsPerColumn()
  {
    // Outside summary mode the whole list is one page.
    return summaryMode ? Math.max(1, pageSize) : rows.size();
  }

  private int getPageCount()
  {
    if (!summaryMode)
      return 1;
    int rpc = getRowsPerColumn();
    // Rows divided by rows per page, rounded up, at least 1: 25 rows at 10 per page give (25 + 9)
    // / 10 = 3 pages, and 0 rows still give one page.
    return Math.max(1, (rows.size() + rpc - 1) / rpc);
  }

  public boolean isLastRowInSummaryUnwrappedMode(int viewRow)
  {
    // This is the extra view row that getRowCount adds, and it shows the first quote of the next
    // page.
    return summaryUnwrappedMode && viewRow == getRowsPerColumn();
  }

  /** The quote row and column shown in a view cell. */
  public TableCoords getQuoteCoords(int viewRow, int viewColumn)
  {
    if (!summaryMode)
      return new TableCoords(viewRow, viewColumn);
    int qc = getQuoteColumnCount();
    // With 3 fields and 10 rows per page, view cell (2, 7) is on page 7 / 3 = 2, so it shows quote
    // row 2 * 10 + 2 = 22 in column 7 % 3 = 1. The unwrapped extra row (view row 10) of page 0
    // maps to quote row 10, the first row of page 1.
    int page = Math.max(viewColumn, 0) / qc;
    return new TableCoords(page * getRowsPerColumn() + viewRow, viewColumn % qc);
  }

  /** The view cell showing a quote row and column. */
  public TableCoords getCellCoords(int quoteRow, int quoteColumn)
  {
    if (!summaryMode)
      return new TableCoords(quoteRow, quoteColumn);
    int rpc = getRowsPerColumn();
    // Inverse of getQuoteCoords: quote row 22, column 1 gives view row 22 % 10 = 2 and view column
    // (22 / 10) * 3 + 1 = 7.
    return new TableCoords(quoteRow % rpc, (quoteRow / rpc) * getQuoteColumnCount() + quoteColumn);
  }

  public int getRowCount()
  {
    if (!summaryMode)
      return rows.size();
    // Summary mode always shows a full page of rows, plus one for the unwrapped extra row,
    // whatever the quote count.
    return getRowsPerColumn() + (summaryUnwrappedMode ? 1 : 0);
  }

  public int getColumnCount()
  {
    // No fields means no columns, even though getQuoteColumnCount reports 1.
    return fields.length * getPageCount();
  }

  public Object getValueAt(int viewRow, int viewColumn)
  {
    TableCoords coords = getQuoteCoords(viewRow, viewColumn);
    // Cells past the last quote, such as the tail of the last page or its unwrapped extra row,
    // give null, and so do empty rows.
    if (coords.row < 0 || coords.row >= rows.size() || coords.column < 0 || coords.column >= fields.length)
      return null;
    QuotesRowDataProvider provider = getDataProvider(coords.row);
    if (provider == null)
      return null;
    return quoteData.getCell(coords.row, coords.column);
  }

  // ---- sorting

  /** Sorts the quote rows by the field; empty rows go last. */
  public void sort(ActiveField field, boolean ascending)
  {
    sortField = field;
    final Comparator comparator = new RowComparator(this, field, ascending);
    // Filled rows are sorted; empty rows are set aside with their positions, in their old order,
    // and appended after the filled rows.
    List filled = new ArrayList();
    List positions = new ArrayList();
    int empty = 0;
    for (int i = 0; i < rows.size(); i++)
    {
      if (rows.get(i) != null)
        filled.add(rows.get(i));
      else
      {
        empty++;
        positions.add(portfolio.getPosition(i));
      }
    }
    // The sort runs before beginUpdate. Collections.sort is stable, so rows the comparator calls
    // equal keep their relative order.
    Collections.sort(filled, comparator);
    beginUpdate();
    try
    {
      // rows.clear does not touch the portfolio, so the portfolio is cleared as well. The
      // providers are not released, because they are put back below with their own positions.
      rows.clear();
      portfolio.clearPositions();
      for (Iterator it = filled.iterator(); it.hasNext();)
      {
        QuotesRowDataProvider provider = (QuotesRowDataProvider) it.next();
        rows.insertWithPosition(rows.size(), provider, provider.getPortfolioPosition());
      }
      for (int i = 0; i < empty; i++)
        rows.insertWithPosition(rows.size(), null, (IPortfolioPosition) positions.get(i));
    }
    finally
    {
      endUpdate();
    }
  }

  public ActiveField getSortField()
  {
    return sortField;
  }

  // ---- totals

  /** Sum of the field over the rows that have a valid value. */
  public double getTotal(ActiveField field)
  {
    // The cached sum stays valid until a row, field or column change clears totals.
    Double cached = (Double) totals.get(field);
    if (cached != null)
      return cached.doubleValue();
    double sum = 0;
    for (int i = 0; i < rows.size(); i++)
    {
      QuotesRowDataProvider provider = getDataProvider(i);
      if (provider == null)
        continue;
      double value = provider.getNumericValue(field);
      // Invalid prices are skipped: values 2.5, invalid and 4 sum to 6.5, and a field with no
      // valid values totals 0.
      if (Price.isValid(value))
        sum += value;
    }
    totals.put(field, Double.valueOf(sum));
    return sum;
  }

  /** Sum over the rows of first * second (absolute products when absolute is set). */
  public double getProductTotal(ActiveField first, ActiveField second, boolean absolute)
  {
    // Not cached, unlike getTotal, and a row counts only when both values are valid: a = -2 and b
    // = 3 add -6, or 6 when absolute is set.
    double sum = 0;
    for (int i = 0; i < rows.size(); i++)
    {
      QuotesRowDataProvider provider = getDataProvider(i);
      if (provider == null)
        continue;
      double a = provider.getNumericValue(first);
      double b = provider.getNumericValue(second);
      if (Price.isValid(a) && Price.isValid(b))
        sum += absolute ? Math.abs(a * b) : a * b;
    }
    return sum;
  }

  /** Drops the cached totals; they are summed again when next read. */
  void updateTotals()
  {
    // The row list calls this after each change, so a cached total never outlives a row edit.
    totals.clear();
  }

  // ---- updates

  /** Called by the row list before it changes. */
  void onRowsChanged()
  {
    // Inside an update bracket this only records the change, so that endUpdate fires once.
    quoteData.cells = null;
    totals.clear();
    if (updateDepth > 0)
      changedInUpdate = true;
  }

  public void setBatchMode(boolean batch)
  {
    // While set, fireChanged and endUpdate fire no structure event, and a change recorded during
    // an update is dropped rather than kept for later.
    batchMode = batch;
  }

  /** Changes made until the matching endUpdate are reported once. */
  public void beginUpdate()
  {
    // Brackets nest, and only the outermost endUpdate can fire.
    updateDepth++;
  }

  public void endUpdate()
  {
    // An unmatched endUpdate is ignored because of the depth check. The flag is reset even in
    // batch mode, so a change made during the update is never reported afterwards.
    if (updateDepth > 0 && --updateDepth == 0 && changedInUpdate)
    {
      changedInUpdate = false;
      if (!batchMode)
        fireTableStructureChanged();
    }
  }

  private void fireChanged()
  {
    // Inside an update only the flag is set, so several edits in one bracket give one event.
    if (updateDepth > 0)
      changedInUpdate = true;
    else if (!batchMode)
      fireTableStructureChanged();
  }

  public void onRowChanged(QuotesRowDataProvider provider)
  {
    totals.clear();
    // indexOf finds the first row holding this provider, and providers not in the list are
    // ignored. Inside an update no row event fires, because the structure event at endUpdate
    // covers it.
    int index = rows.indexOf(provider);
    if (index >= 0 && updateDepth == 0)
      fireQuoteRowUpdated(index);
  }

  public void onFieldsChanged(QuotesRowDataProvider provider, Set changed)
  {
    totals.clear();
    // Only the changed fields that already have a cached cell for this provider are updated; the
    // others are skipped.
    Map cells = (Map) quoteData.get(provider);
    if (cells != null && changed != null)
    {
      for (Iterator it = changed.iterator(); it.hasNext();)
      {
        QuoteCell cell = (QuoteCell) cells.get(it.next());
        if (cell != null)
          cell.valueChanged();
      }
    }
    onRowChanged(provider);
  }

  private void fireQuoteRowUpdated(int quoteRow)
  {
    // Quote column 0 is used only to find the view row; the whole view row is repainted, across
    // every page's columns.
    TableCoords coords = getCellCoords(quoteRow, 0);
    fireTableRowsUpdated(coords.row, coords.row);
    // In unwrapped mode the first quote of each page after the first also shows in the previous
    // page's extra last row, so that row is repainted too: at 10 rows per page, quote row 10 is
    // view row 0 and also view row 10.
    if (summaryUnwrappedMode && coords.row == 0 && quoteRow > 0)
      fireTableRowsUpdated(getRowsPerColumn(), getRowsPerColumn());
  }

  public void dispose()
  {
    // The timer listener is removed first, so no tick reaches the providers being released.
    SynchronizedTimer.DEFAULT.removeListener(this);
    clearProviders();
  }

  /**
   * One quote row's value of one field, with its flash, alert and width state. Its text is the
   * provider's display value.
   */
  public class QuoteCell
  {
    private final QuotesRowDataProvider dataProvider;
    private final ActiveField activeField;
    /**
     * The value at the last update, compared with the next one to choose the flash direction.
     */
    private double lastValue = Double.NaN;
    /**
     * 1 after a rise, -1 after a fall and 0 before any move; the sign stays until a move in the
     * other direction.
     */
    private int flashing = 0;
    /**
     * Set on a price move and left set until setNeedFlashing clears it.
     */
    private boolean needFlashing = false;
    public long flashTime = 0L;
    /** A fired alert on this symbol and field. */
    public boolean triggered = false;
    private int triggeredCondition = 0;
    private String alertMessage = null;
    private boolean alertMarked = false;
    private boolean warningMarked = false;
    /** The field itself reached a new maximum or minimum. */
    public boolean newExtreme = false;
    private int cellWidth = 0;

    public QuoteCell(QuotesRowDataProvider provider, ActiveField field)
    {
      dataProvider = provider;
      activeField = field;
      // Seeded from the provider, so the first update compares against the value at creation
      // rather than NaN.
      lastValue = provider.getNumericValue(field);
      rebuildAlertMessage();
    }

    public QuotesRowDataProvider getDataProvider()
    {
      return dataProvider;
    }

    public ActiveField getActiveField()
    {
      return activeField;
    }

    /** Called on an update of the field: notes the direction to flash and the alert state. */
    void valueChanged()
    {
      double value = dataProvider.getNumericValue(activeField);
      // Only a move between two valid prices flashes: 10.0 to 10.5 gives 1 and 10.5 to 10.2 gives
      // -1, while an equal or invalid value leaves the flash state unchanged.
      if (Price.isValid(value) && Price.isValid(lastValue) && value != lastValue)
      {
        flashing = value > lastValue ? 1 : -1;
        needFlashing = true;
      }
      // Stored even when invalid, so the first valid value after a gap does not flash.
      lastValue = value;
      newExtreme = dataProvider.hasFlag(activeField, ActiveFieldFlag.MAXIMUM_REACHED)
        || dataProvider.hasFlag(activeField, ActiveFieldFlag.MINIMUM_REACHED);
      rebuildAlertMessage();
    }

    /** Reads the alerts on this symbol and field: the first fired one marks the cell. */
    public void rebuildAlertMessage()
    {
      // Reset first, so an alert that is no longer fired unmarks the cell.
      triggered = false;
      triggeredCondition = 0;
      alertMessage = null;
      Collection alerts = AlertManager.getInstance().findAlerts(dataProvider.getId(), activeField);
      // A null result from findAlerts leaves the cell unmarked and without a message.
      if (alerts == null)
        return;
      StringBuffer html = new StringBuffer();
      for (Iterator it = alerts.iterator(); it.hasNext();)
      {
        BaseAlert alert = (BaseAlert) it.next();
        // Only a PriceAlert can mark the cell, and only the first fired one sets the condition;
        // the HTML of every alert is still added to the message.
        if (alert.isFired() && !triggered && alert instanceof PriceAlert)
        {
          triggered = true;
          triggeredCondition = ((PriceAlert) alert).getTriggerCondition();
        }
        html.append(alert.getHtml());
      }
      // Null when no alert contributed any HTML.
      alertMessage = html.length() > 0 ? "<html><body>" + html + "</body></html>" : null;
    }

    public int getFlashing()
    {
      return flashing;
    }

    public boolean isNeedFlashing()
    {
      return needFlashing;
    }

    public void setNeedFlashing(boolean need)
    {
      needFlashing = need;
    }

    public int getTriggeredCondition()
    {
      return triggeredCondition;
    }

    public String getAlertMessage()
    {
      return alertMessage;
    }

    public boolean isAlertMarked()
    {
      return alertMarked;
    }

    public void setAlertMarked(boolean marked)
    {
      alertMarked = marked;
    }

    /** A row in error (its provider's status is not 0) is marked with a warning. */
    public boolean isWarningMarked()
    {
      // Recomputed on each call, so the stored field follows the provider's current status.
      warningMarked = dataProvider.getStatus() != 0;
      return warningMarked;
    }

    public boolean isNewHigh()
    {
      return dataProvider.hasFlag(StandardActiveFields.fiftyTwoWeekHigh, ActiveFieldFlag.MAXIMUM_REACHED);
    }

    public boolean isNewLow()
    {
      return dataProvider.hasFlag(StandardActiveFields.fiftyTwoWeekLow, ActiveFieldFlag.MINIMUM_REACHED);
    }

    public int getRowStatus()
    {
      return dataProvider.getStatus();
    }

    public int getCellWidth()
    {
      return cellWidth;
    }

    public void setCellWidth(int width)
    {
      cellWidth = width;
    }

    public Object getValue()
    {
      // Formatted with the owning model's properties.
      return dataProvider.getFieldValue(activeField, properties);
    }

    public String toString()
    {
      Object value = getValue();
      return value != null ? value.toString() : "";
    }
  }
}
