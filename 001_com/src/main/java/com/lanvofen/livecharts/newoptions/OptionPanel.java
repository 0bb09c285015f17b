package com.lanvofen.livecharts.newoptions;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.options.OptionChains;
import com.lanvofen.jmaf.options.OptionPair;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.MenuItem;
import com.lanvofen.livecharts.common.SpanCellInfoProvider;
import com.lanvofen.livecharts.common.SpanCellTable;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteProperties;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteSimplePanel;
import com.lanvofen.livecharts.dialogs.ActiveFieldSelectionDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.newquotes.ActiveFieldsSetter;
import com.lanvofen.livecharts.newquotes.CellColorProvider;
import com.lanvofen.livecharts.newquotes.CommentRowDataProvider;
import com.lanvofen.livecharts.newquotes.DefaultQuoteFactory;
import com.lanvofen.livecharts.newquotes.QuoteFactory;
import com.lanvofen.livecharts.newquotes.QuoteTable;
import com.lanvofen.livecharts.newquotes.QuoteTableAddFieldsDialog;
import com.lanvofen.livecharts.newquotes.QuoteTableModel;
import com.lanvofen.livecharts.newquotes.QuoteTablePermissions;
import com.lanvofen.livecharts.newquotes.QuoteTableProperties;
import com.lanvofen.livecharts.newquotes.QuoteTablePropertiesDialog;
import com.lanvofen.livecharts.newquotes.QuoteUtils;
import com.lanvofen.livecharts.newquotes.QuotesRowDataProvider;
import com.lanvofen.livecharts.newquotes.SymbolRowDataProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetConstants;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.StringNameValuePair;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Main panel of options pad.
 */
public class OptionPanel extends JPanel implements StatusListener {
  /**
   * Supplies the initial filter in the constructor and, for each symbol, the option chain that
   * setSymbol subscribes to.
   */
  protected OptionFactory factory; // Factory for filters and OptionChains
  protected OptionChains optionChains; // Actual option classes
  /**
   * Unfiltered pairs of the current chain, replaced each time the chain reaches status 0, with
   * null turned into an empty array. applyFilter writes call and put ranges directly into these
   * objects before adding the accepted ones to its result.
   */
  protected OptionPair[] optionPairs = new OptionPair[0]; // All option pairs
  protected OptionFilter filter; // Currently applied filter.
  protected String symbol; // Current symbol
  protected OptionSymbolRecord symbolRecord; // Underlying
  protected DetailedQuoteSimplePanel detailedQuotePanel; // Reference to detailed quote panel.

  /**
   * Filtered rows for the strike column in mirror mode or under range filtering, in chain order,
   * with expiration separator entries (call symbol "##") when the draggable property is on. The
   * cell color providers, the strike model and the strike mouse handlers index it by table row.
   */
  OptionPair[] callPairs = new OptionPair[0];
  /**
   * Same rows as callPairs, but each non-separator pair is entered twice in a row: the first copy
   * stands for its call row and the second for its put row. This lets the put table show both
   * sides with one column set when mirror mode is off. Separator entries appear once.
   */
  OptionPair[] putRowPairs = new OptionPair[0];

  /**
   * Used only once: on the chain's next status 0, onStatusChanged swaps it in as filter and clears
   * this field, so a filter restored from a saved layout survives the reload of the symbol.
   */
  protected OptionFilter preferredFilter = null; // Filter loaded for selected symbol.

  protected OptionTable callTable;
  protected OptionTable putTable;
  protected StrikeTable strikeTable;
  private TableTitledHeader callHeader;
  private TableTitledHeader putHeader;
  private TableTitledHeader strikeHeader;

  /**
   * Shared instance: the constructor takes it from callTable and sets it into putTable, so a
   * change made through either table's dialog or context menu reaches both, and refreshTables
   * styles the strike table from it.
   */
  private QuoteTableProperties tableProperties; // Properties for both tables.
  private LCScrollPane scrollPane;
  /**
   * Each listener clears the other two tables' selections, so only one of the three tables holds a
   * selection at a time.
   */
  private ListSelectionListener callSelectionListener; // Sync selected rows.
  private ListSelectionListener putSelectionListener;
  private ListSelectionListener strikeSelectionListener;

  /**
   * Flag indicating that options is displayed in dynamic mode (getting constant update from server)
   * or in static mode (data is updated on demand).
   */
  boolean dynamic = true;


  /**
   * Flag indicating that both call and put columns are displayed.
   */
  boolean mirrorColumnMode = true;

  /**
   * Set to false whenever a table context menu is built; when true, the properties dialog opens on
   * its detailed quote card.
   */
  boolean popupFromDetailedQuote; // Properties dialog opened from detailed quote panel.

  /**
   * Written by every applyFilter call. While it is true, OptionSymbolRecord reapplies the filter
   * as soon as the underlying's last price changes, so money ranges get computed once a price
   * exists.
   */
  private boolean underlyingMissing = false; // If underlying's price is invalid.

  protected static final LanguageManager languageManager = LanguageManager.getInstance();

  /**
   * Construct empty panel.
   * 
   * @param factory Factory for info retrieval.
   * @param detailedQuotePanel Callback detailed quote panel to sync properties.
   */
  public OptionPanel(OptionFactory factory, DetailedQuoteSimplePanel detailedQuotePanel) {
    // The order below matters. The shared quote factory and the selection listeners are created
    // before the tables that use them. callTable exists before putTable takes its properties.
    // refreshTables runs last, once all three title headers are in place.
    this.factory = factory;
    this.detailedQuotePanel = detailedQuotePanel;
    setLayout(new BorderLayout(0, 0));
    setOpaque(false);
    final OptionPanel panel = this;
    // Starts from the factory's default filter; setFilter, editFilter and a preferred filter
    // replace it later.
    filter = factory.createFilter();

    final LiveChartState state = LiveChartState.getInstance();

    // Define permissions for tables.
    QuoteTablePermissions permissions = new QuoteTablePermissions();
    // One permissions object is shared by the call and put tables, so both offer the same
    // interactions. Fields cannot be added or removed and columns cannot be resized or dragged,
    // while hiding, reordering, setting properties, saving, setting defaults and opening symbols
    // are allowed.
    permissions.canSelect = true;
    permissions.canDrag = false;
    permissions.canResize = false;
    permissions.canHide = true;
    permissions.canAddFields = false;
    permissions.canRemoveFields = false;
    permissions.canCopy = false;
    permissions.canChangeDisplay = true;
    permissions.canSetProperties = true;
    permissions.canSave = true;
    permissions.canReorder = true;
    permissions.canSummarize = false;
    permissions.canOpenSymbol = true;
    permissions.canConfigure = false;
    permissions.canAutoFit = false;
    permissions.canSetDefaults = true;

    // Factory used to define listening fields, rows, header etc.
    final DefaultQuoteFactory quoteFactory = new DefaultQuoteFactory() {
      {
        // This anonymous factory is passed to both the call and the put table, so header
        // rendering, row fields, the default field set, row providers and context menus are the
        // same on both sides. The initializer binds it to the options field set before any table
        // asks for fields.
        setFieldSetUtil(FieldSetManager.getFieldSetUtil(FieldSetConstants.OPTIONS));
      }

      /**
       * Header renderer for quote tables.
       * 
       * @return Renderer for all except most specific cases.
       */
      public final TableCellRenderer getDefaultRenderer() {
        // Header renderer shared by both option tables. It reads the properties and model of
        // whichever table is passed in, so one instance works for either side.
        return new TableHeaderRenderer() {
          public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
            QuoteTable quoteTable = (QuoteTable) table;
            QuoteTableProperties properties = quoteTable.getQuoteTableProperties();
            QuoteTableModel model = quoteTable.getQuotesModel();

            String headerString; // Header to display.

            // With decimalPlaces at 3 the header has two lines. The first line is the level-1
            // text, unless that text measured in the plain font plus 4 pixels is wider than the
            // column; then the level-2 text is used instead. The level-1 text is appended as a
            // second line only when the first line is not empty. Example: in a 60-pixel column,
            // level-1 text measuring 58 pixels gives 62 > 60, so level 2 goes on top.
            if (properties.decimalPlaces == 3) { // Sub header is used.
              // First row of header text.
              String firstRowText = model.getHeaderText(column, 1);

              // Count header width at plain font size.
              java.awt.FontMetrics fm = table.getFontMetrics(properties.plainFont);
              int firstRowWidth = fm.stringWidth(firstRowText.toString()) + 4;

              // What width is available for header.
              int headerWidth = quoteTable.getColumnModel().getColumn(column).getWidth();

              if (firstRowWidth > headerWidth) {
                firstRowText = model.getHeaderText(column, 2);
              }

              headerString = firstRowText;

              // Second row of text.
              if (!CommonUtils.isEmpty((Object) headerString)) {
                headerString = headerString.toString() + "\n"
                  + model.getHeaderText(column, 1);
              }
            } else {
              headerString = model.getComplexColumnHeader(column);
            }

            super.getTableCellRendererComponent(table, headerString, isSelected, hasFocus, row, column);

            ActiveField field = quoteTable.getQuotesModel().getActiveField(column);
            // Bold headers are centered. Otherwise the header takes the alignment QuoteUtils gives
            // the column's field, so headers line up with their values.
            setHorizontalAlignment(properties.boldHeader ? SwingConstants.CENTER : QuoteUtils.getFieldAlignment(field));
            return this;
          }
        };
      }

      /**
       * Get collection containing all ActiveField used in this table.
       * 
       * @return List with all (except permanent) fields.
       */
      public final Collection getRowFields(QuoteTable table) {
        // getAllFields builds a new list on every call, so removing the fixed fields here does not
        // change the list that other callers get.
        Collection ret = panel.getAllFields();
        ActiveField[] excludeFields = getFixedFields();
        if (excludeFields != null) {
          for (ActiveField field : excludeFields) {
            ret.remove(field);
          }
        }
        return ret;
      }

      /**
       * Retrieve default field set (that user can always return to).
       */
      public final FieldSet getDefaultFieldSet() {
        // A pad-level default in property "table.fields" overrides the field set utility's
        // default. It holds comma-separated field names, as written by
        // OptionTable.createFieldSelectionDialog, and each name is looked up with
        // StandardActiveFields.findField.
        ActiveField[] fields = null;
        LCSessionProperties defaultProperties = PadUtils.getDefaultProperties(panel.getPadType());

        if (defaultProperties.containsKey("table.fields")) {
          String[] fieldNames = CommonUtils.split(defaultProperties.getProperty("table.fields"), ",");
          fields = new ActiveField[fieldNames.length];
          for (int i = 0; i < fieldNames.length; ++i) {
            fields[i] = StandardActiveFields.findField(fieldNames[i]);
          }
        }
        // A missing key or a list with zero names falls back to the options field set default;
        // otherwise a field set with id "dflt" is built from the looked-up fields.
        if (fields == null || fields.length == 0) {
          return getFieldSetUtil().getDefaultFieldSet();
        } else {
          return new FieldSet("dflt", fields);
        }
      }

      /**
       * Create row data provider for particular symbol.
       * 
       * @param symbol Symbol to provide data for.
       * @return Provider of cell values.
       */
      public final QuotesRowDataProvider getRowDataProvider(String symbol) {
        // Symbols starting with "#" get a comment row rather than a quote subscription.
        if (symbol != null && symbol.startsWith("#")) {
          return new CommentRowDataProvider(symbol);
        }

        // A null symbol becomes an empty string and every symbol is upper-cased before
        // subscribing. The provider's initial field set holds only the last price, and it receives
        // this factory's Black-Scholes settings.
        SymbolRowDataProvider dataProvider = new SymbolRowDataProvider(
          CommonUtils.stringOrDefault(symbol, "").toUpperCase(), //$NON-NLS-1$
          CommonUtils.singletonSet(StandardActiveFields.last));
        dataProvider.setBlackScholesSettings(blackScholesSettings);
        return dataProvider;
      }

      /**
       * Get pad types that some listener can be spawned from.
       */
      public final Set getAllowedContextMenuPads() {
        // Uses the category from getPadCategory, so a subclass overriding it changes which pads
        // are offered here.
        return LiveChartState.getInstance().getPadTypesForCategory(panel.getPadCategory());
      }

      /**
       * Clear selection in all tables.
       */
      public final void onSelectionCleared() {
        // Clears all three tables, not only the one the request came from.
        callTable.clearSelection();
        strikeTable.clearSelection();
        putTable.clearSelection();
      }

      /**
       * Add menu items common for strike and call/put tables.
       * 
       * @param popup Menu to append.
       */
      private void addContextItems(LCPopupMenu popup) {
        // The base menu's last component is taken off and appended again at the very end, so it
        // stays last after the option items below are inserted.
        final Component item = popup.getComponent(popup.getComponentCount() - 1);
        popup.remove(item);
        popup.addSeparator();
        // Add entry for switching between static and dynamic (manual updates) mode.
        Command dynamicCommand = new Command() {
          public final void execute() {
            // Toggles live updates. setDynamic flips the models' snapshot mode and reapplies the
            // filter, then refreshTables rebuilds rows and styles.
            setDynamic(!dynamic);
            refreshTables();
          }
        };
        popup.addActionCheckboxMenuItem(ActionInfo.OPTIONS_DYNAMIC, dynamic, dynamicCommand);
        if (!dynamic) {
          // Offered only in static mode. setDynamic is called with the unchanged flag, which still
          // reruns applyFilter and so rebuilds all rows; refreshTables then rebuilds them again,
          // acting as a manual refresh.
          Command refreshCommand = new Command() {
            public final void execute() {
              setDynamic(dynamic);
              refreshTables();
            }
          };
          popup.addActionMenuItem(ActionInfo.OPTIONS_REFRESH, refreshCommand);
        }
        popup.addSeparator();

        Command filterCommand = new Command() {
          public final void execute() {
            editFilter();
          }
        };

        JMenuItem mi = popup.addActionMenuItemWithIcon(ActionInfo.OPTIONS_FILTER, ResourceManager.filterIcon,
          filterCommand);
        // The id "filter" lets the strike table's context menu find this entry with
        // indexOfMenuItem and insert its filter-by-strike item right after it.
        mi.setText(languageManager.getCommonText("filter") + "...");
        if (mi instanceof MenuItem) {
          ((MenuItem) mi).setId("filter");
        }
        Command resetCommand = new Command() {
          public final void execute() {
            // Returns to defaults: reset the filter, keep only expirations the loaded chain
            // offers, and apply. Before any chain exists getMaturities returns null, and that null
            // is passed on.
            filter.reset();
            filter.retainExpirations(getMaturities());
            applyFilter();
          }
        };
        popup.addMenuItem(languageManager.getText("comp.newoptions.resftdef"), null, -1, resetCommand);
        popup.addSeparator();

        // Taken from callTable but shared with putTable, so each toggle below changes both sides.
        final QuoteTableProperties quoteTableProperties = callTable.getQuoteTableProperties();

        // Mirror/unmirror mode.
        Command mirrorCommand = new Command() {
          public final void execute() {
            setMirrorColumnMode(!mirrorColumnMode);
          }
        };
        popup.addActionCheckboxMenuItem(ActionInfo.OPTIONS_MIRROR, mirrorColumnMode, mirrorCommand);

        Command showUsdCommand = new Command() {
          public final void execute() {
            quoteTableProperties.showUsd = !quoteTableProperties.showUsd;
            refreshTables();
          }
        };
        popup.addCheckboxMenuItem(languageManager.getText("comp.newoptions.shusd"), null, -1,
          quoteTableProperties.showUsd, showUsdCommand);

        // Only offered in mirror column mode.
        if (mirrorColumnMode) {
          // refreshTables uses the sortable flag to show the Calls, strike and Puts title labels,
          // but only in mirror mode, so the item is offered only there.
          Command showSpreadHeaderCommand = new Command() {
            public final void execute() {
              quoteTableProperties.sortable = !quoteTableProperties.sortable;
              refreshTables();
            }
          };
          popup.addCheckboxMenuItem(languageManager.getText("comp.newoptions.spchead"), null, -1,
            quoteTableProperties.sortable, showSpreadHeaderCommand);
        }

        // The draggable flag makes buildPairs insert a separator row before each new expiration
        // and changes which sample text getStrikeWidth measures; refreshTables rebuilds the rows
        // after the toggle.
        Command showExpiryHeaderCommand = new Command() {
          public final void execute() {
            quoteTableProperties.draggable = !quoteTableProperties.draggable;
            refreshTables();
          }
        };
        popup.addCheckboxMenuItem(languageManager.getText("comp.newoptions.sexphead"), null, -1,
          quoteTableProperties.draggable, showExpiryHeaderCommand);
        popup.addSeparator();

        // Print and defaults entries need an enclosing LCPad; outside one they are left out.
        LCPad pad = (LCPad) GuiUtil.findAncestorOfClassOrSubclass(OptionPanel.this, LCPad.class, true);
        if (pad != null) {
          popup.addPrintMenu(pad);
          popup.addDefaultsMenu(pad);
          popup.addSeparator();
        }
        popup.addSeparator();
        popup.add(item);
      }

      public final JPopupMenu getHeaderContextMenu(QuoteTable quoteTable, int column,
        ActiveField selectedField) {
        // Header menus and cell menus both get the same option items through addContextItems.
        LCPopupMenu popup = (LCPopupMenu) super.getHeaderContextMenu(quoteTable, column, selectedField);
        addContextItems(popup);
        return popup;
      }

      public final JPopupMenu getContextMenu(QuoteTable quoteTable, ActiveField selectedField,
        QuotesRowDataProvider dataProvider, int row, int col) {
        // Building a table menu records that the properties dialog was not opened from the
        // detailed quote panel, so the dialog opens on its normal card.
        OptionPanel.this.popupFromDetailedQuote = false;
        LCPopupMenu popup = (LCPopupMenu) super
          .getContextMenu(quoteTable, selectedField, dataProvider, row, col);

        addContextItems(popup);
        return popup;
      }
    };

