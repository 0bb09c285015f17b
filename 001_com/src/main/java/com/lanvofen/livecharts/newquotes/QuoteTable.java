/*
 * Turns user actions into calls on a QuoteTableModel that works in quote coordinates (quote row,
 * field column), while the table itself works with view cells. getQuoteCoords and getCellCoords
 * convert between the two, and summary mode is what makes that mapping differ from one to one. The
 * selection is kept in its own set of view cells, apart from JTable's selection model, and the
 * last picked cell serves as the anchor for range selection, pasting and field insertion. Editing
 * actions check the permissions first, group model changes between beginUpdate and endUpdate, and
 * fire a table event afterwards. getProperties and setProperties save and restore fields, the
 * summary layout and column widths.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.blackscholes.BlackScholesSettings;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.dialogs.ActiveFieldSelectionDialog;
import com.lanvofen.livecharts.portfolio.PortfolioPositionDialog;
import com.lanvofen.livecharts.common.SpanCellTable;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The quote sheet: a table of symbol rows by field columns over a QuoteTableModel. Selection is
 * kept per cell (view coordinates); the factory supplies the rows, renderers and menus, the
 * permissions what the user may change. In summary mode the rows are laid out in side-by-side
 * pages of getRowsPerColumn() rows.
 */
public class QuoteTable extends SpanCellTable
{
  private final QuoteFactory quoteFactory;
  private QuoteTableProperties quoteTableProperties;
  private final QuoteTablePermissions permissions;
  private final QuoteTableModel quotesModel;

  /** Summary mode where each page repeats the next page's first quote as its last row. */
  public boolean summaryUnwrappedMode = false;
  /**
   * Page height for summary mode; passed to the model by updateSummaryMode and saved as
   * "rowspercol".
   */
  private int rowsPerColumn = 20;

  /**
   * The selected cells in view coordinates, each once, in the order they were picked.
   * isCellSelected answers from this set alone.
   */
  private final Set selectedCells = new LinkedHashSet();
  /**
   * Anchor of a range selection together with lastSelectedColumn; -1 when nothing is selected.
   * Paste and field insertion also start from it.
   */
  private int lastSelectedRow = -1;
  private int lastSelectedColumn = -1;
  private boolean popupActive = false;
  /**
   * View row currently under a drag, -1 when none; set through the package-private setter.
   */
  private int draggingOverRow = -1;
  private boolean draggingOverRowLast = false;
  private BlackScholesSettings blackScholesSettings = new BlackScholesSettings();
  private final List selectionListeners = new ArrayList();
  /**
   * One renderer per field, created the first time the factory gives no renderer for the cell
   * itself.
   */
  private final java.util.Map fieldRenderers = new java.util.HashMap();

  public QuoteTable(QuoteFactory factory, QuoteTableProperties properties, QuoteTablePermissions permissions, LiveChartState state)
  {
    this.quoteFactory = factory;
    // Null properties or permissions are replaced by defaults, so the rest of the class never
    // checks them for null.
    this.quoteTableProperties = properties != null ? properties : new QuoteTableProperties();
    this.permissions = permissions != null ? permissions : new QuoteTablePermissions();
    // The model shares this properties object; setQuoteTableProperties keeps both references
    // pointing at the same instance.
    this.quotesModel = new QuoteTableModel(factory, this.quoteTableProperties, null);
    setModel(quotesModel);
    setAutoCreateColumnsFromModel(true);
    setAutoResizeMode(AUTO_RESIZE_OFF);
    setCellSelectionEnabled(true);
    getTableHeader().setReorderingAllowed(this.permissions.canReorder);
    getTableHeader().setResizingAllowed(this.permissions.canResize);
    // Fields are set only when the factory has fixed fields. Its default field set is preferred,
    // and setFields puts the fixed fields first either way.
    if (factory.getFixedFields() != null)
      setFields(factory.getDefaultFieldSet() != null ? factory.getDefaultFieldSet().getActiveFields() : factory.getFixedFields());
    if (factory.getDefaultRenderer() != null)
      getTableHeader().setDefaultRenderer(factory.getDefaultRenderer());
    setSpanCellInfoProvider(factory.getSpanCellInfoProvider(this));
    addMouseListener(new QuoteTableContextMenuListener(this));
    // The DropTarget constructor attaches itself to this component, so the object need not be
    // kept.
    new DropTarget(this, new QuoteTableDropTargetListener(this));
    // Runs last, once the model, header and renderers are in place, because it fires a data change
    // and repaints.
    applyProperties();
  }

  // ---- accessors

  public QuoteTableModel getQuotesModel()
  {
    return quotesModel;
  }

  public QuoteFactory getQuoteFactory()
  {
    return quoteFactory;
  }

  public QuoteTablePermissions getPermissions()
  {
    return permissions;
  }

  public QuoteTableProperties getQuoteTableProperties()
  {
    return quoteTableProperties;
  }

