/*
 * Builds the hot list pad and keeps it in step with the shared HotListData singleton. The pad
 * registers as a listener, rebuilds the tree button and the tree view when the data sets arrive,
 * and refills the quote table from the active hot list's top values. A selection goes from the
 * tree button into selectedHotlistKey and then refreshView, which stores each item's value in a
 * PortfolioPosition and records the largest absolute value for the value renderer. Settings live
 * in a HotlistProperties object that is handed to HotlistQuoteFactory's value renderer, and they
 * are saved and restored through getProperties and setProperties. The static nested classes are
 * the pad's listeners and buttons, each holding a back reference to the pad and forwarding to its
 * package-private methods.
 */
package com.lanvofen.livecharts.hotlists;

import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.EntryWrapper;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.hotlists.data.HotList;
import com.lanvofen.livecharts.hotlists.data.HotListData;
import com.lanvofen.livecharts.hotlists.data.HotListDataListener;
import com.lanvofen.livecharts.newquotes.QuoteTable;
import com.lanvofen.livecharts.newquotes.QuoteTableModel;
import com.lanvofen.livecharts.newquotes.QuoteTablePermissions;
import com.lanvofen.livecharts.newquotes.QuoteTableProperties;
import com.lanvofen.livecharts.portfolio.PortfolioPosition;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JViewport;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The hot list pad (pad type "hotlist"): a tree button of the server's data sets and hot lists
 * (HotListData) and a quote table showing the chosen hot list's symbols with their values, either
 * as a quote list or as a summary of several columns. The table refreshes every refresh period
 * while the pad is dynamic.
 */
public class HotlistPad extends LCPad implements HotListDataListener
{
  /**
   * Shared singletons: HotlistQuoteFactory and the nested classes also reach the text lookup and
   * the hot list data through these fields. Every pad registers with the same HotListData, so
   * dispose must unregister.
   */
  static final LanguageManager messages = LanguageManager.getInstance();
  static final HotListData hotListData = HotListData.getInstance();

  /** Display settings of the value column and the message line. */
  public static class HotlistProperties
  {
    /**
     * These defaults apply until setProperties reads saved values under "msgfont", "msgcolor",
     * "errcolor" and similar keys.
     */
    public Font font = new Font("Tahoma", Font.PLAIN, 11);
    public Color textColor = Color.black;
    public Color errorColor = Color.red;
    /**
     * Overwritten by applySettings with the quote table's background, so the value set here never
     * survives construction.
     */
    public Color backgroundColor = Color.white;
    public boolean showHistogram = true;
    public Color positiveColor = new Color(0, 160, 0);
    public Color negativeColor = new Color(200, 0, 0);
    public boolean roundToTwoDecimals = true;
    /** The space kept free beside the bar. */
    public int barInset = 30;
    /** The largest absolute value of the shown list: the full bar length. */
    public double maxValue = 0;
  }

  /** The table layout kept for each view: the quote list and the summary. */
  final class HotlistView
  {
    /**
     * Raw map keyed by the currentMode string, so the quote view and the summary view each keep
     * their own table properties.
     */
    private final Map propertiesByMode = new HashMap();
    /**
     * Set when the data sets load and on every tree selection; always the tree button's active
     * node at that moment.
     */
    private DefaultMutableTreeNode treeNode;

    void setTreeNode(DefaultMutableTreeNode node)
    {
      treeNode = node;
    }

    DefaultMutableTreeNode getTreeNode()
    {
      return treeNode;
    }

    void setProperties(LCSessionProperties properties)
    {
      // Stores under the mode that is current at call time, so currentMode must already hold the
      // intended view before this is called.
      propertiesByMode.put(currentMode, properties);
    }

    LCSessionProperties getProperties()
    {
      return (LCSessionProperties) propertiesByMode.get(currentMode);
    }
  }