    // Selecting rows in one table clears selection in the others.
    callSelectionListener = new ListSelectionListener() {
      // Each listener detaches the other table's listener before clearing that table and
      // re-attaches it afterwards. Without this, the clear would fire the other listener, which
      // would then clear the table the user just selected in.
      public final void valueChanged(ListSelectionEvent e) {
        if (putSelectionListener != null) {
          putTable.getSelectionModel().removeListSelectionListener(putSelectionListener);
          putTable.clearSelection();
          putTable.getSelectionModel().addListSelectionListener(putSelectionListener);
        }
        if (strikeSelectionListener != null) {
          strikeTable.getSelectionModel().removeListSelectionListener(strikeSelectionListener);
          strikeTable.clearSelection();
          strikeTable.getSelectionModel().addListSelectionListener(strikeSelectionListener);
        }
      }
    };
    // Same pattern as the call listener, but it clears the call and strike tables.
    putSelectionListener = new ListSelectionListener() {
      public final void valueChanged(ListSelectionEvent e) {
        if (callSelectionListener != null) {
          callTable.getSelectionModel().removeListSelectionListener(callSelectionListener);
          callTable.clearSelection();
          callTable.getSelectionModel().addListSelectionListener(callSelectionListener);
        }
        if (strikeSelectionListener != null) {
          strikeTable.getSelectionModel().removeListSelectionListener(strikeSelectionListener);
          strikeTable.clearSelection();
          strikeTable.getSelectionModel().addListSelectionListener(strikeSelectionListener);
        }
      }
    };
    // A strike selection clears both option tables the same way.
    strikeSelectionListener = new ListSelectionListener() {
      public final void valueChanged(ListSelectionEvent e) {
        if (callSelectionListener != null) {
          callTable.getSelectionModel().removeListSelectionListener(callSelectionListener);
          callTable.clearSelection();
          callTable.getSelectionModel().addListSelectionListener(callSelectionListener);
        }
        if (putSelectionListener != null) {
          putTable.getSelectionModel().removeListSelectionListener(putSelectionListener);
          putTable.clearSelection();
          putTable.getSelectionModel().addListSelectionListener(putSelectionListener);
        }
      }
    };

    // Construct call table.
    callTable = new OptionTable(quoteFactory, null, permissions, state) {
      // A column moved in the call table is moved at the same indices in the put table's model, so
      // both sides keep one column order; the put side is then repainted.
      public final void columnMoved(TableColumnModelEvent e) {
        super.columnMoved(e);
        putTable.getQuotesModel().moveColumn(e.getFromIndex(), e.getToIndex());
        putTable.repaint();
        putTable.getTableHeader().repaint();
        TableTitledHeader header = putHeader;
        header.titleLabel.repaint();
      }

      /**
       * Set fields to be displayed by table.
       * 
       * @param allFields Fields to be displayed.
       */
      public final void setFields(ActiveField[] allFields) {
        // QuoteTable's constructor sets the first fields before either table is assigned here.
        if (putTable == null) {
          // While either table is still being constructed putTable is null, because the field is
          // assigned only after its constructor returns. In that case only this table's own model
          // receives the fields.
          getQuotesModel().setFields(allFields);
          return;
        }
        // Once both tables exist, setting fields on either side puts the same list into both
        // models, re-lays the three title headers through their shared parent, and restores the
        // stored widths for the new field set.
        putTable.getQuotesModel().setFields(allFields);
        callTable.getQuotesModel().setFields(allFields);
        callHeader.invalidate();
        strikeHeader.invalidate();
        putHeader.invalidate();
        java.awt.Container cnt = callHeader.getParent();
        if (cnt != null) {
          cnt.validate();
        }
        // Width restoring returns early while either table field is still unset.
        putTable.restoreColumnWidths();
        callTable.restoreColumnWidths();
      }
    };
    // Shades call cells by the pair's call range, each color blended half and half with the table
    // background: 0 uses upHighlight, 1 neutralHighlight and 2 downHighlight. Range -1 (no valid
    // underlying price), a row outside the array or an empty call symbol keeps the plain
    // background.
    callTable.setCellColorProvider(new CellColorProvider() {
      public final Color getBackground(int row) {
        QuoteTableProperties tbProps = callTable.getQuoteTableProperties();
        // Outside mirror mode the rows follow putRowPairs, where each pair takes two rows.
        OptionPair[] pairs = mirrorColumnMode ? callPairs : putRowPairs;
        if (row >= 0 && row < pairs.length && !CommonUtils.isEmpty((Object) pairs[row].getCallSymbol())) {
          Color base = null;
          switch (pairs[row].getCallRange()) {
          case 0:
            base = tbProps.upHighlight;
            break;
          case 1:
            base = tbProps.neutralHighlight;
            break;
          case 2:
            base = tbProps.downHighlight;
            break;
          }
          if (base != null) {
            return GuiUtil.blendColors(tbProps.background, base, 0.5f);
          }
        }
        return tbProps.background;
      }
    });
    callTable.getSelectionModel().addListSelectionListener(callSelectionListener);
    // This properties object becomes the one shared with putTable and used to style the strike
    // table.
    tableProperties = callTable.getQuoteTableProperties();

