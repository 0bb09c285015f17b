/*
 * Shows alert log entries in a sortable Swing table whose rows are whole AlertLogEntry objects and
 * whose columns come from the array a subclass returns from initAppearance. Each column object
 * supplies the header name, the label used in menus and CSV, the formatted cell text, tooltip text
 * for export, a comparator for sorting and stored widths. The sort column and direction, column
 * widths and the fit-to-width mode live in fields that getProperties and setProperties save and
 * restore as session properties. setEntries replaces the rows and then re-sorts them with the
 * current settings. Symbol cells of the selected rows can be dragged out as one comma-joined
 * symbol list.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.lang.expression.ParenthesizedRecordFunctionDataSource;
import com.lanvofen.jmaf.symbolcategory.SymbolCategoryProvider;
import com.lanvofen.jmaf.symbolcategory.SymbolCategorySession;
import com.lanvofen.livecharts.common.DialogTable;
import com.lanvofen.livecharts.common.DialogTableCellRenderer;
import com.lanvofen.livecharts.common.LCFileChooser;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.ExtensionFileFilter;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public abstract class AlertLogTable extends DialogTable implements DndComponent {
  static final LanguageManager languageManager = LanguageManager.getInstance();
  /**
   * Rows of the table; the renderer, the CSV export and the drag code all cast each element to
   * AlertLogEntry.
   */
  protected List entries = new ArrayList();
  /**
   * Column definitions from initAppearance; index i matches table column i because header
   * reordering is disabled below.
   */
  ParenthesizedRecordFunctionDataSource[] columns = null;
  /**
   * Current sort state; LogEntryComparator reads sortAscending while it compares, so the field
   * must hold the new direction before Collections.sort runs.
   */
  private int sortColumn = 0;
  private boolean sortAscending = false;

  /**
   * True while a drag is under way; changeSelection ignores selection changes while it is set.
   */
  private boolean dragging = false;
  private DragSourceAdapter dragListener;

  private TableCellRenderer cellRenderer3 = new LogTableCellRenderer();

  /**
   * Widths parsed from session properties, used once by applyColumnWidths and then reset to null.
   */
  private int[] savedColumnWidths = null ;

  /**
   * Set while applyColumnWidths resizes columns, so the margin listener does not copy those
   * intermediate widths into the column definitions.
   */
  private boolean updatingColumns ;

  /**
   * When true, setEntries asks the symbol category provider about each logged symbol.
   */
  private boolean linkSymbols;

  protected abstract LCPopupMenu getRowPopupMenu(int i);

  /**
   * Called from the superclass constructor, before subclass field initializers have run, so an
   * implementation cannot rely on its own instance fields.
   */
  protected abstract ParenthesizedRecordFunctionDataSource[] initAppearance();

  /**
   * Index into the initAppearance array used as the sort column until the user or the session
   * properties change it.
   */
  protected abstract int getInitialSortingColumn();

  public AlertLogTable () {
    this(false);
  }

  public AlertLogTable(boolean linkSymbols) {
    this.linkSymbols = linkSymbols;
    columns = initAppearance();
    sortColumn = getInitialSortingColumn();

    // Every column returns the whole entry; LogTableCellRenderer turns it into that column's text
    // through the column's formatValue.
    setModel(new AbstractTableModel() {
      public final int getRowCount() {
        return entries.size();
      }

      public final int getColumnCount() {
        return columns.length;
      }

      public final String getColumnName(int index) {
        return columns[index].description;
      }

      public final Object getValueAt(int row, int col) {
        return entries.get(row);
      }
    });
    applyColumnWidths();
    getColumnModel().addColumnModelListener(new TableColumnModelListener() {
      public final void columnAdded(TableColumnModelEvent tableColumnModelEvent) {
      }

      public final void columnRemoved(TableColumnModelEvent tableColumnModelEvent) {
      }

      public final void columnMoved(TableColumnModelEvent tableColumnModelEvent) {
      }

      // Copies each column's current width into its alignment field, which applyColumnWidths
      // prefers over the default width when no saved widths exist.
      public final void columnMarginChanged(ChangeEvent changeEvent) {
        if (! updatingColumns) {
          TableColumnModel model = getColumnModel();
          int col = 0;
          for (ParenthesizedRecordFunctionDataSource t : columns) {
            t.alignment = model.getColumn(col).getWidth();
            col++;
          }
        }
      }

      public final void columnSelectionChanged(ListSelectionEvent listSelectionEvent) {
      }
    });

    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    JTableHeader tableHeader = getTableHeader();
    tableHeader.setReorderingAllowed(false);
    tableHeader.setCursor(GuiUtil.handCursor);
    tableHeader.addMouseListener(new MouseAdapter() {
      public final void mouseClicked(MouseEvent mouseEvent) {
        final int k = mouseEvent.getButton();
        if (k == MouseEvent.BUTTON1) {
          int i = tableHeader.columnAtPoint(mouseEvent.getPoint());
          if ((i >= 0) && (i < columns.length)) {
            final ParenthesizedRecordFunctionDataSource column = columns[i];

            // enabled holds the last direction chosen for this column, so repeated clicks
            // alternate: false leads to an ascending sort, the next click to descending.
            sortByColumn(i, !column.enabled);
          }
        } else if (mouseEvent.isPopupTrigger() || (k == MouseEvent.BUTTON3)) {
          showHeaderPopup(mouseEvent);
        }
      }

      public final void mouseReleased(MouseEvent mouseevent) {
        if (mouseevent.isPopupTrigger() || (mouseevent.getButton() == MouseEvent.BUTTON3)) showHeaderPopup(mouseevent);
      }

      private void showHeaderPopup(MouseEvent mouseevent) {
        LCPopupMenu mainpopup = new LCPopupMenu();
        int i = tableHeader.columnAtPoint(mouseevent.getPoint());
        // Sort-by entries only appear when the click hit a real column; the sort submenus and the
        // fit-to-width item are always added.
        if ((i >= 0) && (i < columns.length)) {
          final int column = i;

          Command asccommand = new Command() {
            public final void execute() {
              sortByColumn(column, true);
            }
          };
          mainpopup.addMenuItem(languageManager.formatCommon("sortbyasc", new Object[]{columns[i].format}), null, -1, asccommand);

          Command desccommand = new Command() {
            public final void execute() {
              sortByColumn(column, false);
            }
          };
          mainpopup.addMenuItem(languageManager.formatCommon("sortbydesc", new Object[]{columns[i].format}), null, -1, desccommand);
        }
        mainpopup.addSeparator();
        addSortItems(mainpopup);
        addFitWidthItem(mainpopup);
        mainpopup.show(tableHeader, mouseevent.getX(), mouseevent.getY());
      }
    });

    ((TableHeaderRenderer) tableHeader.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);

    // Sets each column to the width from its definition, replacing the width applyColumnWidths
    // picked from alignment.
    TableColumnModel model = getColumnModel();
    int col = 0;
    for (ParenthesizedRecordFunctionDataSource column1 : columns) {
      TableColumn tablecolumn = model.getColumn(col);

      tablecolumn.setWidth(column1.width);
      tablecolumn.setPreferredWidth(column1.width);

      col++;
    }

    addMouseListener(new MouseAdapter() {
      public final void mouseClicked(MouseEvent mouseevent) {
        if (mouseevent.isPopupTrigger() || (mouseevent.getButton() == MouseEvent.BUTTON3)) showRowPopup(mouseevent);
      }

      public final void mouseReleased(MouseEvent mouseevent) {
        if (mouseevent.isPopupTrigger() || (mouseevent.getButton() == MouseEvent.BUTTON3)) showRowPopup(mouseevent);
      }

      private void showRowPopup(MouseEvent mouseevent) {
        Point point = mouseevent.getPoint();
        int i = rowAtPoint(point);
        if ((i >= 0) && (i < getRowCount())) {
          // Selects the clicked row first if it is not already selected, so the popup built for
          // row i matches the selection.
          if (!isRowSelected(i)) {
            setRowSelectionInterval(i, i);
          }
          getRowPopupMenu(i).show(AlertLogTable.this, point.x, point.y);
        }
      }
    });

    addKeyListener(new KeyAdapter() {
      public final void keyPressed(KeyEvent keyevent) {
        // The context-menu key opens the row popup just below the single selected row, at the left
        // edge.
        if (!hasFocus()) return;
        switch (keyevent.getKeyCode()) {
          case KeyEvent.VK_CONTEXT_MENU :
            keyevent.consume();
            int row = getSelectedRow();
            if ((row >= 0) && (getSelectedRowCount() == 1) && (row < getRowCount())) {
              Rectangle rectangle = getCellRect(row, 0, true);
              getRowPopupMenu(row).show(AlertLogTable.this, 0, rectangle.y + rectangle.height);
            }
            break;
        }
      }
    });

    DragSource dm = DragSource.getDefaultDragSource();
    // Drag gestures on this table go to the shared SymbolDndListener, which asks getTransferableAt
    // for the data.
    dm.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, SymbolDndListener.getInstance());
    dragListener = new DragSourceAdapter() {

      public final void dragEnter(DragSourceDragEvent dragsourcedragevent) {
        dragging = !dragging;
      }

      public final void dragDropEnd(DragSourceDropEvent dragsourcedropevent) {
        dragging = false;
      }
    };
    // The listener joins the shared default DragSource, so it stays registered there until
    // removeDragListener is called.
    dm.addDragSourceListener(dragListener);
  }

  /**
   * The same renderer serves every column class, regardless of aclass.
   */
  public TableCellRenderer getDefaultRenderer(Class aclass) {
    return cellRenderer3;
  }

  public void changeSelection(int row, int col, boolean toggle, boolean extend) {
    // Skips the change during a drag, and on an already selected cell unless toggling, so pressing
    // on the selection to start a drag does not reset it.
    if (!dragging && (!isCellSelected(row, col) || toggle)) {
      super.changeSelection(row, col, toggle, extend);
    }
  }

  protected final void addFitWidthItem(LCPopupMenu popup) {
    popup.addSeparator();
    // The checkbox shows whether the table now fits the window; its command switches between
    // subsequent-column resizing and no resizing.
    popup.addCheckboxMenuItem(languageManager.getText("common.fittabletowinwidth"), null, -1, (getAutoResizeMode() == JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS), new Command() {
      public final void execute() {
        setAutoResizeMode(getAutoResizeMode() == JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      }
    });
  }

  public final Object getTransferableAt(Point point) {
    int colforsymbol = -1;

    AlertLogTable thisTable = this;

    int col = 0;
    // Finds the column whose name equals AlertsLogFrame.symbolKey; colforsymbol stays -1 when none
    // matches.
    for (ParenthesizedRecordFunctionDataSource column : thisTable.columns) {
      if (AlertsLogFrame.symbolKey.equals((column).name)) {
        colforsymbol = col;
        break;
      }
      col++;
    }

    int nCol = columnAtPoint(point);

    if (nCol == colforsymbol) {
      StringBuffer buf = new StringBuffer();
      // Each non-empty symbol is followed by a comma, e.g. selected rows AAA and BBB give AAA,BBB,
      // with a trailing comma.
      for (int rowValue : getSelectedRows()) {
        String s = ((AlertLogEntry) entries.get(rowValue)).getDisplayValue("symbol");
        if (!CommonUtils.isEmpty(s)) {
          buf.append(s).append(",");
        }
      }
      String symbols = buf.toString();
      // Returns null when the point is outside the symbol column or no selected row has a symbol.
      if (!CommonUtils.isEmpty(symbols)) return new SymbolTransferable(symbols, getSelectedRow(), this);
    }
    return null;
  }

  protected boolean isColumnAscending(int column) {
    if ((sortColumn == column) && (sortAscending)) return true;
    else return false;
  }

  protected boolean isColumnDescending(int column) {
    if ((sortColumn == column) && !(sortAscending)) return true;
    else return false;
  }

  /**
   * The fields are set even when the column is out of range; in that case nothing is sorted and
   * only the header is repainted.
   */
  private void sortByColumn(int column, boolean asc) {
    sortColumn = column;
    sortAscending = asc;

    if ((sortColumn >= 0) && (sortColumn < columns.length)) {
      Collections.sort(entries, columns[sortColumn].comparator);

      // Remembers the direction in the column so the next header click reverses it.
      columns[sortColumn].enabled = sortAscending;

      ((AbstractTableModel) getModel()).fireTableDataChanged();
    }
    getTableHeader().repaint();
  }

  protected final void addSortItems(LCPopupMenu popup) {
    popup.addSubmenu("sortasc", languageManager.getCommonText("sortascby"), (Icon) null);
    popup.addSubmenu("sortdesc", languageManager.getCommonText("sortdescby"), (Icon) null);

    for (int i = 0; i < columns.length; i++) {
      final int column = i;

      Command asccommand = new Command() {
        public final void execute() {
          sortByColumn(column, true);
        }
      };
      // Only the current sort column is checked, in the submenu for the current direction.
      popup.addSubmenuCheckboxItem("sortasc", columns[i].format, null, -1, ((sortColumn == i) && (sortAscending)), asccommand);

      Command desccommand = new Command() {
        public final void execute() {
          sortByColumn(column, false);
        }
      };
      popup.addSubmenuCheckboxItem("sortdesc", columns[i].format, null, -1, ((sortColumn == i) && (!sortAscending)), desccommand);
    }
  }

  private void setColumnWidths(String[] colWidths) {
    savedColumnWidths = new int[colWidths.length];
    for (int i = 0; i < colWidths.length; i++) {
      // A non-numeric width makes parseInt throw NumberFormatException, which propagates to
      // setProperties.
      savedColumnWidths[i] = Integer.parseInt(colWidths[i]);
    }
  }

  /**
   * Expects savedColumnWidths, when set, to hold at least one value per column. Each width is the
   * saved value, else alignment when non-zero, else the default width; alignment 0 and width 90
   * give 90.
   */
  private void applyColumnWidths() {
    updatingColumns = true;
    ((AbstractTableModel) getModel()).fireTableStructureChanged();

    TableColumnModel model = getColumnModel();
    int col = 0;

    for (ParenthesizedRecordFunctionDataSource column : columns) {
      TableColumn tablecolumn = model.getColumn(col);
      int w;
      if (savedColumnWidths != null) w = savedColumnWidths[col];
      else w = column.alignment != 0 ? column.alignment : column.width;

      tablecolumn.setWidth(w);
      tablecolumn.setPreferredWidth(w);

      col++;
    }
    savedColumnWidths = null;

    updatingColumns = false;
  }

  /**
   * Writes the header labels and each row's tooltip text as comma-separated lines. Values
   * containing a comma, quote or line break are quoted.
   */
  public final void exportCsv() {
    LCFileChooser chooser = new LCFileChooser();
    ExtensionFileFilter fileFilter = new ExtensionFileFilter(new String[] {"csv"}, "Comma-separated (CSV)");
    chooser.setFileFilter(fileFilter);
    chooser.setMultiSelectionEnabled(false);
    int i = chooser.showSaveDialog(this);
    // Stays null when the dialog is cancelled, and then nothing is written.
    File file = null;
    if (i == JFileChooser.APPROVE_OPTION) {
      file = chooser.getSelectedFile();
      // Adds the extension when missing, so a chosen name report becomes report.csv.
      if (!file.getName().toLowerCase().endsWith(".csv")) file = new File(file.getAbsolutePath() + ".csv");
      boolean overwrite = true;
      if (file.exists()) overwrite = (GuiUtil.showQuestionDialog(this, languageManager.formatCommon("savefileexistquestion", new Object[] {file.getAbsolutePath()}), false) == JOptionPane.YES_OPTION);
      // Declining the overwrite question ends the export without writing.
      if (!overwrite) return;
    }

    if (file != null) {
      try {
        StringBuffer buf = new StringBuffer();
        int rowcount = getRowCount();
        int colcount = getColumnCount();
        for (i = 0; i < colcount; i++) {
          buf.append(columns[i].format);
          if (i < colcount - 1) buf.append(",");
        }
        buf.append("\n");
        for (i = 0; i < rowcount; i++) {
          for (int j = 0; j < colcount; j++) {
            // getValueAt returns the whole entry; the column's formatTooltip makes its text, and
            // quoteCsv escapes it.
            buf.append(BaseAlertTable.quoteCsv(columns[j].formatTooltip((AlertLogEntry) getValueAt(i, j))));
            if (j < colcount - 1) buf.append(",");
          }
          // No line break follows the last row.
          if (i < rowcount - 1) buf.append("\n");
        }

        FileWriter out = new FileWriter(file);
        out.write(buf.toString());

        out.flush();
        out.close();
        GuiUtil.showInfoDialog((Component) this, languageManager.format3("comp.alert.logexportsuccmsg", new Object[] {file.getName()}));
      } catch (IOException ex) {
        GuiUtil.showErrorDialog(this, languageManager.format3("comp.alert.logexporterrmsg", new Object[] {file.getName(), ex.getMessage()}));
      }
    }
  }

  public final void clearEntries() {
    entries.clear();
  }

  public final void setEntries(Collection data) {
    clearEntries();
    // Rows from data are added as they come; duplicates are kept.
    entries.addAll(data);

    // Register the logged symbols with the symbol category provider
    if(linkSymbols) {
      SymbolCategorySession sess = (SymbolCategorySession) LiveChartState.getInstance().getSession().getFacet(SymbolCategorySession.class);
      if (sess != null) {
        SymbolCategoryProvider scm = sess.getSymbolCategoryProvider();
        for (AlertLogEntry entry : (List<AlertLogEntry>) entries) {
          String symbol = entry.getDisplayValue("symbol");
          if (!CommonUtils.isEmpty(symbol)) {
            scm.requestCategory(symbol, null, true);
          }
        }
      }
    }

    ((AbstractTableModel) getModel()).fireTableDataChanged();

    // Re-sorts with the current column and direction, which fires a second data change.
    sortByColumn(sortColumn, sortAscending);
  }

  /**
   * Call when the table is discarded, since the default DragSource is shared and keeps the
   * listener otherwise.
   */
  public final void removeDragListener() {
    DragSource.getDefaultDragSource().removeDragSourceListener(dragListener);
  }

  public LCSessionProperties getProperties() {
    LCSessionProperties properties = new LCSessionProperties();
    properties.setInt("sortcolumn", sortColumn);
    properties.setBoolean("issortasc", sortAscending);

    // Saved as true only for subsequent-column resizing; any other mode is saved as false.
    properties.setBoolean("fittowidth", getAutoResizeMode() == JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

    TableColumnModel colmodel = getColumnModel();
    int colcount = colmodel.getColumnCount();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < colcount; i++) {
      if (i > 0) sb.append(",");
      // Widths in column order, e.g. 120,80,200, read back by setProperties.
      sb.append(colmodel.getColumn(i).getWidth());
    }
    String widths = sb.toString();
    if (!CommonUtils.isEmpty(widths)) properties.setProperty("colswidths", widths);

    return properties;
  }

  /**
   * Absent keys leave the current state unchanged; the sort is applied last, after the widths, and
   * only when a sort key was present.
   */
  public void setProperties(LCSessionProperties properties) {
    boolean containsSortCol = properties.containsKey("sortcolumn");
    boolean containsSortOrder = properties.containsKey("issortasc");

    if (containsSortCol) {
      sortColumn = properties.getInt("sortcolumn", sortColumn);
    }
    if (containsSortOrder) {
      sortAscending = properties.getBoolean("issortasc", sortAscending);
    }

    if (properties.containsKey("fittowidth")) {
      setAutoResizeMode(properties.getBoolean("fittowidth", true) ? JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS : JTable.AUTO_RESIZE_OFF);
    }

    if (properties.containsKey("colswidths")) {
      // The stored comma list is split back into one width string per column and applied at once.
      String[] columnWidths = properties.getProperty("colswidths").split(",");
      setColumnWidths(columnWidths);
      applyColumnWidths();
    }

    if (containsSortCol || containsSortOrder) {
      sortByColumn(sortColumn, sortAscending);
    }
  }

  public final void updateColors() {
    LCProperties props = LCProperties.getInstance();
    // The edit background color is applied to the table, its enclosing scroll pane and viewport,
    // the header and the header's parent.
    Color bg = props.getColor("UI_EDIT_BG");
    setBackground(bg);
    JScrollPane scrollPane = (JScrollPane) GuiUtil.findAncestorOfClassOrSubclass(this, JScrollPane.class, true);
    if (scrollPane != null) {
      scrollPane.setBackground(bg);
      scrollPane.getViewport().setBackground(bg);
    }
    JTableHeader tableHeader = getTableHeader();
    tableHeader.setBackground(bg);
    Component comp = tableHeader.getParent();
    if (comp instanceof JComponent) {
      ((JComponent) comp).setBackground(bg);
    }
  }

  private final class LogTableCellRenderer extends DialogTableCellRenderer {
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // precision sets the cell's horizontal alignment, and hasFocus is passed as false so no
      // focus border is drawn.
      ParenthesizedRecordFunctionDataSource tableColumn = columns[column];
      super.getTableCellRendererComponent(table, tableColumn.formatValue((AlertLogEntry) value), isSelected, false, row, column);
      setHorizontalAlignment(tableColumn.precision);
      return this;
    }
  }

  /**
   * Base for column comparators: subclasses pick a sort key from an entry, and the direction comes
   * from the enclosing table's sortAscending.
   */
  public abstract class LogEntryComparator implements Comparator {
    private AlertLogTable table;

    LogEntryComparator() {
      table = AlertLogTable.this;
    }

    protected abstract Comparable getSortKey(AlertLogEntry entry);

    /**
     * Null keys count as the smallest value: first when ascending, last when descending. Arguments
     * that are not both AlertLogEntry objects compare equal.
     */
    public int compare(Object val1, Object val2) {
      if ((val1 instanceof AlertLogEntry) && (val2 instanceof AlertLogEntry)) {
        AlertLogEntry entry1 = (AlertLogEntry) val1;
        AlertLogEntry entry2 = (AlertLogEntry) val2;

        Comparable symbol1 = getSortKey(entry1);
        Comparable symbol2 = getSortKey(entry2);

        if (symbol1 == null) {
          if (symbol2 == null) return 0;
          else {
            if (table.sortAscending) {
              return -1;
            } else {
              return 1;
            }
          }
        } else if (symbol2 == null) {
          if (table.sortAscending) {
            return 1;
          } else {
            return -1;
          }
        }

        // Negates the natural order for descending, e.g. keys 5 and 3 compare positive ascending
        // and negative descending.
        int k = (table.sortAscending) ? 1 : -1;
        return symbol1.compareTo(symbol2) * k;
      }
      return 0;
    }
  }

}
