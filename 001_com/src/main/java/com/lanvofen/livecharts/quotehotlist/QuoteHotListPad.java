/*
 * Builds a quote pad with a hot list above a tabbed area that holds detailed-quote and
 * time-and-sales tabs, and adds a market depth panel below in a vertical split when the pad option
 * and a depth permission allow it. A symbol set on the pad goes to every sub-panel. hibernate()
 * saves the current symbol and clears it, and activate() restores the saved symbol.
 * getProperties() and setProperties() persist the shared appearance in one QuoteHotListProperties
 * object, plus each panel's own settings under the prefixes "hl.", "ts.", "md." and "dq.".
 * setProperties() ends with applyAppearance(), which copies the settings into the tables.
 */
package com.lanvofen.livecharts.quotehotlist;

import com.lanvofen.jmaf.blackscholes.BlackScholesSettings;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.AdvancedTabbedPane;
import com.lanvofen.livecharts.common.ProportionalSplitPane;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteProperties;
import com.lanvofen.livecharts.marketdepth.MarketDepthProperties;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.timesales.LCTimeSalesProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

public class QuoteHotListPad extends LCPad {
   HotListPanel hotListPanel;
   private DetailedQuotePanel detailedQuotePanel;
   private TimeSalesPanel timeSalesPanel;
   private MarketDepthPanel marketDepthPanel;
   AdvancedTabbedPane tabbedPane;
   private QuoteHotListProperties quoteHotListProperties;
   /**
    * Current symbol as returned by getSymbol(); hibernate() sets it to null.
    */
   private String symbol;
   /**
    * Symbol to restore on activate(); seeded from the saved "symbol" property, so a restored pad
    * reloads its last symbol on first activation.
    */
   private String hibernatedSymbol;
   /**
    * Stays null unless market depth is shown; every use of it here checks for null first.
    */
   private ProportionalSplitPane splitPane;