  public void setQuoteTableProperties(QuoteTableProperties properties)
  {
    quoteTableProperties = properties;
    quotesModel.properties = properties;
    applyProperties();
  }

  public BlackScholesSettings getBlackScholesSettings()
  {
    return blackScholesSettings;
  }

  /**
   * The factory gets the settings before the rows refresh, so the recomputed values already use
   * them.
   */
  public void setBlackScholesSettings(BlackScholesSettings settings)
  {
    blackScholesSettings = settings;
    quoteFactory.setBlackScholesSettings(settings);
    refreshRows();
  }

  public void setPopupActive(boolean active)
  {
    popupActive = active;
  }

  public int getDraggingOverRow()
  {
    return draggingOverRow;
  }

  void setDraggingOverRow(int row)
  {
    draggingOverRow = row;
  }

  public boolean isDraggingOverRowLastInUnwrappedSummaryMode()
  {
    return draggingOverRowLast;
  }

  void setDraggingOverRowLastInUnwrappedSummaryMode(boolean last)
  {
    draggingOverRowLast = last;
  }

  // ---- properties

  /** Applies the display properties: font, grid, row height and background. */
  public void applyProperties()
  {
    QuoteTableProperties p = quoteTableProperties;
    setFont(p.plainFont);
    setBackground(p.background);
    setForeground(p.textColor);
    setGridColor(p.separatorColor);
    setShowHorizontalLines(p.showHeader);
    setShowVerticalLines(p.showRowNumbers);
    setIntercellSpacing(new Dimension(p.showRowNumbers ? 1 : 0, p.showHeader ? 1 : 0));
    FontMetrics metrics = getFontMetrics(p.plainFont);
    // Row height is the font's line height plus 2 pixels, and never less than 1.
    setRowHeight(Math.max(metrics.getHeight() + 2, 1));
    if (getTableHeader() != null)
      getTableHeader().setVisible(p.decimalPlaces > 0);
    // A data change makes every cell render again with the new fonts and colours.
    quotesModel.fireTableDataChanged();
    repaint();
  }

  /** The table's state for saving: fields, summary layout and column widths. */
  public LCSessionProperties getProperties()
  {
    LCSessionProperties props = new LCSessionProperties();
    StringBuffer names = new StringBuffer();
    ActiveField[] fields = quotesModel.getFields();
    // Each name is followed by a comma; for example, fields symbol and last are saved as
    // "symbol,last,".
    for (int i = 0; i < fields.length; i++)
      names.append(fields[i].getName()).append(',');
    props.setProperty("fields", names.toString());
    props.setBoolean("summary", isSummaryMode());
    props.setBoolean("unwrapped", summaryUnwrappedMode);
    props.setInt("rowspercol", rowsPerColumn);
    props.setProperty("widths", getColumnWidthsAsString());
    return props;
  }

  public void setProperties(LCSessionProperties props)
  {
    // Names that findField does not know are skipped, so a saved list with such names loads the
    // rest.
    String names = props.getProperty("fields", "");
    if (!CommonUtils.isEmpty((Object) names))
    {
      List fields = new ArrayList();
      String[] split = CommonUtils.split(names, ",");
      for (int i = 0; i < split.length; i++)
      {
        ActiveField field = StandardActiveFields.findField(split[i]);
        if (field != null)
          fields.add(field);
      }
      setFields((ActiveField[]) fields.toArray(new ActiveField[fields.size()]));
    }
    // Read before setSummaryMode, because updateSummaryMode hands rowsPerColumn to the model.
    rowsPerColumn = props.getInt("rowspercol", rowsPerColumn);
    // A missing flag counts as false, so older saves without these keys load with summary mode
    // off.
    setSummaryMode(props.getBoolean("summary", false), props.getBoolean("unwrapped", false));
    String widths = props.getProperty("widths", "");
    if (!CommonUtils.isEmpty((Object) widths))
    {
      String[] split = CommonUtils.split(widths, ",");
      int[] w = new int[split.length];
      for (int i = 0; i < split.length; i++)
        w[i] = CommonUtils.toInt(split[i], 0);
      // Applied last, so saved widths win over the field-set widths that setFields restored.
      setColumnWidths(w);
    }
  }

  protected String getPropertiesDialogTitle()
  {
    return Messages.getString("comp.newquotes.propdtitle");
  }

  public void showPropertiesDialog()
  {
    QuoteTablePropertiesDialog dialog = new QuoteTablePropertiesDialog(getPropertiesDialogTitle(), this);
    dialog.showDialog(this);
  }

  // ---- renderers and text