    putTable = new OptionTable(quoteFactory, null, permissions, state) {
      public final void columnMoved(TableColumnModelEvent e) {
        super.columnMoved(e);
        // Mirror of the call table's handler, moving the same column in the call model.
        callTable.getQuotesModel().moveColumn(e.getFromIndex(), e.getToIndex());
        callTable.repaint();
        callTable.getTableHeader().repaint();
        TableTitledHeader header = callHeader;
        header.titleLabel.repaint();
      }

      // Identical to the call table's setFields. putTable is still null while this table's own
      // constructor runs, so only its own model is set at that time.
      public final void setFields(ActiveField[] allFields) {
        if (putTable == null) {
          getQuotesModel().setFields(allFields);
          return;
        }
        putTable.getQuotesModel().setFields(allFields);
        callTable.getQuotesModel().setFields(allFields);
        callHeader.invalidate();
        strikeHeader.invalidate();
        putHeader.invalidate();
        java.awt.Container cnt = callHeader.getParent();
        if (cnt != null) {
          cnt.validate();
        }
        putTable.restoreColumnWidths();
        callTable.restoreColumnWidths();
      }
    };
    putTable.setCellColorProvider(new CellColorProvider() {
      public final Color getBackground(int row) {
        QuoteTableProperties tbProps = callTable.getQuoteTableProperties();
        boolean filteredByRange = isFilteredByRange();
        // Picks which side a row shows. In mirror mode every row is the pair's put. Otherwise,
        // with range filtering the call is shown when present and the put when not. Without range
        // filtering, a row whose pair is the same object as the previous row's is the put row, and
        // any other row is the call row. Example: putRowPairs [A, A, B, B] makes rows 0 and 2 call
        // rows and rows 1 and 3 put rows.
        OptionPair[] pairs = mirrorColumnMode ? callPairs : putRowPairs;
        OptionPair pair = pairs[row];
        String symbol = null;
        if (mirrorColumnMode) {
          symbol = pair.getPutSymbol();
        } else {
          if (filteredByRange) {
            String cs = pair.getCallSymbol();
            String ps = pair.getPutSymbol();
            symbol = !CommonUtils.isEmpty((Object) cs) ? cs : ps;
          } else {
            symbol = (row > 0 && pair == pairs[row - 1]) ? pair.getPutSymbol() : pair.getCallSymbol();
          }
        }

        if (!CommonUtils.isEmpty((Object) symbol)) {
          // The range follows the same choice of side as the symbol above, then maps to highlight
          // colors as in the call provider.
          int pr = mirrorColumnMode ? pair.getPutRange() : filteredByRange ? CommonUtils
            .isEmpty((Object) pair.getCallSymbol()) ? pair.getPutRange() : pair.getCallRange()
            : (row > 0 && pair == pairs[row - 1]) ? pair.getPutRange() : pair.getCallRange();
          Color base = null;
          switch (pr) {
          case 0:
            base = tbProps.upHighlight;
            break;
          case 1:
            base = tbProps.neutralHighlight;
            break;
          case 2:
            base = tbProps.downHighlight;
            break;
          }
          if (base != null) {
            return GuiUtil.blendColors(tbProps.background, base, 0.5f);
          }
        }
        return putTable.getQuoteTableProperties().background;
      }
    });
    putTable.getSelectionModel().addListSelectionListener(putSelectionListener);
    // Shares the call table's properties and Black-Scholes settings, so both sides format and
    // compute the same way.
    putTable.setQuoteTableProperties(tableProperties);
    putTable.setBlackScholesSettings(callTable.getBlackScholesSettings());

    // The strike table keeps its own model; refreshTables sets its style from the shared
    // properties.
    strikeTable = new StrikeTable();
    strikeTable.getSelectionModel().addListSelectionListener(strikeSelectionListener);
    JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    header.setOpaque(false);
    // Each title header stacks a localized label over the table's own JTableHeader. The three sit
    // left to right in a zero-gap FlowLayout so they line up with the tables below.
    callHeader = new TableTitledHeader(callTable.getTableHeader(), languageManager
      .getText("comp.newoptions.calls"));
    putHeader = new TableTitledHeader(putTable.getTableHeader(), languageManager
      .getText("comp.newoptions.puts"));
    strikeHeader = new TableTitledHeader(strikeTable.getTableHeader(), " ");

    header.add(callHeader);

