package com.lanvofen.livecharts.hotlists;

import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCPopupMenu;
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
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The hot list pad (pad type "hotlist"): a tree button of the server's data sets and hot lists
 * (HotListData) and a quote table showing the chosen hot list's symbols with their values, either
 * as a quote list or as a summary of several columns. The table refreshes every refresh period
 * while the pad is dynamic.
 */
public class HotlistPad extends LCPad implements HotListDataListener
{
  static final LanguageManager messages = LanguageManager.getInstance();
  static final HotListData hotListData = HotListData.getInstance();

  /** Display settings of the value column and the message line. */
  public static class HotlistProperties
  {
    public Font font = new Font("Tahoma", Font.PLAIN, 11);
    public Color textColor = Color.black;
    public Color errorColor = Color.red;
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
    private final Map propertiesByMode = new HashMap();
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
      propertiesByMode.put(currentMode, properties);
    }

    LCSessionProperties getProperties()
    {
      return (LCSessionProperties) propertiesByMode.get(currentMode);
    }
  }

  HotlistProperties settings = new HotlistProperties();
  QuoteTable quoteTable;
  HotlistView hotlistView = new HotlistView();
  HotlistPad$1 hotlistTree;
  /** The same data sets and hot lists as a tree beside the table. */
  HotListTree hotListTreeView;
  JLabel headerLabel = new JLabel();
  JPanel detailPanel = new JPanel(new BorderLayout());
  HotlistPad$4 pickerButton;
  final Object defaultItem = messages.getCommonText("default");
  final Object manageItem = messages.getCommonText("manage").concat("...");
  JSpinner refreshSpinner;
  String selectedHotlistKey = null;
  long selectedId = -1L;
  boolean dynamicView = true;
  String currentMode = ActionInfo.HOTLIST_MODE_QUOTE.name();
  boolean useErrorColor = false;
  private int hotlistRefreshPeriod = 30;
  private long lastRefresh = 0L;

  public HotlistPad(LiveChartState state, LCSessionProperties properties)
  {
    super(state, messages.getText("comp.hotlist.title"), properties);
    hotlistTree = new HotlistPad$1(this);
    // Opening the chooser downloads the data sets when they are not loaded.
    hotlistTree.addActionListener(new HotlistPad$2(this));
    pickerButton = new HotlistPad$4(this);
    refreshSpinner = new JSpinner(new SpinnerNumberModel(hotlistRefreshPeriod, 5, 3600, 5));
    refreshSpinner.addChangeListener(new HotlistPad$3(this));
    JButton refreshButton = new JButton(messages.getText("comp.hotlist.refresh"));
    refreshButton.addActionListener(new HotlistPad$6(this));

    JPanel panel = new JPanel(new BorderLayout());
    quoteTable = new HotlistPad$8(this, new HotlistPad$7(this), new QuoteTableProperties(), createPermissions(), state, panel);
    JScrollPane scrollPane = new JScrollPane(quoteTable);
    scrollPane.getViewport().addHierarchyListener(new HotlistPad$10(this, scrollPane.getViewport()));
    scrollPane.getVerticalScrollBar().addAdjustmentListener(new HotlistPad$12(this, scrollPane.getViewport()));
    scrollPane.getHorizontalScrollBar().addAdjustmentListener(new HotlistPad$13(this, scrollPane.getViewport()));
    scrollPane.getViewport().addMouseListener(new HotlistPad$11(this, scrollPane.getViewport(), panel));
    scrollPane.addComponentListener(new HotlistPad$9(this));
    detailPanel.add(scrollPane, BorderLayout.CENTER);

    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
    top.add(hotlistTree);
    top.add(pickerButton);
    top.add(refreshSpinner);
    top.add(refreshButton);
    panel.add(top, BorderLayout.NORTH);
    panel.add(headerLabel, BorderLayout.SOUTH);
    hotListTreeView = new HotListTree(this, properties != null ? properties.getSubProperties("tree.") : new LCSessionProperties());
    panel.add(new JScrollPane(hotListTreeView), BorderLayout.WEST);
    panel.add(detailPanel, BorderLayout.CENTER);
    add(panel, BorderLayout.CENTER);

    if (properties != null)
      setProperties(properties);
    hotListData.addListener(this);
    // Data sets loaded before this pad existed are shown at once; others (an embedding program's
    // widget, which no applet loads them for) are downloaded now.
    if (hotListData.getDownloadStatus() == 2)
      notifyLoaded();
    else
      downloadLists();
    applySettings();
  }

  private static QuoteTablePermissions createPermissions()
  {
    QuoteTablePermissions permissions = new QuoteTablePermissions();
    permissions.canEdit = false;
    permissions.canDrag = false;
    permissions.portfolioEnabled = false;
    return permissions;
  }

  HotlistPad$1 getHotlistTreeButton()
  {
    return hotlistTree;
  }

  // ---- data

  /** The hot list of the active tree node, or null when a data set or nothing is chosen. */
  public HotList getActiveHotList()
  {
    DefaultMutableTreeNode node = hotlistTree.getActiveTreeNode();
    return node != null && node.getUserObject() instanceof HotList ? (HotList) node.getUserObject() : null;
  }

  public boolean isActive()
  {
    return dynamicView && isShowing();
  }

  /** Starts loading the data sets; the tree shows them when they arrive. */
  void downloadLists()
  {
    headerLabel.setText(messages.getCommonText("downloading").concat("..."));
    headerLabel.setVisible(true);
    hotListTreeView.setDownloading(true);
    hotListData.startDownload();
  }

  public void notifyLoaded()
  {
    DefaultMutableTreeNode root = hotListData.buildTree();
    hotlistTree.setRootTreeNode(root);
    hotListTreeView.setDownloading(false);
    hotListTreeView.setModel(new javax.swing.tree.DefaultTreeModel(root));
    DefaultMutableTreeNode active = null;
    if (selectedHotlistKey != null)
    {
      String[] key = CommonUtils.split(selectedHotlistKey, ",");
      if (key.length == 2)
        active = hotListData.findNode(root, key[0], key[1]);
    }
    if (active != null)
      hotlistTree.setActiveTreeNode(active);
    hotlistView.setTreeNode(hotlistTree.getActiveTreeNode());
    useErrorColor = false;
    headerLabel.setVisible(false);
    refreshView(true);
  }

  public void notifyError(String message)
  {
    useErrorColor = true;
    headerLabel.setForeground(settings.errorColor);
    headerLabel.setText(message);
    headerLabel.setVisible(true);
  }

  public void notifyHotListLoaded(HotList hotList)
  {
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
    QuoteTableModel model = quoteTable.getQuotesModel();
    // The rows are reported as changed data: a structure change makes the table (HotlistPad$8)
    // refresh this view again.
    model.setBatchMode(true);
    if (hotList == null)
    {
      model.clear();
      model.setBatchMode(false);
      model.fireTableDataChanged();
      return;
    }
    hotListData.refreshHotList(hotList, download);
    HotList.Item[] items = hotList.getTopValues();
    double max = 0;
    try
    {
      model.clear();
      for (int i = 0; i < items.length; i++)
      {
        if (items[i] == null)
          continue;
        PortfolioPosition position = new PortfolioPosition(items[i].getSymbol());
        position.writeField(StandardActiveFields.hotlistValue, items[i].getValue());
        model.insertSymbol(items[i].getSymbol(), model.getQuoteRowCount(), false, true, position);
        max = Math.max(max, Math.abs(CommonUtils.toDouble(items[i].getValue(), 0.0)));
      }
    }
    finally
    {
      model.setBatchMode(false);
      model.fireTableDataChanged();
    }
    settings.maxValue = max;
    quoteTable.repaint();
  }

  /** Follows a change of the summary mode: the view mode and the shown rows. */
  void refreshSummary()
  {
    currentMode = quoteTable.isSummaryMode() ? ActionInfo.HOTLIST_MODE_SUMMERY.name() : ActionInfo.HOTLIST_MODE_QUOTE.name();
    refreshView(false);
  }

  /** Switches between the quote list and the summary unless the same mode was chosen again. */
  void applyViewMode(boolean sameMode)
  {
    if (!sameMode)
      quoteTable.setSummaryMode(!quoteTable.isSummaryMode(), false);
  }

  Command getModeCommand(final ActionInfo mode)
  {
    return new Command()
    {
      public void execute()
      {
        quoteTable.setSummaryMode(mode == ActionInfo.HOTLIST_MODE_SUMMERY, false);
      }
    };
  }

  void setDynamicView(boolean dynamic)
  {
    dynamicView = dynamic;
    if (dynamic)
      refreshHotlist();
  }

  int getHotlistRefreshPeriod()
  {
    return hotlistRefreshPeriod;
  }

  void setHotlistRefreshPeriod(int seconds)
  {
    hotlistRefreshPeriod = Math.max(1, seconds);
    if (!Integer.valueOf(hotlistRefreshPeriod).equals(refreshSpinner.getValue()))
      refreshSpinner.setValue(Integer.valueOf(hotlistRefreshPeriod));
  }

  /** Called when the spinner changes: the list is reloaded once the new period has passed. */
  void setRefreshInterval(int seconds)
  {
    setHotlistRefreshPeriod(seconds);
    if (dynamicView && System.currentTimeMillis() - lastRefresh >= hotlistRefreshPeriod * 1000L)
      refreshHotlist();
  }

  /** Applies the message settings to the header line and repaints the values. */
  void applySettings()
  {
    headerLabel.setFont(settings.font);
    headerLabel.setForeground(useErrorColor ? settings.errorColor : settings.textColor);
    settings.backgroundColor = quoteTable.getQuoteTableProperties().background;
    quoteTable.repaint();
  }

  /** The pad's own entries of the table's context menu. */
  void addPadMenuItems(LCPopupMenu popup)
  {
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
    return false;
  }

  public void showProperties()
  {
    quoteTable.showPropertiesDialog();
  }

  public LCSessionProperties getProperties()
  {
    LCSessionProperties properties = super.getProperties();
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
    properties.addAllWithPrefix(quoteTable.getProperties(), "quote.");
    return properties;
  }

  public void setProperties(LCSessionProperties properties)
  {
    super.setProperties(properties);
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
    if (quoteTable != null && !tableProperties.isEmpty())
      quoteTable.setProperties(tableProperties);
  }

  public void dispose()
  {
    hotListData.removeListener(this);
    quoteTable.releaseRows();
    super.dispose();
  }
}