   public QuoteHotListPad(LiveChartState state, LCSessionProperties padProperties) {
      super(state, Messages2.getString("comp.quotehotl.title"), padProperties);
      this.quoteHotListProperties = new QuoteHotListProperties();
      this.hibernatedSymbol = padProperties.getProperty("symbol");
      this.hotListPanel = new HotListPanel(this, this.quoteHotListProperties);
      this.detailedQuotePanel = new DetailedQuotePanel(this);
      this.timeSalesPanel = new TimeSalesPanel(this);
      this.tabbedPane = new AdvancedTabbedPane(-1, SwingConstants.HORIZONTAL);
      this.tabbedPane.setPageTooltipsVisible(false);
      this.tabbedPane.addTab(Messages2.getString("comp.quotehotl.dq.title"), this.detailedQuotePanel);
      this.tabbedPane.addTab(Messages2.getString("comp.quotehotl.ts.title"), this.timeSalesPanel);
      // Detailed quote is the default tab until a saved "activetab" value is applied in
      // setProperties().
      this.tabbedPane.setSelectedIndex(0);
      // Minimum height is the tab area's minimum plus twice the hot list's preferred height, for
      // example 60 + 2 * 25 = 110 px; preferred size returns the same value, so layouts size this
      // panel to its minimum.
      JPanel panel = new JPanel() {
         @Override
         public final Dimension getMinimumSize() {
            Dimension minimumSize = new Dimension(QuoteHotListPad.this.tabbedPane.getTabArea().getMinimumSize());
            if (QuoteHotListPad.this.hotListPanel != null) {
               minimumSize.height += 2 * QuoteHotListPad.this.hotListPanel.getPreferredSize().height;
            }

            return minimumSize;
         }

         @Override
         public final Dimension getPreferredSize() {
            return this.getMinimumSize();
         }
      };
      panel.setLayout(new BorderLayout(0, 0));
      panel.setOpaque(false);
      panel.add(this.hotListPanel, "North");
      panel.add(this.tabbedPane, "Center");
      // Market depth needs both the pad option and at least one depth-of-book permission.
      boolean showMarketDepth = this.getPadInfo().getProperties().getBoolean("hasmarketdepth", false);
      // Any single permission is enough, and a parameter that is not set counts as false.
      showMarketDepth = showMarketDepth && (this.state.getBooleanParameterOrDefault("PERMISSION_TOTAL_VIEW", false) || this.state.getBooleanParameterOrDefault("PERMISSION_LEVEL2", false) || this.state.getBooleanParameterOrDefault("PERMISSION_NYOB", false) || this.state.getBooleanParameterOrDefault("PERMISSION_ARCA", false) || this.state.getBooleanParameterOrDefault("PERMISSION_TSX_BOOK", false) || this.state.getBooleanParameterOrDefault("PERMISSION_CACOMBINED", false) || this.state.getBooleanParameterOrDefault("PERMISSION_ATSALPHA", false) || this.state.getBooleanParameterOrDefault("PERMISSION_ATSCA", false) || this.state.getBooleanParameterOrDefault("PERMISSION_ATSPURE", false) || this.state.getBooleanParameterOrDefault("PERMISSION_ATSOMEGA", false) || this.state.getBooleanParameterOrDefault("PERMISSION_PINK_SHEET", false));
      if (showMarketDepth) {
         this.marketDepthPanel = new MarketDepthPanel(this);
         // A zero minimum size lets the divider push the market depth panel down to nothing.
         this.marketDepthPanel.setMinimumSize(new Dimension(0, 0));
         this.splitPane = new ProportionalSplitPane(JSplitPane.VERTICAL_SPLIT);
         this.splitPane.setOpaque(true);
         this.splitPane.setBorder(BorderFactory.createEmptyBorder());
         this.splitPane.setTopComponent(panel);
         this.splitPane.setBottomComponent(this.marketDepthPanel);
         // Resize weight 0.4 gives the top part 40% of any extra height, so a 100 px growth adds
         // 40 px above and 60 px below.
         this.splitPane.setResizeWeight(0.4);
         this.splitPane.setDividerLocation(-1);
         this.add(this.splitPane, "Center");
      } else {
         this.add(panel, "Center");
      }

      this.addSelfDropTarget();
      this.addDropTarget(this.hotListPanel);
      this.addDropTarget(this.hotListPanel.getTable());
      this.addDropTarget(this.timeSalesPanel);
      this.addDropTarget(this.timeSalesPanel.getTable());
      // The market depth drop targets exist only when that panel was built.
      if (this.marketDepthPanel != null) {
         this.addDropTarget(this.marketDepthPanel);
         this.addDropTarget(this.marketDepthPanel.getTable());
      }

      // Properties are applied last because setProperties() and applyAppearance() push values into
      // every panel created above.
      this.setProperties(padProperties);
      this.hotListPanel.refreshDownloadState();
      this.addSelfDropTarget();
   }

   @Override
   public final void hibernate() {
      super.hibernate();
      // The symbol must be saved before setSymbol(null) clears it; otherwise activate() would have
      // nothing to restore.
      this.hibernatedSymbol = this.getSymbol();
      this.setSymbol(null);
      this.detailedQuotePanel.simplePanel.setSymbol(null); // detaches the quote data source
      // The hot list stops listening while hibernated; activate() turns it back on.
      this.hotListPanel.setActiveListener(false);
   }

   @Override
   public final boolean activate() {
      // If the base class refuses activation, nothing is reattached and false is returned.
      if (!super.activate()) {
         return false;
      } else {
         this.hotListPanel.setActiveListener(true);
         this.hotListPanel.loadActiveList(false);
         // hibernatedSymbol is not cleared here, so it keeps the last saved value until the next
         // hibernate() or setHibernatedSymbol().
         if (!CommonUtils.isEmpty((Object)this.hibernatedSymbol)) {
            this.setSymbol(this.hibernatedSymbol);
         }

         return true;
      }
   }