  /** A comment row's own renderer, else the field's renderer (one per field, kept). */
  public TableCellRenderer getCellRenderer(int row, int column)
  {
    // The view row is turned into a quote row to find the provider, while the view column goes to
    // getActiveField as it is.
    TableCoords coords = quotesModel.getQuoteCoords(row, column);
    QuotesRowDataProvider provider = quotesModel.getDataProvider(coords.row);
    ActiveField field = quotesModel.getActiveField(column);
    TableCellRenderer renderer = quoteFactory.getCellRenderer(provider, field);
    if (renderer == null && field != null)
    {
      // If the factory gives null for a field, null is stored, reads back as missing, and the
      // factory is asked again next time; when nothing is found, JTable's default renderer is
      // used.
      renderer = (TableCellRenderer) fieldRenderers.get(field);
      if (renderer == null)
      {
        renderer = quoteFactory.getFieldRenderer(field);
        fieldRenderers.put(field, renderer);
      }
    }
    return renderer != null ? renderer : super.getCellRenderer(row, column);
  }

  /** Symbols are typed into the symbol column when the table may be edited. */
  public boolean isCellEditable(int row, int column)
  {
    // Editing needs the edit permission, the symbol field's column, and a portfolio that is not
    // read-only.
    return permissions.canEdit && quotesModel.getActiveField(column) == StandardActiveFields.symbol
      && !quotesModel.getPortfolio().getPortfolioType().isReadOnly();
  }

  public javax.swing.table.TableCellEditor getCellEditor(int row, int column)
  {
    return quoteFactory.getCellEditor();
  }

  /** A typed symbol replaces the row's symbol (an empty text empties the row). */
  public void setValueAt(Object value, int row, int column)
  {
    // Typed text is trimmed before it reaches the model; a null value stays null.
    quotesModel.setSymbolAt(value != null ? value.toString().trim() : null, row, column, false, null);
  }

  /** The text copied for a cell value. */
  protected String getCellText(Object value)
  {
    return value != null ? value.toString() : "";
  }

  // ---- selection (view coordinates)

  public boolean isCellSelected(int row, int column)
  {
    return selectedCells.contains(new TableCoords(row, column));
  }

  public void changeSelection(int row, int column, boolean toggle, boolean extend)
  {
    // Without the select permission the call is ignored entirely, including JTable's own selection
    // and the listeners.
    if (!permissions.canSelect)
      return;
    if (extend && lastSelectedRow >= 0)
    {
      // Extending replaces the selection with the rectangle between the anchor and the new cell,
      // and the anchor stays put. Anchor (2,1) and click (4,3) select rows 2 to 4 by columns 1 to
      // 3, which is nine cells.
      int r0 = Math.min(lastSelectedRow, row), r1 = Math.max(lastSelectedRow, row);
      int c0 = Math.min(lastSelectedColumn, column), c1 = Math.max(lastSelectedColumn, column);
      selectedCells.clear();
      for (int r = r0; r <= r1; r++)
        for (int c = c0; c <= c1; c++)
          selectedCells.add(new TableCoords(r, c));
    }
    else
      selectCell(row, column, !toggle);
    // Still calls JTable so its own selection model and scrolling follow the clicked cell.
    super.changeSelection(row, column, toggle, extend);
    fireSelectionChanged();
  }

  /** Selects one cell, first clearing the others when clear is set. */
  public void selectCell(int row, int column, boolean clear)
  {
    if (clear)
      selectedCells.clear();
    // A negative row or column only clears; the anchor keeps its old value.
    if (row >= 0 && column >= 0)
    {
      selectedCells.add(new TableCoords(row, column));
      lastSelectedRow = row;
      lastSelectedColumn = column;
    }
    repaint();
  }

  public void clearSelection()
  {
    // This method can run while the superclass constructor is working, before the field
    // initialisers have set selectedCells; the null check covers that.
    if (selectedCells != null)
      selectedCells.clear();
    lastSelectedRow = -1;
    lastSelectedColumn = -1;
    super.clearSelection();
    repaint();
  }

  public void selectAll()
  {
    // Fills the set directly from the current row and column counts without going through JTable's
    // selectAll.
    selectedCells.clear();
    for (int r = 0; r < getRowCount(); r++)
      for (int c = 0; c < getColumnCount(); c++)
        selectedCells.add(new TableCoords(r, c));
    repaint();
    fireSelectionChanged();
  }

  public void addSelectionListener(Runnable listener)
  {
    selectionListeners.add(listener);
  }

  public void fireSelectionChanged()
  {
    // Iterates over a copy, so a listener may register another listener while it is being run.
    for (Iterator it = new ArrayList(selectionListeners).iterator(); it.hasNext();)
      ((Runnable) it.next()).run();
  }

  public void valueChanged(ListSelectionEvent e)
  {
    super.valueChanged(e);
  }

  public int getLastSelectedRow()
  {
    return lastSelectedRow;
  }

  public int getLastSelectedColumn()
  {
    return lastSelectedColumn;
  }

  public boolean isAnyCellSelected()
  {
    return !selectedCells.isEmpty();
  }