  /**
   * This same object is passed to every HotlistValueCellRenderer, and refreshView and
   * applySettings update it in place.
   */
  HotlistProperties settings = new HotlistProperties();
  QuoteTable quoteTable;
  HotlistView hotlistView = new HotlistView();
  HotlistTreeButton hotlistTree;
  /** The same data sets and hot lists as a tree beside the table. */
  HotListTree hotListTreeView;
  JLabel headerLabel = new JLabel();
  JPanel detailPanel = new JPanel(new BorderLayout());
  FieldSetPickerButton pickerButton;
  /**
   * Compared by identity in FieldSetPickerButton.onValueSelected, so only these exact instances
   * select the default or manage action.
   */
  final Object defaultItem = messages.getCommonText("default");
  final Object manageItem = messages.getCommonText("manage").concat("...");
  JSpinner refreshSpinner;
  /**
   * Saved as "datasetId,id", for example "ds1,7"; it is restored from the "hotlist" property and
   * looked up again in notifyLoaded. Null means no hot list is chosen.
   */
  String selectedHotlistKey = null;
  /**
   * Written only by the tree button's selection handler in the shown code, where it goes back to
   * -1.
   */
  long selectedId = -1L;
  boolean dynamicView = true;
  /**
   * Holds an ActionInfo enum name; refreshSummary switches it between the quote and summary names,
   * and the HotlistView map is keyed by it.
   */
  String currentMode = ActionInfo.HOTLIST_MODE_QUOTE.name();
  /**
   * Set by notifyError and cleared by notifyLoaded, so a later applySettings keeps the header in
   * the error colour until a successful load.
   */
  boolean useErrorColor = false;
  /**
   * In seconds. The setter keeps it at least 1, while the spinner offers 5 to 3600 in steps of 5.
   */
  private int hotlistRefreshPeriod = 30;
  /**
   * Milliseconds of the last refreshHotlist call. While it is 0, the first spinner change that
   * finds the pad dynamic always reloads.
   */
  private long lastRefresh = 0L;

  public HotlistPad(LiveChartState state, LCSessionProperties properties)
  {
    super(state, messages.getText("comp.hotlist.title"), properties);
    hotlistTree = new HotlistTreeButton(this);
    // Opening the chooser downloads the data sets when they are not loaded.
    hotlistTree.addActionListener(new HotlistTreeActionListener(this));
    pickerButton = new FieldSetPickerButton(this);
    // Built from int arguments, so the spinner holds Integer values, which RefreshSpinnerListener
    // relies on when it casts.
    refreshSpinner = new JSpinner(new SpinnerNumberModel(hotlistRefreshPeriod, 5, 3600, 5));
    refreshSpinner.addChangeListener(new RefreshSpinnerListener(this));
    JButton refreshButton = new JButton(messages.getText("comp.hotlist.refresh"));
    refreshButton.addActionListener(new RefreshButtonListener(this));

    JPanel panel = new JPanel(new BorderLayout());
    // The table gets the outer panel before that panel is filled; the header popup listener below
    // uses the same panel as its fallback anchor.
    quoteTable = new HotlistQuoteTable(this, new HotlistQuoteFactory(this), new QuoteTableProperties(), createPermissions(), state, panel);
    JScrollPane scrollPane = new JScrollPane(quoteTable);
    // Every scroll, showing change and resize of the viewport resyncs the table's visible rows, so
    // rows that scroll into view are brought up to date.
    scrollPane.getViewport().addHierarchyListener(new ViewportShowingListener(this, scrollPane.getViewport()));
    scrollPane.getVerticalScrollBar().addAdjustmentListener(new VerticalScrollListener(this, scrollPane.getViewport()));
    scrollPane.getHorizontalScrollBar().addAdjustmentListener(new HorizontalScrollListener(this, scrollPane.getViewport()));
    scrollPane.getViewport().addMouseListener(new HeaderPopupMouseListener(this, scrollPane.getViewport(), panel));
    scrollPane.addComponentListener(new ScrollPaneResizeListener(this));
    detailPanel.add(scrollPane, BorderLayout.CENTER);

    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
    top.add(hotlistTree);
    top.add(pickerButton);
    top.add(refreshSpinner);
    top.add(refreshButton);
    panel.add(top, BorderLayout.NORTH);
    panel.add(headerLabel, BorderLayout.SOUTH);
    // The tree view reads its own settings under the "tree." prefix, or starts with empty
    // properties when the pad gets none.
    hotListTreeView = new HotListTree(this, properties != null ? properties.getSubProperties("tree.") : new LCSessionProperties());
    panel.add(new JScrollPane(hotListTreeView), BorderLayout.WEST);
    panel.add(detailPanel, BorderLayout.CENTER);
    add(panel, BorderLayout.CENTER);

    // This runs after the spinner and table exist, so the refresh period and the "quote." table
    // settings are applied here. setProperties checks both for null, so it also tolerates being
    // called before they are built.
    if (properties != null)
      setProperties(properties);
    // The pad registers before it checks the status, so a download that completes right after the
    // check still reaches notifyLoaded.
    hotListData.addListener(this);
    // Data sets loaded before this pad existed are shown at once; others (an embedding program's
    // widget, which no applet loads them for) are downloaded now.
    if (hotListData.getDownloadStatus() == 2)
      notifyLoaded();
    else
      downloadLists();
    // Runs last so the header font and colour and the renderer background come from the settings
    // that were just loaded.
    applySettings();
  }