   @Override
   public final void dispose() {
      super.dispose();
      this.hotListPanel.dispose();
      this.detailedQuotePanel.simplePanel.disposePanel();
      // The provider may be null; it is disposed and unhooked only when present, and then the
      // reference and table model are cleared in both cases.
      if (this.timeSalesPanel.provider != null) {
         this.timeSalesPanel.provider.dispose();
         this.timeSalesPanel.provider.removeStatusListener(this.timeSalesPanel);
      }

      this.timeSalesPanel.provider = null;
      this.timeSalesPanel.tableModel.setTimeSalesModel(null);
   }

   @Override
   public LCSessionProperties getProperties() {
      LCSessionProperties padProperties;
      (padProperties = super.getProperties()).setFont("font", this.quoteHotListProperties.font);
      padProperties.setColor("bg", this.quoteHotListProperties.background);
      padProperties.setColor("fg", this.quoteHotListProperties.foreground);
      padProperties.setColor("errcol", this.quoteHotListProperties.errorColor);
      padProperties.setColor("selbg", this.quoteHotListProperties.selectionBackground);
      padProperties.setColor("selfg", this.quoteHotListProperties.selectionForeground);
      padProperties.setColor("gridcol", this.quoteHotListProperties.gridColor);
      padProperties.setInt("activetab", this.tabbedPane.getSelectedIndex());
      if (this.splitPane != null) {
         // "dividerloc" is written only when a split pane exists.
         padProperties.setInt("dividerloc", this.splitPane.getDividerLocation());
      }

      padProperties.setBoolean("toolbar", this.hotListPanel.isToolbarVisible());
      // Hot list settings are stored under "hl." so that setProperties() can recover them with
      // getSubProperties("hl.").
      padProperties.addAllWithPrefix(this.hotListPanel.getProperties(), "hl.");
      String selectedHotListValue;
      // "selected" is written only for a non-empty hot list value.
      if (!CommonUtils.isEmpty((Object)(selectedHotListValue = this.hotListPanel.getSelectedHotListValueAsString()))) {
         padProperties.setProperty("selected", selectedHotListValue);
      }

      padProperties.addAllWithPrefix(this.timeSalesPanel.getProperties(), "ts.");
      if (this.marketDepthPanel != null) {
         padProperties.addAllWithPrefix(this.marketDepthPanel.getProperties(), "md.");
      }

      padProperties.addAllWithPrefix(this.detailedQuotePanel.getProperties(), "dq.");
      String currentSymbol;
      // A non-empty current symbol wins; a hibernated pad falls back to its saved symbol, or ""
      // when that is null; otherwise "" is written. For example, a hibernated pad whose saved
      // symbol is "ABC" writes "ABC".
      if (!CommonUtils.isEmpty((Object)(currentSymbol = this.getSymbol()))) {
         padProperties.setProperty("symbol", currentSymbol);
      } else if (this.isHibernated()) {
         padProperties.setProperty("symbol", CommonUtils.stringOrDefault((Object)this.hibernatedSymbol, ""));
      } else {
         padProperties.setProperty("symbol", "");
      }

      return padProperties;
   }