  /** The quote rows of the selected cells, ascending, each once. */
  public int[] getSelectedQuoteRows()
  {
    TreeSet set = new TreeSet();
    for (Iterator it = selectedCells.iterator(); it.hasNext();)
    {
      TableCoords c = (TableCoords) it.next();
      // Each view cell is mapped to its quote row. Rows outside the model, such as blank cells on
      // the last summary page, are dropped, and the TreeSet sorts and removes duplicates: cells
      // (3,0), (3,2) and (1,1) give [1, 3].
      int row = quotesModel.getQuoteCoords(c.row, c.column).row;
      if (row >= 0 && row < quotesModel.getQuoteRowCount())
        set.add(Integer.valueOf(row));
    }
    int[] rows = new int[set.size()];
    int i = 0;
    for (Iterator it = set.iterator(); it.hasNext();)
      rows[i++] = ((Integer) it.next()).intValue();
    return rows;
  }

  /** The quote columns of the selected cells, ascending, each once. */
  private int[] getSelectedQuoteColumns()
  {
    TreeSet set = new TreeSet();
    for (Iterator it = selectedCells.iterator(); it.hasNext();)
    {
      TableCoords c = (TableCoords) it.next();
      // Unlike rows, columns are not range-checked here.
      set.add(Integer.valueOf(quotesModel.getQuoteCoords(c.row, c.column).column));
    }
    int[] cols = new int[set.size()];
    int i = 0;
    for (Iterator it = set.iterator(); it.hasNext();)
      cols[i++] = ((Integer) it.next()).intValue();
    return cols;
  }

  /** True when every selected row is empty (or nothing is selected). */
  public boolean isSelectedRowsEmpty()
  {
    // With nothing selected the loop does not run and the answer is true.
    int[] rows = getSelectedQuoteRows();
    for (int i = 0; i < rows.length; i++)
      if (quotesModel.getDataProvider(rows[i]) != null)
        return false;
    return true;
  }

  public boolean isSingleQuoteRowSelected()
  {
    return getSelectedQuoteRows().length == 1;
  }

  private boolean isFixedColumn(int quoteColumn)
  {
    ActiveField[] fixed = quoteFactory.getFixedFields();
    ActiveField field = quotesModel.getActiveField(quoteColumn);
    // Fixed means the column's field is one of the factory's fixed fields; without fixed fields no
    // column is fixed.
    return fixed != null && field != null && Arrays.asList(fixed).contains(field);
  }

  public boolean isFixedColumnSelected()
  {
    int[] cols = getSelectedQuoteColumns();
    for (int i = 0; i < cols.length; i++)
      if (isFixedColumn(cols[i]))
        return true;
    return false;
  }

  public boolean isSymbolColumnSelected()
  {
    int[] cols = getSelectedQuoteColumns();
    for (int i = 0; i < cols.length; i++)
      if (cols[i] == 0)
        return true;
    return false;
  }

  public boolean isOnlySymbolColumnSelected()
  {
    int[] cols = getSelectedQuoteColumns();
    return cols.length == 1 && cols[0] == 0;
  }

  /** True when the selected rows form one block of consecutive quote rows. */
  public boolean isSelectedRowInInsertBlock()
  {
    int[] rows = getSelectedQuoteRows();
    // The rows are sorted and unique, so they are consecutive exactly when the last minus the
    // first equals the count minus 1. [4,5,6] gives 6-4 = 2, so true; [4,6] gives 2, not 1, so
    // false.
    return rows.length > 0 && rows[rows.length - 1] - rows[0] == rows.length - 1;
  }

  /**
   * Element 0 is true when inserting above the cell is not allowed, element 1 when inserting below
   * is not: below the last row of a summary page with unwrapped rows, and past the rows.
   */
  public boolean[] getInsertRestrictions(int row, int column)
  {
    boolean[] restricted = new boolean[2];
    int quoteRow = quotesModel.getQuoteCoords(row, column).row;
    restricted[0] = quoteRow < 0 || quoteRow > quotesModel.getQuoteRowCount();
    restricted[1] = quoteRow < 0 || quoteRow >= quotesModel.getQuoteRowCount() || quotesModel.isLastRowInSummaryUnwrappedMode(row);
    return restricted;
  }

  public ActiveField[] getAllFields()
  {
    return quotesModel.getFields();
  }

  public ActiveField[] getSelectedFields()
  {
    int[] cols = getSelectedQuoteColumns();
    List list = new ArrayList();
    for (int i = 0; i < cols.length; i++)
    {
      ActiveField field = quotesModel.getActiveField(cols[i]);
      if (field != null)
        list.add(field);
    }
    return (ActiveField[]) list.toArray(new ActiveField[list.size()]);
  }

  /** The symbols of all non-empty rows. */
  public String[] getSymbolArray()
  {
    List list = new ArrayList();
    for (int i = 0; i < quotesModel.getQuoteRowCount(); i++)
    {
      QuotesRowDataProvider provider = quotesModel.getDataProvider(i);
      // Only providers treated as symbols are listed, while getSelectedSymbolArray lists every
      // non-empty selected row.
      if (provider != null && provider.isTreatedAsSymbol())
        list.add(provider.getId());
    }
    return (String[]) list.toArray(new String[list.size()]);
  }

