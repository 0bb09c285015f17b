/*
 * Shows one symbol's broker transaction history in a table, with titlebar controls that pick the
 * trade type (all or block) and the period (today, week, month, custom dates, or last N days).
 * Symbol changes, control selections and refresh actions all go through reload. It builds a
 * BrokerHistoryFilter, returns early when the filter is unchanged and the call is not forced,
 * disposes the previous provider, and asks the session for a new one with this pad registered as
 * data and status listener. onDataChanged copies the provider's rows into the table model and
 * re-enables the controls, while status callbacks rewrite the header label. A shared timer calls
 * onTimerTick, which forces a reload once the refresh period has passed since the last completed
 * load, and getProperties/setProperties round-trip display settings, filter choices, columns,
 * widths, sorting and refresh period under short keys.
 */
package com.lanvofen.livecharts.brokerhistory;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryFilter;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryListener;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryProvider;
import com.lanvofen.jmaf.brokerhistory.BrokerHistorySession;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCAppendedButton;
import com.lanvofen.livecharts.common.LCDateTextField;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCFileChooser;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.dialogs.ColumnSelectionDialog;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.ExtensionFileFilter;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Command;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.NameValuePair;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/** Data pad that can display broker transactions. */
public class BrokerHistoryPad extends LCPad
  implements StatusListener, BrokerHistoryListener, 
    BorderPrintInfoProvider, SynchronizedTimerListener {

  private static final Logger logger =
    Logger.getLogger(BrokerHistoryPad.class);

  /** Shared refresh timer. */
  private static SynchronizedTimer refreshTimer = new SynchronizedTimer(100, 1);

  /**
   * Default column set handed to the column selection dialog; it holds only the broker column, the
   * same fallback setProperties uses when no saved column id is recognised.
   */
  private static final List defaultColumns = new ArrayList();
  static {
    defaultColumns.add(BrokerHistoryColumnInfo.brokerColumn);
  }

  /**
   * Used both to parse custom-period dates (with " 12:00:00" appended by reload) and to format the
   * update time shown in the header; the two-digit year follows SimpleDateFormat's usual windowing
   * around the current date.
   */
  private static final SimpleDateFormat timestampFormat =
    new SimpleDateFormat("MM/dd/yy HH:mm:ss");

  /**
   * Formats the computed period bounds into startDateText/endDateText for the header and the print
   * header.
   */
  private static DateTimeFormat dateTimeFormat =
    new DateTimeFormat("MM/DD/YY", "HH:MM");

  /**
   * Returns null rather than throwing on any parse failure, and reload treats a null start or end
   * as an invalid custom range that yields no filter.
   */
  private static DateTime parseDate(String input) {
    try {
      // SimpleDateFormat parses in the JVM's default time zone, so the millis are local noon of
      // the typed day before the offset moves them onto DateTime's epoch.
      long time = timestampFormat.parse(input).getTime();
      // milliseconds between 0001-01-01 and 1970-01-01
      return new DateTime(time + 62135596800000L);
    } catch (Exception e) {
      logger.info("Date parse exception for " + input);
      return null;
    }
  }

  /**
   * Display settings object shared by reference with the table and the properties dialog; edits
   * become visible after table.applyProperties or refreshDisplay.
   */
  BrokerHistoryProperties properties = new BrokerHistoryProperties();

  /**
   * Package-private so other classes in this package can reach the table directly.
   */
  BrokerHistoryTable table;
  private BrokerHistoryTableModel tableModel;

  /** refresh period, in milliseconds. If 0, no autorefresh. */
  private int refreshPeriodMillis = 0;
  /** time when last refresh completed. Negative while a reload is in progress. */
  private Long lastRefreshTime = 0L;

  private LCLabel headerLabel;
  private String startDateText;
  private String endDateText;
  private LCScrollPane scrollPane;
  private SmallStatusPanel statusPanel;

  private LCDropDownButton includeButton;
  private LCDropDownButton periodButton;
  private LCDateTextField startDateField;
  private LCDateTextField endDateField;
  private LCLabel dashLabel;
  private LCSpinner daysSpinner;
  private LCAppendedButton goButton;
  /**
   * Package-private; its enabled state is copied into the popup's refresh item, so the popup entry
   * is disabled while a reload is pending.
   */
  LCAppendedButton refreshButton;

  /** The symbol as requested by the user. */
  private String requestedSymbol;

  /** The symbol while pad is hibernated. */
  private String hibernatedSymbol;

  /**
   * Session facet that creates a provider for each filter in reload.
   */
  private BrokerHistorySession session;

  /**
   * Current provider, null until the first reload with a non-empty symbol; reload and dispose
   * detach this pad's listeners from it and dispose it before it is dropped.
   */
  private BrokerHistoryProvider history;
  /**
   * Last applied filter, used by reload to skip unchanged requests; null when there is no symbol,
   * the custom dates do not parse, or the period value is unknown.
   */
  private BrokerHistoryFilter filter;

  /** Main ctor. */
  public BrokerHistoryPad(LiveChartState state, LCSessionProperties properties) {
    super(state,
      languageManager.getString("comp.brokerhistory.title"),
      properties);
    // The cast assumes the session exposes a BrokerHistorySession facet; reload relies on it being
    // non-null.
    session = (BrokerHistorySession)
      state.getSession().getFacet(BrokerHistorySession.class);

    tableModel = new BrokerHistoryTableModel();
    // One listener is attached to the panel, table, header, viewport and header label, so a right
    // click anywhere in the pad opens the same menu.
    MouseAdapter mouseListener = new MouseAdapter() {
      @Override
      public final void mouseClicked(MouseEvent e) {
        // Reacts to the platform popup trigger or, failing that, to a right-button click.
        if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
          // mouse handling
          Point point = e.getPoint();
          int row = table.rowAtPoint(point);
          int col = table.columnAtPoint(point);
          // Nothing under the point (for example empty space below the rows) clears the selection
          // instead of selecting a cell.
          if (row == -1 && col == -1) {
            // remove selections
            table.clearSelection();
            table.repaint();
          } else {
            // A right click on an unselected cell selects only that cell, while a click on an
            // already selected cell keeps the existing multi-selection for copy or export.
            if (!table.isCellSelected(row, col)) {
              table.changeSelection(row, col, false, false);
              table.repaint();
            }
          }

          // build popup menu
          LCPopupMenu popupMenu = new LCPopupMenu();
          popupMenu.addMenuItem(languageManager.getString("common.columns") + "...",
            null, -1, new Command() {
              public final void execute() {
                // The dialog gets all known columns, the current ones and the defaults; a null
                // result means it was cancelled and the columns stay as they are.
                ColumnSelectionDialog csd = new ColumnSelectionDialog(
                  languageManager.getString("comp.brokerhistory.colseltitle"),
                  BrokerHistoryColumnInfo.columns, 
                  tableModel.getColumnsInfo(), defaultColumns);
                Collection cols = csd.showAndGetSelection(BrokerHistoryPad.this);
                if (cols != null) {
                  tableModel.setColumnsInfo(cols);
                }
              }
            });
          popupMenu.addSeparator();
          // The checkbox shows the current fitToWidth value, and its command toggles it and
          // reapplies table properties.
          popupMenu.addActionCheckboxMenuItem(
            ActionInfo.BROKERHIST_FITWINDOW,
            BrokerHistoryPad.this.properties.fitToWidth, 
            createCommand(ActionInfo.BROKERHIST_FITWINDOW));

          // best fit columns
          JMenuItem bestfitsizeItem = popupMenu.addMenuItem(
            languageManager.getCommonString("bestfit"), null, -1,
            new Command() {
              public final void execute() {
                table.autoSizeColumns();
              }
            });
          // Ctrl+B is also handled by keyListener when the table or header has focus, so the
          // shortcut works without opening this menu.
          bestfitsizeItem.setAccelerator(KeyStroke.getKeyStroke(
              KeyEvent.VK_B, ActionEvent.CTRL_MASK));

          popupMenu.addSeparator();
          JMenuItem refreshItem =
            popupMenu.addActionMenuItem(ActionInfo.BROKERHIST_REFRESH,
              createCommand(ActionInfo.BROKERHIST_REFRESH));
          // setControlsEnabled(false) during a reload also disables this entry.
          refreshItem.setEnabled(refreshButton.isEnabled());  
          popupMenu.addSeparator();

          // export data menu
          String subid = "exportdata";
          popupMenu.addSubmenu(subid,
              languageManager.getCommonString(subid), (Icon) null);
          // Export entries are added only when the table is visible with rows and columns;
          // otherwise the submenu appears disabled.
          if (isExportDataPossible()) {
            popupMenu.addSubmenuActionItemNoIcon(subid,
              ActionInfo.BROKERHIST_EXCSV,
              createCommand(ActionInfo.BROKERHIST_EXCSV));
            popupMenu.addSubmenuActionItemNoIcon(subid,
              ActionInfo.BROKERHIST_EXCLB,
              createCommand(ActionInfo.BROKERHIST_EXCLB));
          } else {
            popupMenu.getSubmenu(subid).setEnabled(false);
          }

          popupMenu.addSeparator();
          popupMenu.addPrintMenu(BrokerHistoryPad.this);
          if (!isPrintable()) popupMenu.addSeparator();
          popupMenu.addDefaultsMenu(BrokerHistoryPad.this);
          popupMenu.addSeparator();
          popupMenu.addDisplayPropsMenu(BrokerHistoryPad.this);

          popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    };

    // Escape clears the table selection and Ctrl+B auto-sizes columns; this listener is attached
    // to the table, header and viewport.
    KeyAdapter keyListener = new KeyAdapter() {
      @Override
      public final void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
          case KeyEvent.VK_ESCAPE: {
              table.clearSelection();
              break;
            }
          case KeyEvent.VK_B: {
              if (e.isControlDown()) {
                table.autoSizeColumns();
              }
              break;
            }
        }
      }
    };

    // Covers clicks on parts of the panel outside the table and header.
    getRealPanel().addMouseListener(mouseListener);

    // The table reads the same properties instance the pad edits, so display changes need no
    // copying.
    table = new BrokerHistoryTable(this.properties, tableModel);
    table.setBorderPrintInfoProvider(this);
    table.addMouseListener(mouseListener);
    table.addKeyListener(keyListener);
    JTableHeader tableHeader = table.getTableHeader();
    tableHeader.addMouseListener(mouseListener);
    tableHeader.addKeyListener(keyListener);
    scrollPane = new LCScrollPane(table);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setOpaque(false);
    // Hidden until data arrives; onDataChanged and updateStatus show it only when the provider has
    // at least one row.
    scrollPane.setVisible(false);
    JViewport vp = scrollPane.getViewport();
    vp.setOpaque(false);
    vp.addMouseListener(mouseListener);
    vp.addKeyListener(keyListener);

    // Uses the custom tooltip component because updateStatus builds tooltips that use <br> to
    // split lines.
    headerLabel = new LCLabel() {
      @Override
      public final JToolTip createToolTip() {
        return new LCToolTip();
      }
    };
    headerLabel.setOpaque(false);
    headerLabel.setHorizontalTextPosition(LCLabel.LEFT);
    headerLabel.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
    // A zero minimum size lets the header shrink in a narrow pad instead of forcing the layout
    // wider.
    headerLabel.setMinimumSize(new Dimension(0, 0));
    headerLabel.addMouseListener(mouseListener);

    getRealPanel().setLayout(new BorderLayout());
    add(headerLabel, BorderLayout.NORTH);
    add(scrollPane, BorderLayout.CENTER);

    statusPanel = new SmallStatusPanel();
    // titlebar widgets
    includeButton = new LCDropDownButton() {
        @Override
        public void onValueSelected(Object value) {
          NameValuePair nvPair = (NameValuePair) value;
          if (nvPair != null) {
            // A non-forced reload does nothing when the resulting filter equals the current one.
            reload(false);
          }
        }
      };
    includeButton.addAvailableValue(new NameValuePair(
      languageManager.getString("comp.brokerhistory.alltrades"), Integer.valueOf(0)));
    includeButton.addAvailableValue(new NameValuePair(
      languageManager.getString("common.blocktrades"), Integer.valueOf(1)));
    includeButton.setToolTipText(languageManager.getString("comp.brokerhistory.include"));

    // Period values 0 to 4 drive three places that must agree: updatePeriodControls (which widgets
    // show), reload's filter switch and reload's display-text switch.
    periodButton = new LCDropDownButton() {
        @Override
        public void onValueSelected(Object value) {
          NameValuePair nvPair = (NameValuePair) value;
          if (nvPair != null) {
            // Visibility is updated before reloading so the date fields or spinner are on screen
            // while the new request runs.
            updatePeriodControls(
              ((Integer) nvPair.getValue()).intValue());
            reload(false);
          }
        }
      };
    periodButton.addAvailableValue(new NameValuePair(
      languageManager.getCommonString("today"), Integer.valueOf(0)));
    periodButton.addAvailableValue(new NameValuePair(
      languageManager.getString("comp.brokerhistory.week"), Integer.valueOf(1)));
    periodButton.addAvailableValue(new NameValuePair(
      languageManager.getString("comp.brokerhistory.month"), Integer.valueOf(2)));
    periodButton.addAvailableValue(new NameValuePair(
      languageManager.getString("comp.brokerhistory.customperiod"),
      Integer.valueOf(3)));
    periodButton.addAvailableValue(new NameValuePair(
      languageManager.getString("comp.brokerhistory.customdays"),
      Integer.valueOf(4)));
    periodButton.setToolTipText(languageManager.getString("comp.brokerhistory.period"));

    // Both date fields start at today's date in MM/dd/yy, the same pattern parseDate expects once
    // reload appends the time.
    String dateStr = new SimpleDateFormat("MM/dd/yy").format(new Date());
    startDateField = new LCDateTextField(dateStr, "MM/dd/yy") {
        @Override
        public final void onEnterPressed() {
          reload(false);
        }
      };
    startDateField.setToolTipText(
      languageManager.getString("comp.brokerhistory.period.startmmddyy"));
    endDateField = new LCDateTextField(dateStr, "MM/dd/yy") {
        @Override
        public final void onEnterPressed() {
          reload(false);
        }
      };
    endDateField.setToolTipText(
      languageManager.getString("comp.brokerhistory.period.endmmddyy"));
    dashLabel = new LCLabel("-");
    // Last-N-days spinner: starts at 10, limited to 1 through 100, step 1.
    daysSpinner =
      new LCSpinner(new SpinnerNumberModel(10, 1, 100, 1));  
    // Every committed spinner change reloads, and an unchanged filter makes the call a no-op.
    daysSpinner.addChangeListener(new ChangeListener() {
        public final void stateChanged(ChangeEvent e) {
          reload(false);
        }
      });
    daysSpinner.setToolTipText(
      languageManager.getString("comp.brokerhistory.period.days"));
    goButton = new LCAppendedButton(ResourceManager.goStateIcon);
    goButton.setToolTipText(languageManager.getString("common.go"));
    // Commits any typed but uncommitted spinner text first so reload reads the typed value; on a
    // parse failure the spinner keeps its previous value.
    goButton.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          LCSpinner spinner = daysSpinner;
          try {
            spinner.commitEdit();
          } catch (java.text.ParseException e1) {
            // commit failed - that's ok
          }
          daysSpinner.getValue();
          reload(false);
        }
      });
    // Hidden until the custom-dates or last-N-days period is chosen (see updatePeriodControls).
    goButton.setVisible(false);
    refreshButton = new LCAppendedButton(ResourceManager.refreshStateIcon);
    refreshButton.setToolTipText(languageManager.getCommonString("refresh"));
    refreshButton.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          // Forced, so the same filter is requested again and fresh data is fetched.
          reload(true);
        }
      });

    titlebarPanel.add(statusPanel);
    titlebarPanel.add(includeButton);
    titlebarPanel.add(periodButton);
    titlebarPanel.add(startDateField);
    titlebarPanel.add(startDateField.getDateButton());
    titlebarPanel.add(dashLabel);
    titlebarPanel.add(endDateField);
    titlebarPanel.add(endDateField.getDateButton());
    titlebarPanel.add(daysSpinner);
    titlebarPanel.add(goButton);
    titlebarPanel.add(refreshButton);

    // Drags that do not carry a symbol are forwarded to the table's own drag handling, and symbol
    // drops set the pad's symbol.
    DropTargetAdapter dropListener = new DropTargetAdapter() {
        @Override
        public final void dragOver(DropTargetDragEvent e) {
          if (!e.isDataFlavorSupported(SymbolTransferable.FLAVOR)) {
            GuiUtil.forwardDragOver(table, e);
          }
        }

        @Override
        public final void dragEnter(DropTargetDragEvent e) {
          if (!e.isDataFlavorSupported(SymbolTransferable.FLAVOR)) {
            GuiUtil.forwardDragEnter(table, e);
          }
        }

        @Override
        public final void dragExit(DropTargetEvent e) {
          GuiUtil.forwardDragExit(table, e);
        }

        public final void drop(DropTargetDropEvent e) {
          if (!e.isDataFlavorSupported(SymbolTransferable.FLAVOR)) {
            GuiUtil.forwardDrop(table, e);
          } else {
            SymbolTransferable st =
              SymbolTransferable.fromTransferable(e.getTransferable());
            // Symbols dragged out of this pad's own table are ignored, so rows can be dragged
            // elsewhere without resetting the pad.
            if (st != null && st.getSource() != table) {
              String sym = st.getSymbol();
              // The symbol must be non-empty and accepted for this pad's type before setSymbolOnly
              // is called.
              if (!CommonUtils.isEmpty(sym) &&
                  LiveChartState.getInstance().acceptsSymbolForPad(sym, getType())) {
                setSymbolOnly(sym);
              }
            }
          }
        }
      };
    // Registered on both the pad and the table so a drop works anywhere over the pad.
    new DropTarget(this,
        DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true);
    new DropTarget(table,
        DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true);

    // Read before setProperties, which reloads only when the saved state contains the symbol key.
    hibernatedSymbol = properties.getProperty("symbol");
    setProperties(properties);

    // The shared timer calls onTimerTick; dispose removes this listener again.
    refreshTimer.addListener(this, 100L);
  }

  /**
   * Value 3 shows the start/end date fields with their buttons and the dash, value 4 shows the
   * days spinner, and both show the go button; any other value (including -1) hides all of them.
   */
  private void updatePeriodControls(int duration) {
    // start/end date picky controls
    boolean b = (duration == 3);
    startDateField.setVisible(b);
    startDateField.getDateButton().setVisible(b);
    dashLabel.setVisible(b);
    endDateField.setVisible(b);
    endDateField.getDateButton().setVisible(b);
    // days picky controls
    b = (duration == 4);
    daysSpinner.setVisible(b);
    goButton.setVisible(
      (duration == 3) || b);
  }

  /**
   * Builds a filter from the requested symbol and the controls, returns early when it equals the
   * current filter unless forced, recomputes the period texts, replaces the provider, and disables
   * the controls until onDataChanged arrives.
   */
  private void reload(boolean force) {
    BrokerHistoryFilter filter = null;

    // With an empty symbol the filter stays null, so the code below only disposes the old provider
    // and empties the table.
    if (!CommonUtils.isEmpty(requestedSymbol)) {
      filter = new BrokerHistoryFilter(this.requestedSymbol);
      // include
      filter.setIsBlockTrade(
        ((Integer) ((NameValuePair) includeButton.getValue()).getValue())
        .intValue() == 1);
      // period
      byte durationType = 0;
      DateTime startTime = null;
      DateTime endTime = null;
      // Today, week and month send only their duration type with null times; custom dates parse
      // both fields at noon; last-N-days is sent as duration type 3 with a computed range.
      switch (((Integer) ((NameValuePair) periodButton.getValue()).getValue())
        .intValue()) {
        case 0: {
            durationType = 0;
            break;
          }
        case 1: {
            durationType = 1;
            break;
          }
        case 2: {
            durationType = 2;
            break;
          }
        case 3: {
            durationType = 3;
            // The time is appended so the text matches timestampFormat's "MM/dd/yy HH:mm:ss"
            // pattern.
            startTime = parseDate(startDateField.getText() + " 12:00:00");
            endTime = parseDate(endDateField.getText() + " 12:00:00");
            // If either date does not parse, no filter is built, which clears the table instead of
            // sending a half-specified range.
            if (startTime == null || endTime == null) {
              // invalid dates, no filter
              filter = null;
            }
            break;
          }
        case 4: {
            // Last-N-days reuses the custom-range duration type, with explicit start and end
            // times.
            durationType = 3;
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // Calendar months are zero-based, hence the +1; the end is today at noon.
            endTime = new DateTime(cal.get(java.util.Calendar.YEAR), 
              cal.get(java.util.Calendar.MONTH) + 1, 
              cal.get(java.util.Calendar.DAY_OF_MONTH),
              12, 0, 0);
            // The start is copied from the end before subtracting, so the end is left unchanged;
            // with the spinner at 10 the start is noon ten days before today.
            startTime = new DateTime(endTime);
            int days = ((Integer) daysSpinner.getValue()).intValue();
            startTime.subtractDays(days);
            break;
          }
        default: {
            logger.info("Invalid value for period: " +
              ((NameValuePair) periodButton.getValue()).getValue());
            filter = null;
            break;
          }
      }
      if (filter != null) {
        filter.setDurationType(durationType);
        filter.setStartTime(startTime);
        filter.setEndTime(endTime);
      }
    }
    // When the current filter is null this check never returns, so clearing or restarting always
    // goes ahead.
    if (!force && this.filter != null && this.filter.equals(filter)) {
      // no changes, so no reload
      return;
    }
    this.lastRefreshTime = -1L; // blocks timer refreshes until the new data arrives
    this.filter = filter;
    // The period texts are recomputed below for the header and print info, independently of the
    // filter fields.
    startDateText = null;
    endDateText = null;

    // setFirstDayOfWeek does not change DAY_OF_WEEK numbering, where Sunday is always 1, so the
    // week case below always starts on Sunday.
    java.util.Calendar cal = java.util.Calendar.getInstance();
    cal.setFirstDayOfWeek(java.util.Calendar.SUNDAY);
    DateTime dt = new DateTime(cal.get(java.util.Calendar.YEAR),
      cal.get(java.util.Calendar.MONTH) + 1,
      cal.get(java.util.Calendar.DAY_OF_MONTH));
    // Custom dates show the raw field text; the other periods format dates derived from today.
    switch (((Integer) ((NameValuePair) periodButton.getValue()).getValue()).intValue()) {
      case 0: {
          startDateText = endDateText = dateTimeFormat.formatDate
            (new DateTime(cal.get(java.util.Calendar.YEAR),
               cal.get(java.util.Calendar.MONTH) + 1,
              cal.get(java.util.Calendar.DAY_OF_MONTH)));
          break;
        }
      case 1: {
          endDateText = dateTimeFormat.formatDate(dt);
          // Example: on a Wednesday DAY_OF_WEEK is 4, so 3 days are subtracted and the start text
          // is the preceding Sunday.
          dt.subtractDays(cal.get(java.util.Calendar.DAY_OF_WEEK) - 1);
          startDateText = dateTimeFormat.formatDate(dt);
          break;
        }
      case 2: {
          endDateText = dateTimeFormat.formatDate(dt);
          // Example: on the 15th, 14 days are subtracted, giving the 1st of the month.
          dt.subtractDays(cal.get(java.util.Calendar.DAY_OF_MONTH) - 1);
          startDateText = dateTimeFormat.formatDate(dt);
          break;
        }
      case 3: {
          startDateText = startDateField.getText();
          endDateText = endDateField.getText();
          break;
        }
      case 4: {
          endDateText = dateTimeFormat.formatDate(dt);
          // Example: with the spinner at 10 the start text is ten days before today, matching the
          // filter's start built above.
          dt.subtractDays(((Integer) daysSpinner.getValue()).intValue());
          startDateText = dateTimeFormat.formatDate(dt);
          break;
        }
      default: {
          startDateText = "";
          endDateText = "";
          break;
        }
    }
    // The old provider is detached before disposal so its late callbacks cannot reach this pad,
    // and the table is emptied while the new request runs.
    if (history != null) {
      history.removeListener(this);
      history.removeStatusListener(this);
      history.dispose();
      this.tableModel.setInfo(null);
    }
    if (this.filter != null) {
      // Controls stay disabled until onDataChanged re-enables them.
      setControlsEnabled(false);
      this.history = session.getBrokerHistoryFor(this.filter);
      history.addListener(this);
      history.addStatusListener(this);
      // Called right away so the header shows the new provider's current status.
      updateStatus(history);
    }
  }

  /**
   * Shared by reload (disable) and onDataChanged (enable); the popup's refresh item follows
   * refreshButton's state.
   */
  private void setControlsEnabled(boolean enabled) {
    includeButton.setEnabled(enabled);
    periodButton.setEnabled(enabled);
    startDateField.setEnabled(enabled);
    startDateField.getDateButton().setEnabled(enabled);
    endDateField.setEnabled(enabled);
    endDateField.getDateButton().setEnabled(enabled);
    daysSpinner.setEnabled(enabled);
    goButton.setEnabled(enabled);
    refreshButton.setEnabled(enabled);
  }

  /**
   * Copies rows in provider order into a new list for the model; with zero rows it only hides the
   * table, leaving the model as reload set it.
   */
  public final void onDataChanged() {
    int n = history.getCount();
    scrollPane.setVisible(n > 0);
    if (n > 0) {
      List l = new ArrayList(n);
      for (int i = 0; i < n; i++) {
        l.add(history.getBrokerHistoryData(i));
      }
      tableModel.setInfo(l);
    }
    // A positive completion time lets onTimerTick measure the refresh period from here.
    lastRefreshTime = System.currentTimeMillis();
    setControlsEnabled(true);
  }

  /**
   * Prefers the provider's symbol plus its ergonomic name in parentheses when one is set; before
   * any provider exists the pad's own symbol is used.
   */
  private String getFormatedSymbolForDisplay() {
    String symbolStr = getSymbol();
    if (history != null) {
      symbolStr = history.getSymbol();
      if (!CommonUtils.isEmpty(history.getErgonomicName())) {
        symbolStr += " (" + history.getErgonomicName() + ")";
      }
    }
    return symbolStr;
  }

  /**
   * Status 3 is shown with the localized "disconnected" text, 1 with the loading icon and the
   * dlrecords message, 2 with the errrecords message, and any other status with the records or
   * nodata message depending on the row count.
   */
  private void updateStatus(StatusSource statusSource) {
    int status = statusSource.getStatus();
    // Otherwise the source's description is used, and it may be null.
    String statusString =
      (status == 3)
          ? languageManager.getCommonString("disconnected")
          : (statusSource.getStatusDescription() == null
              ? null : statusSource.getStatusDescription().toString());
    statusPanel.setStatus(status, statusString);
    statusPanel.repaint();

    String description = null;
    String tooltip = null;
    Icon icon = null;
    String symbolStr = getFormatedSymbolForDisplay();
    
    if (status == 3) {
      description = tooltip = CommonUtils.stringOrDefault(statusString, "");
    } else if (status == 1) {
      description = languageManager.formatString(
        "comp.brokerhistory.dlrecords",
        new Object[] {symbolStr, startDateText, endDateText});
      tooltip = description;
      icon = ResourceManager.loadingIcon;
    } else if (status == 2) {
      description = languageManager.formatString(
        "comp.brokerhistory.errrecords",
        new Object[] {symbolStr, startDateText, endDateText});
      // The error tooltip adds the status description, when present, after the message.
      tooltip = description + (statusString != null ? " " + statusString : "");
    } else if (history != null && history.getCount() != 0) {
      description = languageManager.formatString(
        "comp.brokerhistory.records",
        new Object[] {symbolStr, startDateText, endDateText});
      // The update time is when this status update ran, formatted with timestampFormat.
      String updateTimeStr =
        languageManager.getCommonString("updatetime") + ": " + timestampFormat.format(new Date());
      description += " (" + updateTimeStr + ")";
      // The tooltip puts the update time on its own line using <br> instead of the parentheses
      // used in the label.
      tooltip = languageManager.formatString(
        "comp.brokerhistory.records",
        new Object[] {symbolStr, startDateText, endDateText}) +
        "<br>" + updateTimeStr;
    } else {
      // no data for given symbol / filter
      description = languageManager.formatString(
        "comp.brokerhistory.nodata",
        new Object[] {symbolStr, startDateText, endDateText});
      String updateTimeStr =
        languageManager.getCommonString("updatetime") + ": " + timestampFormat.format(new Date());
      description += " (" + updateTimeStr + ")";
      tooltip = languageManager.formatString(
        "comp.brokerhistory.nodata",
        new Object[] {symbolStr, startDateText, endDateText}) +
        "<br>" + updateTimeStr;
    }
    headerLabel.setText(description);
    headerLabel.setToolTipText(tooltip);
    headerLabel.setIcon(icon);
    // Table visibility is re-synced with the provider's row count on every status change.
    scrollPane.setVisible(history != null && history.getCount() > 0);
  }

  /**
   * All three status callbacks ignore the state arguments and rebuild the display from the source.
   */
  public final void onStatusSet(StatusSource source, int state) {
    updateStatus(source);
  }

  public final void onStatusCleared(StatusSource source, int state) {
    updateStatus(source);
  }

  public final void onStatusChanged(StatusSource source,
    int previousState, int state) {
    updateStatus(source);
  }

  @Override
  public boolean isLinkable() {
    return true;
  }

  /** Returns true, since broker history pad contains data. */
  public final boolean containsData() {
    return true;
  }

  /** Disposes this pad. */
  @Override
  public final void dispose() {
    refreshTimer.removeListener(this);
    if (history != null) {
      history.removeListener(this);
      history.removeStatusListener(this);
      history.dispose();
      history = null;
    }
    table.removeDragListener();
    super.dispose();
  }

  @Override
  public final void hibernate() {
    // The symbol is saved, then clearing it makes reload drop the filter and dispose the provider;
    // onTimerTick also skips hibernated pads.
    super.hibernate();
    hibernatedSymbol = getSymbol();
    setSymbol(null);
  }

  @Override
  public final boolean activate() {
    // Restoring the saved symbol triggers a reload through setSymbol.
    if (!super.activate()) return false;
    if (!CommonUtils.isEmpty(hibernatedSymbol)) {
      setSymbol(hibernatedSymbol);
    }
    return true;
  }

  /** Returns state object representing this pad. */
  @Override
  public LCSessionProperties getProperties() {
    // Keys are short codes that setProperties reads back; both sides must use the same spellings.
    LCSessionProperties state = super.getProperties();
    state.setFont("font", properties.font);
    state.setColor("bg", properties.backgroundColor);
    state.setColor("fg", properties.textColor);
    state.setColor("sbg", properties.selectionColor);
    state.setBoolean("ar", properties.alternateRows);
    state.setInt("af", properties.alternateRowInterval);
    state.setColor("abg", properties.alternateRowColor);
    state.setColor("gc", properties.gridColor);
    state.setBoolean("gh", properties.showHorizontalLines);
    state.setBoolean("gv", properties.showVerticalLines);
    state.setBoolean("fittw", properties.fitToWidth);
    state.setProperty("symbol", getSymbol());

    // Stores the Integer value of the include choice, which setProperties matches through
    // selectButtonValue.
    state.setObject("include", ((NameValuePair) includeButton
        .getValue()).getValue());
    int p = ((Integer) ((NameValuePair) periodButton.getValue())
      .getValue()).intValue();
    state.setInt("period", p);
    // Dates are saved only for custom dates and the day count only for last-N-days, matching what
    // setProperties restores.
    if (p == 3) {
      state.setProperty("periods",  startDateField.getText());
      state.setProperty("periode", endDateField.getText());
    }
    if (p == 4) {
      state.setObject("periodd",
        ((Integer) daysSpinner.getValue()).intValue());
    }
    // Widths are joined with a trailing comma, for example "80,120," for two columns;
    // setProperties applies them only when the count matches the restored columns.
    StringBuilder widths = new StringBuilder();
    TableColumnModel tbcm = table.getColumnModel();
    for (int i = 0; i < table.getColumnCount(); i++) {
      widths.append(tbcm.getColumn(i).getWidth()).append(',');
    }
    state.setObject("cwidths", widths);

    // current columns
    StringBuilder infos = new StringBuilder();
    // Column ids are saved in display order and read back through
    // BrokerHistoryColumnInfo.forIndex.
    for (BrokerHistoryColumnInfo cinfo :
        (List<BrokerHistoryColumnInfo>) tableModel.getColumnsInfo()) {
      infos.append(cinfo.getId()).append(',');
    }
    state.setObject("cinfos", infos);

    // sorting
    state.setInt("scolumn", tableModel.getSortColumnIndex());
    state.setBoolean("sdesc", tableModel.isSortDescending());

    // refresh period
    state.setInt("refper", getBrokerHistoryRefreshPeriod());
    return state;
  }

  /**
   * Finds the available value whose Integer equals value and passes notify to setValue; a negative
   * value or no match leaves the button unchanged. Commands pass true so the selection reloads,
   * and setProperties passes false and reloads itself.
   */
  private static void selectButtonValue(LCDropDownButton button, int value, boolean notify) {
    if (value < 0) return;
    NameValuePair v = null;
    for (NameValuePair nvp : (Collection<NameValuePair>) button.getAvailableValues()) {
      if (((Integer) nvp.getValue()).intValue() == value) {
        v = nvp;
        break;
      }
    }
    if (v != null) {
      button.setValue(v, notify);
    }
  }

  /** Sets this pad with saved properties found in 'state'. */
  @Override
  public void setProperties(LCSessionProperties state) {
    // Base properties first; each key below is applied only when present, so missing keys keep
    // current values.
    super.setProperties(state);

    if (state.containsKey("font")) properties.font =
      state.getFont("font", properties.font);
    if (state.containsKey("bg")) properties.backgroundColor =
      state.getColor("bg", properties.backgroundColor);
    if (state.containsKey("fg")) properties.textColor =
      state.getColor("fg", properties.textColor);
    if (state.containsKey("sbg")) properties.selectionColor =
      state.getColor("sbg", properties.selectionColor);
    if (state.containsKey("ar")) properties.alternateRows =
      state.getBoolean("ar", properties.alternateRows);
    if (state.containsKey("af")) properties.alternateRowInterval =
      state.getInt("af", properties.alternateRowInterval);    
    if (state.containsKey("abg")) properties.alternateRowColor =
      state.getColor("abg", properties.alternateRowColor);
    if (state.containsKey("gc")) properties.gridColor =
      state.getColor("gc", properties.gridColor);
    if (state.containsKey("gh")) properties.showHorizontalLines =
      state.getBoolean("gh", properties.showHorizontalLines);
    if (state.containsKey("gv")) properties.showVerticalLines =
      state.getBoolean("gv", properties.showVerticalLines);
    if (state.containsKey("fittw")) properties.fitToWidth =
      state.getBoolean("fittw", properties.fitToWidth);

    // Records whether include or period was restored; a restored symbol resets it because
    // setSymbol already reloads with the restored controls.
    boolean filterChanged = false;
    if (state.containsKey("include")) {
      // A missing or unparsable value yields -1, which selectButtonValue ignores.
      selectButtonValue(includeButton, state.getInt("include", -1), false);
      filterChanged = true;
    }
    if (state.containsKey("period")) {
      int p = state.getInt("period", -1);
      selectButtonValue(periodButton, p, false);
      // Saved dates apply only to custom dates, and the current field text is the fallback.
      if (p == 3) {
        startDateField.setText(
          state.getProperty("periods", startDateField.getText()));
        endDateField.setText(
          state.getProperty("periode", endDateField.getText()));
      }
      if (p == 4) {
        daysSpinner.setValue(
          state.getInt("periodd", ((Integer) daysSpinner.getValue()).intValue()));
      }
      // Visibility follows the saved period value.
      updatePeriodControls(p);
      filterChanged = true;
    } else {
      // Without a saved period, visibility still has to match the current button value.
      updatePeriodControls(((Integer) ((NameValuePair) periodButton.getValue()).
        getValue()).intValue());
    }
    if (state.containsKey("symbol")) {
      setSymbol(state.getProperty("symbol", getSymbol()));
      filterChanged = false;
    }
    // Changing the period here may force a reload (see setBrokerHistoryRefreshPeriod).
    if (state.containsKey("refper")) {
      setBrokerHistoryRefreshPeriod(
        state.getInt("refper", getBrokerHistoryRefreshPeriod()));
    }
    if (filterChanged) reload(false);

    // columns
    if (state.containsKey("cinfos")) {
      // Unknown ids or non-numeric entries (toInt returns -1) are skipped.
      String s = state.getProperty("cinfos");
      String[] array = CommonUtils.split(s, ",");
      List tmp = new ArrayList();
      BrokerHistoryColumnInfo cinfo;
      for (int i = 0; i < array.length; i++) {
        s = array[i];
        cinfo = BrokerHistoryColumnInfo.forIndex(
          CommonUtils.toInt(s, -1));
        if (cinfo != null) tmp.add(cinfo);
      }
      if (tmp.isEmpty()) {
        // always have at least the broker column
        tmp.add(BrokerHistoryColumnInfo.brokerColumn);
      }
      tableModel.setColumnsInfo(tmp);
    }

    // column widths
    if (state.containsKey("cwidths")) {
      String s = state.getProperty("cwidths");
      String[] array = CommonUtils.split(s, ",");
      int col;
      int w;
      // Columns are restored before this point so the count comparison uses the restored set; on a
      // mismatch all saved widths are ignored.
      if ((col = table.getColumnCount()) == array.length) {
        TableColumnModel tbcm = table.getColumnModel();
        for (int i = 0; i < Math.min(array.length, col); i++) {
          s = array[i];
          w = CommonUtils.toInt(s, -1);
          // Non-positive or unparsable widths are skipped, leaving that column's width as it is.
          if (w > 0) {
            tbcm.getColumn(i).setWidth(w);
            tbcm.getColumn(i).setPreferredWidth(w);
          }
        }
      }
    }

    // Either key alone is enough; the missing one keeps the model's current value.
    if (state.containsKey("scolumn") || state.containsKey("sdesc")) {
      int scol = state.getInt("scolumn", tableModel.getSortColumnIndex());
      boolean sdesc = state.getBoolean("sdesc", tableModel.isSortDescending());
      tableModel.setSortColumn(scol, sdesc);
    }

    // Pushes the restored display properties to the panel, header and table.
    refreshDisplay();
  }

  /**
   * Returns image corresponding to this component class.
   */
  @Override
  public Image getImage() {
    return ResourceManager.brokerHistoryPadImage;
  }

  /** {@inheritDoc} Sets saved hibernated symbol value. */
  @Override
  protected void setHibernatedSymbol(String symbol) {
    this.hibernatedSymbol = symbol;
  }

  @Override
  public void setSymbol(String symbol) {
    // Banned pads ignore symbol changes; requestedSymbol is what reload builds the filter from.
    if (!isBanned()) {
      super.setSymbol(symbol);
      requestedSymbol = symbol;
      reload(false);
    }
  }

  /**
   * The print header lists the symbol, the include choice's label and the period texts computed by
   * the last reload.
   */
  public final BorderPrintInfo getBorderPrintInfo() {
    BorderPrintInfo info = new BorderPrintInfo();
    info.setHeaderTitle(languageManager.getString("comp.brokerhistory.title"));

    String[] descs = new String[] {languageManager.getCommonString("sym"), 
      languageManager.getString("comp.brokerhistory.include"),
      languageManager.getString("comp.brokerhistory.period")
    };
    String[] values = new String[] {getFormatedSymbolForDisplay(),
      ((NameValuePair) includeButton.getValue()).toString(),
      startDateText + " - " + endDateText
    };
    info.addKeyValues(descs, values);
    return info;
  }

  /** {@inheritDoc} Special handling for jtable printing. */
  @Override
  public final void printPad() {
    // A hidden scroll pane gets the panel's size and a laid-out viewport before the table is
    // printed.
    if (!scrollPane.isVisible()) {
      scrollPane.setSize(getRealPanel().getSize());
      scrollPane.getViewport().doLayout();
    }
    printTable(table);
  }

  public final void refreshDisplay() {
    setBackground(properties.backgroundColor);
    getRealPanel().setBackground(properties.backgroundColor);
    headerLabel.setForeground(properties.textColor);
    headerLabel.setFont(properties.font);
    scrollPane.getViewport().setBackground(properties.backgroundColor);
    scrollPane.setBackground(properties.backgroundColor);
    table.applyProperties();
  }

  /** {@inheritDoc} Shows the properties dialog. */
  @Override
  public final void showProperties() {
    // The dialog's controls are filled from the shared properties object; the refresh period is
    // selected by matching seconds, and with no match the box keeps its default selection.
    BrokerHistoryPropertiesDialog dialog = new BrokerHistoryPropertiesDialog(this, properties);
    dialog.fontChooser.setFontValue(dialog.properties.font);
    dialog.textColorPicker.setColor(dialog.properties.textColor);
    dialog.backgroundColorPicker.setColor(dialog.properties.backgroundColor);
    dialog.alternateRowsBox.setSelected(dialog.properties.alternateRows);
    dialog.alternateRowIntervalSpinner.setValue(dialog.properties.alternateRowInterval);
    dialog.selectionColorPicker.setColor(dialog.properties.selectionColor);

    dialog.alternateRowColorPicker.setColor(dialog.properties.alternateRowColor);
    dialog.showHorizontalLinesBox.setSelected(dialog.properties.showHorizontalLines);
    dialog.showVerticalLinesBox.setSelected(dialog.properties.showVerticalLines);
    dialog.gridColorPicker.setColor(dialog.properties.gridColor);
    dialog.fitToWidthBox.setSelected(dialog.properties.fitToWidth);

    int refreshPeriod = dialog.pad.getBrokerHistoryRefreshPeriod();
    for (int i = 0; i < dialog.refreshPeriodBox.getItemCount(); i++) {
      NameValuePair tmp = (NameValuePair) dialog.refreshPeriodBox.getItemAt(i);   
      if (((Integer) tmp.getValue()).intValue() == refreshPeriod) {
        dialog.refreshPeriodBox.setSelectedItem(tmp);
        break;
      }
    }

    // Runs after all values are set so dependent controls are enabled or disabled to match them.
    dialog.updateEnabledState();
  
    GuiUtil.centerComponentOn(dialog, GuiUtil.getVisibleAncestorWindow(this));
    dialog.setVisible(true);
  }

  /** Returns refresh period, in seconds. */ 
  public int getBrokerHistoryRefreshPeriod() {
    // Integer division, so a stored period of 1500 ms would read back as 1.
    return refreshPeriodMillis / 1000;
  }

  /** Sets refresh period, in seconds. Reloads when it was off or got shorter. */
  public void setBrokerHistoryRefreshPeriod(int seconds) {
    // Examples: 0 to 60 s reloads (auto-refresh turned on), 60 to 120 s does not, 120 to 60 s
    // reloads, and 60 to 0 s also reloads because only a nonzero old period no longer than the new
    // one skips it.
    int millis = seconds * 1000;
    if (refreshPeriodMillis != millis) {
      boolean needsReschedule = !(refreshPeriodMillis != 0 &&
        refreshPeriodMillis <= millis);
      refreshPeriodMillis = millis;
      if (needsReschedule) {
        reload(true);
      }
    }
  }

  /** Refresh timer. Called by shared timer. */
  public void onTimerTick() {
    synchronized (lastRefreshTime) {
      // The positive lastRefreshTime check excludes both the initial 0 and the -1 set while a
      // reload is pending; with a 60000 ms period and a load completed at time T, the first tick
      // after T+60000 forces a reload.
      if (!isHibernated() && refreshPeriodMillis > 0 &&
          lastRefreshTime > 0 &&
          (System.currentTimeMillis() - lastRefreshTime
           > refreshPeriodMillis)) {
        reload(true);
      }
    }
  }

  /** {@inheritDoc} Returns broker history specific commands. */
  @Override
  public final Command createCommand(ActionInfo action) {
    // Each case returns a new command; actions not handled here go to the superclass.
    switch (action) {
      case BROKERHIST_REFRESH: {
          return new Command() {
              public final void execute() {
                reload(true);
              }
            };
        }
      case BROKERHIST_FITWINDOW: {
          return new Command() {
              public final void execute() {
                properties.fitToWidth = !properties.fitToWidth;
                table.applyProperties();
              }
            };
        }
      case BROKERHIST_TRADESALL: {
          return new Command() {
              public final void execute() {
                // notify is true, so the button's onValueSelected runs and reloads with the new
                // include choice.
                selectButtonValue(includeButton, 0, true);
              }
            };
        }
      case BROKERHIST_TRADESBLOCK: {
          return new Command() {
              public final void execute() {
                selectButtonValue(includeButton, 1, true);
              }
            };
        }
      case BROKERHIST_PTODAY: {
          return new Command() {
              public final void execute() {
                // These period commands notify as well, so updatePeriodControls and reload run as
                // if the user had picked the value.
                selectButtonValue(periodButton, 0, true);
              }
            };
        }
      case BROKERHIST_PWEEK: {
          return new Command() {
              public final void execute() {
                selectButtonValue(periodButton, 1, true);
              }
            };
        }
      case BROKERHIST_PMONTH: {
          return new Command() {
              public final void execute() {
                selectButtonValue(periodButton, 2, true);
              }
            };
        }
      case BROKERHIST_PCUSTOM: {
          return new Command() {
              public final void execute() {
                selectButtonValue(periodButton, 3, true);
              }
            };
        }
      case BROKERHIST_PDAYS: {
          return new Command() {
              public final void execute() {
                selectButtonValue(periodButton, 4, true);
              }
            };
        }
      case BROKERHIST_EXCLB: {
          // The check runs again at execution because the table may have been emptied since the
          // command was created.
          if (isExportDataPossible()) {
              return new Command() {
              public final void execute() {
                if (isExportDataPossible()) {
                  // Tab-separated text goes to the system clipboard, and the selection also acts
                  // as the clipboard owner.
                  StringSelection stringSelection =
                    new StringSelection(table.exportText('\t'));
                  Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
                  c.setContents(stringSelection, stringSelection);
                }
              }
            };
          }
        }
      case BROKERHIST_EXCSV: {
          if (isExportDataPossible()) {
              return new Command() {
              public final void execute() {
                if (isExportDataPossible()) {
                  File tmp = null;
                  // choose destination file
                  LCFileChooser fc = new LCFileChooser();
                  fc.setFileFilter(new ExtensionFileFilter(
                      new String[] {"csv"}, "Comma-separated (CSV)"));
                  fc.setMultiSelectionEnabled(false);
                  int r = fc.showSaveDialog(BrokerHistoryPad.this);
                  if (r == LCFileChooser.APPROVE_OPTION) {
                    tmp = fc.getSelectedFile();
                    // Adds ".csv" when the name lacks it, ignoring case: "trades" becomes
                    // "trades.csv", while "T.CSV" is kept.
                    if (!tmp.getName().toLowerCase().endsWith(".csv")) {
                      tmp = new File(tmp.getAbsolutePath() + ".csv");
                    }
                    // Declining the overwrite question returns without writing.
                    if (tmp.exists()) {
                      boolean yes =
                        (GuiUtil.showQuestionDialog(BrokerHistoryPad.this,
                          languageManager.formatCommonString
                            ("savefileexistquestion",
                              new Object[] {tmp.getAbsolutePath()}),
                          false) == JOptionPane.YES_OPTION);
                      if (!yes) {
                        return;
                      }
                    }
                  }
                  // tmp is still null when the save dialog was cancelled, so nothing is written.
                  if (tmp != null) {
                    try {
                      // FileWriter uses the platform default charset; any IOException is shown in
                      // an error dialog with the file name and message.
                      FileWriter fout = new FileWriter(tmp);
                      fout.write(table.exportText(','));
                      fout.flush();
                      fout.close();
                      GuiUtil.showInfoDialog(BrokerHistoryPad.this,
                        languageManager.formatCommonString("csvexportsuccmsg",
                          new Object[] {tmp.getName()}));
                    } catch (IOException ioe) {
                      GuiUtil.showErrorDialog(BrokerHistoryPad.this,
                        languageManager.formatCommonString("csvexporterrmsg",
                          new Object[] {tmp.getName(), ioe.getMessage()}));
                    }
                  }
                }
              }
            };
          }
        }
    }
    return super.createCommand(action);
  }

  /** Returns are we in position to export any data. */
  final boolean isExportDataPossible() {
    // True only when the table is shown and has at least one column and one row.
    return scrollPane.isVisible() &&
      table.getColumnCount() > 0 && 
      table.getRowCount() > 0;
  }
}