   @Override
   public void setProperties(LCSessionProperties props) {
      super.setProperties(props);
      // Each key is applied only when present, so a partial property set leaves the other current
      // values unchanged.
      if (props.containsKey("font")) {
         this.quoteHotListProperties.font = props.getFont("font", this.quoteHotListProperties.font);
      }

      if (props.containsKey("bg")) {
         this.quoteHotListProperties.background = props.getColor("bg", this.quoteHotListProperties.background);
      }

      if (props.containsKey("fg")) {
         this.quoteHotListProperties.foreground = props.getColor("fg", this.quoteHotListProperties.foreground);
      }

      if (props.containsKey("errcol")) {
         this.quoteHotListProperties.errorColor = props.getColor("errcol", this.quoteHotListProperties.errorColor);
      }

      if (props.containsKey("selbg")) {
         this.quoteHotListProperties.selectionBackground = props.getColor("selbg", this.quoteHotListProperties.selectionBackground);
      }

      if (props.containsKey("selfg")) {
         this.quoteHotListProperties.selectionForeground = props.getColor("selfg", this.quoteHotListProperties.selectionForeground);
      }

      if (props.containsKey("gridcol")) {
         this.quoteHotListProperties.gridColor = props.getColor("gridcol", this.quoteHotListProperties.gridColor);
      }

      if (props.containsKey("activetab")) {
         int index = props.getInt("activetab", 0);
         this.tabbedPane.setSelectedIndex(index);
      }

      if (props.containsKey("dividerloc") && this.splitPane != null) {
         props.getInt("dividerloc", -1);
      }

      if (props.containsKey("toolbar")) {
         this.hotListPanel.setToolbarVisible(props.getBoolean("toolbar", true));
      }

      // Sub-properties are passed even when no "hl." keys exist.
      this.hotListPanel.setProperties(props.getSubProperties("hl."));
      if (props.containsKey("selected")) {
         this.hotListPanel.setInitialValue(props.getProperty("selected"));
      }

      // Each panel gets the shared appearance first and its own prefixed settings second, so the
      // panel-specific values are applied last.
      this.timeSalesPanel.setProperties(this.quoteHotListProperties);
      this.timeSalesPanel.setProperties(props.getSubProperties("ts."));
      if (this.marketDepthPanel != null) {
         this.marketDepthPanel.setProperties(this.quoteHotListProperties);
         this.marketDepthPanel.setProperties(props.getSubProperties("md."));
      }

      this.detailedQuotePanel.setProperties(this.quoteHotListProperties);
      this.detailedQuotePanel.setProperties(props.getSubProperties("dq."));
      // Appearance is applied once, after all values are in place, so the tables reflect the final
      // settings.
      this.applyAppearance();
   }

   @Override
   public Image getImage() {
      return ResourceManager.quotesPadImage;
   }

   public final boolean hasPropertiesDialog() {
      return true;
   }

   @Override
   public void setSymbol(String symbol) {
      // A banned pad ignores the call and keeps its previous symbol.
      if (!this.isBanned()) {
         this.symbol = symbol;
         super.setSymbol(symbol);
         this.timeSalesPanel.setSymbol(symbol);
         // The current filter's name is parsed as an integer index and re-applied for the new
         // symbol, so the name must be numeric text or parseInt throws NumberFormatException.
         this.timeSalesPanel.setFilterInfoByIndex(Integer.parseInt(this.timeSalesPanel.getCurrentFilterInfo().getName()));
         this.detailedQuotePanel.setSymbol(symbol);
         if (this.marketDepthPanel != null) {
            this.marketDepthPanel.setSymbol(symbol);
         }
      }

   }

   @Override
   public String getSymbol() {
      return this.symbol;
   }

   @Override
   protected void setHibernatedSymbol(String hibernatedSymbol) {
      this.hibernatedSymbol = hibernatedSymbol;
   }

   @Override
   public void onTimeZoneChange(LiveChartState state) {
      // Each sub-panel is refreshed so that its times follow the new zone from the state.
      this.hotListPanel.reloadForSymbol((String)null);
      this.detailedQuotePanel.simplePanel.onAction();
      this.timeSalesPanel.setTimeDisplayType(state.getTimeZone());
      if (this.marketDepthPanel != null) {
         this.marketDepthPanel.setTimeZone(state.getTimeZone());
      }

   }

   @Override
   public boolean isLinkable() {
      return true;
   }

   @Override
   public boolean isPrintable() {
      return false;
   }