  /**
   * The hot list table is read-only: no cell editing, no dragging of rows, no portfolio features.
   */
  private static QuoteTablePermissions createPermissions()
  {
    QuoteTablePermissions permissions = new QuoteTablePermissions();
    permissions.canEdit = false;
    permissions.canDrag = false;
    permissions.portfolioEnabled = false;
    return permissions;
  }

  HotlistTreeButton getHotlistTreeButton()
  {
    return hotlistTree;
  }

  // ---- data

  /** The hot list of the active tree node, or null when a data set or nothing is chosen. */
  public HotList getActiveHotList()
  {
    DefaultMutableTreeNode node = hotlistTree.getActiveTreeNode();
    // A data set node, or no node at all, gives null here, and refreshView then clears the table.
    return node != null && node.getUserObject() instanceof HotList ? (HotList) node.getUserObject() : null;
  }

  public boolean isActive()
  {
    // True only while the view is dynamic and the pad is actually on screen.
    return dynamicView && isShowing();
  }

  /** Starts loading the data sets; the tree shows them when they arrive. */
  void downloadLists()
  {
    // The header stays visible with this text until notifyLoaded hides it or notifyError replaces
    // it with the error message.
    headerLabel.setText(messages.getCommonText("downloading").concat("..."));
    headerLabel.setVisible(true);
    hotListTreeView.setDownloading(true);
    hotListData.startDownload();
  }

  public void notifyLoaded()
  {
    // A single root is shared by the tree button and the tree view, so both show the same nodes
    // and findNode results belong to both.
    DefaultMutableTreeNode root = hotListData.buildTree();
    hotlistTree.setRootTreeNode(root);
    hotListTreeView.setDownloading(false);
    hotListTreeView.setModel(new javax.swing.tree.DefaultTreeModel(root));
    DefaultMutableTreeNode active = null;
    if (selectedHotlistKey != null)
    {
      // The key must split into exactly two parts: "ds1,7" finds data set "ds1", list "7". Any
      // other shape, or a list that no longer exists, leaves the tree button's current active node
      // unchanged.
      String[] key = CommonUtils.split(selectedHotlistKey, ",");
      if (key.length == 2)
        active = hotListData.findNode(root, key[0], key[1]);
    }
    if (active != null)
      hotlistTree.setActiveTreeNode(active);
    // Done after any restoration, so the view points at whichever node ended up active.
    hotlistView.setTreeNode(hotlistTree.getActiveTreeNode());
    useErrorColor = false;
    headerLabel.setVisible(false);
    // Forces a download of the active list, because its items may not have been fetched yet.
    refreshView(true);
  }

  public void notifyError(String message)
  {
    // Setting the flag as well as the colour keeps the error colour in place if applySettings runs
    // later.
    useErrorColor = true;
    headerLabel.setForeground(settings.errorColor);
    headerLabel.setText(message);
    headerLabel.setVisible(true);
  }

