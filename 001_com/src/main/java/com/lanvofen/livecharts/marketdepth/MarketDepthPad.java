/*
 * Shows a live market depth book for one symbol in a pad, with a bid/ask table, a depth meter
 * above it and an optional trade ticker table on the right. A single MarketDepthTableModel feeds
 * both tables and reports back through the listener callbacks. Those callbacks swap a status
 * message panel and the depth panel in and out of the layout, and they rebuild the type, view and
 * grouping drop-down buttons. One MarketDepthProperties object is shared by the table, meter,
 * ticker and the painting code, and it is read from and written to session properties under fixed
 * keys. Vertical scrolling can be kept in step with the data: centred on the bid/ask boundary when
 * centerMeter is set, or at the top otherwise, until the user scrolls away.
 */
package com.lanvofen.livecharts.marketdepth;

import com.lanvofen.jmaf.marketdepth.MarketDepthField;
import com.lanvofen.jmaf.marketdepth.MarketDepthFieldSets;
import com.lanvofen.jmaf.marketdepth.MarketDepthGroupingType;
import com.lanvofen.jmaf.marketdepth.MarketDepthType;
import com.lanvofen.jmaf.marketdepth.MarketDepthTypes;
import com.lanvofen.jmaf.marketdepth.MarketDepthView;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.applets.HighlightGlassPane;
import com.lanvofen.livecharts.applets.HighlightableWindow;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.ProportionalSplitPane;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.dialogs.ColumnSelectionDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.print.swing.PrinterFriendlyPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.actions.HotkeyManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class MarketDepthPad extends LCPad implements MarketDepthTableModelListener, BorderPrintInfoProvider, AdjustmentListener {
  /**
   * Links each market depth type to the action that selects it, so createCommand and the popup
   * menu can turn an action or hotkey into a type choice; a type that is not a key here gets no
   * action.
   */
  private static Map actionsByType = new HashMap();
  private JPanel tablePanel;
  private JPanel contentPanel4;
  private PrinterFriendlyPanel messagePanel;
  private JPanel depthPanel;
  private ProportionalSplitPane tickerSplitPane;
  private MarketDepthMeter depthMeter;
  private LCLabel statusLabel;
  MarketDepthTable depthTable;
  private MarketDepthTableModel depthTableModel;
  private MarketDepthTickerTable tickerTable;
  private LCScrollPane tableScrollPane;
  private SmallStatusPanel statusPanel;
  LCDropDownButton typeButton;
  LCDropDownButton viewButton;
  LCDropDownButton groupingButton;
  /**
   * Shared with the table model, both tables and the meter, so changing a field here and calling
   * applyDisplaySettings restyles all of them.
   */
  MarketDepthProperties properties;
  /**
   * Holds the symbol while the pad is hibernated or not yet active; activate reapplies it and
   * getProperties falls back to it.
   */
  private String savedSymbol;
  /**
   * True while scroll syncing is allowed; adjustmentValueChanged clears it once the user scrolls
   * more than 20 units away from the computed position.
   */
  private boolean autoAdjust = true;
  /**
   * Counts queued scroll-sync runnables; while it is above zero, scroll events are treated as
   * caused by the sync and not by the user.
   */
  private int pendingAdjustments = 0;
  private boolean tickerVisible = false;
  /**
   * Fraction of the split pane width given to the depth side, e.g. 0.66 puts the divider at about
   * 396 px of a 600 px pane.
   */
  private double tickerDividerLocation = 0.66;

  static {
    // Types with no entry here still appear in the popup menu, but as plain radio items with no
    // action or hotkey.
    actionsByType.put(MarketDepthTypes.level2Type, ActionInfo.MARKETDEPTH_LEVEL2);
    actionsByType.put(MarketDepthTypes.totalViewType, ActionInfo.MARKETDEPTH_TOTALVIEW);
    actionsByType.put(MarketDepthTypes.tsxType, ActionInfo.MARKETDEPTH_TSXBOOK);
    actionsByType.put(MarketDepthTypes.nyseOpenBookType, ActionInfo.MARKETDEPTH_NYOB);
    actionsByType.put(MarketDepthTypes.arcaType, ActionInfo.MARKETDEPTH_ARCA);
    actionsByType.put(MarketDepthTypes.caCombinedType, ActionInfo.MARKETDEPTH_CACOMBINED);
    actionsByType.put(MarketDepthTypes.atsAlphaType, ActionInfo.MARKETDEPTH_ATSALPHA);
    actionsByType.put(MarketDepthTypes.atsScaType, ActionInfo.MARKETDEPTH_ATSCA);
    actionsByType.put(MarketDepthTypes.atsPureType, ActionInfo.MARKETDEPTH_ATSPURE);
    actionsByType.put(MarketDepthTypes.atsOmegaType, ActionInfo.MARKETDEPTH_ATSOMEGA);
    actionsByType.put(MarketDepthTypes.pinkSheetType, ActionInfo.MARKETDEPTH_PINKSHEET);
  }

  /**
   * Builds every component before calling setProperties, because that call touches the meter,
   * split pane, ticker table and buttons; the symbol is read last and only stored, and activate
   * applies it later.
   */
  public MarketDepthPad(LiveChartState lcState, LCSessionProperties props) {
    super(lcState, languageManager.getText("comp.mardep.title"), props);
    statusPanel = new SmallStatusPanel();

    // Choosing a type rebuilds the view and grouping buttons for that type before the model is
    // updated, so applyCurrentSelection reads values that are valid for the new type.
    typeButton = new LCDropDownButton() {
      @Override
      public final void onValueSelected(Object object) {
        MarketDepthType type = (MarketDepthType)object;
        if(type != null) {
          updateSubSelectors();
          applyCurrentSelection();
        }
      }
    };
    // Until onRefresh receives the available types, the button holds only noType and stays
    // disabled.
    typeButton.addAvailableValue(MarketDepthTypes.noType);
    typeButton.setEnabled(false);

    // The view and grouping buttons stay hidden until updateSubSelectors finds a type that has
    // views or grouping types.
    viewButton = new LCDropDownButton() {
      @Override
      public final void onValueSelected(Object object) {
        MarketDepthView view = (MarketDepthView)object;
        if(view != null) {
          applyCurrentSelection();
        }
      }
    };
    viewButton.setVisible(false);

    groupingButton = new LCDropDownButton() {
      @Override
      public final void onValueSelected(Object object) {
        MarketDepthGroupingType groupType = (MarketDepthGroupingType)object;
        if(groupType != null) {
          applyCurrentSelection();
        }
      }
    };
    groupingButton.setVisible(false);

    titlebarPanel.add(statusPanel);
    titlebarPanel.add(typeButton);
    titlebarPanel.add(viewButton);
    titlebarPanel.add(groupingButton);

    // Must exist before the model, table and meter below, which are all given this same instance.
    properties = new MarketDepthProperties();

    statusLabel = new LCLabel();
    statusLabel.setOpaque(false);
    statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);

    // Shown in place of the depth panel while data is loading, missing or disconnected.
    messagePanel = new PrinterFriendlyPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    messagePanel.setOpaque(true);
    messagePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    messagePanel.add(statusLabel, BorderLayout.NORTH);

    depthTableModel = new MarketDepthTableModel(lcState, properties);
    // Registers this pad for onModelChanged, onRowsChanged, onLayoutChanged and onRefresh
    // callbacks.
    depthTableModel.addModelListener(this);

    depthTable = new MarketDepthTable(depthTableModel, properties);
    depthTable.setBorderPrintInfoProvider(this);
    tableScrollPane = new LCScrollPane(depthTable);
    tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    tableScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    tableScrollPane.setOpaque(false);
    tableScrollPane.getViewport().setOpaque(false);
    // Lets adjustmentValueChanged tell whether the user has scrolled away from the synced
    // position.
    tableScrollPane.getVerticalScrollBar().addAdjustmentListener(this);

    // Panel around the depth table that draws a vertical line between the bid half and the ask
    // half of the columns after normal painting.
    tablePanel = new JPanel(new BorderLayout(0, 0)) {
      @Override
      public final void paint(Graphics g) {
        super.paint(g);
        // No divider is drawn while centerMeter is set.
        if(properties.centerMeter) {
          return;
        }
        
        // draw a divider between the bid and ask halves of the table
        TableColumnModel tcm = depthTable.getColumnModel();
        // With an odd count the extra column goes to the right half: 7 columns give 3 on the left.
        // Widths 80, 60 and 70 sum to 210.
        int halfColumnCount = tcm.getColumnCount() / 2;
        int width = 0;
        for(int c = 0; c < halfColumnCount; ++c) {
          width += tcm.getColumn(c).getWidth(); 
        }
        // Moves the line onto the last pixel of the left half, e.g. x = 209 for a 210 px left
        // half.
        width--;
        g.setColor(properties.dividerColor);
        g.drawLine(width, 0, width, getHeight());
      }
    };
    tablePanel.add(tableScrollPane, BorderLayout.CENTER);
    tablePanel.setOpaque(true);

    // Reads the shared properties and the depth table, so it follows the same styling and data as
    // the table.
    depthMeter = new MarketDepthMeter(properties, depthTable);

    // Holds exactly one centre child at a time: the depth panel, the message panel, or the ticker
    // split pane wrapping one of them.
    contentPanel4 = new LCPanel(new BorderLayout(0, 0));
    depthPanel = new LCPanel(new BorderLayout(0, 0));
    depthPanel.add(tablePanel, BorderLayout.CENTER);
    depthPanel.add(depthMeter, BorderLayout.NORTH);
    
    tickerTable = new MarketDepthTickerTable(depthTableModel.getTickerTableModel(), properties);
    // This local tablePanel shadows the field of the same name; it holds only the ticker table and
    // its header and becomes the split pane's right side.
    LCPanel tablePanel = new LCPanel(new BorderLayout(0, 0));
    tablePanel.add(tickerTable, BorderLayout.CENTER);
    tablePanel.add(tickerTable.getTableHeader(), BorderLayout.NORTH);
    // The left side starts empty and is filled by setTickerVisible or the layout swaps once the
    // ticker is shown.
    tickerSplitPane = new ProportionalSplitPane(JSplitPane.HORIZONTAL_SPLIT, null, tablePanel);
    tickerSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    tickerSplitPane.setDividerLocation(tickerDividerLocation);
    // Extra width from a resize is shared evenly between the depth side and the ticker.
    tickerSplitPane.setResizeWeight(0.5);
    
    contentPanel4.add(depthPanel, BorderLayout.CENTER);
    add(contentPanel4, BorderLayout.CENTER);

    // Right-click handler for the depth area; it checks both release and click because the popup
    // trigger flag is set on different events on different platforms.
    MouseAdapter listener = new MouseAdapter() {
        private void showPopup(MouseEvent event) {
          if(event.isPopupTrigger() || event.getButton() == MouseEvent.BUTTON3) {
            JPopupMenu popupMenu = buildColumnMenu();
            popupMenu.show(event.getComponent(), event.getX(), event.getY());
          }
        }

        @Override
        public final void mouseReleased(MouseEvent event) {
          showPopup(event);
        }

        @Override
        public final void mouseClicked(MouseEvent event) {
          showPopup(event);
        }
      };

    depthTable.addMouseListener(listener);
    depthTable.getTableHeader().addMouseListener(listener);
    tableScrollPane.getViewport().addMouseListener(listener);
    messagePanel.addMouseListener(listener);
    depthMeter.addMouseListener(listener);

    // The same variable is reused for a second handler that opens the ticker's menu.
    listener = new MouseAdapter() {
      private void showPopup(MouseEvent event) {
        if(event.isPopupTrigger() || event.getButton() == MouseEvent.BUTTON3) {
          JPopupMenu popupMenu = buildTickerMenu();
          popupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
      }

      @Override
      public final void mouseReleased(MouseEvent event) {
        showPopup(event);
      }

      @Override
      public final void mouseClicked(MouseEvent event) {
        showPopup(event);
      }
    };

    tickerTable.addMouseListener(listener);
    tickerTable.getTableHeader().addMouseListener(listener);

    // Ctrl+B fits the depth columns to the width, matching the accelerator shown on the popup's
    // best-fit item; Escape clears the table selection.
    KeyAdapter keyAdapter = new KeyAdapter() {
      @Override
      public final void keyPressed(KeyEvent ke) {
        switch(ke.getKeyCode()) {
          case KeyEvent.VK_B:
            if(ke.isControlDown()) {
              depthTable.fitColumnsToWidth();
            }
            break;

          case KeyEvent.VK_ESCAPE:
            depthTable.clearSelection();
            break;
        }
      }
    };

    depthTable.addKeyListener(keyAdapter);
    depthTable.getTableHeader().addKeyListener(keyAdapter);
    tableScrollPane.getViewport().addKeyListener(keyAdapter);
    messagePanel.addKeyListener(keyAdapter);
    depthMeter.addKeyListener(keyAdapter);

    // Applies stored settings to the fully built components; the stored symbol is only kept here
    // so that activate can apply it.
    setProperties(props);
    savedSymbol = props.getProperty("symbol");

    // Lets symbols be dropped onto the pad itself and onto both tables.
    addSelfDropTarget();
    addDropTarget(depthTable);
    addDropTarget(tickerTable);
  }
  
  /**
   * Swaps the depth panel out for the message panel, in whichever container currently holds it; if
   * the message panel is already shown, nothing changes.
   */
  private void restoreDepthLayout() {
    // show the message panel in place of the depth panel
    if(tickerVisible) {
      // Inside the split pane the divider ratio is saved before the left side is replaced and
      // restored afterwards, so the ticker keeps its share of the width.
      if(depthPanel.getParent() == tickerSplitPane) {
        tickerSplitPane.saveDividerRatio();
        tickerSplitPane.remove(depthPanel);
        tickerSplitPane.setLeftComponent(messagePanel);
        messagePanel.repaint();
        tickerSplitPane.restoreDividerRatio();
        tickerSplitPane.validate();
      }
    }
    else if(depthPanel.getParent() == contentPanel4) {
      // Without the ticker the swap happens directly in contentPanel4's centre.
      contentPanel4.remove(depthPanel);
      contentPanel4.add(messagePanel, BorderLayout.CENTER);
      messagePanel.repaint();
      contentPanel4.validate();
    }
  }

  /**
   * Pushes the shared display properties onto the tables, panels and header, then queues a scroll
   * sync and repaints.
   */
  public final void applyDisplaySettings() {
    statusLabel.setForeground(properties.foreground);
 
    depthTable.setRowHeight(GuiUtil.getRowHeight(properties.font));
    depthTable.setShowHorizontalLines(properties.showLevels);
    depthTable.setShowVerticalLines(properties.showTotals);
    depthTable.setGridColor(properties.dividerColor);
    // Grid lines get one pixel of spacing only when they are shown, so hidden lines do not leave
    // gaps between cells.
    depthTable.setIntercellSpacing(new Dimension(properties.showTotals ? 1 : 0, properties.showLevels ? 1 : 0));
    depthTable.setBackground(properties.background);

    setBackground(properties.background);
    tablePanel.setBackground(properties.background);
    messagePanel.setBackground(properties.background);

    // The header's parent, normally the scroll pane's column header viewport, is coloured too so
    // no default background shows beside the header.
    Container container = depthTable.getTableHeader().getParent();
    if(container instanceof JComponent) {
      container.setBackground(properties.background);
    }
    
    // Ticker rows are sized from headerFont, not the depth table font.
    tickerTable.setRowHeight(GuiUtil.getRowHeight(properties.headerFont));
    tickerTable.setShowHorizontalLines(properties.showLevels);
    tickerTable.setShowVerticalLines(properties.showTotals);
    tickerTable.setGridColor(properties.dividerColor);
    tickerTable.setIntercellSpacing(new Dimension(properties.showTotals ? 1 : 0, properties.showLevels ? 1 : 0));
    tickerTable.setBackground(properties.background);
    container = tickerTable.getParent();
    if(container instanceof JComponent) {
      container.setBackground(properties.background);
    }

    // The sync is queued with invokeLater, so it runs after the validate below has laid out the
    // new row height.
    scheduleScrollSync();
    
    validate();
    // Called with null to force the depth table to refresh under the new settings.
    depthTable.tableChanged(null);
    repaint();
  }

  /**
   * Queues one deferred scroll adjustment; repeated calls before the queue drains are merged so
   * that only the last runnable moves the scrollbar.
   */
  private void scheduleScrollSync() {
    // Once the user has scrolled away, no sync is queued until something sets autoAdjust back to
    // true.
    if(!autoAdjust) {
      return;
    }
    pendingAdjustments++;
    SwingUtilities.invokeLater(new Runnable() {
      public final void run() {
        // Three quick calls leave the counter at 3: the first two runnables step it down to 1 and
        // return, and the third does the work and brings it to 0.
        if(pendingAdjustments > 1) {
          pendingAdjustments--;
          return;
        }
        JScrollBar scrollBar = tableScrollPane.getVerticalScrollBar();
        // Only a visible scrollbar is moved; when all rows fit there is nothing to scroll.
        if(scrollBar.isVisible() && depthTableModel != null) {
          if(!properties.centerMeter) {
            scrollBar.setValue(0);
          }
          else {
            int rows = depthTableModel.getRowCount();
            if(rows > 0) {
              // Scrolls in proportion to the bid count so the bid/ask boundary comes into view,
              // e.g. maximum 500, visible 200, 10 bids of 30 rows gives 300 * 10 / 30 = 100.
              int position = (scrollBar.getMaximum() - scrollBar.getVisibleAmount()) * depthTableModel.getNumberOfBids() / rows;
              if(position != scrollBar.getValue()) {
                scrollBar.setValue(position);
              }
            }
          }
        }
        // The decrement comes after setValue, so the adjustment events it fires see a count above
        // zero and are ignored.
        pendingAdjustments--;
      }
    });
  }

  // Adjustment Events
  public void adjustmentValueChanged(AdjustmentEvent e) {
    // ignore events caused by a scheduled scroll sync
    if(pendingAdjustments > 0) {
      return;
    }
    // Recomputes where a sync would put the scrollbar (0 when centerMeter is off) and keeps auto
    // adjustment only while the user stays within 20 units of it; scrolling to 50 when the target
    // is 0 turns it off.
    int position = 0;
    JScrollBar scrollBar = tableScrollPane.getVerticalScrollBar();
    if(depthTableModel != null && properties.centerMeter) {
      int rows = depthTableModel.getRowCount();
      if(rows > 0) {
        position = (scrollBar.getMaximum() - scrollBar.getVisibleAmount()) * depthTableModel.getNumberOfBids() / rows;
      }
    }
    autoAdjust = Math.abs(position - scrollBar.getValue()) < 20;
  }

  // PAD LIFECYCLE
  @Override
  public final void hibernate() {
    // Stores the current symbol before clearing it, since setSymbol(null) also clears the model's
    // symbol; the ticker rows are dropped as well.
    super.hibernate();
    savedSymbol = depthTableModel.getSymbol();
    setSymbol(null);
    depthTableModel.clearTicker();
  }
  
  @Override
  public final boolean activate() {
    // The stored symbol is reapplied only after the superclass reports a successful activation,
    // and only when it is non-empty.
    boolean success = super.activate();
    if(!success) {
      return false;
    }
    
    if(!CommonUtils.isEmpty(savedSymbol)) {
      setSymbol(savedSymbol);
    }

    return true;
  }
  
  @Override
  public final void dispose() { 
    super.dispose();
    // Resets the model after the superclass has disposed the pad.
    depthTableModel.reset();
  }

  // PROPERTIES LIFECYCLE
  @Override
  public LCSessionProperties getProperties() {
    // Writes the pad state into the superclass's properties under the keys that setProperties
    // reads back.
    LCSessionProperties properties = super.getProperties();

    String symbol = depthTableModel.getSymbol();
    // With no live symbol the stored one is used only while hibernated; otherwise an empty string
    // is saved.
    if(CommonUtils.isEmpty(symbol)) {
      symbol = isHibernated() ? CommonUtils.stringOrDefault(savedSymbol, "") : "";
    }
    properties.setProperty("symbol", symbol);

    // Each display field is stored under a fixed key, and setProperties must map the same key back
    // to the same field, e.g. "mirrorrow" to centerMeter and "mirrorcol" to showGrid.
    properties.setFont("font", this.properties.font);
    properties.setColor("bg", this.properties.background);
    properties.setColor("fg", this.properties.foreground);
    properties.setColor("selbg", this.properties.lineColor);
    properties.setColor("selfg", this.properties.selectedForeground);
    // One key per level, e.g. three levels give levelcolor0, levelcolor1 and levelcolor2.
    for(int c = 0; c < this.properties.bidLevelBackgrounds.length; ++c) {
      properties.setColor("levelcolor" + c, this.properties.bidLevelBackgrounds[c]);
    }
    properties.setColor("closecolor", this.properties.emptyBackground);
    properties.setBoolean("showhist", this.properties.showBars);
    properties.setColor("bidhistcol", this.properties.bidBarColor);
    properties.setColor("askhistcol", this.properties.askBarColor);
    properties.setColor("gridcolor", this.properties.dividerColor);
    properties.setBoolean("showhorizgrid", this.properties.showLevels);
    properties.setBoolean("showvertgrid", this.properties.showTotals);
    properties.setProperty("dateformat", this.properties.dateFormat);
    properties.setProperty("timeformat", this.properties.timeFormat);
    properties.setBoolean("mirrorrow", this.properties.centerMeter);
    properties.setBoolean("mirrorcol", this.properties.showGrid);

    // The ticker and trade colour keys map to fields of the shared properties one by one, in the
    // same pairs used by setProperties.
    properties.setFont("tickerfont", this.properties.headerFont);
    properties.setColor("bidtickerfg", this.properties.bidDarkColor);
    properties.setColor("bidtickerbg", this.properties.bidHighlight);
    properties.setColor("asktickerfg", this.properties.askDarkColor);
    properties.setColor("asktickerbg", this.properties.askLightColor);
    properties.setColor("tradeaboveaskfg", this.properties.bidTextColor);
    properties.setColor("tradeaboveaskbg", this.properties.headerTextColor);
    properties.setColor("tradeataskfg", this.properties.alertColor);
    properties.setColor("tradeataskbg", this.properties.lightText);
    properties.setColor("tradeinsidefg", this.properties.greyText);
    properties.setColor("tradeinsidebg", this.properties.whiteText);
    properties.setColor("tradeatbidfg", this.properties.greenHighlight);
    properties.setColor("tradeatbidbg", this.properties.whiteHighlight);
    properties.setColor("tradebelowbidfg", this.properties.greenDark);
    properties.setColor("tradebelowbidbg", this.properties.whiteBackground);

    // Stored as the numeric type codes reported by the model; setProperties turns them back into
    // objects through MarketDepthTypes.
    properties.setInt("mdtype", depthTableModel.getMarketDepthType());
    properties.setInt("mdview", depthTableModel.getMarketDepthView());
    properties.setInt("mdgrtype", depthTableModel.getMarketDepthGroupingType());
    properties.setProperty("fields", depthTableModel.getFieldSets());

    // Saves the current widths into the table first, so the arrays read next include any resizing
    // by the user.
    depthTable.saveColumnWidths();
    int[][] columnWidths = depthTable.getColumnWidths();
    if(columnWidths != null) {
      // One key per field set that has widths, each as a comma-terminated list, e.g. widths 80, 60
      // and 70 become "80,60,70," under "widths0".
      for(int c = 0; c < columnWidths.length; ++c) {
        if(columnWidths[c] != null) {
          StringBuffer sb = new StringBuffer();
          for(int i = 0; i < columnWidths[c].length; ++i) {
            sb.append(columnWidths[c][i]).append(",");
          }
          properties.setObject("widths" + c, sb);
        }
      }
    }
    // The meter's visibility is stored as shown on screen.
    properties.setBoolean("showdepthmeter", depthMeter.isVisible());
    
    properties.setBoolean("ticker", tickerVisible);
    int width;
    // Stored as a ratio, e.g. divider at 400 in a 600 px pane gives about 0.667; a pane not yet
    // laid out has width 0, so 0.67 is stored instead of dividing by zero.
    properties.setDouble("tickerdividerloc", 
        (width = tickerSplitPane.getWidth()) > 0 ? (double)tickerSplitPane.getDividerLocation() / (double)width : 0.67);
    properties.setProperty("tickerfilter", depthTableModel.getTickerFilter());
    StringBuilder sb = new StringBuilder();
    // Ticker fields are stored by name in column order, each followed by a comma.
    for(MarketDepthField field : (List<MarketDepthField>)depthTableModel.getTickerTableModel().getFields()) {
      sb.append(field.getName()).append(",");
    }
    properties.setObject("tickerfields", sb);
    TableColumnModel tickerColumnModel = tickerTable.getColumnModel();
    int tickerColumnCount = tickerColumnModel.getColumnCount();
    sb = new StringBuilder();
    // Ticker column widths are stored by view position, the same order setProperties uses to
    // restore them.
    for(int c = 0; c < tickerColumnCount; ++c) {
      sb.append(tickerColumnModel.getColumn(c).getWidth()).append(",");
    }
    properties.setObject("tickercolwidths", sb);
    return properties;
  }

  @Override
  public final LCSessionProperties getSavableProperties() {
    // Returns the superclass's savable properties as they are.
    LCSessionProperties properties = super.getSavableProperties();
    return properties;
  }

  @Override
  public void setProperties(LCSessionProperties properties) {
    // Applies only the keys that are present, so a partial property set leaves every other setting
    // as it was.
    super.setProperties(properties);

    if(properties.containsKey("font")) {
      this.properties.font = properties.getFont("font", this.properties.font);
    }
    if(properties.containsKey("bg")) {
      this.properties.background = properties.getColor("bg", this.properties.background);
    }
    if(properties.containsKey("fg")) {
      this.properties.foreground = properties.getColor("fg", this.properties.foreground);
    }
    if(properties.containsKey("selbg")) {
      this.properties.lineColor = properties.getColor("selbg", this.properties.lineColor);
    }
    if(properties.containsKey("selfg")) {
      this.properties.selectedForeground = properties.getColor("selfg", this.properties.selectedForeground);
    }
    // Level colours are read only when the first level key exists; each level then falls back to
    // its current colour if its own key is absent.
    if(properties.containsKey("levelcolor0")) {
      for(int c = 0; c < this.properties.bidLevelBackgrounds.length; ++c) {
        this.properties.bidLevelBackgrounds[c] = properties.getColor("levelcolor" + c, this.properties.bidLevelBackgrounds[c]);
      }
    }
    if(properties.containsKey("closecolor")) {
      this.properties.emptyBackground = properties.getColor("closecolor", this.properties.emptyBackground);
    }
    if(properties.containsKey("showhist")) {
      this.properties.showBars = properties.getBoolean("showhist", this.properties.showBars);
    }
    if(properties.containsKey("bidhistcol")) {
      this.properties.bidBarColor = properties.getColor("bidhistcol", this.properties.bidBarColor);
    }
    if(properties.containsKey("askhistcol")) {
      this.properties.askBarColor = properties.getColor("askhistcol", this.properties.askBarColor);
    }
    if(properties.containsKey("gridcolor")) {
      this.properties.dividerColor = properties.getColor("gridcolor", this.properties.dividerColor);
    }
    if(properties.containsKey("showhorizgrid")) {
      this.properties.showLevels = properties.getBoolean("showhorizgrid", this.properties.showLevels);
    }
    if(properties.containsKey("showvertgrid")) {
      this.properties.showTotals = properties.getBoolean("showvertgrid", this.properties.showTotals);
    }
    // Either format key alone is enough to clear dateTimeFormat to null.
    if(properties.containsKey("dateformat") || properties.containsKey("timeformat")) {
      if(properties.containsKey("dateformat")) {
        this.properties.dateFormat = properties.getProperty("dateformat", this.properties.dateFormat);
      }
      if(properties.containsKey("timeformat")) {
        this.properties.timeFormat = properties.getProperty("timeformat", this.properties.timeFormat);
      }
      this.properties.dateTimeFormat = null;
    }
    if(properties.containsKey("mirrorrow")) {
      this.properties.centerMeter = properties.getBoolean("mirrorrow", this.properties.centerMeter);
    }
    if(properties.containsKey("mirrorcol")) {
      this.properties.showGrid = properties.getBoolean("mirrorcol", this.properties.showGrid);
    }

    if(properties.containsKey("tickerfont")) {
      this.properties.headerFont = properties.getFont("tickerfont", this.properties.headerFont);
    }
    if(properties.containsKey("bidtickerfg")) {
      this.properties.bidDarkColor = properties.getColor("bidtickerfg", this.properties.bidDarkColor);
    }
    if(properties.containsKey("bidtickerbg")) {
      this.properties.bidHighlight = properties.getColor("bidtickerbg", this.properties.bidHighlight);
    }
    if(properties.containsKey("asktickerfg")) {
      this.properties.askDarkColor = properties.getColor("asktickerfg", this.properties.askDarkColor);
    }
    if(properties.containsKey("asktickerbg")) {
      this.properties.askLightColor = properties.getColor("asktickerbg", this.properties.askLightColor);
    }
    if(properties.containsKey("tradeaboveaskfg")) {
      this.properties.bidTextColor = properties.getColor("tradeaboveaskfg", this.properties.bidTextColor);
    }
    if(properties.containsKey("tradeaboveaskbg")) {
      this.properties.headerTextColor = properties.getColor("tradeaboveaskbg", this.properties.headerTextColor);
    }
    if(properties.containsKey("tradeataskfg")) {
      this.properties.alertColor = properties.getColor("tradeataskfg", this.properties.alertColor);
    }
    if(properties.containsKey("tradeataskbg")) {
      this.properties.lightText = properties.getColor("tradeataskbg", this.properties.lightText);
    }
    if(properties.containsKey("tradeinsidefg")) {
      this.properties.greyText = properties.getColor("tradeinsidefg", this.properties.greyText);
    }
    if(properties.containsKey("tradeinsidebg")) {
      this.properties.whiteText = properties.getColor("tradeinsidebg", this.properties.whiteText);
    }
    if(properties.containsKey("tradeatbidfg")) {
      this.properties.greenHighlight = properties.getColor("tradeatbidfg", this.properties.greenHighlight);
    }
    if(properties.containsKey("tradeatbidbg")) {
      this.properties.whiteHighlight = properties.getColor("tradeatbidbg", this.properties.whiteHighlight);
    }
    if(properties.containsKey("tradebelowbidfg")) {
      this.properties.greenDark = properties.getColor("tradebelowbidfg", this.properties.greenDark);
    }
    if(properties.containsKey("tradebelowbidbg")) {
      this.properties.whiteBackground = properties.getColor("tradebelowbidbg", this.properties.whiteBackground);
    }

    // Resolves type, view and grouping together when any one of them is given; a missing one is
    // taken from the model's current settings.
    if(properties.containsKey("mdtype") || properties.containsKey("mdview") || properties.containsKey("mdgrtype")) {
      List types = depthTableModel.getAvailableTypes();

      MarketDepthType type;
      if(properties.containsKey("mdtype")) {
        // A stored type that is not among the model's available types is replaced by the first
        // available one; if the model has no list, the looked-up value is kept.
        type = MarketDepthTypes.getType(properties.getInt("mdtype", -1));
        if(types != null && !types.contains(type)) {
          type = (MarketDepthType)types.get(0);
        }
      }
      else {
        type = MarketDepthTypes.getType(depthTableModel.getMarketDepthType());
      }
      // With no usable type, the first available type is used, or noType when the model has no
      // list.
      if(type == null) {
        type = types != null ? (MarketDepthType)types.get(0) : MarketDepthTypes.noType;
      }
      if(type == null) {
        type = types != null ? (MarketDepthType)types.get(0) : MarketDepthTypes.noType;
      }
      MarketDepthView depthView;
      // -100 is also the value applyCurrentSelection passes when no view is chosen, and the
      // default here when the key cannot be read.
      if(properties.containsKey("mdview")) {
        depthView = MarketDepthTypes.getView(properties.getInt("mdview", -100));
      }
      else {
        depthView = MarketDepthTypes.getView(depthTableModel.getMarketDepthView());
      }
      // An unknown view falls back to the type's first view, or allViews when the type has none.
      if(depthView == null) {
        depthView = type.hasViews() ? (MarketDepthView)type.getViews().get(0) : MarketDepthTypes.allViews;
      }

      MarketDepthGroupingType groupType;
      // -200 plays the same role for grouping that -100 plays for view.
      if(properties.containsKey("mdgrtype")) {
        groupType = MarketDepthTypes.getGroupingType(properties.getInt("mdgrtype", -200));
      }
      else {
        groupType = MarketDepthTypes.getGroupingType(depthTableModel.getMarketDepthGroupingType());
      }
      if(groupType == null) {
        groupType = type.hasGroupingTypes() ? (MarketDepthGroupingType)type.getGroupingTypes().get(0) : MarketDepthTypes.allGroupings;
      }

      // During the constructor the type button holds only noType, so a stored real type takes the
      // else branch and goes straight into the model.
      if(typeButton.getAvailableValues().contains(type)) {
        groupingButton.setValue(groupType, false);
        viewButton.setValue(depthView, false);
        typeButton.setValue(type, true);
      }
      else {
        // Writes the settings to the model without touching the buttons; onRefresh rebuilds the
        // buttons from the model later.
        depthTableModel.setViewSettings(type.getType(), depthView.getType(), groupType.getType());
      }
    }
    if(properties.containsKey("showdepthmeter")) {
      boolean showMeter = properties.getBoolean("showdepthmeter", depthMeter.isVisible());
      depthMeter.setVisible(showMeter);
    }
    // setTickerVisible runs only on a real change, because it moves components between containers.
    if(properties.containsKey("ticker")) {
      boolean ticker = properties.getBoolean("ticker", tickerVisible);
      if(ticker != tickerVisible) {
        setTickerVisible(ticker);
      }
    }
    // Also kept in the field so the ratio survives until the pane is laid out.
    if(properties.containsKey("tickerdividerloc")) {
      tickerDividerLocation = properties.getDouble("tickerdividerloc", 0.67);
      tickerSplitPane.setDividerLocation(tickerDividerLocation);
    }
    if(properties.containsKey("tickerfilter")) {
      depthTableModel.setTickerFilter(properties.getProperty("tickerfilter", depthTableModel.getTickerFilter()));
    }

    // Checks every field set index below maxFieldSet; a missing key leaves that set's widths
    // unchanged.
    for(int c = 0; c < MarketDepthFieldSets.maxFieldSet; ++c) {
      String key = "widths" + c;
      if(properties.containsKey(key)) {
        String[] array = CommonUtils.splitByComma(properties.getProperty(key));
        int[] widths = new int[array.length];
        for(int i = 0; i < array.length; ++i) {
          // An entry that does not parse becomes 0.
          widths[i] = CommonUtils.toInt(array[i], 0);
        }
        depthTable.setColumnWidthsForFieldSet(c, widths);
      }
    }
    // The field sets are applied after the widths, and the header alignments are refreshed for the
    // new columns.
    if(properties.containsKey("fields")) {
      depthTableModel.setFieldSets(properties.getProperty("fields", null));
      depthTable.updateHeaderAlignments();
    }
    if(properties.containsKey("tickerfields")) {
      depthTableModel.getTickerTableModel().setFields(properties.getProperty("tickerfields", null));
      tickerTable.updateHeaderAligns();
    }
    // Only as many widths as there are columns are applied, and only positive ones; an unparsable
    // entry becomes -1 and is skipped.
    if(properties.containsKey("tickercolwidths")) {
      TableColumnModel tickerColumnModel = tickerTable.getColumnModel();
      int tickerColumnCount = tickerColumnModel.getColumnCount();
      String[] array = CommonUtils.splitByComma(properties.getProperty("tickercolwidths"));
      for(int c = 0; c < Math.min(tickerColumnCount, array.length); ++c) {
        int width = CommonUtils.toInt(array[c], -1);
        if(width > 0) {
          TableColumn column = tickerColumnModel.getColumn(c);
          column.setPreferredWidth(width);
          column.setWidth(width);
        }
      }
    }

    // The pad and the depth table first take the application's default background here.
    LCProperties lcProps = state.getProperties();
    setBackground(lcProps.getColor("DEFAULT_BGCOLOR"));
    depthTable.setBackground(lcProps.getColor("DEFAULT_BGCOLOR"));

    // restoreColumnWidths is called before applyDisplaySettings, which then resets the backgrounds
    // and grid, refreshes the table and queues a scroll sync.
    depthTable.restoreColumnWidths();
    applyDisplaySettings();
  }

  @Override
  public Image getImage() {
    return ResourceManager.marketDepthPadImage;
  }

  @Override
  public final boolean isPrintable() {
    return true;
  }
  
  /**
   * Updates the message panel to display a "loading" message, 
   * and redraws the pad's content panel.
   */
  private void showLoadingState() {
    // Resets autoAdjust at the end, so the next sync after a reload re-centres the view even if
    // the user had scrolled away.
    statusPanel.setStatus(1);
    statusLabel.setText(languageManager.getText("comp.mardep.dlmdd"));
    statusLabel.setIcon(ResourceManager.loadingIcon);
    
    restoreDepthLayout();
    
    messagePanel.validate();
    autoAdjust = true;
  }
  
  // PROPERTIES
  @Override
  public void setSymbol(String symbol) {
    // A banned pad ignores symbol changes; neither the superclass nor the model is updated.
    if(!isBanned()) {
      super.setSymbol(symbol);
      depthTableModel.setSymbol(symbol);
    }
  }

  @Override
  protected void setHibernatedSymbol(String symbol) {
    // Only stores the symbol; activate applies it later.
    this.savedSymbol = symbol;
  }
  
  @Override
  public void onTimeZoneChange(LiveChartState lcState) {
    // Forwards the new time zone to the model.
    depthTableModel.setTimeZone(lcState.getTimeZone());
  }

  @Override
  public boolean isLinkable() {
    return true;
  }
  
  public MarketDepthProperties getMarketDepthProperties() { return properties; }

  public final void onLayoutChanged() {
    // With no rows, the message panel is shown: record status 3 shows the common disconnected
    // text, and any other status shows the no-data text.
    int recordStatus = depthTableModel.getRecordStatus();
    statusPanel.setStatus(recordStatus);
    
    int rowCount = depthTableModel.getRowCount();
    if(rowCount == 0) {
      statusLabel.setIcon(null);
      statusLabel.setText(recordStatus == 3 ? languageManager.getCommonText("disconnected") :
          languageManager.getText("comp.mardep.nomddata"));
      restoreDepthLayout();
      messagePanel.validate();
      return;
    }
    // With rows, the depth panel is shown, any gesture highlight on the window's glass pane is
    // cleared, and a scroll sync is queued.
    onMarketDepthDataAvailable();
    
    // clear any gesture highlight left on the window's glass pane
    HighlightableWindow window = (HighlightableWindow) GuiUtil.findAncestorOfClassOrSubclass
        (MarketDepthPad.this, HighlightableWindow.class, true);
    // The pad may not be inside a HighlightableWindow, in which case no glass pane is cleared.
    if(window != null) {
      HighlightGlassPane glassPane = window.getHighlightGlassPane();
      if(glassPane != null) {
        glassPane.setGesturePolyLine(null);
        glassPane.setVisible(false);
      }
    }
    scheduleScrollSync();
  }

  private void onMarketDepthDataAvailable() {
    // Mirrors restoreDepthLayout in the other direction, keeping the split pane's divider ratio
    // when the ticker is shown.
    statusLabel.setIcon(null);
    // show the depth panel in place of the message panel
    if(tickerVisible) {
      if(messagePanel.getParent() == tickerSplitPane) {
        tickerSplitPane.saveDividerRatio();
        tickerSplitPane.remove(messagePanel);
        tickerSplitPane.setLeftComponent(depthPanel);
        tickerSplitPane.restoreDividerRatio();
        tickerSplitPane.validate();
      }
    }
    else if(messagePanel.getParent() == contentPanel4) {
      contentPanel4.remove(messagePanel);
      contentPanel4.add(depthPanel, BorderLayout.CENTER);
      contentPanel4.validate();
    }
  }

  /**
   * Any model or row change puts the pad back into the loading state until onLayoutChanged reports
   * data.
   */
  public final void onModelChanged() {
    showLoadingState();
  }

  public final void onRowsChanged() {
    showLoadingState();
  }

  public final void onRefresh() {
    // Rebuilds the type button from the model's available types, selects the model's current type
    // and refreshes the view and grouping buttons; with no types it falls back to noType.
    List types = depthTableModel.getAvailableTypes();
    typeButton.initialize();
    if(types != null && types.size() > 0) {
      typeButton.addAvailableValues(types);
      typeButton.setValue(MarketDepthTypes.getType(depthTableModel.getMarketDepthType()), false);
      depthTable.updateHeaderAlignments();
      updateSubSelectors();
    }
    else {
      typeButton.addAvailableValue(MarketDepthTypes.noType);
      typeButton.setValue(MarketDepthTypes.noType, false);
      updateSubSelectors();
    }
    // The button stays disabled while noType is selected, so a pad without depth types offers no
    // choice.
    typeButton.setEnabled(MarketDepthTypes.noType != typeButton.getValue());
  }
  
  /**
   * Moves whichever of the depth or message panel sits in contentPanel4 into the split pane's left
   * side, or back again, keeping the divider ratio; the model's ticker is switched on or off to
   * match.
   */
  private void setTickerVisible(boolean show) {
    if(show) {
      // If the depth panel is not directly in contentPanel4, the message panel is assumed to be
      // there.
      JPanel panel = depthPanel.getParent() == contentPanel4 ? depthPanel : messagePanel;
      contentPanel4.remove(panel);
      tickerSplitPane.setLeftComponent(panel);
      contentPanel4.add(tickerSplitPane, BorderLayout.CENTER);
      tickerSplitPane.restoreDividerRatio();
    }
    else {
      // Takes the current left component before clearing it, so the same panel goes back into
      // contentPanel4.
      Component component = tickerSplitPane.getLeftComponent();
      tickerSplitPane.saveDividerRatio();
      tickerSplitPane.setLeftComponent(null);
      contentPanel4.remove(tickerSplitPane);
      contentPanel4.add(component, BorderLayout.CENTER);
    }
    contentPanel4.validate();
    tickerVisible = show;
    depthTableModel.setTickerActive(show);
  }

  // ACTIONS
  @Override
  public final void printPad() {
    // Prints only the depth table.
    printTable(depthTable);
  }
  
  /**
   * Builds the print header from the symbol and the type text, adding the view and grouping texts
   * only when their buttons are visible.
   */
  public final BorderPrintInfo getBorderPrintInfo() {
    String type = typeButton.getText();
    if(viewButton.isVisible()) {
      type += ", " + viewButton.getText();
    }
    if(groupingButton.isVisible()) {
      type += ", " + groupingButton.getText();
    }
    String[] labels = new String[]{languageManager.getCommonText("sym"), languageManager.getCommonText("filter")};
    String[] values = new String[]{depthTableModel.getSymbol(), type};
    BorderPrintInfo printInfo = new BorderPrintInfo();
    printInfo.setHeaderTitle(languageManager.getText("comp.mardep.title"));
    printInfo.addKeyValues(labels, values);
    return printInfo;
  }

  @Override
  public final void showProperties() {
    (new MarketDepthPropertiesDialog(this)).showRelativeTo(this);
  }

  @Override
  public final Command createCommand(ActionInfo actionInfo) {
    // Pad-specific actions come first; type actions are matched only against types the model
    // currently offers, and anything else goes to the superclass.
    if(ActionInfo.MARKETDEPTH_SHOW_TICKER == actionInfo) {
      return new Command() {
        public final void execute() {
          setTickerVisible(!tickerVisible);
          // Returns focus to the pad content after the toggle.
          focusContent();
        }
      };
    }
    if(ActionInfo.MARKETDEPTH_DEPTHMETER == actionInfo) {
      return new Command() {
        public final void execute() {
          depthMeter.setVisible(!depthMeter.isVisible());
        }
      };
    }
    if(ActionInfo.MARKETDEPTH_MIRROR_ROW == actionInfo) {
      return new Command() {
        public final void execute() {
          // Re-enables auto adjustment so the view re-centres or returns to the top under the new
          // layout.
          properties.centerMeter = !properties.centerMeter;
          autoAdjust = true;
          applyDisplaySettings();
        }
      };
    }
    // While centerMeter is set, this action gets no command here and falls through to the type
    // lookup and then the superclass.
    if(ActionInfo.MARKETDEPTH_MIRROR_COL == actionInfo && !properties.centerMeter) {
      return new Command() {
        public final void execute() {
          properties.showGrid = !properties.showGrid;
          autoAdjust = true;
          applyDisplaySettings();
        }
      };
    }

    // A hotkey for a type the model does not offer does nothing here.
    List types = depthTableModel.getAvailableTypes();
    if(types != null && types.size() > 0) {
      Iterator it = types.iterator();
      while(it.hasNext()) {
        final MarketDepthType type = (MarketDepthType)it.next();
        ActionInfo typeActionInfo = (ActionInfo)actionsByType.get(type);
        if(typeActionInfo != null && typeActionInfo.equals(actionInfo)) {
          return new Command() {
                public final void execute() {
                  typeButton.setValue(type, true);
                }
              };
        }
      }
    }

    return super.createCommand(actionInfo);
  }

  // SELECTION PREFS
  private void applyDepthSelection(int type, int view, int grouping) {
    // Column widths are saved before and restored after the change, so switching type, view or
    // grouping keeps the user's widths.
    depthTable.saveColumnWidths();
    depthTableModel.setViewSettings(type, view, grouping);
    depthTable.updateHeaderAlignments();
    depthTable.restoreColumnWidths();
  }

  private void applyCurrentSelection() {
    // A hidden view or grouping button is sent as -100 or -200.
    MarketDepthType type = (MarketDepthType)typeButton.getValue();
    if(type != null) {
      applyDepthSelection(type.getType(), 
          viewButton.isVisible() ? ((MarketDepthView)viewButton.getValue()).getType() : -100, 
          groupingButton.isVisible() ? ((MarketDepthGroupingType)groupingButton.getValue()).getType() : -200);
    }
  }

  // CONTROLS
  final void updateSubSelectors() {
    // Rebuilds the view and grouping buttons for the selected type, keeping the model's current
    // view and grouping when the type allows them.
    MarketDepthType mdType = (MarketDepthType)typeButton.getValue();
    // A missing type or code -1 hides and empties both sub-buttons.
    if(mdType == null || mdType.getType() == -1) {
      viewButton.setVisible(false);
      viewButton.initialize();

      groupingButton.setVisible(false);
      groupingButton.initialize();
      return;
    }

    if(mdType.hasViews()) {
      // add new views
      viewButton.initialize();
      viewButton.addAvailableValues(mdType.getViews());

      MarketDepthView view;
      int viewType = depthTableModel.getMarketDepthView();
      // With no view chosen in the model (-100) the type's first view is used.
      if(viewType == -100) {
        view = (MarketDepthView)mdType.getViews().get(0);
      }
      else {
        view = MarketDepthTypes.getView(viewType);
        // solve the case when the view is not valid for the new type
        if(!mdType.getViews().contains(view)) {
          view = (MarketDepthView)mdType.getViews().get(0);
        }
      }
      // Set with false, as every other sub-button update in this class does.
      viewButton.setValue(view, false);
      viewButton.setVisible(true);
    }
    else {
      // hide the view button
      viewButton.setVisible(false);
      viewButton.initialize();
    }

    // Grouping follows the same rules as views, with -200 as the no-grouping code.
    if(mdType.hasGroupingTypes()) {
      // add new grouping types
      groupingButton.initialize();
      groupingButton.addAvailableValues(mdType.getGroupingTypes());

      MarketDepthGroupingType groupType;
      int groupingType = depthTableModel.getMarketDepthGroupingType();
      if(groupingType == -200) {
        groupType = (MarketDepthGroupingType)mdType.getGroupingTypes().get(0);
      }
      else {
        groupType = MarketDepthTypes.getGroupingType(groupingType);
        // solve the case when the grouping is not valid for the new type
        if(!mdType.getGroupingTypes().contains(groupType)) {
          groupType = (MarketDepthGroupingType)mdType.getGroupingTypes().get(0);
        }
      }
      groupingButton.setValue(groupType, false);
      groupingButton.setVisible(true);
    }
    else {
      // hide the grouping button
      groupingButton.setVisible(false);
      groupingButton.initialize();
    }
  }

  /**
   * Used by code outside this class to read or override scroll-sync state.
   */
  public boolean isAutoAdjust() {
    return autoAdjust;
  }

  public void setAutoAdjust(boolean autoAdjust) {
    this.autoAdjust = autoAdjust;
  }
  /**
   * Builds the depth area's context menu on each right-click, so check marks and enabled states
   * reflect the current settings.
   */
  private JPopupMenu buildColumnMenu() {
    final MarketDepthPad pad = this;
    LCPopupMenu popupMenu = new LCPopupMenu();
    Command command = new Command() {
      public final void execute() {
        // Offers only the fields of the model's current field set, with the current fields
        // preselected.
        ColumnSelectionDialog dialog = new ColumnSelectionDialog(languageManager.getText("comp.mardep.colseltitle"),
              MarketDepthFieldSets.getFields(depthTableModel.getMarketDepthFieldSetId()), depthTableModel.getCurrentFields());
        Collection collection = dialog.showAndGetSelection(pad);
        // A null result is treated as cancel and changes nothing.
        if(collection != null) {
          depthTableModel.setCurrentFields(collection);
          depthTable.updateHeaderAlignments();
          validate();
        }
      }
    };
    popupMenu.addMenuItem(languageManager.getText("common.columns") + "...", null, -1, command);
    popupMenu.addSeparator();
    command = new Command() {
      public final void execute() {
        depthTable.fitColumnsToWidth();
      }
    };
    JMenuItem menuItem = popupMenu.addMenuItem(languageManager.getCommonText("bestfit"), null, -1, command);
    // Shows the same Ctrl+B shortcut that the key adapter handles.
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK));
    popupMenu.addActionCheckboxMenuItem(ActionInfo.MARKETDEPTH_DEPTHMETER, depthMeter.isVisible(), 
      createCommand(ActionInfo.MARKETDEPTH_DEPTHMETER));
    JMenuItem checkBoxMenuItem =
        popupMenu.addActionCheckboxMenuItem(ActionInfo.MARKETDEPTH_SHOW_TICKER, tickerVisible, 
            createCommand(ActionInfo.MARKETDEPTH_SHOW_TICKER));
    checkBoxMenuItem.setText(languageManager.getText("comp.mardep.ticker"));
    popupMenu.addActionCheckboxMenuItem(ActionInfo.MARKETDEPTH_MIRROR_ROW, properties.centerMeter, 
        createCommand(ActionInfo.MARKETDEPTH_MIRROR_ROW));
    checkBoxMenuItem = popupMenu.addActionCheckboxMenuItem(ActionInfo.MARKETDEPTH_MIRROR_COL, properties.showGrid, 
      createCommand(ActionInfo.MARKETDEPTH_MIRROR_COL));
    // Column mirroring is greyed out while centerMeter is set, matching createCommand, which
    // returns no mirror-column command then.
    checkBoxMenuItem.setEnabled(!properties.centerMeter);
    popupMenu.addSeparator();
    
    // The symbol submenu appears only when a symbol is loaded.
    String symbol = depthTableModel.getSymbol();
    if(!CommonUtils.isEmpty(symbol)) {
      popupMenu.populateSymbolMenu((Set)null, symbol, (ActiveField)null);
      popupMenu.addSeparator();
    }

    // The selected type, view and grouping are read once, so each item's check state compares
    // against one snapshot.
    List types = depthTableModel.getAvailableTypes();
    final int selectedType = depthTableModel.getMarketDepthType();
    final int selectedView = depthTableModel.getMarketDepthView();
    final int selectedGrouping = depthTableModel.getMarketDepthGroupingType();
    if(types != null && types.size() > 0) {
      Iterator it = types.iterator();
      while(it.hasNext()) {
        final MarketDepthType type = (MarketDepthType)it.next();
        // A type with views gets a submenu of views, and each view lists the type's grouping types
        // as radio items.
        if(type.hasViews()) {
          Icon icon = selectedType == type.getType() ? ResourceManager.menuCheckboxIcon : null;
          // The submenu shows the type's hotkey when it has a mapped action.
          JMenu menu = popupMenu.addSubmenu("mdtype" + type.getType(), type.getDisplayValue(), icon);
          ActionInfo menuActionInfo = (ActionInfo)actionsByType.get(type);
          if(menuActionInfo != null) {
            menu.setAccelerator(HotkeyManager.getInstance().getKeyStroke(menuActionInfo));
          }
          Iterator viewit = type.getViews().iterator();
          while(viewit.hasNext()) {
            final MarketDepthView actionView = (MarketDepthView)viewit.next();
            icon = selectedType == type.getType() && selectedView == actionView.getType() ? 
                ResourceManager.menuCheckboxIcon : null;
            JMenu submenu = LCPopupMenu.createInnerMenu(actionView.getDisplayValue(), icon);
            Iterator gtit = type.getGroupingTypes().iterator();
            while(gtit.hasNext()) {
              final MarketDepthGroupingType groupType = (MarketDepthGroupingType)gtit.next();
              // Sets all three buttons without firing them, applies the combination to the model,
              // then rebuilds the sub-buttons from the model.
              command = new Command() {
                public final void execute() {
                  typeButton.setValue(type, false);
                  viewButton.setValue(actionView, false);
                  groupingButton.setValue(groupType, false);
                  applyDepthSelection(type.getType(), actionView.getType(), groupType.getType());
                  updateSubSelectors();
                }
              };
              submenu.add(popupMenu.createRadioMenuItem(groupType.getLongDisplayValue(), null, -1, 
                  selectedType == type.getType() && selectedView == actionView.getType() && 
                  selectedGrouping == groupType.getType(), command));
            }

            menu.add(submenu);
          }
        }
        else {
          // A type without views uses its mapped action when there is one, so the menu shows the
          // same hotkey and command as createCommand.
          ActionInfo actionInfo = (ActionInfo)actionsByType.get(type);
          if(actionInfo != null) {
            popupMenu.addActionRadioMenuItem(actionInfo, selectedType == type.getType(), createCommand(actionInfo));
          }
          else {
            // Unmapped types are applied directly, with -100 and -200 meaning no view and no
            // grouping.
            command = new Command() {
              public final void execute() {
                typeButton.setValue(type, false);
                applyDepthSelection(type.getType(), -100, -200);
                updateSubSelectors();
              }
            };
            popupMenu.addRadioMenuItem(type.getDisplayValue(), null, -1, selectedType == type.getType(), command);
          }
        }
      }
      popupMenu.addSeparator();
    }
    // The print, defaults and display-properties entries end both popup menus.
    popupMenu.addPrintMenu(pad);
    popupMenu.addDefaultsMenu(pad);
    popupMenu.addSeparator();
    popupMenu.addDisplayPropsMenu(pad);
    return popupMenu;
  }

  /**
   * Builds the ticker's context menu: column choice, filter choice, hiding the ticker, and print,
   * defaults and display-properties entries.
   */
  private JPopupMenu buildTickerMenu() {
    final MarketDepthPad pad = this;
    LCPopupMenu popupMenu = new LCPopupMenu();
    Command command;
    command = new Command() {
      public final void execute() {
        MarketDepthField[] fields =
            depthTableModel.getTickerTableModel().getAllFieldsArray();
        ColumnSelectionDialog dialog =
            new ColumnSelectionDialog(languageManager.getText("comp.mardep.tickercolseltitle"),
                Arrays.asList(fields),
                depthTableModel.getTickerTableModel().getFields(),
                null);
        Collection<MarketDepthField> selection = dialog.showAndGetSelection(pad);
        
        // An empty selection is ignored, so the ticker always keeps at least one column.
        if(selection != null && selection.size() > 0) {
          depthTableModel.getTickerTableModel().setFields(selection);
          tickerTable.updateHeaderAligns();
          validate();
        }
      }
    };
    popupMenu.addMenuItem(languageManager.getText("comp.mardep.tickercols") + "...",
                          null,
                          -1,
                          command);
    popupMenu.addSeparator();
    // The current filter is read once when the menu is built; choosing the filter already in use
    // does nothing.
    final MarketDepthTableModel.TickerFilterInfo selectedTickerFilterInfo =
    depthTableModel.getTickerFilterInfo();
    for(final MarketDepthTableModel.TickerFilterInfo tickerFilterInfo : MarketDepthTableModel.tickerFilters) {
      command = new Command() {
        public final void execute() {
          if(!selectedTickerFilterInfo.equals(tickerFilterInfo)) {
            depthTableModel.setTickerFilter(tickerFilterInfo);
          }
        }
      };
      popupMenu.addCheckboxMenuItem(tickerFilterInfo.toString(), 
                                    null,
                                    -1,
                                    selectedTickerFilterInfo.equals(tickerFilterInfo),
                                    command);
    }
    popupMenu.addSeparator();
    // Only hides the ticker; the depth and message panels are unaffected.
    popupMenu.addMenuItem(languageManager.getText("comp.mardep.hideticker"),
                          null,
                          -1,
                          new Command() {
       public final void execute() {
        setTickerVisible(false);
      } 
    });
    popupMenu.addSeparator();
    popupMenu.addPrintMenu(pad);
    popupMenu.addDefaultsMenu(pad);
    popupMenu.addSeparator();
    popupMenu.addDisplayPropsItem(pad, new Command() {
      public final void execute() {
        // Registers "ticker" for the properties dialog before opening it, so the dialog can open
        // on the ticker's settings.
        GridPanel.registerCardTitle(MarketDepthPropertiesDialog.class, "ticker");
        showProperties();
      } 
    });
    return popupMenu;
  }
}