  public String[] getSelectedSymbolArray()
  {
    int[] rows = getSelectedQuoteRows();
    List list = new ArrayList();
    for (int i = 0; i < rows.length; i++)
    {
      QuotesRowDataProvider provider = quotesModel.getDataProvider(rows[i]);
      if (provider != null)
        list.add(provider.getId());
    }
    return (String[]) list.toArray(new String[list.size()]);
  }

  /** The selected symbols joined by commas: "IBM,MSFT". */
  public String getSelectedSymbolsAsString()
  {
    String[] symbols = getSelectedSymbolArray();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < symbols.length; i++)
      sb.append(i > 0 ? "," : "").append(symbols[i]);
    return sb.toString();
  }

  // ---- rows

  /** Inserts a row (with the symbol, or empty) before the quote row of the view cell. */
  public void insertRow(String symbol, int row, int column)
  {
    if (!permissions.canEdit)
      return;
    // A negative row appends after the last quote row. Otherwise the view cell is converted, with
    // the column clamped to 0 so a row header click still maps.
    int quoteRow = row < 0 ? quotesModel.getQuoteRowCount() : quotesModel.getQuoteCoords(row, Math.max(column, 0)).row;
    // The flag tells the model whether the view row is the repeated last row of an unwrapped
    // summary page.
    quotesModel.insertSymbol(symbol, quoteRow, quotesModel.isLastRowInSummaryUnwrappedMode(row), false, null);
  }

  public void deleteRows(int[] quoteRows)
  {
    if (!permissions.canEdit)
      return;
    quotesModel.deleteRows(quoteRows);
    // Selection is cleared because the remaining quote rows have moved to other view cells.
    clearSelection();
  }

  /** Empties the rows without removing them. */
  public void clearRows(int[] quoteRows)
  {
    if (!permissions.canEdit)
      return;
    quotesModel.beginUpdate();
    try
    {
      for (int i = 0; i < quoteRows.length; i++)
      {
        // setSymbolAt takes view coordinates, so each quote row is first mapped to its view cell
        // in quote column 0.
        TableCoords cell = quotesModel.getCellCoords(quoteRows[i], 0);
        quotesModel.setSymbolAt(null, cell.row, cell.column, true, null);
      }
    }
    finally
    {
      quotesModel.endUpdate();
    }
    // Fired after the batch is closed, so the view sees all the emptied rows in one event.
    quotesModel.fireTableDataChanged();
  }

  public void deleteAllEmptyRows()
  {
    if (permissions.canEdit)
      quotesModel.deleteEmptyRows();
  }

  private static void setClipboardText(String text)
  {
    // Sets the clipboard with no owner, so this table is not told when the clipboard changes
    // later.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
  }

  private static String getClipboardText()
  {
    try
    {
      Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
      // Any failure, such as a busy clipboard or non-text contents, ends in null, and pasting then
      // does nothing.
      if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor))
        return (String) contents.getTransferData(DataFlavor.stringFlavor);
    }
    catch (Exception e)
    {
      // nothing readable on the clipboard
    }
    return null;
  }

  /** Copies the selected symbols, one per line. */
  public void copySelectedSymbols()
  {
    String[] symbols = getSelectedSymbolArray();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < symbols.length; i++)
      sb.append(symbols[i]).append('\n');
    setClipboardText(sb.toString());
  }

  public void cutSelectedSymbols()
  {
    copySelectedSymbols();
    // Copies first and then empties the rows, which stay in place. Without the edit permission the
    // copy still happens and the rows are kept.
    clearRows(getSelectedQuoteRows());
  }

  /** Pastes symbols (separated by lines, commas or blanks) from the last selected cell down. */
  public void pasteSymbols()
  {
    String text = getClipboardText();
    if (text == null || !permissions.canEdit)
      return;
    // Symbols are split on runs of blanks, commas or semicolons, so "IBM, MSFT\nAAPL" gives IBM,
    // MSFT and AAPL. Empty pieces are skipped below.
    String[] symbols = text.trim().split("[\\s,;]+");
    // Without a selection, pasting starts one row past the last view row, which appends.
    int row = lastSelectedRow >= 0 ? lastSelectedRow : getRowCount();
    int column = Math.max(lastSelectedColumn, 0);
    int quoteRow = quotesModel.getQuoteCoords(row, column).row;
    quotesModel.beginUpdate();
    try
    {
      for (int i = 0; i < symbols.length; i++)
      {
        if (CommonUtils.isEmpty((Object) symbols[i]))
          continue;
        // Empty existing rows are filled, and anything else gets a new row inserted that pushes
        // the following rows down. Rows IBM, empty, AAPL with "X Y" pasted at row 1 give IBM, X,
        // Y, AAPL.
        if (quoteRow < quotesModel.getQuoteRowCount() && quotesModel.getDataProvider(quoteRow) == null)
        {
          TableCoords cell = quotesModel.getCellCoords(quoteRow, 0);
          quotesModel.setSymbolAt(symbols[i], cell.row, cell.column, true, null);
        }
        else
          quotesModel.insertSymbol(symbols[i], quoteRow, false, true, null);
        quoteRow++;
      }
    }
    finally
    {
      quotesModel.endUpdate();
    }
    // A structure change is fired because the paste may have added rows.
    quotesModel.fireTableStructureChanged();
  }

  /** Copies the text of the selected cells: tabs between columns, a line per row. */
  public void copySelectedCellText()
  {
    StringBuffer sb = new StringBuffer();
    // Lines follow view rows in ascending order and cells follow view column order, so an uneven
    // selection gives uneven lines. Cells (0,0), (0,2) and (1,1) give "a\tc" then "e".
    int[] rows = getSelectedRowsOfCells();
    for (int i = 0; i < rows.length; i++)
    {
      boolean first = true;
      for (int c = 0; c < getColumnCount(); c++)
      {
        if (!isCellSelected(rows[i], c))
          continue;
        if (!first)
          sb.append('\t');
        sb.append(getCellText(getValueAt(rows[i], c)));
        first = false;
      }
      sb.append('\n');
    }
    setClipboardText(sb.toString());
  }

  private int[] getSelectedRowsOfCells()
  {
    TreeSet set = new TreeSet();
    for (Iterator it = selectedCells.iterator(); it.hasNext();)
      set.add(Integer.valueOf(((TableCoords) it.next()).row));
    int[] rows = new int[set.size()];
    int i = 0;
    for (Iterator it = set.iterator(); it.hasNext();)
      rows[i++] = ((Integer) it.next()).intValue();
    return rows;
  }

  public void refreshRows()
  {
    quotesModel.refreshRows();
  }

  /** Drops the providers (closing the pad). */
  public void releaseRows()
  {
    quotesModel.dispose();
  }

  // ---- positions

  /** Opens the position of the quote row for editing; returns true when it was confirmed. */
  public boolean editPosition(int quoteRow)
  {
    IPortfolioPosition position = quotesModel.getPortfolioPosition(quoteRow);
    // With no position for the row, or with portfolios disabled, no dialog is shown and the result
    // is false.
    if (position == null || !permissions.portfolioEnabled)
      return false;
    boolean confirmed = new PortfolioPositionDialog(position).showDialog(this);
    if (confirmed)
    {
      // Only a confirmed dialog marks the portfolio changed and recomputes the totals.
      quotesModel.getPortfolio().setChanged(true);
      quotesModel.updateTotals();
      quotesModel.fireTableDataChanged();
    }
    return confirmed;
  }

  // ---- columns

  /** The factory's fixed fields (the symbol) lead; field sets hold only the others. */
  public void setFields(ActiveField[] fields)
  {
    ActiveField[] fixed = quoteFactory.getFixedFields();
    if (fixed != null && fields != null)
    {
      // Fixed fields come first and later duplicates are dropped. Fixed [symbol] with [last,
      // symbol, change] gives [symbol, last, change].
      List list = new ArrayList(Arrays.asList(fixed));
      for (int i = 0; i < fields.length; i++)
        if (!list.contains(fields[i]))
          list.add(fields[i]);
      fields = (ActiveField[]) list.toArray(new ActiveField[list.size()]);
    }
    quotesModel.setFields(fields);
    // Runs after the new fields are in the model, so the field set is matched against them.
    restoreColumnWidths();
  }

  public void tableChanged(javax.swing.event.TableModelEvent e)
  {
    super.tableChanged(e);
  }

  public void columnMoved(TableColumnModelEvent e)
  {
    super.columnMoved(e);
    // Swing also reports drag steps that do not change position, with equal indices; only real
    // moves are passed on to the model.
    if (quotesModel != null && e.getFromIndex() != e.getToIndex())
      quotesModel.moveColumn(e.getFromIndex(), e.getToIndex());
  }

  /** Inserts fields before the quote column (appending when it is negative). */
  public void insertFields(ActiveField[] newFields, int column)
  {
    if (newFields == null || newFields.length == 0)
      return;
    List list = new ArrayList(Arrays.asList(quotesModel.getFields()));
    // Fields already shown are taken out first, so inserting them moves them instead of
    // duplicating them.
    list.removeAll(Arrays.asList(newFields));
    // The view column is folded onto one page and clamped between 1 and the list size, so nothing
    // goes before the symbol. With 5 quote columns, view column 7 inserts at 2; a negative column
    // appends.
    int at = column < 0 ? list.size() : Math.min(Math.max(column % quotesModel.getQuoteColumnCount(), 1), list.size());
    list.addAll(at, Arrays.asList(newFields));
    setFields((ActiveField[]) list.toArray(new ActiveField[list.size()]));
    updateColumns();
  }

  /** Asks for fields and inserts them at the selected column. */
  public void insertColumns()
  {
    addFields();
  }

  public void addFields()
  {
    ActiveField[] fields = new QuoteTableAddFieldsDialog(this).getFields();
    insertFields(fields, lastSelectedColumn);
  }

  /** Removes the quote columns (fixed columns stay). */
  public void removeColumns(int[] columns)
  {
    ActiveField[] fields = quotesModel.getFields();
    Set remove = new TreeSet();
    for (int i = 0; i < columns.length; i++)
    {
      // View columns are folded by the field count, and fixed columns are skipped. With 4 fields,
      // view column 6 removes field 2.
      int qc = columns[i] % Math.max(fields.length, 1);
      if (!isFixedColumn(qc))
        remove.add(Integer.valueOf(qc));
    }
    List list = new ArrayList();
    for (int i = 0; i < fields.length; i++)
      if (!remove.contains(Integer.valueOf(i)))
        list.add(fields[i]);
    setFields((ActiveField[]) list.toArray(new ActiveField[list.size()]));
    clearSelection();
    updateColumns();
  }

  public void removeSelectedColumns()
  {
    removeColumns(getSelectedQuoteColumns());
  }

  public void deleteSelectedColumns()
  {
    if (permissions.canRemoveFields)
      removeSelectedColumns();
  }

  /** Called after the columns changed. */
  public void updateColumns()
  {
    revalidate();
    repaint();
  }

  protected ActiveFieldSelectionDialog createFieldSelectionDialog()
  {
    ActiveFieldSelectionDialog dialog = new ActiveFieldSelectionDialog(Messages.getString("comp.newquotes.editfields"),
      quoteFactory.getRowFields(this), Arrays.asList(quotesModel.getFields()), quoteFactory.getFieldSetUtil());
    ActiveField[] fixed = quoteFactory.getFixedFields();
    dialog.setNumberOfFixedItems(fixed != null ? fixed.length : 0);
    dialog.setActiveFieldsSetter(new ActiveFieldsSetter()
    {
      public void setActiveFields(ActiveField[] fields)
      {
        setFields(fields);
      }
    });
    return dialog;
  }

  /** Lets the user choose the fields. */
  public void editFields()
  {
    createFieldSelectionDialog().setVisible(true);
    updateColumns();
  }

  public void customizeColumns()
  {
    editFields();
  }

  /** Widens a view column to its widest cell. */
  public void bestFitColumn(int column)
  {
    if (column < 0 || column >= getColumnModel().getColumnCount())
      return;
    TableColumn tc = getColumnModel().getColumn(column);
    // Starts from the header text width plus 8 pixels; each rendered cell then counts with its
    // preferred width plus 4.
    int width = getFontMetrics(quoteTableProperties.plainFont).stringWidth(quotesModel.getColumnName(column)) + 8;
    for (int r = 0; r < getRowCount(); r++)
    {
      Component c = prepareRenderer(getCellRenderer(r, column), r, column);
      width = Math.max(width, c.getPreferredSize().width + 4);
    }
    tc.setPreferredWidth(width);
  }

  public void bestFitAllColumns()
  {
    for (int c = 0; c < getColumnCount(); c++)
      bestFitColumn(c);
  }

  public String getColumnWidthsAsString()
  {
    StringBuffer sb = new StringBuffer();
    for (int c = 0; c < getColumnModel().getColumnCount(); c++)
      sb.append(getColumnModel().getColumn(c).getWidth()).append(',');
    return sb.toString();
  }

  public void setColumnWidths(int[] widths)
  {
    if (widths == null)
      return;
    for (int c = 0; c < getColumnModel().getColumnCount(); c++)
    {
      // Widths are reused cyclically, so the widths of one page repeat across summary pages. With
      // 3 widths and 6 columns, column 4 uses widths[1].
      int w = widths[c % Math.max(widths.length, 1)];
      if (w > 0)
        getColumnModel().getColumn(c).setPreferredWidth(w);
    }
  }

  /** Uses the widths stored for the matching field set. */
  public void restoreColumnWidths()
  {
    FieldSetUtil util = quoteFactory.getFieldSetUtil();
    if (util == null)
      return;
    // Only a matching field set with a non-empty id gives widths, read for the current summary
    // mode.
    FieldSet set = util.findMatchingFieldSet(quotesModel.getActiveFields(false), quoteFactory.getDefaultFieldSet(), true, true);
    if (set != null && !CommonUtils.isEmpty((Object) set.getId()))
      setColumnWidths(util.getWidths(set.getId(), isSummaryMode()));
  }

  // ---- field sets

  /** Saves the current fields as the named field set. */
  public void saveFieldSetAs(String name)
  {
    FieldSetUtil util = quoteFactory.getFieldSetUtil();
    ActiveField[] fields = quotesModel.getActiveFields(false);
    // An existing user set of that name is overwritten; otherwise a new one is added.
    if (util.hasUserFieldSet(name))
      util.updateUserFieldSet(name, fields);
    else
      util.addUserFieldSet(name, fields);
    // Widths are stored per summary mode, matching how restoreColumnWidths reads them.
    util.setWidths(name, readColumnWidths(), isSummaryMode());
  }

  private int[] readColumnWidths()
  {
    int[] widths = new int[getColumnModel().getColumnCount()];
    for (int c = 0; c < widths.length; c++)
      widths[c] = getColumnModel().getColumn(c).getWidth();
    return widths;
  }

  /** Saves the fields into the field set they came from (or asks for a name). */
  public void saveFieldSetChanges(boolean ask)
  {
    FieldSetUtil util = quoteFactory.getFieldSetUtil();
    String name = util.findFieldSetName(quotesModel.getActiveFields(false));
    // Predefined sets are never overwritten. Asking, no match, or a predefined match all lead to a
    // new name.
    if (ask || name == null || util.isPredefinedFieldSet(name))
      saveNewFieldSet();
    else
      saveFieldSetAs(name);
  }

  public void saveNewFieldSet()
  {
    SaveHeadingDialog dialog = new SaveHeadingDialog(this, Messages.getString("comp.newquotes.saveheadtitle"),
      Messages.getString("comp.newquotes.headname"), "", 20, this);
    dialog.setVisible(true);
  }

  // ---- sorting

  /** Sorts by the field of the view column. The last argument clears the selection. */
  public void sortByColumn(int column, boolean ascending, boolean clear)
  {
    ActiveField field = quotesModel.getActiveField(column);
    // A column with no field, or no sort permission, leaves the order unchanged.
    if (field == null || !permissions.canSort)
      return;
    quotesModel.sort(field, ascending);
    // After sorting, the selected view cells show other quotes, so callers may clear the
    // selection.
    if (clear)
      clearSelection();
  }

  /** Sorts by a field name, "-" first meaning descending. */
  public void sortBy(String sortKey)
  {
    if (CommonUtils.isEmpty((Object) sortKey))
      return;
    // "-last" sorts by last descending and "last" ascending; an unknown name does nothing.
    boolean descending = sortKey.startsWith("-");
    ActiveField field = StandardActiveFields.findField(descending ? sortKey.substring(1) : sortKey);
    if (field != null)
      quotesModel.sort(field, !descending);
  }

  // ---- summary layout

  public boolean isSummaryUnwrappedMode()
  {
    // The unwrapped flag only counts while summary mode is on.
    return isSummaryMode() && summaryUnwrappedMode;
  }

  public int getRowsPerColumn()
  {
    return rowsPerColumn;
  }

  public void setSummaryMode(boolean summary, boolean unwrapped)
  {
    super.setSummaryMode(summary);
    // Set before updateSummaryMode, which passes it to the model.
    summaryUnwrappedMode = unwrapped;
    updateSummaryMode();
  }

  /** Lays the rows out again for the summary settings. */
  public void updateSummaryMode()
  {
    quotesModel.setSummaryMode(isSummaryMode(), summaryUnwrappedMode, rowsPerColumn);
    // The layout has moved quotes to other view cells, so the old selection no longer fits.
    clearSelection();
    updateColumns();
  }

  // ---- menus and hooks

  /** Called before the factory builds a context menu. */
  public void prepareContextMenu()
  {
    // Stops a running edit so the typed symbol is applied before the menu acts on the rows.
    if (isEditing())
      getCellEditor().stopCellEditing();
    popupActive = true;
  }

  /** Space between row and the one before it. */
  protected int getHorizontalGridHeight(int row)
  {
    // The gap follows the header setting, the same flag applyProperties uses for horizontal lines.
    return quoteTableProperties.showHeader ? 1 : 0;
  }

  public void refresh()
  {
    refreshRows();
  }

  /** Rebuilds the view after the model's rows were replaced. */
  public void rebuildRows()
  {
    quotesModel.fireTableStructureChanged();
    restoreColumnWidths();
  }

  /** Repaints the cells so that finished flashes return to their plain colours. */
  public void onTimerTick()
  {
    repaint();
  }

  /** Holds the model's change events until resumeUpdates. */
  public void pauseUpdates()
  {
    // While batch mode is on, the model holds back its events; resumeUpdates ends it.
    quotesModel.setBatchMode(true);
  }

  public void resumeUpdates()
  {
    quotesModel.setBatchMode(false);
    // One structure change after resuming brings the view up to date with everything held back.
    quotesModel.fireTableStructureChanged();
  }

  public void editProperties()
  {
    showPropertiesDialog();
  }

  /** Lays the table out again for its visible area. */
  public void refreshLayout()
  {
    revalidate();
    repaint();
  }

  /** Follows the viewport: the table is laid out again when the viewport is shown or scrolled. */
  public void syncViewport(javax.swing.JViewport viewport)
  {
    // Nothing is laid out for a viewport that is missing or not on screen.
    if (viewport != null && viewport.isShowing())
      refreshLayout();
  }

  public void onDataRefresh()
  {
    refreshRows();
  }
}