  public void notifyHotListLoaded(HotList hotList)
  {
    // Loads of other hot lists are ignored; only the list on screen triggers a refill.
    if (hotList.equals(getActiveHotList()))
      refreshView(false);
  }

  public void notifyHotListFailed(HotList hotList)
  {
    if (hotList.equals(getActiveHotList()))
      notifyError(messages.format3("comp.hotlist.loaderr", new Object[] { hotList.getName() }));
  }

  /** Reloads the active hot list now. */
  void refreshHotlist()
  {
    HotList hotList = getActiveHotList();
    // The timestamp below is still updated when no list is active, which restarts the period for
    // setRefreshInterval.
    if (hotList != null)
      hotListData.refreshHotList(hotList, true);
    lastRefresh = System.currentTimeMillis();
  }

  void refreshView()
  {
    refreshView(false);
  }

  /**
   * Fills the table with the active hot list's items (symbol and value), each value kept in the
   * row's position as the hot list value field. A list that needs it (never loaded, or older
   * than 30 s) is fetched; with download set, it is fetched again in any case.
   */
  void refreshView(boolean download)
  {
    HotList hotList = getActiveHotList();
    // Batch mode is switched on before the null check, so both paths below have to switch it off
    // again.
    QuoteTableModel model = quoteTable.getQuotesModel();
    // The rows are reported as changed data: a structure change makes the table (HotlistQuoteTable)
    // refresh this view again.
    model.setBatchMode(true);
    if (hotList == null)
    {
      model.clear();
      model.setBatchMode(false);
      model.fireTableDataChanged();
      return;
    }
    // The download flag is passed through; when it is false, HotListData decides for itself
    // whether a fetch is needed.
    hotListData.refreshHotList(hotList, download);
    HotList.Item[] items = hotList.getTopValues();
    double max = 0;
    try
    {
      model.clear();
      // Null entries are skipped, so the row count can be smaller than the array length.
      for (int i = 0; i < items.length; i++)
      {
        if (items[i] == null)
          continue;
        PortfolioPosition position = new PortfolioPosition(items[i].getSymbol());
        // The value goes into the hot list value field of the row's position, which is how the
        // fixed hotlistValue column gets its content.
        position.writeField(StandardActiveFields.hotlistValue, items[i].getValue());
        // Inserting at the current row count appends, so rows keep the order of getTopValues.
        model.insertSymbol(items[i].getSymbol(), model.getQuoteRowCount(), false, true, position);
        // Values that are not numeric count as 0. For example, "-3.5", "2" and "n/a" give a
        // maximum of 3.5.
        max = Math.max(max, Math.abs(CommonUtils.toDouble(items[i].getValue(), 0.0)));
      }
    }
    finally
    {
      // In finally, so a failing insert cannot leave the model in batch mode with no change event
      // fired.
      model.setBatchMode(false);
      model.fireTableDataChanged();
    }
    // Set only after the loop, so the renderer scales against the full list; an empty list gives
    // 0.
    settings.maxValue = max;
    quoteTable.repaint();
  }

  /** Follows a change of the summary mode: the view mode and the shown rows. */
  void refreshSummary()
  {
    // Changing currentMode also switches which stored properties HotlistView returns.
    currentMode = quoteTable.isSummaryMode() ? ActionInfo.HOTLIST_MODE_SUMMERY.name() : ActionInfo.HOTLIST_MODE_QUOTE.name();
    refreshView(false);
  }

  /** Switches between the quote list and the summary unless the same mode was chosen again. */
  void applyViewMode(boolean sameMode)
  {
    // A true sameMode does nothing, because the chosen mode is already shown.
    if (!sameMode)
      quoteTable.setSummaryMode(!quoteTable.isSummaryMode(), false);
  }