    header.add(strikeHeader);
    header.add(putHeader);
    // Forcing the preferred width to the panel's width keeps the FlowLayout from wrapping the
    // three tables. With the horizontal scrollbar disabled, only vertical scrolling remains, and
    // each option table is sized by getTableWidth.
    JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
      /**
       * Make panel as wide as owner panel.
       * 
       * @return Computed preferred size.
       */
      public final Dimension getPreferredSize() {
        return new Dimension(OptionPanel.this.getWidth(), super.getPreferredSize().height);
      }

    };
    center.setOpaque(false);
    center.add(callTable);
    center.add(strikeTable);
    center.add(putTable);
    // All three tables scroll together in one viewport, so their rows stay aligned vertically.
    scrollPane = new LCScrollPane(center);
    final javax.swing.JViewport viewport = scrollPane.getViewport();
    scrollPane.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));
    scrollPane.setOpaque(false);
    viewport.setOpaque(false);
    scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.getVerticalScrollBar().setUnitIncrement(10);

    // Sync tables on any changes of view port.
    viewport.addComponentListener(new ComponentAdapter() {
      // A change in the viewport's size, position or visibility makes both option tables recompute
      // their layout.
      public final void componentResized(ComponentEvent e) {
        callTable.refreshLayout();
        putTable.refreshLayout();
      }

      public final void componentMoved(ComponentEvent e) {
        callTable.refreshLayout();
        putTable.refreshLayout();
      }

      public final void componentShown(ComponentEvent e) {
        callTable.refreshLayout();
        putTable.refreshLayout();
      }
    });

    // When the viewport starts or stops showing, both option tables sync with it.
    viewport.addHierarchyListener(new HierarchyListener() {
      public final void hierarchyChanged(HierarchyEvent e) {
        // Sync when the showing state of the viewport changes.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
          callTable.syncViewport(viewport);
          putTable.syncViewport(viewport);
        }
      }
    });
    scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
      public final void adjustmentValueChanged(AdjustmentEvent e) {
        // Values produced while the user is still dragging are ignored; only the settled scroll
        // position triggers a sync.
        if (!e.getValueIsAdjusting()) {
          callTable.syncViewport(viewport);
          putTable.syncViewport(viewport);
        }
      }
    });

    add(header, BorderLayout.NORTH);
    add(scrollPane, BorderLayout.CENTER);
    strikeTable.addMouseListener(new MouseAdapter() {
      public final void mouseClicked(MouseEvent e) {
        final int code = e.getButton();
        // On a popup trigger the strike table opens the option context menu; a left double-click
        // filters to the clicked strike.
        if (GuiUtil.isPopupTrigger(e)) {
          showContextMenu(e);
        } else if (code == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
          // Show only call and put with same strike price
          final int rowIndex = strikeTable.rowAtPoint(e.getPoint());
          // Rows index putRowPairs only when mirror mode and range filtering are both off,
          // matching StrikeTableModel's row source.
          OptionPair[] pairs = ((!mirrorColumnMode) && (!isFilteredByRange())) ? putRowPairs : callPairs;
          OptionPair pair = pairs[rowIndex];
          // Separator rows are ignored. For a strike row the filter is reset, all chain
          // expirations are selected, strike type 2 is set with the row's price, and the filter is
          // applied, so each expiration shows only that strike.
          if (!"##".equals(pair.getCallSymbol())) {
            final double sp = pair.getStrikePrice();
            filter.reset();
            filter.setExpirations(new HashSet<DateTime>(Arrays.asList(getMaturities())));
            filter.setStrikeFilterType(2);
            filter.setStrikePriceEqualTo(sp);
            applyFilter();
          }
        }
      }

      public final void mouseReleased(MouseEvent e) {
        if (GuiUtil.isPopupTrigger(e)) {
          showContextMenu(e);
        }
      }

      // Selects the clicked cell, then shows the call table's cell context menu with no field,
      // provider or cell. For a strike row, an extra item that filters by that exact strike is
      // inserted just after the "filter" entry. The variable row is reused to hold that entry's
      // menu index.
      private void showContextMenu(MouseEvent e) {
        Point p = e.getPoint();
        int row = strikeTable.rowAtPoint(p);
        int column = strikeTable.columnAtPoint(p);
        if (row >= 0 && column >= 0) {
          strikeTable.clearSelection();
          strikeTable.selectAndScrollTo(row, column, !strikeTable.isCellSelected(row, column));
        }
        JPopupMenu menu = callTable.getQuoteFactory().getContextMenu(callTable, null /* field */,
          null /* dataProvider */, -1 /* row */, -1 /* column */);
        if (menu != null) {
          // The row used is the strike table's current selection, which the click above has just
          // set when it landed on a row.
          int rowIndex = strikeTable.getSelectedRow();
          OptionPair[] pairs = ((!mirrorColumnMode) && (!isFilteredByRange())) ? putRowPairs : callPairs;
          OptionPair pair = pairs[rowIndex];
          LCPopupMenu popup = (LCPopupMenu) menu;
          if (!"##".equals(pair.getCallSymbol()) && (row = popup.indexOfMenuItem("filter")) >= 0) {
            final double sp = pairs[rowIndex].getStrikePrice();
            final MenuItem mi = new MenuItem(languageManager.getText("comp.newoptions.filtbstrike")
              + " = " + sp);
            mi.addActionListener(new ActionListener() {
              public final void actionPerformed(ActionEvent e) {
                filter.reset();
                filter.setExpirations(new HashSet<DateTime>(Arrays.asList(getMaturities())));
                filter.setStrikeFilterType(2);
                filter.setStrikePriceEqualTo(sp);
                applyFilter();
              }
            });
            popup.insert(mi, row + 1);
          }
          menu.show((Component) e.getSource(), e.getPoint().x, e.getPoint().y);
        }
      }
    });
    // Shared by the viewport and the three title labels: a right click or a platform popup trigger
    // shows the call table's context menu at the click point.
    final MouseAdapter popupListener = new MouseAdapter() {
      public final void mouseClicked(MouseEvent e) {
        if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
          showHeaderMenu(e);
        }
      }

      public final void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
          showHeaderMenu(e);
        }
      }

      private void showHeaderMenu(MouseEvent e) {
        JPopupMenu menu = callTable.getQuoteFactory().getContextMenu(callTable, null, null, -1, -1);
        if (menu != null) {
          menu.show((Component) e.getSource(), e.getPoint().x, e.getPoint().y);
        }
      }
    };
    strikeTable.getTableHeader().addMouseListener(new MouseAdapter() {
      public final void mouseClicked(MouseEvent e) {
        if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
          showHeaderMenu(e);
        }
      }

      public final void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
          showHeaderMenu(e);
        }
      }

      // A left press on the strike header selects every strike row; through
      // strikeSelectionListener this also clears both option tables' selections.
      public final void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
          strikeTable.selectAll();
        }
      }

      private void showHeaderMenu(MouseEvent e) {
        JPopupMenu menu = callTable.getQuoteFactory().getContextMenu(callTable, null, null, -1, -1);
        if (menu != null) {
          menu.show((Component) e.getSource(), e.getPoint().x, e.getPoint().y);
        }
      }
    });
    viewport.addMouseListener(popupListener);
    putHeader.titleLabel.addMouseListener(popupListener);
    callHeader.titleLabel.addMouseListener(popupListener);
    strikeHeader.titleLabel.addMouseListener(popupListener);
    // On resize the three title headers are invalidated and their shared parent validated, so the
    // label widths follow the new size.
    addComponentListener(new ComponentListener() {
      public final void componentResized(ComponentEvent e) {
        callHeader.invalidate();
        strikeHeader.invalidate();
        putHeader.invalidate();
        java.awt.Container cnt = callHeader.getParent();
        if (cnt != null) {
          cnt.validate();
        }
      }

      public final void componentMoved(ComponentEvent e) {
      }

      public final void componentShown(ComponentEvent e) {
      }

      public final void componentHidden(ComponentEvent e) {
      }
    });
    // Sets styles and empty arrays. No chain exists yet, so setTablesDataForFilter adds no rows.
    refreshTables();
  }

  /**
   * Refresh style for tables after some part of style was changed (one of side tables) or after
   * filter was changed.
   */
  public final void refreshTables() {
    // Title labels are visible only when mirror mode is on and the sortable property is set;
    // refreshStyle reloads their colors and font from LCProperties.
    boolean sortable = callTable.getQuoteTableProperties().sortable;
    putHeader.titleLabel.setVisible(mirrorColumnMode && sortable);
    callHeader.titleLabel.setVisible(mirrorColumnMode && sortable);
    strikeHeader.titleLabel.setVisible(mirrorColumnMode && sortable);
    putHeader.titleLabel.refreshStyle();
    callHeader.titleLabel.refreshStyle();
    strikeHeader.titleLabel.refreshStyle();
    // Both option tables apply the shared properties themselves; the strike table is styled here
    // by hand from the same object.
    callTable.applyProperties();
    putTable.applyProperties();
    StrikeTable table = strikeTable;
    table.setFont(tableProperties.plainFont);
    table.setGridColor(tableProperties.gridColor);
    // Horizontal grid lines follow showHeader and vertical ones follow showRowNumbers, each with a
    // matching intercell spacing of 1 or 0 pixels on that axis.
    table.setShowHorizontalLines(tableProperties.showHeader);
    table.setShowVerticalLines(tableProperties.showRowNumbers);
    table
      .setIntercellSpacing(new Dimension(tableProperties.showRowNumbers ? 1 : 0,
        tableProperties.showHeader ? 1 : 0));
    {
      // Row height is the larger of the plain and italic font heights, measured through the main
      // component's Graphics. When there is no main component, or it has no Graphics yet, the
      // height is left unchanged.
      Component c = GuiUtil.getMainComponent();
      Graphics g;
      if (c != null && (g = c.getGraphics()) != null) {
        java.awt.FontMetrics metrics = g.getFontMetrics(tableProperties.plainFont);
        int height = metrics.getHeight();
        metrics = g.getFontMetrics(tableProperties.italicFont);
        table.setRowHeight(Math.max(height, metrics.getHeight()));
      }
    }
    // Rebuilds rows from the current callPairs instead of re-filtering. buildPairs drops old
    // separators and re-inserts them according to the current draggable flag, and the non-batch
    // data reset then disposes the previous row providers.
    buildPairs(new LinkedList(Arrays.asList(callPairs)), callTable.getQuoteTableProperties().draggable);
    setTablesDataForFilter(false);
    // The call table shows only in mirror mode, and its header also follows the put header's
    // visibility. Any enclosing OptionPad is then told about the current filter.
    callTable.setVisible(mirrorColumnMode);
    callTable.getTableHeader().setVisible(putTable.getTableHeader().isVisible() && mirrorColumnMode);
    OptionPad pad = (OptionPad) GuiUtil.findAncestorOfClassOrSubclass(this, OptionPad.class, true);
    if (pad != null) {
      pad.onFilterChanged(getFilter());
    }
  }

  /**
   * Refresh column widths for put table.
   */
  public final void refreshPutTable() {
    // The null check allows calls before the put table exists.
    if (putTable != null) {
      putTable.restoreColumnWidths();
    }
  }

  /**
   * Get preferred width for central table.
   * 
   * @return Required width.
   */
  public final int getStrikeWidth() {
    // With separator rows on, the strike column only needs the wider of a date sample in the
    // italic font and a price sample in the plain font; with them off, one plain-font sample holds
    // both. The width depends only on fonts and samples, not on the actual strikes.
    final QuoteTableProperties properties = callTable.getQuoteTableProperties();
    if (properties.draggable) {
      return Math.max(SwingUtilities.computeStringWidth(getFontMetrics(properties.italicFont), "  00/00/00  "),
        SwingUtilities.computeStringWidth(getFontMetrics(properties.plainFont), "00000.00"));
    } else {
      return SwingUtilities.computeStringWidth(getFontMetrics(properties.plainFont), "00000.00   00/00/00 ");
    }
  }

  /**
   * Width of panel allocated for option table(s).
   * 
   * @return Available table width (stretched to fit single/double table).
   */
  public final int getTableWidth() {
    // Example: a panel of 800 px, a visible 15 px scrollbar and a 70 px strike column give (800 -
    // 15 - 70) / 2 = 357 px per table in mirror mode, or 715 px for the single put table
    // otherwise. Integer division drops any remainder.
    int vBarWidth = 0;
    javax.swing.JScrollBar bar = scrollPane.getVerticalScrollBar();
    if (bar.isVisible()) {
      vBarWidth = bar.getWidth();
    }
    return (getWidth() - vBarWidth - getStrikeWidth()) / (mirrorColumnMode ? 2 : 1);
  }

  /**
   * Causes option panel to be loaded for new symbol.
   * 
   * @param symbol Symbol name.
   */
  public void setSymbol(final String symbol) {
    // A null symbol always resets the panel; a non-null symbol equal to the current one does
    // nothing.
    if (symbol == null || !symbol.equals(this.symbol)) {
      QuoteTableModel columnModel;
      (columnModel = callTable.getQuotesModel()).setBatchMode(true);
      // Both models are cleared in batch mode and the strike model is notified, so the old chain's
      // rows disappear before the new one loads.
      QuoteTableModel rowsModel;
      (rowsModel = putTable.getQuotesModel()).setBatchMode(true);
      // The rows of the old chain go with it (as in FutureOptionPanel.setSymbol).
      columnModel.clear();
      rowsModel.clear();
      ((StrikeTableModel) strikeTable.getModel()).fireTableDataChanged();

      // The status listener is removed before disposing, so the old chain can no longer drive
      // onStatusChanged for the new symbol.
      if (optionChains != null) {
        optionChains.removeStatusListener(this);
        optionChains.dispose();
        optionChains = null;
      }
      if (symbolRecord != null) {
        symbolRecord.stop();
        symbolRecord = null;
      }
      // Pairs and row arrays stay empty until the new chain reports status 0.
      optionPairs = new OptionPair[0];
      clearPairs();
      this.symbol = symbol;
      filter.resetFields(false);

      // For a non-empty symbol, listeners first get status 1 with a downloading message; then the
      // underlying record starts and the chain is fetched and subscribed to.
      if (!CommonUtils.isEmpty((Object) symbol)) {
        for (OptionListener listener : (Collection<OptionListener>) listeners) {
          listener.onMessage(1, languageManager
            .getText("common.downloading").concat("..."));
        }
        symbolRecord = new OptionSymbolRecord(symbol);
        symbolRecord.start();
        optionChains = factory.getOptionChains(symbol);
        optionChains.addStatusListener(this);

        // sync with current state then.
        if (optionChains.getStatus() == 0) {
          // The chain may already report status 0 when subscribed; calling the handler directly
          // with 0 to 0 loads its pairs at once rather than waiting for a change.
          this.onStatusChanged(optionChains, 0, 0);
        }
      }
    }
  }

  /**
   * Used by setSymbol so the strike model and the color providers see zero rows until the next
   * buildPairs.
   */
  protected final void clearPairs() {
    callPairs = new OptionPair[0];
    putRowPairs = new OptionPair[0];
  }

  /**
   * Set and clear notifications are ignored; only onStatusChanged reacts.
   */
  public final void onStatusSet(StatusSource source, int mask) {

  }

  public final void onStatusCleared(StatusSource source, int mask) {

  }

  public void onStatusChanged(StatusSource source, int prev, int current) {
    if (source == optionChains) {
      // Status 0 from the current chain means its pairs are available: load them, swap in any
      // preferred filter once, drop expirations the chain lacks, and refilter.
      if (current == 0) {
        optionPairs = optionChains.getAllOptionPairs();
        if (optionPairs == null) {
          optionPairs = new OptionPair[0];
        }
        if (preferredFilter != null) {
          filter = preferredFilter;
          preferredFilter = null;
        }
        filter.retainExpirations(getMaturities());
        applyFilter();
      }
    }
    // Any other source moving into status 2 from a different status invalidates the panel's
    // layout.
    if (source != optionChains) {
      if (prev != 2 && current == 2) {
        invalidate();
      }
    }
    // Every status change is forwarded to listeners. Status 3 carries the localized "disconnected"
    // text; otherwise the message is the source's description, with null mapped to an empty
    // string, and a null source gives a null message.
    String desc = (current == 3 ? languageManager
      .getCommonText("disconnected") : source != null ? CommonUtils.stringOrDefault(source
      .getStatusDescription(), "") : null);
    for (OptionListener listener : (Collection<OptionListener>) listeners) {
      listener.onMessage(current, desc);
    }
  }

  /**
   * Set prefered filter to apply after current symbol is loaded.
   * 
   * @param filter Filter to apply.
   */
  public void setPreferedFilter(OptionFilter filter) {
    // Only stored here; it takes effect on the next status 0 from the chain.
    preferredFilter = filter;
  }

  /**
   * Get current filter preloaded for symbol that is going to be queried. (Preloaded from saved
   * layout for instance).
   * 
   * @return Current preloaded filter.
   */
  public OptionFilter getPreferedOptionFilter() {
    return preferredFilter;
  }

  /**
   * Apply the current filter to the option pairs and refresh the tables.
   */
  public final void applyFilter() {
    // The underlying price is the last price, or the previous price when last is NaN. With no
    // record it stays NaN, which marks the underlying as missing.
    double underlying = Double.NaN;
    if (symbolRecord != null) {
      underlying = symbolRecord.getDoubleValue(StandardActiveFields.last);
      if (Double.isNaN(underlying)) {
        underlying = symbolRecord.getDoubleValue(StandardActiveFields.prevPrice);
      }
    }
    underlyingMissing = Double.isNaN(underlying);

    // Re-count ordering
    {
      // Call ranges walk the pairs in array order. Strikes below the underlying get 0, the next
      // nmc strikes at or above it get 1, and the rest get 2. The counter restarts whenever a
      // pair's expiration differs from the previous pair's. Example: underlying 100, nmc 2 and
      // strikes 90, 95, 100, 105, 110 of one expiration give call ranges 0, 0, 1, 1, 2.
      DateTime prevTime = null;
      int callOrderInLayer = 0;
      int nmc = filter.getNearMoneyCount();
      for (OptionPair pair : optionPairs) {
        // When Price.isValid rejects the underlying, every call and put range becomes -1, which
        // the cell color providers show with the plain background.
        if (!Price.isValid(underlying)) {
          pair.setCallRange(-1);
        } else {
          final DateTime dt = pair.getExpiration();
          final double price = pair.getStrikePrice();
          if (!dt.equals(prevTime)) {
            prevTime = dt;
            callOrderInLayer = 0;
          }
          if (price < underlying) {
            pair.setCallRange(0);
          } else if (callOrderInLayer < nmc) {
            pair.setCallRange(1);
            ++callOrderInLayer;
          } else {
            pair.setCallRange(2);
          }
        }
      }
      // Put ranges walk the array backwards. Strikes above the underlying get 0, the next nmc
      // strikes at or below it get 1, and the rest get 2. For the example above, the puts at 110,
      // 105, 100, 95, 90 get 0, 0, 1, 1, 2.
      prevTime = null;
      int putOrderInLayer = 0;
      for (int i = optionPairs.length - 1; i >= 0; --i) {
        OptionPair pair = optionPairs[i];
        if (!Price.isValid(underlying)) {
          pair.setPutRange(-1);
        } else {
          final DateTime dt = pair.getExpiration();
          final double price = pair.getStrikePrice();
          if (!dt.equals(prevTime)) {
            prevTime = dt;
            putOrderInLayer = 0;
          }
          if (price > underlying) {
            pair.setPutRange(0);
          } else if (putOrderInLayer < nmc) {
            pair.setPutRange(1);
            ++putOrderInLayer;
          } else {
            pair.setPutRange(2);
          }
        }
      }
    }

    // Prefilter.
    List result = new LinkedList();
    // Only pairs whose expiration is in the filter's expiration set can pass. The strike filter
    // type then selects one of the rules below, and any type outside 0 to 5 accepts nothing.
    Set expirations = filter.getExpirations();
    int strikeFilterType = filter.getStrikeFilterType();

    int strikeRange = filter.getStrikeRange();
    double strikePriceEqualTo = filter.getStrikePriceEqualTo();
    int strikePercentFromLast = filter.getStrikePercentFromLast();
    double strikePriceFromLast = filter.getStrikePriceFromLast();
    int numberOfStrikes = filter.getNumberOfStrikes();

    // Types 3, 4 and 5 measure from the same last-or-previous price; when it is not valid they
    // accept nothing.
    double last = Double.NaN;
    if (symbolRecord != null) {
      last = symbolRecord.getDoubleValue(StandardActiveFields.last);
      if (Double.isNaN(last)) {
        last = symbolRecord.getDoubleValue(StandardActiveFields.prevPrice);
      }
    }

    if (strikeFilterType != 5) {
      for (OptionPair pair : optionPairs) {
        if (expirations.contains(pair.getExpiration())) {
          boolean accept = false;
          boolean c = false, p = false;
          switch (strikeFilterType) {
          case 0:
            accept = true;
            break;
          case 1:
            // Type 1 keeps a pair when either side's range equals the requested range; a requested
            // range of 2 also admits range 1. c and p record a side that does not match and are
            // passed to copyWithRanges. Example: requested 2, call range 1 and put range 0 give c
            // false and p true, so the pair is kept.
            int callRange = pair.getCallRange();
            int putRange = pair.getPutRange();
            c = !(strikeRange == callRange || (strikeRange == 2 && callRange == 1));
            p = !(strikeRange == putRange || (strikeRange == 2 && putRange == 1));
            accept = (!c || !p);
            break;
          case 2:
            // Type 2 keeps strikes exactly equal to the chosen price, as set by the strike table's
            // double-click and its menu item.
            accept = pair.getStrikePrice() == strikePriceEqualTo;
            break;
          case 3:
            // Type 3 keeps strikes within a percentage of last, bounds included: last 100 at 10
            // percent keeps 90 through 110.
            if (Price.isValid(last)) {
              double strikePrice = pair.getStrikePrice();
              accept = (strikePrice >= (1 - (double) strikePercentFromLast / 100d) * last && strikePrice <= (1 + (double) strikePercentFromLast / 100d)
                * last);
            }
            break;
          case 4:
            if (Price.isValid(last)) {
              // Type 4 keeps strikes within an absolute distance of last, ignoring the sign: last
              // 100 with 5 or -5 keeps 95 through 105.
              double lower = last - Math.abs(strikePriceFromLast);
              double higher = last + Math.abs(strikePriceFromLast);
              double strikePrice = pair.getStrikePrice();
              accept = (strikePrice >= lower && strikePrice <= higher);
            }
            break;
          }
          // Kept pairs are added through copyWithRanges with the side flags; for types other than
          // 1 both flags are false.
          if (accept) {
            result.add(pair.copyWithRanges(c, p));
          }
        }
      }
    } else if (strikeFilterType == 5 && Price.isValid(last)) {
      // For each listed expiration, type 5 takes a window of numberOfStrikes entries around the
      // first pair at or above last. The window runs from index i - n/2 up to but not including i
      // - n/2 + n, clamped to the array, and keeps only entries of the same expiration. Example: i
      // = 10 and n = 5 give indices 8 to 12. Setting previousDt stops later pairs of that
      // expiration from starting another window.
      ConstDateTime previousDt = null;
      for (int i = 0; i < optionPairs.length; ++i) {
        OptionPair pair = optionPairs[i];
        if (expirations.contains(pair.getExpiration())
          && (previousDt == null || previousDt.timeValue != pair.getExpiration().timeValue)) {
          if (pair.getStrikePrice() >= last) {
            previousDt = pair.getExpiration();

            for (int j = Math.max(0, i - numberOfStrikes / 2); j < Math.min(optionPairs.length, i - numberOfStrikes
              / 2 + numberOfStrikes); j++) {
              if (optionPairs[j].getExpiration().timeValue == pair.getExpiration().timeValue) {
                result.add(optionPairs[j].copyWithRanges(false, false));
              }
            }
          }
        }
      }
    }
    // The draggable property decides whether separator rows are inserted. The tables are refilled
    // in batch mode, so old row providers are not disposed on this path.
    buildPairs(result, callTable.getQuoteTableProperties().draggable);
    setTablesDataForFilter(true);
    // Listeners are told about the filter after the tables hold the new rows.
    for (OptionListener listener : (Collection<OptionListener>) listeners) {
      listener.onFilterChanged(filter);
    }
  }

  /**
   * Recreate rows and initialize arrays to current state.
   * 
   * @param result Rows to add.
   * @param expandRows True to insert expiration separator rows.
   */
  private void buildPairs(List result, boolean expandRows) {
    // Separator entries left from an earlier build are removed first, so refreshTables can feed
    // callPairs back in and toggling expandRows never stacks separators.
    for (Iterator iIter = result.iterator(); iIter.hasNext();) {
      OptionPair pair = (OptionPair) iIter.next();
      if (pair != null && "##".equals(pair.getCallSymbol())) {
        iIter.remove();
      }
    }
    // Add separators.
    if (expandRows) {
      // For the first pair of each new expiration, a copyWithRanges result for it is inserted
      // right after it, and the pair itself is relabelled "##" on both sides. The separator row
      // therefore comes first and keeps that expiration's date. Pairs with no expiration are left
      // unchanged.
      DateTime prevDate = null;
      for (ListIterator lIter = result.listIterator(); lIter.hasNext();) {
        OptionPair pair = (OptionPair) lIter.next();
        if (pair != null) {
          DateTime date = pair.getExpiration();
          if (date != null && !date.equals(prevDate)) {
            lIter.add(pair.copyWithRanges(false, false));
            pair.setCallSymbol("##");
            pair.setPutSymbol("##");
            prevDate = date;
          }
        }
      }
    }
    // putRowPairs repeats each non-separator pair: result [S, A, B], with S a separator, gives
    // callPairs [S, A, B] and putRowPairs [S, A, A, B, B]. Null entries stay in callPairs but are
    // skipped here.
    List temp = new LinkedList();
    for (Iterator iIter = result.iterator(); iIter.hasNext();) {
      OptionPair pair = (OptionPair) iIter.next();
      if (pair != null) {
        temp.add(pair);
        if (!"##".equals(pair.getCallSymbol())) {
          temp.add(pair);
        }
      }
    }

    this.callPairs = (OptionPair[]) result.toArray(new OptionPair[result.size()]);
    this.putRowPairs = (OptionPair[]) temp.toArray(new OptionPair[temp.size()]);
  }

  /**
   * Use filtered pairs list to reset data to be handled by option table.
   * 
   * @param batchMode True to delay updates.
   */
  private void setTablesDataForFilter(boolean batchMode) {
    // Before any chain is loaded nothing is added, which keeps the constructor's refreshTables
    // from touching the models.
    if (optionChains == null) return; // No information was set yet.

    QuoteTableModel columnsModel = callTable.getQuotesModel();
    QuoteTableModel rowsModel = putTable.getQuotesModel();
    // The current row providers are captured before the clear so that, in non-batch mode, they can
    // be disposed after the new rows exist.
    QuotesRowDataProvider[] copyFromColumns = columnsModel.getRowDataProviders();
    QuotesRowDataProvider[] copyFromRows = rowsModel.getRowDataProviders();
    columnsModel.setBatchMode(batchMode);
    rowsModel.setBatchMode(batchMode);
    columnsModel.beginUpdate();
    rowsModel.beginUpdate();
    // The rows are rebuilt from empty models, one row per entry of callPairs/putRowPairs.
    columnsModel.clear();
    rowsModel.clear();
    String symbol;
    // In mirror mode the call model gets one row per callPairs entry: the call symbol, or a blank
    // row when it is empty, with separators added as "##". The put model gets the matching put row
    // the same way, so both tables stay row-aligned with the strike column.
    boolean filterByRange = isFilteredByRange();
    for (OptionPair pair : callPairs) {
      // Outside mirror mode every row goes to the put model: the call symbol, then the put symbol.
      // A separator contributes only its put "##" row, which matches putRowPairs. Under range
      // filtering, empty sides add no blank row.
      if (CommonUtils.isEmpty((Object) (symbol = pair.getCallSymbol()))) {
        if (mirrorColumnMode || !filterByRange) {
          (mirrorColumnMode ? columnsModel : rowsModel).clearRow();
        }
      } else if (mirrorColumnMode || !"##".equals(symbol)) {
        (mirrorColumnMode ? columnsModel : rowsModel).addSymbol(symbol);
      }
      if (CommonUtils.isEmpty((Object) (symbol = pair.getPutSymbol()))) {
        if (mirrorColumnMode || !filterByRange) {
          rowsModel.clearRow();
        }
      } else {
        rowsModel.addSymbol(symbol);
      }
    }
    columnsModel.endUpdate();
    rowsModel.endUpdate();
    // After both models close their update, the tables rebuild rows and take a timer tick, and the
    // strike model is told its data changed, since it reads callPairs or putRowPairs directly.
    callTable.rebuildRows();
    putTable.rebuildRows();
    callTable.onTimerTick();
    putTable.onTimerTick();
    ((AbstractTableModel) strikeTable.getModel()).fireTableDataChanged();
    // Only the non-batch path, used by refreshTables, disposes the providers captured before the
    // clear.
    if (!batchMode) {
      for (int p = 0; p < 2; ++p) {
        for (QuotesRowDataProvider provider : (p == 0 ? copyFromColumns : copyFromRows)) {
          if (provider != null) {
            provider.dispose();
          }
        }
      }
    }
  }

  /**
   * Clean up used resources and unregister from services.
   */
  public final void dispose() {
    // Releases table rows, then the chain and the underlying record, and forgets all listeners.
    callTable.releaseRows();
    putTable.releaseRows();
    if (optionChains != null) {
      optionChains.dispose();
      optionChains = null;
    }
    if (symbolRecord != null) {
      symbolRecord.stop();
      symbolRecord = null;
    }
    listeners.clear();
  }

  // -----------------------------------------------------------------
  // PROPERTIES
  // -----------------------------------------------------------------

  public String getSymbol() {
    return symbol;
  }

  public SymbolRecord getSymbolRecord() {
    return symbolRecord;
  }

  /**
   * Query option chains for all maturities available for current symbol.
   * 
   * @return Array of dates if any.
   */
  public DateTime[] getMaturities() {
    // Null until a symbol has been set and its chain created.
    return optionChains != null ? optionChains.getMaturities() : null;
  }

  public OptionFilter getFilter() {
    return filter;
  }

  /**
   * Replaces the filter and applies it at once, unlike setPreferedFilter, which waits for the
   * chain.
   */
  public void setFilter(OptionFilter filter) {
    this.filter = filter;
    applyFilter();
  }

  public OptionPair[] getOptionPairs() {
    return optionPairs;
  }

  public LCScrollPane getScrollPane() {
    return scrollPane;
  }

  public QuoteTable getCallTable() {
    return callTable;
  }

  public QuoteTable getPutTable() {
    return putTable;
  }

  public StrikeTable getStrikeTable() {
    return strikeTable;
  }

  /**
   * Notified of status messages and filter changes; addListener skips an entry that is already
   * present.
   */
  protected Collection listeners = new ArrayList();

  public final void addListener(OptionListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public boolean isDynamic() {
    return dynamic;
  }

  /**
   * Static mode puts both quote models into snapshot mode and reapplies the filter; the null
   * checks skip this while either table is still unset.
   */
  public void setDynamic(boolean dynamic) {
    this.dynamic = dynamic;
    if (callTable != null && putTable != null) {
      callTable.getQuotesModel().setSnapshotMode(!this.dynamic);
      putTable.getQuotesModel().setSnapshotMode(!this.dynamic);
      applyFilter();
    }
  }

  public boolean isMirrorColumnMode() {
    return mirrorColumnMode;
  }

  public void setMirrorColumnMode(boolean mirrorColumnMode) {
    // Only a real change refreshes the tables. Focus then moves to the put table, which is visible
    // in both modes.
    if (this.mirrorColumnMode != mirrorColumnMode) {
      this.mirrorColumnMode = mirrorColumnMode;
      refreshTables();
      putTable.requestFocus();
    }
  }

  /**
   * Check if current filtering is by money range.
   * 
   * @return True if current filtration is by range.
   */
  final boolean isFilteredByRange() {
    // Strike filter type 1 filters by money range; the row layout, the strike model and the cell
    // colors all depend on this check.
    return (filter.getStrikeFilterType() == 1) ? true : false;
  }

  protected String getPadType() {
    return "options";
  }

  /**
   * Feeds the quote factory's list of pads allowed in context menus.
   */
  protected int getPadCategory() {
    return 5; // specific to Option pad
  }

  public Collection getAllFields() {
    // Builds a fresh list on each call. removeExcludedFields then drops fields
    // StandardActiveFields excludes, so the result may hold fewer than the 40 fields listed.
    Collection list = new java.util.ArrayList();
    list.add(StandardActiveFields.ask);
    list.add(StandardActiveFields.askExchange);
    list.add(StandardActiveFields.askSize);
    list.add(StandardActiveFields.bid);
    list.add(StandardActiveFields.bidExchange);
    list.add(StandardActiveFields.bidSize);
    list.add(StandardActiveFields.close);
    list.add(StandardActiveFields.delta);
    list.add(StandardActiveFields.description);
    list.add(StandardActiveFields.description2);
    list.add(StandardActiveFields.exchange);
    list.add(StandardActiveFields.expiration);
    list.add(StandardActiveFields.gamma);
    list.add(StandardActiveFields.high);
    list.add(StandardActiveFields.impliedVol);
    list.add(StandardActiveFields.last);
    list.add(StandardActiveFields.date);
    list.add(StandardActiveFields.time);
    list.add(StandardActiveFields.lastChange);
    list.add(StandardActiveFields.low);
    list.add(StandardActiveFields.lastTradeTime);
    list.add(StandardActiveFields.market);
    list.add(StandardActiveFields.change);
    list.add(StandardActiveFields.oldSetIv);
    list.add(StandardActiveFields.openInterest);
    list.add(StandardActiveFields.optionType);
    list.add(StandardActiveFields.optionTypeSns);
    list.add(StandardActiveFields.prevPrice);
    list.add(StandardActiveFields.psi);
    list.add(StandardActiveFields.recent);
    list.add(StandardActiveFields.rho);
    list.add(StandardActiveFields.settlement);
    list.add(StandardActiveFields.theoreticalPrice);
    list.add(StandardActiveFields.theta);
    list.add(StandardActiveFields.tick);
    list.add(StandardActiveFields.tradeExchange);
    list.add(StandardActiveFields.vega);
    list.add(StandardActiveFields.volume);
    list.add(StandardActiveFields.issueDescription);
    list.add(StandardActiveFields.bSizeXASize);
    StandardActiveFields.removeExcludedFields(list);
    return list;
  }

  protected OptionFilterDialog getOptionFilterDialog() {
    // The dialog gets the current filter, the chain's maturities (null before any chain) and all
    // unfiltered pairs.
    return new OptionFilterDialog(this.getFilter(), this.getMaturities(), this.getOptionPairs());
  }

  public final void editFilter() {
    final OptionFilterDialog dialog = getOptionFilterDialog();

    OptionFilter filter = dialog.showDialog(OptionPanel.this);
    // A null result leaves the current filter unchanged; otherwise it is applied immediately.
    if (filter != null) {
      setFilter(filter);
    }
  }

  /**
   * Create properties dialog for supplied table.
   * 
   * @param table Table to edit properties of.
   * @return Dialog instance.
   */
  protected OptionTablePropertiesDialog createPropertiesDialog(QuoteTable table) {
    // Default title used when no enclosing LCPad supplies a label.
    return new OptionTablePropertiesDialog(table) {
      protected final String getDefaultTitle() {
        return languageManager.getText("comp.newoptions.propdtitle");
      }
    };
  }

  /**
   * Show properties dialog for supplied table.
   * 
   * @param table Table to edit properties of.
   */
  protected final void showPropertiesDialog(QuoteTable table) {
    OptionTablePropertiesDialog dialog = createPropertiesDialog(table);
    // The detailed quote panel refreshes its fields before the dialog opens, so the dialog's
    // detailed quote card loads current values.
    if (detailedQuotePanel != null) {
      detailedQuotePanel.refreshFields();
    }
    dialog.open();
  }

  /**
   * When set to true before showPropertiesDialog, the dialog opens on its detailed quote card;
   * building a table context menu sets it back to false.
   */
  protected void setPopupFromDetailedQuote(boolean popupFromDetailedQuote) {
    this.popupFromDetailedQuote = popupFromDetailedQuote;
  }

  /**
   * Local strike table model. Shows put rows when neither mirror mode nor range filtering is
   * active, otherwise the call pairs.
   */
  public final class StrikeTableModel extends AbstractTableModel {
    /**
     * Rows come from putRowPairs only when mirror mode and range filtering are both off, and from
     * callPairs otherwise. The strike mouse handlers use the same choice to map rows to pairs.
     */
    private OptionPanel panel = OptionPanel.this;

    protected StrikeTableModel() {
      super();
    }

    public final String getColumnName(int columnIndex) {
      return languageManager.getText("comp.newoptions.strike");
    }

    public final int getRowCount() {
      return (!panel.mirrorColumnMode && !panel.isFilteredByRange()) ? panel.putRowPairs.length
        : panel.callPairs.length;
    }

    public final int getColumnCount() {
      return 1;
    }

    /**
     * Returns the OptionPair itself; formatting is left to the renderer installed in
     * StrikeTable.columnAdded.
     */
    public final Object getValueAt(int rowIndex, int columnIndex) {
      if (panel.mirrorColumnMode || panel.isFilteredByRange()) {
        return panel.callPairs[rowIndex];
      }
      return panel.putRowPairs[rowIndex];
    }
  }

  /**
   * Table displaying strike prices between call and put tables.
   */
  public final class StrikeTable extends SpanCellTable {
    private StrikeTable() {
      super();
      setModel(new OptionPanel.StrikeTableModel());
      {
        // The header's height drops to 0 when decimalPlaces is negative, which hides the strike
        // header; its width follows the table's preferred width.
        final JTableHeader header = new JTableHeader(getColumnModel()) {
          public final Dimension getPreferredSize() {
            return new Dimension(StrikeTable.this.getPreferredSize().width,
              (callTable.getQuoteTableProperties().decimalPlaces < 0) ? 0 : super.getPreferredSize().height);
          }
        };
        setTableHeader(header);
        header.setDefaultRenderer(new TableHeaderRenderer() {
          public final Component getTableCellRendererComponent(final JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setHorizontalAlignment(SwingConstants.CENTER);
            return this;
          }
        });
        header.setReorderingAllowed(false);
        // Every cell spans only its own column.
        setSpanCellInfoProvider(new SpanCellInfoProvider() {
          public final int getColumnSpan(int row, int col) {
            return 1;
          }

          public final int getSpanStartColumn(int row, int col) {
            return col;
          }
        });
        setFocusable(true);
      }
    }

    /**
     * On the fly adjust renderer for first column.
     * 
     * @param e Description of event occured.
     */
    public final void columnAdded(TableColumnModelEvent e) {
      // The renderer is reinstalled whenever a column is added, so a model rebuild keeps strike
      // formatting bound to the shared properties.
      columnModel.getColumn(0).setCellRenderer(new StrikeTableCellRenderer(tableProperties));
      super.columnAdded(e);
    }

    public final Dimension getPreferredSize() {
      Dimension d = super.getPreferredSize();
      // Width comes from getStrikeWidth, so changes to fonts or separators resize the column.
      return new Dimension(getStrikeWidth(), d.height);
    }

    /**
     * Get required number of pixels for separator with supplied index.
     * 
     * @param row Index of separator to query about.
     * @return Number of pixels.
     */
    protected final int getHorizontalGridHeight(int row) {
      // Grid height between rows. In mirror mode or under range filtering it is 1 everywhere.
      // Otherwise, with separators on and a row inside putRowPairs other than the first, a
      // non-separator row holding a different pair than the previous row gets 0 and any other row
      // gets 1; example [S, A, A, B, B] gives rows 1 to 4 the values 0, 1, 0, 1. Without
      // separators, or at row 0, even rows get 0 and odd rows get 1.
      return (!mirrorColumnMode && !isFilteredByRange()) ? (callTable.getQuoteTableProperties().draggable
        && row > 0 && row < putRowPairs.length) ? (!"##".equals(putRowPairs[row].getCallSymbol()) && putRowPairs[row] != putRowPairs[row - 1]) ? 0
        : 1
        : (row % 2 == 0) ? 0 : 1
        : 1;
    }
  }

  /**
   * Titled header to be used as tables header to display table names.
   */
  final class TableTitledHeader extends JPanel {
    TableTitleLabel titleLabel;

    /**
     * A left press on the title selects every row of the header's table, and a header resize
     * truncates the title again to the new width.
     */
    private TableTitledHeader(final javax.swing.table.JTableHeader header, String title) {
      setLayout(new BorderLayout(0, 0));
      titleLabel = new TableTitleLabel(title);

      titleLabel.addMouseListener(new MouseAdapter() {
        public final void mousePressed(MouseEvent e) {
          if (e.getButton() == MouseEvent.BUTTON1) {
            header.getTable().selectAll();
          }
        }
      });
      add(titleLabel, BorderLayout.NORTH);
      add(header, BorderLayout.CENTER);

      {
        header.addComponentListener(new java.awt.event.ComponentListener() {
          public final void componentShown(ComponentEvent e) {
          }

          public final void componentResized(ComponentEvent e) {
            titleLabel.updateText();
          }

          public final void componentMoved(ComponentEvent e) {
          }

          public final void componentHidden(ComponentEvent e) {
          }
        });
      }
    }
  }

  /**
   * Displays a header label for call/put/strike tables.
   */
  public final class TableTitleLabel extends JLabel {
    private String title;

    public TableTitleLabel(String title) {
      super(title, JLabel.CENTER);
      this.title = title;
      setOpaque(true);
      setBorder(new Border() {
        public final Insets getBorderInsets(Component c) {
          // A bottom inset and bottom line are added only when decimalPlaces is negative, the case
          // in which the strike header collapses to zero height. The top and right lines are
          // always drawn in the header border color.
          return new Insets(1, 2, (callTable.getQuoteTableProperties().decimalPlaces < 0) ? 1 : 0, 2);
        }

        public final boolean isBorderOpaque() {
          return false;
        }

        public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
          g.setColor(LCProperties.getInstance().getColor("TABLE_HEADER_BORDER_COLOR")); //$NON-NLS-1$
          g.drawLine(0, 0, width - 1, 0);
          g.drawLine(width - 1, 0, width - 1, height - 1);
          if (callTable.getQuoteTableProperties().decimalPlaces < 0) {
            g.drawLine(0, height - 1, width - 1, height - 1);
          }
        }
      });
    }

    /**
     * Colors and font come from LCProperties; the text is then truncated again, since the font
     * affects its width.
     */
    public final void refreshStyle() {
      LCProperties props = LCProperties.getInstance();
      setBackground(props.getColor("TABLE_HEADER_BACKGROUND")); //$NON-NLS-1$
      setForeground(props.getColor("TABLE_HEADER_FOREGROUND")); //$NON-NLS-1$
      setFont(props.getFont("TABLE_HEADER_FONT")); //$NON-NLS-1$
      updateText();
    }

    public final void updateText() {
      // The title is cut to the label's current width by GuiUtil.getTruncatedText with argument 4,
      // so a narrow column shows a shortened title.
      setText(GuiUtil.getTruncatedText(title, getFont(), getSize().width, 4));
    }

  }

  /**
   * Default properties dialog only with few additional properties.
   */
  public abstract class OptionTablePropertiesDialog extends QuoteTablePropertiesDialog {
    private FontChooser fontChooser;
    private ColorPicker backgroundPicker;
    private ColorPicker volumeColorPicker;
    private ColorPicker lastColorPicker;
    private ColorPicker symbolColorPicker;
    private ColorPicker askColorPicker;
    private ColorPicker selectionBackgroundPicker;
    private ColorPicker selectionTextPicker;
    private LCComboBox directionCombo;
    private ColorPicker zeroColorPicker;
    private ColorPicker upColorPicker;
    private ColorPicker downColorPicker;
    private LCCheckBox singleLinesCheck;
    private ColorPicker gridColorPicker;
    private LCSpinner cellPaddingSpinner;
    private LCCheckBox showSymbolCheck;
    private LCCheckBox showLastCheck;
    private LCCheckBox showMonthNameCheck;
    private LCCheckBox showFullPrecCheck;
    private LCCheckBox showFullPricePrecCheck;
    private LCCheckBox showSsfnCheck;
    private LCCheckBox showItsfCheck;
    private LCCheckBox showKfpCheck;
    private LCCheckBox showRavCheck;
    private DetailedQuoteSimplePanel quotePanel;
    private DetailedQuoteProperties quoteProperties;
    /**
     * Used to find the enclosing OptionPad and to read popupFromDetailedQuote.
     */
    private OptionPanel outerPanel = OptionPanel.this;

    public OptionTablePropertiesDialog(QuoteTable quoteTable) {
      // The panel's mirror flag is passed to the base dialog when the dialog is built.
      super("", quoteTable, OptionPanel.this.mirrorColumnMode);
      final LCPad pad = (LCPad) GuiUtil
        .findAncestorOfClassOrSubclass(quoteTable, LCPad.class, true);
      setTitle(pad != null ? languageManager.formatCommon("disppropstitle",
        new Object[] { pad.getPadInfo().getLabel() }) : getDefaultTitle());
    }

    protected abstract String getDefaultTitle();

    /**
     * Get values for cell/row coloring listbox.
     * 
     * @return Collection of displayable items.
     */
    protected Collection getColoringValues() {
      return Arrays.asList(new StringNameValuePair[] { noneOption, allCellsOption, symbolOption,
        lastOption, changeOption, lastWithChangeOption });
    }

    /**
     * Get values for cell/row flashing listbox.
     * 
     * @return Collection of displayable items.
     */
    public Collection getFlashingValues() {
      return Arrays.asList(new StringNameValuePair[] { noneOption, allCellsOption, symbolOption,
        lastOption, changeOption, lastWithChangeOption });
    }

    /**
     * Construct remaining controls for dialog.
     * 
     * @param gridPanel Panel that collects all cards.
     * @param row Row used on grid panel for next card.
     */
    protected final void buildControls(final GridPanel gridPanel, int row) {
      // The detailed quote card is added only when the panel sits inside an OptionPad that has a
      // detailed quote panel. Otherwise quotePanel stays null, and loadValues, applyValues and the
      // extra enabling rules do nothing.
      Component panel = GuiUtil.findAncestorOfClassOrSubclass(outerPanel, OptionPad.class, true);
      if (panel == null) {
        quotePanel = null;
        return;
      }
      quotePanel = ((OptionPad) panel).getDetailedQuotePanel();
      if (quotePanel == null) {
        return;
      }
      // The card holds six titled sections in one column, at rows 0 to 5.
      quoteProperties = quotePanel.getDetailedQuoteProperties();
      gridPanel.addSubpanel("detailedQuote", languageManager.getText("comp.newoptions.quotes"),
        0, row, 1, 1);
      gridPanel.addTitledPanelIn("detailedQuote", "txtandcolors",
        languageManager.getCommonText("txtandcolors"), 0, 0, 1, 1);
      gridPanel.addTitledPanelIn("detailedQuote", "selection",
        languageManager.getCommonText("selection"), 0, 1, 1, 1);
      gridPanel.addTitledPanelIn("detailedQuote", "symbol", languageManager.getCommonText("sym"), 0, 2, 1,
        1);
      gridPanel.addTitledPanelIn("detailedQuote", "direction", languageManager.getCommonText("direction"),
        0, 3, 1, 1);
      gridPanel.addTitledPanelIn("detailedQuote", "grid", languageManager.getCommonText("gridlines"), 0, 4,
        1, 1);
      gridPanel.addTitledPanelIn("detailedQuote", "format", languageManager.getCommonText("formatting"),
        0, 5, 1, 1);

      fontChooser = new FontChooser();
      backgroundPicker = new ColorPicker();
      volumeColorPicker = new ColorPicker();
      lastColorPicker = new ColorPicker();
      symbolColorPicker = new ColorPicker();
      askColorPicker = new ColorPicker();
      selectionBackgroundPicker = new ColorPicker();
      selectionTextPicker = new ColorPicker();

      directionCombo = new LCComboBox();
      directionCombo.addItems(new Object[] { noneOption, allCellsOption, symbolOption, lastOption,
        changeOption, lastWithChangeOption, lastOrSettleOption });
      zeroColorPicker = new ColorPicker();
      upColorPicker = new ColorPicker();
      downColorPicker = new ColorPicker();

      singleLinesCheck = new LCCheckBox(languageManager.getText("comp.detquote.sglines"));
      // These three checks drive updateEnabledState, which enables or disables their dependent
      // controls.
      singleLinesCheck.addChangeListener(new ChangeListener() {
        public final void stateChanged(ChangeEvent e) {
          updateEnabledState();
        }
      });
      gridColorPicker = new ColorPicker();

      showSymbolCheck = new LCCheckBox(languageManager.getText("comp.detquote.showsymbol"));
      showSymbolCheck.addChangeListener(new ChangeListener() {
        public final void stateChanged(ChangeEvent e) {
          updateEnabledState();
        }
      });
      showLastCheck = new LCCheckBox(languageManager.getText("comp.detquote.showl"));
      showLastCheck.addChangeListener(new ChangeListener() {
        public final void stateChanged(ChangeEvent e) {
          updateEnabledState();
        }
      });
      showMonthNameCheck = new LCCheckBox(languageManager.getText("common.showmonthname"));
      showFullPrecCheck = new LCCheckBox(languageManager.getText("common.showfullprec"));
      showFullPricePrecCheck = new LCCheckBox(languageManager.getText("common.showfullpriceprec"));
      showSsfnCheck = new LCCheckBox(languageManager.getText("comp.detquote.ssfn"));
      showItsfCheck = new LCCheckBox(languageManager.getText("comp.detquote.itsf"));
      showKfpCheck = new LCCheckBox(languageManager.getText("comp.detquote.kfp"));
      showRavCheck = new LCCheckBox(languageManager.getText("comp.detquote.rav"));
      // Cell padding ranges from 0 to 10 in steps of 1, starting at 0.
      cellPaddingSpinner = new LCSpinner(new javax.swing.SpinnerNumberModel(0, 0, 10, 1));

      gridPanel.addLabelRow("txtandcolors", new Component[] {
        new LCLabel(languageManager.getCommonText("font") + ":"), fontChooser }, 0, 0, 2, 1, true);
      gridPanel.addFlowRow("txtandcolors", new Component[] {
        new LCLabel(languageManager.getText("comp.detquote.lcolor") + ":"), lastColorPicker }, 0, 1, 1, 1,
        0, true);
      gridPanel.addFlowRow("txtandcolors", new Component[] {
        new LCLabel(languageManager.getText("comp.detquote.vcolor") + ":"), volumeColorPicker }, 0, 2, 1,
        1, 0, true);
      gridPanel.addFlowRow("txtandcolors", new Component[] {
        new LCLabel(languageManager.getCommonText("background") + ":"), backgroundPicker }, 1, 1, 1, 1,
        2, true);
      gridPanel.addComponentRowAligned("txtandcolors", new Component[] {
        new LCLabel(languageManager.getText("comp.detquote.aicol") + ":"), askColorPicker }, 1, 2, 1, 1,
        2);
      gridPanel.addFlowRow("selection", new Component[] {
        new LCLabel(languageManager.getCommonText("background") + ":"), selectionBackgroundPicker }, 0, 0,
        1, 1, 0, true);
      gridPanel.addComponentRowAligned("selection", new Component[] {
        new LCLabel(languageManager.getCommonText("textcolor") + ":"), selectionTextPicker }, 1, 0, 1, 1,
        2);
      gridPanel.addFlowRow("symbol", new Component[] { showSymbolCheck }, 0, 0, 1, 1, 0, true);
      gridPanel.addComponentRowAligned("symbol", new Component[] {
        new LCLabel(languageManager.getText("comp.detquote.scolor") + ":"), symbolColorPicker }, 1, 0, 1,
        1, 2);

      gridPanel.addComponentRowAligned("direction", new Component[] {
        new LCLabel(languageManager.getCommonText("color") + ":"), directionCombo,
        new LCLabel(" " + languageManager.getText("comp.detquote.bonch")) }, 0, 0, 1, 1, 0);
      gridPanel.addComponentRowAligned("direction", new Component[] {
        new LCLabel(languageManager.getCommonText("zero") + ":"), zeroColorPicker }, 1, 0, 1, 1,
        2);
      gridPanel.addComponentRowAligned("direction", new Component[] {
        new LCLabel(languageManager.getCommonText("up") + ":"), upColorPicker }, 0, 1, 3, 1,
        2);
      gridPanel.addComponentRowAligned("direction", new Component[] {
        new LCLabel(languageManager.getCommonText("down") + ":"), downColorPicker }, 0, 2, 3, 1,
        2);
      gridPanel.addComponentRowAligned("grid", new Component[] { singleLinesCheck }, 0, 0, 1, 1, 0);
      gridPanel.addComponentRowAligned("grid", new Component[] {
        new LCLabel(languageManager.getCommonText("gridcol") + ":"), gridColorPicker }, 1, 0, 1, 1,
        2);
      gridPanel.addComponentRowAligned("format", new Component[] { showLastCheck }, 0, 0, 1, 1, 0);
      gridPanel.addComponentRowAligned("format", new Component[] { showSsfnCheck }, 1, 0, 1, 1, 0);
      gridPanel.addComponentRowAligned("format", new Component[] { showMonthNameCheck }, 0, 1, 1, 1, 0);
      gridPanel.addComponentRowAligned("format", new Component[] { showFullPrecCheck }, 1, 1, 1, 1, 0);
      gridPanel.addComponentRowAligned("format", new Component[] { showItsfCheck }, 0, 2, 1, 1, 0);
      gridPanel.addComponentRowAligned("format", new Component[] { showFullPricePrecCheck }, 1, 2, 1, 1, 0);
      gridPanel.addComponentRowAligned("format", new Component[] { showRavCheck }, 0, 3, 1, 1, 0);
      gridPanel.addComponentRowAligned("format", new Component[] { showKfpCheck }, 1, 3, 1, 1, 0);
      gridPanel.addComponentRowAligned("format", new Component[] {
        new LCLabel(languageManager.getText("comp.detquote.cellpadding") + ":"), cellPaddingSpinner }, 0,
        4, 2, 1, 0);
      if (outerPanel.popupFromDetailedQuote) {
        // Switching to the detailed quote card is posted to the event queue, so it runs after
        // buildControls returns and the current event is handled.
        SwingUtilities.invokeLater(new Runnable() {
          public final void run() {
            gridPanel.getCardList().showCard("detailedQuote");
          }
        });
      }
    }

    /**
     * Load values from all controls.
     */
    protected final void loadValues() {
      // Control names do not match the properties they edit: volumeColorPicker holds foreground,
      // lastColorPicker holds labelColor and askColorPicker holds aiColor. showSymbolCheck is
      // checked for header type 1.
      if (quotePanel == null) {
        return;
      }
      fontChooser.setFontValue(quoteProperties.font);
      backgroundPicker.setColor(quoteProperties.background);
      volumeColorPicker.setColor(quoteProperties.foreground);
      lastColorPicker.setColor(quoteProperties.labelColor);
      symbolColorPicker.setColor(quoteProperties.symbolColor);
      askColorPicker.setColor(quoteProperties.aiColor);
      selectionBackgroundPicker.setColor(quoteProperties.selectBg);
      selectionTextPicker.setColor(quoteProperties.selectFg);
      selectHighlightOption(directionCombo, quoteProperties.coloring);
      zeroColorPicker.setColor(quoteProperties.zeroChangeColor);
      upColorPicker.setColor(quoteProperties.posChangeColor);
      downColorPicker.setColor(quoteProperties.negChangeColor);
      singleLinesCheck.setSelected(quoteProperties.showGrid);
      gridColorPicker.setColor(quoteProperties.gridColor);
      cellPaddingSpinner.setValue(quoteProperties.cellPadding);
      showSymbolCheck.setSelected(quoteProperties.headerType == 1);
      showLastCheck.setSelected(quoteProperties.showLabels);
      showMonthNameCheck.setSelected(quoteProperties.showMonthName);
      showFullPrecCheck.setSelected(quoteProperties.showFullPrec);
      showFullPricePrecCheck.setSelected(quoteProperties.showFullPricePrec);
      showSsfnCheck.setSelected(quoteProperties.showShortField);
      showItsfCheck.setSelected(quoteProperties.showInstrumentFields);
      showKfpCheck.setSelected(quoteProperties.keepFieldPos);
      showRavCheck.setSelected(quoteProperties.rightAlignVal);
    }

    /**
     * Apply values loaded to form to stored parent properties.
     */
    protected final void applyValues() {
      if (quotePanel == null) {
        return;
      }
      quoteProperties.font = fontChooser.getFontValue();
      quoteProperties.background = backgroundPicker.getColor();
      quoteProperties.foreground = volumeColorPicker.getColor();
      quoteProperties.labelColor = lastColorPicker.getColor();
      quoteProperties.symbolColor = symbolColorPicker.getColor();
      quoteProperties.aiColor = askColorPicker.getColor();
      quoteProperties.selectBg = selectionBackgroundPicker.getColor();
      quoteProperties.selectFg = selectionTextPicker.getColor();
      // Coloring is rebuilt from the combo, with "CHANGE" passed to buildHighlightPolicy.
      quoteProperties.coloring = buildHighlightPolicy(directionCombo, "CHANGE");
      quoteProperties.zeroChangeColor = zeroColorPicker.getColor();
      quoteProperties.posChangeColor = upColorPicker.getColor();
      quoteProperties.negChangeColor = downColorPicker.getColor();
      quoteProperties.showGrid = singleLinesCheck.isSelected();
      quoteProperties.gridColor = gridColorPicker.getColor();
      // The spinner value is an Integer from its number model.
      quoteProperties.cellPadding = ((Integer) cellPaddingSpinner.getValue()).intValue();
      quoteProperties.showLabels = showLastCheck.isSelected();
      quoteProperties.showMonthName = showMonthNameCheck.isSelected();
      quoteProperties.showFullPrec = showFullPrecCheck.isSelected();
      quoteProperties.showFullPricePrec = showFullPricePrecCheck.isSelected();
      quoteProperties.showShortField = showSsfnCheck.isSelected();
      quoteProperties.showInstrumentFields = showItsfCheck.isSelected();
      quoteProperties.keepFieldPos = showKfpCheck.isSelected();
      quoteProperties.rightAlignVal = showRavCheck.isSelected();
      // headerType becomes 1 or 0. The detailed quote panel then re-applies header visibility,
      // resets its fields and validates to show the changes.
      quoteProperties.headerType = showSymbolCheck.isSelected() ? 1 : 0;
      quotePanel.applyHeaderVisibility();
      quotePanel.resetFields();
      quotePanel.validate();
    }

    /**
     * Listener for values changed.
     */
    public final void updateEnabledState() {
      // Symbol color depends on the symbol check, short field names on the labels check, and grid
      // color on the single lines check.
      super.updateEnabledState();
      if (quotePanel != null) {
        symbolColorPicker.setEnabled(showSymbolCheck.isSelected());
        showSsfnCheck.setEnabled(showLastCheck.isSelected());
        gridColorPicker.setEnabled(singleLinesCheck.isSelected());
      }
    }
  }

  /**
   * Call/put table. Both sides share the same set of columns.
   */
  public class OptionTable extends QuoteTable {
    public OptionTable(QuoteFactory factory, QuoteTableProperties properties,
      QuoteTablePermissions permissions, LiveChartState liveChartState) {
      super(factory, properties, permissions, liveChartState);
    }

    /**
     * Relocate properties dialog to option panel.
     */
    public final void showPropertiesDialog() {
      // Both tables open the panel's dialog, so the detailed quote card and the shared properties
      // are handled in one place.
      OptionPanel.this.showPropertiesDialog(this);
    }

    /**
     * Revalidate both tables and their headers, then refresh styles.
     */
    public final void revalidateTables() {
      // Validates and repaints both sides and their title headers, then runs refreshTables to
      // restyle and rebuild rows.
      callTable.validate();
      callHeader.validate();
      callTable.getTableHeader().repaint();
      callHeader.titleLabel.repaint();
      putTable.validate();
      putHeader.validate();
      putTable.getTableHeader().repaint();
      putHeader.titleLabel.repaint();
      refreshTables();
    }

    /**
     * Width follows the width available for option tables.
     * 
     * @return Preferred size calculated.
     */
    public Dimension getPreferredSize() {
      // Width is getTableWidth: half the free width in mirror mode, or all of it otherwise.
      return new Dimension(getTableWidth(), super.getPreferredSize().height);
    }

    /**
     * Field selection dialog that also stores the chosen fields as pad defaults.
     * 
     * @return Properly initiated field selection dialog.
     */
    protected final ActiveFieldSelectionDialog createFieldSelectionDialog() {
      final ActiveFieldSelectionDialog dialog = super.createFieldSelectionDialog();
      // The chosen fields become the options field set default. When the pad has user-defined
      // defaults they are also saved as property "table.fields", the list getDefaultFieldSet
      // reads; fields named bid and ask give "bid,ask," with a trailing comma.
      dialog.setActiveFieldsSetter(new ActiveFieldsSetter() {
        public final void setActiveFields(ActiveField[] stapleFields) {
          callTable.getQuoteFactory().getFieldSetUtil().setDefaultFieldSet(stapleFields);
          if (PadUtils.hasUserDefinedDefaults("options")) {
            String fieldNames = "";
            for (ActiveField field : stapleFields) {
              fieldNames += field.getName() + ",";
            }
            PadUtils.setDefaultProperty("options", "table.fields", fieldNames);
          }
        }
      });
      return dialog;
    }

    /**
     * Restore column widths as it was stored for same config beforehand.
     */
    public final void restoreColumnWidths() {
      // Also runs during construction through setFields, and returns until both tables exist.
      if (OptionPanel.this.callTable == null || OptionPanel.this.putTable == null) {
        return;
      }
      FieldSetUtil util = callTable.getQuoteFactory().getFieldSetUtil();
      // Looks up a stored field set matching the call table's active fields; only a set with a
      // non-empty id has saved widths.
      FieldSet set = util.findMatchingFieldSet(callTable.getQuotesModel().getActiveFields(false),
        callTable.getQuoteFactory().getDefaultFieldSet(), true, true);
      String layoutId;
      if (set != null && !CommonUtils.isEmpty((Object) (layoutId = set.getId()))) {
        int[] allSizes = util.getQuoteWidths(layoutId);
        if (allSizes != null) {
          // Saved widths cover both tables: the first half go to the call table and the second
          // half to the put table. Example: 6 widths split 3 and 3; with 7, the last width is not
          // used.
          int[] firstHalf = new int[(allSizes.length / 2)];
          int[] secondHalf = new int[firstHalf.length];
          System.arraycopy(allSizes, 0, firstHalf, 0, firstHalf.length);
          System.arraycopy(allSizes, firstHalf.length, secondHalf, 0, secondHalf.length);
          callTable.setColumnWidths(firstHalf);
          putTable.setColumnWidths(secondHalf);
        }
      }
    }

    /**
     * Uses the enclosing pad's label when there is one, otherwise the options properties title.
     */
    protected String getPropertiesDialogTitle() {
      LCPad pad = (LCPad) GuiUtil.findAncestorOfClassOrSubclass(this, LCPad.class, true);
      return pad != null ? languageManager.formatCommon("disppropstitle",
        new Object[] { pad.getPadInfo().getLabel() }) : languageManager
        .getText("comp.newoptions.propdtitle");
    }

    /**
     * All displayed data is to be refreshed.
     */
    public final void onDataRefresh() {
      // A data refresh on either table refreshes both.
      if (OptionPanel.this.callTable != null && OptionPanel.this.putTable != null) {
        OptionPanel.this.callTable.refreshRows();
        OptionPanel.this.putTable.refreshRows();
      }
    }

    /**
     * Get required number of pixels for separator with supplied index.
     * 
     * @param row Index of separator to query about.
     * @return Number of pixels.
     */
    protected int getHorizontalGridHeight(int row) {
      // Same rule as StrikeTable.getHorizontalGridHeight, so option rows and strike rows show the
      // same separating lines.
      return (!mirrorColumnMode && !isFilteredByRange()) ? (callTable.getQuoteTableProperties().draggable
        && row > 0 && row < putRowPairs.length) ? (!"##".equals(putRowPairs[row].getCallSymbol()) && putRowPairs[row] != putRowPairs[row - 1]) ? 0
        : 1
        : (row % 2 == 0) ? 0 : 1
        : 1;
    }

    /**
     * Add some fields to active set. In options case both sides must operate same set of fields.
     */
    public final void addFields() {
      ActiveField[] fields = new QuoteTableAddFieldsDialog(OptionTable.this).getFields();
      // The insert position is the put table's last selected column, or the call table's when the
      // put side has none. Both tables receive the fields at that index, so their columns stay
      // aligned.
      int col = putTable.getLastSelectedColumn();
      if (col < 0) { // none selected on other side.
        col = callTable.getLastSelectedColumn();
      }
      putTable.insertFields(fields, col);
      callTable.insertFields(fields, col);
    }

    /**
     * Removes selected columns. In options case both sides must operate same set of fields.
     */
    public final void removeSelectedColumns() {
      // The column indices selected in this table are removed from both tables, relying on the two
      // tables sharing one column order.
      int[] cols = getSelectedColumns();
      putTable.removeColumns(cols);
      callTable.removeColumns(cols);
    }
  }

  /**
   * Symbol record of the underlying.
   */
  public final class OptionSymbolRecord extends SymbolRecord {
    /**
     * Gives access to the panel's listeners and its underlyingMissing flag.
     */
    private OptionPanel panel = OptionPanel.this;

    public OptionSymbolRecord(String symbol) {
      super(symbol);
    }

    public final void onStatusChanged(StatusSource source, int mask, int current) {
      super.onStatusChanged(source, mask, current);
      // Status 2 from the underlying's sources is forwarded to the panel's listeners as status 2,
      // with the source description.
      if (current == 2) {
        for (OptionListener listener : (Collection<OptionListener>) panel.listeners) {
          listener.onMessage(2, source != null ? CommonUtils.stringOrDefault(source
            .getStatusDescription(), "") : null);
        }
      }
    }

    /**
     * Reapply filter once the underlying's last price arrives.
     * 
     * @param record Record triggering event.
     * @param fields Affected fields.
     */
    public final void onFieldsChanged(ActiveRecord record, ActiveField[] fields) {
      super.onFieldsChanged(record, fields);

      // Refilters only while the underlying price was missing and the last price is among the
      // changed fields. Once applyFilter finds a usable price the flag clears, and later ticks no
      // longer refilter.
      if (panel.underlyingMissing && ArrayUtil.containsElement(fields, StandardActiveFields.last)) {
        panel.applyFilter();
      }
    }
  }
}