   public final void applyAppearance() {
      // Each table takes its colours, grid and row height from its own panel's properties object,
      // not directly from the shared one.
      this.setBackground(this.quoteHotListProperties.background);
      this.tabbedPane.updateTheme();
      this.hotListPanel.applyColors();
      this.detailedQuotePanel.simplePanel.applyHeaderVisibility();
      this.timeSalesPanel.table.setRowHeight(GuiUtil.getRowHeight(this.timeSalesPanel.properties.font));
      // Cell spacing is 1 px in each direction whose grid lines are shown; for example, vertical
      // lines on and horizontal lines off give Dimension(1, 0).
      this.timeSalesPanel.table.setIntercellSpacing(new Dimension(this.timeSalesPanel.properties.showVerticalLines ? 1 : 0, this.timeSalesPanel.properties.showHorizontalLines ? 1 : 0));
      this.timeSalesPanel.table.setShowHorizontalLines(this.timeSalesPanel.properties.showHorizontalLines);
      this.timeSalesPanel.table.setShowVerticalLines(this.timeSalesPanel.properties.showVerticalLines);
      this.timeSalesPanel.table.setGridColor(this.timeSalesPanel.properties.gridColor);
      this.timeSalesPanel.table.setBackground(this.timeSalesPanel.properties.backgroundColor);
      this.timeSalesPanel.setBackground(this.timeSalesPanel.properties.backgroundColor);
      this.timeSalesPanel.validate();
      this.timeSalesPanel.table.getTableHeader().invalidate();
      if (this.marketDepthPanel != null) {
         this.marketDepthPanel.messageLabel.setForeground(this.marketDepthPanel.properties.foreground);
         this.marketDepthPanel.messageLabel.setBackground(this.marketDepthPanel.properties.background);
         this.marketDepthPanel.table.setRowHeight(GuiUtil.getRowHeight(this.marketDepthPanel.properties.font));
         // In market depth, horizontal lines follow showLevels and vertical lines follow
         // showTotals, and the cell spacing below uses the same mapping.
         this.marketDepthPanel.table.setShowHorizontalLines(this.marketDepthPanel.properties.showLevels);
         this.marketDepthPanel.table.setShowVerticalLines(this.marketDepthPanel.properties.showTotals);
         this.marketDepthPanel.table.setGridColor(this.marketDepthPanel.properties.dividerColor);
         this.marketDepthPanel.table.setIntercellSpacing(new Dimension(this.marketDepthPanel.properties.showTotals ? 1 : 0, this.marketDepthPanel.properties.showLevels ? 1 : 0));
         this.marketDepthPanel.table.setBackground(this.marketDepthPanel.properties.background);
         this.marketDepthPanel.setBackground(this.marketDepthPanel.properties.background);
         this.marketDepthPanel.tablePanel.setBackground(this.marketDepthPanel.properties.background);
         this.marketDepthPanel.validate();
         // For a standard JTable, a null event is handled as a full structure change, so columns
         // and rows are rebuilt before the repaint.
         this.marketDepthPanel.table.tableChanged(null);
         this.marketDepthPanel.repaint();
      }

   }

   public QuoteHotListProperties getQuoteHotListProperties() {
      return this.quoteHotListProperties;
   }

   public TimeSalesPanel getTimeSalesPanel() {
      return this.timeSalesPanel;
   }

   public LCTimeSalesProperties getTimeSalesProperties() {
      // Each of these getters returns null when its panel is absent; market depth is the one that
      // can be missing after construction.
      return this.timeSalesPanel != null ? this.timeSalesPanel.getTimeSalesProperties() : null;
   }

   public MarketDepthProperties getMarketDepthProperties() {
      return this.marketDepthPanel != null ? this.marketDepthPanel.getMarketDepthProperties() : null;
   }

   public DetailedQuoteProperties getDetailedQuoteProperties() {
      return this.detailedQuotePanel != null ? this.detailedQuotePanel.getDetailedQuoteProperties() : null;
   }

   @Override
   public final void showProperties() {
      (new QuoteHotListPropertiesDialog(this, 0)).showRelativeTo(this);
   }

   public BlackScholesSettings getBlackScholesSettings() {
      return this.detailedQuotePanel.getBlackScholesSettings();
   }
}