  Command getModeCommand(final ActionInfo mode)
  {
    return new Command()
    {
      public void execute()
      {
        // Only HOTLIST_MODE_SUMMERY turns summary mode on; any other action selects the quote
        // list.
        quoteTable.setSummaryMode(mode == ActionInfo.HOTLIST_MODE_SUMMERY, false);
      }
    };
  }

  void setDynamicView(boolean dynamic)
  {
    dynamicView = dynamic;
    // Switching on reloads at once; switching off only clears the flag, and the current rows stay
    // in the table.
    if (dynamic)
      refreshHotlist();
  }

  int getHotlistRefreshPeriod()
  {
    return hotlistRefreshPeriod;
  }

  void setHotlistRefreshPeriod(int seconds)
  {
    // Zero or a negative value becomes 1. For example, 0 is stored as 1, and the spinner is then
    // asked to show 1.
    hotlistRefreshPeriod = Math.max(1, seconds);
    // The spinner is only updated when it differs, so the spinner's own change event, which comes
    // back here through setRefreshInterval, finds the values equal and stops.
    if (!Integer.valueOf(hotlistRefreshPeriod).equals(refreshSpinner.getValue()))
      refreshSpinner.setValue(Integer.valueOf(hotlistRefreshPeriod));
  }

  /** Called when the spinner changes: the list is reloaded once the new period has passed. */
  void setRefreshInterval(int seconds)
  {
    setHotlistRefreshPeriod(seconds);
    // With a period of 30 this reloads only if 30000 ms or more have passed since the last reload.
    // It never reloads while the pad is static.
    if (dynamicView && System.currentTimeMillis() - lastRefresh >= hotlistRefreshPeriod * 1000L)
      refreshHotlist();
  }

  /** Applies the message settings to the header line and repaints the values. */
  void applySettings()
  {
    headerLabel.setFont(settings.font);
    headerLabel.setForeground(useErrorColor ? settings.errorColor : settings.textColor);
    // Copied from the table properties so the value renderer paints on the table's own background.
    settings.backgroundColor = quoteTable.getQuoteTableProperties().background;
    quoteTable.repaint();
  }

  /** The pad's own entries of the table's context menu. */
  void addPadMenuItems(LCPopupMenu popup)
  {
    // Index -1 and no icon are passed; the same entry is shared by the table menus and the tree
    // menu.
    popup.addMenuItem(messages.getText("comp.hotlist.refresh"), null, -1, new Command()
    {
      public void execute()
      {
        refreshHotlist();
      }
    });
  }

  /** The hot list tree's menu: the pad's entries. */
  void populateMenu(LCPopupMenu popup)
  {
    addPadMenuItems(popup);
  }

  // ---- pad

  public boolean isLinkable()
  {
    // Hot list pads are never offered for linking.
    return false;
  }

  public void showProperties()
  {
    quoteTable.showPropertiesDialog();
  }

  public LCSessionProperties getProperties()
  {
    LCSessionProperties properties = super.getProperties();
    // The key is saved only while a hot list is selected, so a pad with a data set or nothing
    // chosen saves no "hotlist" entry.
    if (selectedHotlistKey != null)
      properties.setProperty("hotlist", selectedHotlistKey);
    properties.setInt("refresh", hotlistRefreshPeriod);
    properties.setBoolean("dynamic", dynamicView);
    properties.setBoolean("showhist", settings.showHistogram);
    properties.setColor("poscolor", settings.positiveColor);
    properties.setColor("negcolor", settings.negativeColor);
    properties.setColor("msgcolor", settings.textColor);
    properties.setColor("errcolor", settings.errorColor);
    properties.setFont("msgfont", settings.font);
    // Saved under the "quote." prefix, which is the prefix setProperties reads the table settings
    // back from.
    properties.addAllWithPrefix(quoteTable.getProperties(), "quote.");
    return properties;
  }

  public void setProperties(LCSessionProperties properties)
  {
    super.setProperties(properties);
    // Each read uses the current value as its default, so a key that is missing leaves that
    // setting unchanged.
    selectedHotlistKey = properties.getProperty("hotlist", selectedHotlistKey);
    dynamicView = properties.getBoolean("dynamic", dynamicView);
    settings.showHistogram = properties.getBoolean("showhist", settings.showHistogram);
    settings.positiveColor = properties.getColor("poscolor", settings.positiveColor);
    settings.negativeColor = properties.getColor("negcolor", settings.negativeColor);
    settings.textColor = properties.getColor("msgcolor", settings.textColor);
    settings.errorColor = properties.getColor("errcolor", settings.errorColor);
    settings.font = properties.getFont("msgfont", settings.font);
    if (refreshSpinner != null)
      setHotlistRefreshPeriod(properties.getInt("refresh", hotlistRefreshPeriod));
    LCSessionProperties tableProperties = properties.getSubProperties("quote.");
    // When no "quote." keys are present, the table keeps its current settings instead of being
    // reset.
    if (quoteTable != null && !tableProperties.isEmpty())
      quoteTable.setProperties(tableProperties);
  }

  public void dispose()
  {
    // Unregistering first stops the shared HotListData from calling back into a pad whose table
    // rows are released.
    hotListData.removeListener(this);
    quoteTable.releaseRows();
    super.dispose();
  }

  static final class HotlistTreeButton
          extends LCTreeButton {
      /**
       * Back reference to the owning pad; the button writes the pad's selection fields directly.
       */
      private HotlistPad hotlistPad;

      HotlistTreeButton(HotlistPad pad) {
          this.hotlistPad = pad;
      }


      /**
       * A hotlist selection is stored as "datasetId,id". Any other value, such as a dataset node,
       * clears the key.
       */
      @Override
      public final void onValueSelected(Object obj) {
          if (obj instanceof HotList) {
              HotList hl = (HotList) obj;
              this.hotlistPad.selectedHotlistKey = hl.getDatasetId() + "," + hl.getId();
          } else {
              this.hotlistPad.selectedHotlistKey = null;
          }

          // selectedId goes back to -1 before the view is pointed at the active tree node and
          // refreshed.
          this.hotlistPad.selectedId = -1L;

          this.hotlistPad.hotlistView.setTreeNode(this.hotlistPad.hotlistTree.getActiveTreeNode());
          // Not forced, so an already loaded list is shown without being fetched again.
          this.hotlistPad.refreshView(false);
      }

  }

  static final class HotlistTreeActionListener
          implements ActionListener {
      private HotlistPad hotlistPad;

      HotlistTreeActionListener(HotlistPad pad) {
          this.hotlistPad = pad;
      }


      /**
       * Download status 0 starts a download. Any other status only refreshes the view with true.
       */
      public final void actionPerformed(ActionEvent evt) {
          // Only status 0 starts a new download; a load in progress or already done just redraws
          // with a forced fetch of the active list.
          if (HotlistPad.hotListData.getDownloadStatus() == 0) {
              this.hotlistPad.downloadLists();
          } else {
              this.hotlistPad.refreshView(true);
          }
      }

  }

  static final class RefreshSpinnerListener
          implements ChangeListener {
      private HotlistPad hotlistPad;

      RefreshSpinnerListener(HotlistPad pad) {
          this.hotlistPad = pad;
      }


      /**
       * The spinner value is cast to Integer, so the spinner model must hold Integer values.
       */
      public final void stateChanged(ChangeEvent e) {
          // Unboxed directly, so a null spinner value would fail here; the model built in the
          // constructor always holds an Integer.
          int newPeriod = (Integer) this.hotlistPad.refreshSpinner.getValue();
          this.hotlistPad.setRefreshInterval(newPeriod);
      }

  }

  static final class FieldSetPickerButton
          extends LCDropDownButton {
      private HotlistPad hotlistPad;

      FieldSetPickerButton(HotlistPad pad) {
          this.hotlistPad = pad;
      }


      /**
       * The tooltip is updated only for a non-null value, and only when the button text is not tied
       * to the value or the value is among the available values. An empty value clears the tooltip.
       */
      @Override
      public void setValue(Object value, boolean fireEvent) {
          if (value != null && (!this.isChangeButtonTextOnValue() || this.getAvailableValues().contains(value))) {
              this.setToolTipText(CommonUtils.isEmpty(value) ? null : value.toString());
          }
          super.setValue(value, fireEvent);
      }


      /**
       * The default item applies the factory's default field set. The manage item restores the last
       * button text, opens the field editor and refreshes. Field-set entries apply their stored
       * fields. Any other value, including null separators, does nothing.
       */
      @Override
      public void onValueSelected(Object value) {
          FieldSet fs;
          if (value == this.hotlistPad.defaultItem) {
              // The default item uses the factory's default field set, not the one currently
              // shown.
              this.hotlistPad.quoteTable.setFields(this.hotlistPad.quoteTable.getQuoteFactory().getDefaultFieldSet().getActiveFields());
          } else if (value == this.hotlistPad.manageItem) {
              // The manage item is an action rather than a field set, so the button text goes back
              // to what it showed before.
              this.hotlistPad.pickerButton.setText(this.hotlistPad.pickerButton.getLastButtonText());
              this.hotlistPad.quoteTable.editFields();
              // Refills the rows after the field editor returns, so any changed columns are
              // filled.
              this.hotlistPad.refreshView();
          } else if (value instanceof EntryWrapper) {
              Map.Entry entry = ((EntryWrapper) value).getEntry();
              fs = (FieldSet) entry.getValue();
              this.hotlistPad.quoteTable.setFields(fs.getActiveFields());
          }
      }


      /**
       * Layout: default item, null, named field sets, null, manage item. Nulls act as separators.
       * For example, with predefCount 3 and user sets present, the extra separator follows the third
       * named entry.
       */
      @Override
      public Collection getAvailableValues() {
          ArrayList<Object> values = new ArrayList<Object>();
          values.add(this.hotlistPad.defaultItem);
          values.add(null);
          FieldSetUtil u = this.hotlistPad.quoteTable.getQuoteFactory().getFieldSetUtil();
          int predefCount = u.getPredefinedFieldSets().size();
          int userDefCount = u.getUserDefinedFieldSets().size();
          int i = 0;
          // The loop follows the iteration order of getNamedFieldSets; the separator logic expects
          // the predefined sets to come first.
          for (Map.Entry entry : (Set<Map.Entry>) this.hotlistPad.quoteTable.getQuoteFactory().getNamedFieldSets().entrySet()) {
              EntryWrapper wrapper = new EntryWrapper(entry);
              // Each entry gets the translation key for its field set name from the field set
              // util.
              wrapper.setI18nKey(u.getI18Key((String) entry.getKey()));
              values.add(wrapper);
              ++i;
              // separator between the predefined and the user defined field sets
              if (i != predefCount || userDefCount <= 0) continue;
              values.add(null);
          }
          values.add(null);
          values.add(this.hotlistPad.manageItem);
          return values;
      }

  }

  static final class ViewModeButton
          extends LCDropDownButton {
      private HotlistPad hotlistPad;

      ViewModeButton(HotlistPad pad) {
          this.hotlistPad = pad;
      }


      /**
       * The value is cast to String, so only String view modes may be offered. The flag passed is
       * whether it equals currentMode.
       */
      @Override
      public void onValueSelected(Object value) {
          // The equality check is passed on as the sameMode flag, so choosing the mode already
          // shown leaves the table alone.
          String viewMode = (String) value;
          this.hotlistPad.applyViewMode(this.hotlistPad.currentMode.equals(viewMode));
      }

  }

  static final class RefreshButtonListener
          implements ActionListener {
      private HotlistPad hotlistPad;

      RefreshButtonListener(HotlistPad pad) {
          this.hotlistPad = pad;
      }


      /**
       * Every action event triggers a hotlist refresh. The event itself is not inspected.
       */
      public final void actionPerformed(ActionEvent evt) {
          this.hotlistPad.refreshHotlist();
      }

  }

  static final class ScrollPaneResizeListener
          extends ComponentAdapter {
      private HotlistPad hotlistPad;

      ScrollPaneResizeListener(HotlistPad pad) {
          this.hotlistPad = pad;
      }


      /**
       * Resize, move and show events all recompute the quote table's visible area. Hide events are
       * not handled.
       */
      @Override
      public void componentResized(ComponentEvent e) {
          this.hotlistPad.quoteTable.refreshLayout();
      }


      @Override
      public void componentMoved(ComponentEvent e) {
          this.hotlistPad.quoteTable.refreshLayout();
      }


      @Override
      public void componentShown(ComponentEvent e) {
          this.hotlistPad.quoteTable.refreshLayout();
      }

  }

  static final class ViewportShowingListener
          implements HierarchyListener {
      private JViewport viewport;
      private HotlistPad hotlistPad;

      ViewportShowingListener(HotlistPad pad,
                    JViewport viewport) {
          this.hotlistPad = pad;
          this.viewport = viewport;
      }


      /**
       * Only a change in showing state updates the viewport. Other hierarchy changes, such as
       * reparenting with no visibility change, are ignored.
       */
      public void hierarchyChanged(HierarchyEvent hierarchyEvent) {
          if ((hierarchyEvent.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0L) {
              this.hotlistPad.quoteTable.syncViewport(this.viewport);
          }
      }

  }

  /**
   * Opens the header context menu for mouse events that pass GuiUtil.isPopupGesture.
   */
  static final class HeaderPopupMouseListener
          extends MouseAdapter {
      private JViewport viewport;
      private JPanel panel;
      private HotlistPad hotlistPad;

      HeaderPopupMouseListener(HotlistPad pad,
                    JViewport viewport,
                    JPanel panel) {
          this.hotlistPad = pad;
          this.viewport = viewport;
          this.panel = panel;
      }


      /**
       * Both click and release are checked, so the menu can open on either event.
       */
      @Override
      public final void mouseClicked(MouseEvent evt) {
          if (GuiUtil.isPopupGesture(evt)) {
              this.showPopupMenu(evt);
          }
      }


      @Override
      public final void mouseReleased(MouseEvent evt) {
          if (GuiUtil.isPopupGesture(evt)) {
              this.showPopupMenu(evt);
          }
      }


      /**
       * The menu is requested with column -1 and no field. A null menu shows nothing. It is anchored
       * to the viewport while the detail panel is visible, otherwise to the panel.
       */
      private void showPopupMenu(MouseEvent evt) {
          JPopupMenu popupMenu;
          // The point comes from a listener on the viewport, so it is in viewport coordinates.
          Point location = evt.getPoint();
          if ((popupMenu = this.hotlistPad.quoteTable.getQuoteFactory().getHeaderContextMenu(this.hotlistPad.quoteTable, -1, null)) != null) {
              popupMenu.show(this.hotlistPad.detailPanel.isVisible() ? this.viewport : this.panel, location.x, location.y);
          }
      }

  }

  static final class VerticalScrollListener
          implements AdjustmentListener {
      private JViewport viewport;
      private HotlistPad hotlistPad;

      VerticalScrollListener(HotlistPad pad,
                    JViewport viewport) {
          this.hotlistPad = pad;
          this.viewport = viewport;
      }


      /**
       * The viewport is updated only once scrolling settles. Intermediate values during a scrollbar
       * drag are skipped.
       */
      public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
          if (!adjustmentEvent.getValueIsAdjusting()) {
              this.hotlistPad.quoteTable.syncViewport(this.viewport);
          }
      }

  }

  static final class HorizontalScrollListener
          implements AdjustmentListener {
      private JViewport viewport;
      private HotlistPad hotlistPad;

      HorizontalScrollListener(HotlistPad pad,
                    JViewport viewport) {
          this.hotlistPad = pad;
          this.viewport = viewport;
      }


      /**
       * Same rule as the other scrollbar listener: the viewport is updated only after the adjustment
       * ends, not during a drag.
       */
      public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
          if (!adjustmentEvent.getValueIsAdjusting()) {
              this.hotlistPad.quoteTable.syncViewport(this.viewport);
          }
      }

  }
}
