/*
 * Shows a time-and-sales table for one symbol inside a quote hot-list panel, fed by a filtering
 * provider that wraps the provider returned by the session's time-and-sales facet. Changing the
 * symbol or the dynamic flag rebuilds that provider through refreshProvider. Changing the time
 * display type also rebuilds it when no provider exists. The new provider gets the shared filter
 * object and is handed to the table model. The panel registers as a status listener on each
 * provider, so status changes switch the table's downloading flag. Filter, long view, dynamic mode
 * and columns are driven from a popup menu, and the same settings are saved to and restored from
 * session properties.
 */
package com.lanvofen.livecharts.quotehotlist;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.timesales.FilteredTimeSalesProvider;
import com.lanvofen.jmaf.timesales.TimeSalesCommonFilter;
import com.lanvofen.jmaf.timesales.TimeSalesField;
import com.lanvofen.jmaf.timesales.TimeSalesFilterInfo;
import com.lanvofen.jmaf.timesales.TimeSalesProvider;
import com.lanvofen.jmaf.timesales.TimeSalesRequestData;
import com.lanvofen.jmaf.timesales.TimeSalesSession;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.dialogs.ColumnSelectionDialog;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.timesales.LCTimeSalesProperties;
import com.lanvofen.livecharts.timesales.TimeSalesTable;
import com.lanvofen.livecharts.timesales.TimeSalesTableModel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public final class TimeSalesPanel
  extends QuoteHotListPanel
  implements StatusListener
{
  /**
   * All filter infos in enum order. A position in this list is the index used by
   * setFilterInfoByIndex and by the popup's radio items.
   */
  private final List filterInfos = Arrays.asList(TimeSalesFilterInfo.values());
  /**
   * Fetched once in the constructor, and used by every provider rebuild.
   */
  private TimeSalesSession session;
  /**
   * Null until a non-empty symbol is set, and null again after the symbol is cleared. Methods that
   * touch it check for null first.
   */
  FilteredTimeSalesProvider provider;
  LCTimeSalesProperties properties;
  TimeSalesTable table;
  TimeSalesTableModel tableModel;
  private String symbol;
  private DateTime currentTime;
  private TimeSalesFilterInfo filterInfo = TimeSalesFilterInfo.ALL_FILTER_INFO;
  /**
   * One filter object is reused across provider rebuilds, so a tick-type filter set here carries
   * into each new wrapper built by refreshProvider.
   */
  private TimeSalesCommonFilter filter = new TimeSalesCommonFilter();
  /**
   * Applied to each new provider only when nonzero. A value of 0 leaves the provider's own limit
   * untouched.
   */
  private int ticsLimit = 1000;
  boolean dynamic = true;
  boolean longView = false;
  
  /**
   * Order matters here. Properties must exist before the model and table are built from them, and
   * the session must be fetched before any refreshProvider call. No provider is created yet; that
   * waits for setSymbol.
   */
  public TimeSalesPanel(QuoteHotListPad quoteHotListPad)
  {
    super(quoteHotListPad);
    
    this.properties = new LCTimeSalesProperties();
    
    // The same listener instance goes on the panel, the table and its header, so popup handling
    // behaves the same on all three.
    MouseListener localMouseListener = createMouseListener();
    addMouseListener(localMouseListener);
    
    this.session = ((TimeSalesSession)LiveChartState.getInstance().getSession().getFacet(TimeSalesSession.class));
    
    // zone offset plus daylight saving offset
    Calendar localCalendar = Calendar.getInstance();
    // Both offsets are in milliseconds. For example, a zone one hour ahead in summer time gives
    // 3600000 + 3600000 = 7200000.
    long l = localCalendar.get(Calendar.ZONE_OFFSET) + localCalendar.get(Calendar.DST_OFFSET);
    
    // milliseconds between 0001-01-01 and the Unix epoch, shifted to local time
    this.currentTime = new DateTime(System.currentTimeMillis() + 62135596800000L + l);
    
    this.tableModel = new TimeSalesTableModel(this.properties);
    this.table = new TimeSalesTable(this.tableModel, this.properties);
    
    this.table.getTableHeader().setResizingAllowed(true);
    this.table.getTableHeader().setReorderingAllowed(true);
    add(this.table, "Center");
    // The table is not inside a scroll pane, and a JTable only shows its header automatically
    // inside one, so the header is added to the North region by hand.
    add(this.table.getTableHeader(), "North");
    
    this.table.addMouseListener(localMouseListener);
    this.table.addMouseMotionListener(new MouseMotionAdapter()
    {
      @Override
      public final void mouseMoved(MouseEvent localMouseEvent)
      {
        // The hand cursor appears only over the last row, and only when the model reports that row
        // as the more-button row. Every other position resets to the default cursor.
        int i = TimeSalesPanel.this.table.rowAtPoint(localMouseEvent.getPoint());
        if ((i == TimeSalesPanel.this.tableModel.getRowCount() - 1) && (TimeSalesPanel.this.tableModel.isMoreButtonRow(i)))
        {
          TimeSalesPanel.this.setCursor(GuiUtil.handCursor);
        }
        else
        {
          TimeSalesPanel.this.setCursor(GuiUtil.defaultCursor);
        }
      }
    });
    this.table.getTableHeader().addMouseListener(localMouseListener);
    
    this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public final void valueChanged(ListSelectionEvent localListSelectionEvent)
      {
        // Runs on every selection change. The guards below make sure a request starts only when no
        // download is running and historical data is not yet complete, so repeated selection
        // events cause no repeat requests.
        int i = TimeSalesPanel.this.tableModel.getRowCount() - 1;
        if ((TimeSalesPanel.this.table.getSelectedRow() == i) && (TimeSalesPanel.this.tableModel.isMoreButtonRow(i)))
        {
          TimeSalesPanel localTimeSalesPanel = TimeSalesPanel.this;
          if ((!localTimeSalesPanel.table.isDownloading()) && (!localTimeSalesPanel.provider.isHistoricalDataComplete()))
          {
            // The flag is set before clearData, so a further selection event arriving meanwhile is
            // stopped by the isDownloading check.
            localTimeSalesPanel.table.setDownloading(true);
            localTimeSalesPanel.provider.clearData();
          }
        }
      }
    });
  }
  
  @Override
  protected final MouseListener createMouseListener()
  {
    // Extends the shared adapter only to reset the cursor on exit, so the hand cursor set by
    // mouseMoved does not stay after the pointer leaves.
    return new QuoteHotListPanel.MyMouseAdapter()
    {
      @Override
      public final void mouseExited(MouseEvent localMouseEvent)
      {
        TimeSalesPanel.this.setCursor(GuiUtil.defaultCursor);
      }
    };
  }
  
  /**
   * A null or empty symbol tears down the current provider and gives the model null. Otherwise it
   * builds request data from the symbol, the display time type and the dynamic flag, asks the
   * session for a provider, and swaps in a new filtering wrapper.
   */
  private void refreshProvider()
  {
    if ((this.symbol == null) || ("".equals(this.symbol)))
    {
      if (this.provider != null)
      {
        this.provider.dispose();
        this.provider.removeStatusListener(this);
      }
      this.provider = null;
      this.tableModel.setTimeSalesModel(null);
      return;
    }
    TimeSalesRequestData localTimeSalesRequestData = new TimeSalesRequestData(this.symbol);
    // Passes null and -1 bounds as the time range, the same for every request built here.
    localTimeSalesRequestData.setTimeRange(null, -1L, -1L);
    
    localTimeSalesRequestData.setDisplayTimeType(this.properties.displayTimeType);
    localTimeSalesRequestData.setDynamic(this.dynamic);
    
    TimeSalesProvider localTimeSalesProvider = this.session.getTimeSalesFor(localTimeSalesRequestData);
    // The old wrapper is always unhooked, and disposed only when the session returns a different
    // underlying provider. A new filtering wrapper is built either way, using the shared filter
    // object.
    if (this.provider != null)
    {
      if (this.provider.getWrappedModel() != localTimeSalesProvider)
        this.provider.dispose();
      this.provider.removeStatusListener(this);
    }
    // The wrapper takes the current long view setting and, when nonzero, the tick limit, before
    // the model starts using it.
    this.provider = new FilteredTimeSalesProvider(localTimeSalesProvider, this.filter);
    this.provider.setLongView(this.longView);
    if (this.ticsLimit != 0) {
      this.provider.setTotalTicsLimit(this.ticsLimit);
    }
    this.tableModel.setTimeSalesModel(this.provider);
    
    // The listener is attached last, after the model already holds this provider.
    this.provider.addStatusListener(this);
  }
  
  /**
   * An index outside the list is silently ignored, and choosing the filter already in use does
   * nothing. Otherwise the tick-type filter on the shared filter object is updated, reapplied to
   * any live provider, and the table is told to reread all rows. With no provider, the change is
   * only stored and takes effect on the next rebuild.
   */
  public final void setFilterInfoByIndex(int paramInt)
  {
    TimeSalesFilterInfo localTimeSalesFilterInfo;
    if ((this.filterInfos != null) && (paramInt >= 0) && (paramInt < this.filterInfos.size())) {
      if (((localTimeSalesFilterInfo = (TimeSalesFilterInfo)this.filterInfos.get(paramInt)) != this.filterInfo))
      {
        this.filterInfo = localTimeSalesFilterInfo;
        this.filter.setTickTypeFilter(this.filterInfo.getFilter());
        if (this.provider != null)
        {
          this.provider.setFilter(this.filter);
          this.tableModel.fireTableDataChanged();
        }
      }
    }
  }
  
  /**
   * With a live provider, the new type is pushed in place. Without one, refreshProvider runs: it
   * clears again when there is no symbol, or builds a provider that uses the new type.
   */
  public final void setTimeDisplayType(int paramInt)
  {
    if ((this.properties != null) && (this.properties.displayTimeType != paramInt))
    {
      this.properties.displayTimeType = paramInt;
      if (this.provider != null) {
        this.provider.setTimeDisplayType(this.properties.displayTimeType);
      } else {
        refreshProvider();
      }
    }
  }
  
  public final String getSymbol()
  {
    return this.symbol;
  }
  
  /**
   * Trims and upper-cases the symbol, so " msft " becomes "MSFT". Null stays null, which
   * refreshProvider treats like an empty symbol. It also resets currentTime to the start of today,
   * and it always rebuilds the provider, even for the same symbol.
   */
  public final void setSymbol(String paramString)
  {
    if (paramString != null) {
      paramString = paramString.trim().toUpperCase();
    }
    this.symbol = paramString;
    
    this.currentTime = DateTime.getCurrentTime();
    this.currentTime.truncateToDay();
    refreshProvider();
  }
  
  public final boolean isDynamic()
  {
    return this.dynamic;
  }
  
  /**
   * The dynamic flag is part of the request data, so a change needs a full provider rebuild. An
   * unchanged value returns early.
   */
  public final void setDynamic(boolean paramBoolean)
  {
    if (this.dynamic == paramBoolean) {
      return;
    }
    this.dynamic = paramBoolean;
    refreshProvider();
  }
  
  public final boolean isLongView()
  {
    return this.longView;
  }
  
  /**
   * Updated in place without a rebuild. The table is updated even when no provider exists, so the
   * view stays consistent once one is created.
   */
  public final void setLongView(boolean paramBoolean)
  {
    if (this.longView != paramBoolean)
    {
      this.longView = paramBoolean;
      if (this.provider != null) {
        this.provider.setLongView(paramBoolean);
      }
      this.table.setLongView(paramBoolean);
    }
  }
  
  public final TimeSalesFilterInfo getCurrentFilterInfo()
  {
    return this.filterInfo;
  }
  
  /**
   * Menu order is: columns item, separator, symbol submenu (only with a symbol), long view and
   * dynamic checkboxes, refresh (only when not dynamic), separator, one radio item per filter,
   * then a closing separator.
   */
  @Override
  protected final void populatePopupMenu(LCPopupMenu paramLCPopupMenu, MouseEvent paramMouseEvent)
  {
    paramLCPopupMenu.addMenuItem(languageManager.getString("common.columns").concat("..."), null, -1, new Command()
    {
      public final void execute()
      {
        // The dialog offers the basic fields as choices, with the model's current active fields
        // preselected.
        TimeSalesField[] arrayOfTimeSalesField1 = TimeSalesTableModel.basicFields;
        TimeSalesPanel localTimeSalesPanel = TimeSalesPanel.this;
        TimeSalesTableModel localTimeSalesTableModel = (TimeSalesTableModel)localTimeSalesPanel.table.getModel();
        TimeSalesField[] arrayOfTimeSalesField2 = localTimeSalesTableModel.getActiveFields();
        
        Collection localCollection = new ColumnSelectionDialog(QuoteHotListPanel.languageManager.getString("comp.timesales.columnselection"), Arrays.asList(arrayOfTimeSalesField1), Arrays.asList(arrayOfTimeSalesField2)).showAndGetSelection(TimeSalesPanel.this);
        // A null result leaves the columns unchanged.
        if (localCollection != null)
        {
          localTimeSalesPanel = TimeSalesPanel.this;
          ListSelectionModel localListSelectionModel = localTimeSalesPanel.table.getSelectionModel();
          // The selected row is captured before the columns change and reapplied afterward. It is
          // not reapplied when nothing was selected, or when the selection was the last row, which
          // would otherwise re-trigger the last-row selection handling.
          int i = localListSelectionModel.getMinSelectionIndex();
          localTimeSalesTableModel.setActiveFields((TimeSalesField[])localCollection.toArray(new TimeSalesField[localCollection.size()]));
          TimeSalesPanel.this.table.updateAligns();
          if ((i != -1) && (i != localTimeSalesTableModel.getRowCount() - 1)) {
            localListSelectionModel.setSelectionInterval(i, i);
          }
        }
      }
    });
    paramLCPopupMenu.addSeparator();
    
    String str = getSymbol();
    // The symbol submenu is added only for a non-empty symbol.
    if (!CommonUtils.isEmpty((Object)str))
    {
      paramLCPopupMenu.addSeparator();
      paramLCPopupMenu.populateSymbolMenu((Set)null, str, (ActiveField)null);
    }
    paramLCPopupMenu.addCheckboxMenuItem(languageManager.getString("comp.timesales.longview"), null, -1, this.longView, new Command()
    {
      public final void execute()
      {
        TimeSalesPanel.this.setLongView(!TimeSalesPanel.this.longView);
      }
    });
    paramLCPopupMenu.addCheckboxMenuItem(languageManager.getCommonString("dynamic"), null, -1, this.dynamic, new Command()
    {
      public final void execute()
      {
        TimeSalesPanel.this.setDynamic(!TimeSalesPanel.this.dynamic);
      }
    });
    // A manual refresh is offered only in non-dynamic mode. It restarts requests on the current
    // provider, if there is one.
    if (!this.dynamic) {
      paramLCPopupMenu.addMenuItem(languageManager.getCommonString("refresh"), null, -1, new Command()
      {
        public final void execute()
        {
          if (TimeSalesPanel.this.provider != null) {
            TimeSalesPanel.this.provider.startRequests();
          }
        }
      });
    }
    paramLCPopupMenu.addSeparator();
    
    for (int i = 0; i < this.filterInfos.size(); i++)
    {
      // A final copy of the loop index, so each anonymous command captures its own position in
      // filterInfos.
      final int j = i;
      TimeSalesFilterInfo localTimeSalesFilterInfo = (TimeSalesFilterInfo)this.filterInfos.get(j);
      // The radio item is checked by identity comparison with the current filter info.
      paramLCPopupMenu.addRadioMenuItem(localTimeSalesFilterInfo.toString(), null, -1, localTimeSalesFilterInfo == this.filterInfo, new Command()
      {
        public final void execute()
        {
          TimeSalesPanel.this.setFilterInfoByIndex(j);
        }
      });
    }
    paramLCPopupMenu.addSeparator();
  }
  
  @Override
  protected final int getPopUpTabIndex()
  {
    return 3;
  }
  
  public final LCTimeSalesProperties getTimeSalesProperties()
  {
    return this.properties;
  }
  
  /**
   * Builds a fresh property set on each call, using the same keys that setProperties reads back.
   * The filter is saved by name, or as "0" when none is set.
   */
  @Override
  public final LCSessionProperties getProperties()
  {
    LCSessionProperties localLCSessionProperties = new LCSessionProperties();
    localLCSessionProperties.setBoolean("showhorgrid", this.properties.showHorizontalLines);
    localLCSessionProperties.setBoolean("showvergrid", this.properties.showVerticalLines);
    localLCSessionProperties.setColor("tradebg", this.properties.blockTradeColor);
    localLCSessionProperties.setColor("bidbg", this.properties.ivoryColor);
    localLCSessionProperties.setColor("askbg", this.properties.evenRowColor);
    localLCSessionProperties.setInt("timedisptype", this.properties.displayTimeType);
    localLCSessionProperties.setBoolean("dynamic", isDynamic());
    localLCSessionProperties.setProperty("filter", this.filterInfo == null ? "0" : this.filterInfo.getName());
    localLCSessionProperties.setProperty("columnnames", this.table.getShortFields());
    localLCSessionProperties.setProperty("longcolumnnames", this.table.getLongFields());
    localLCSessionProperties.setColor("bidfgr", this.properties.altSellColor);
    localLCSessionProperties.setColor("bidbgr", this.properties.altBuyColor);
    localLCSessionProperties.setColor("askfgr", this.properties.downColor);
    localLCSessionProperties.setColor("askbgr", this.properties.upColor);
    
    localLCSessionProperties.setColor("tradeaboveaskfg", this.properties.sellColor);
    localLCSessionProperties.setColor("tradeaboveaskbg", this.properties.highlightColor);
    
    localLCSessionProperties.setColor("tradeataskfg", this.properties.brightRedColor);
    localLCSessionProperties.setColor("tradeataskbg", this.properties.labelColor);
    
    localLCSessionProperties.setColor("tradeinsidefg", this.properties.grayColor);
    localLCSessionProperties.setColor("tradeinsidebg", this.properties.alternateRowColor);
    
    localLCSessionProperties.setColor("tradeatbidfg", this.properties.bidColor);
    localLCSessionProperties.setColor("tradeatbidbg", this.properties.headerBackground);
    
    localLCSessionProperties.setColor("tradebelowbidfg", this.properties.askColor);
    localLCSessionProperties.setColor("tradebelowbidbg", this.properties.gridBackground);
    
    localLCSessionProperties.setBoolean("highlighthl", this.properties.autoScroll);
    localLCSessionProperties.setColor("highcol", this.properties.positiveColor);
    localLCSessionProperties.setColor("lowcol", this.properties.negativeColor);
    localLCSessionProperties.setBoolean("showfullprec", this.properties.showSizeColumn);
    localLCSessionProperties.setBoolean("showfullpriceprec", this.properties.showPriceColumn);
    localLCSessionProperties.setProperty("dateformat", this.properties.dateFormatPattern);
    localLCSessionProperties.setProperty("timeformat", this.properties.timeFormatPattern);
    localLCSessionProperties.setInt("trend", this.properties.rowPadding);
    localLCSessionProperties.setBoolean("longview", isLongView());
    localLCSessionProperties.setBoolean("shorttypenames", this.properties.condensed);
    
    StringBuffer localStringBuffer = new StringBuffer();
    // Joins the column widths with a trailing comma. For example, widths 80 and 60 become
    // "80,60,".
    Iterator localIterator = this.table.getColumnWidths().iterator();
    while (localIterator.hasNext())
    {
      Integer localInteger = (Integer)localIterator.next();
      localStringBuffer.append(localInteger.intValue()).append(',');
    }
    localLCSessionProperties.setObject("columnwidths", localStringBuffer);
    
    return localLCSessionProperties;
  }
  
  /**
   * Copies the font and colors from the hot-list properties into the time-sales properties.
   * Nothing is repainted or rebuilt here.
   */
  @Override
  public final void setProperties(QuoteHotListProperties paramQuoteHotListProperties)
  {
    this.properties.font = paramQuoteHotListProperties.font;
    this.properties.backgroundColor = paramQuoteHotListProperties.background;
    this.properties.foregroundColor = paramQuoteHotListProperties.foreground;
    this.properties.borderColor = paramQuoteHotListProperties.selectionBackground;
    this.properties.selectionBackground = paramQuoteHotListProperties.selectionForeground;
    this.properties.gridColor = paramQuoteHotListProperties.gridColor;
  }
  
  /**
   * Each key is applied only when present, so a partial property set leaves all other settings as
   * they are. Dynamic, filter and long view go through their setters, so the provider and table
   * follow the new values.
   */
  @Override
  public final void setProperties(LCSessionProperties paramLCSessionProperties)
  {
    if (paramLCSessionProperties.containsKey("showhorgrid")) {
      this.properties.showHorizontalLines = paramLCSessionProperties.getBoolean("showhorgrid", this.properties.showHorizontalLines);
    }
    if (paramLCSessionProperties.containsKey("showvergrid")) {
      this.properties.showVerticalLines = paramLCSessionProperties.getBoolean("showvergrid", this.properties.showVerticalLines);
    }
    if (paramLCSessionProperties.containsKey("tradebg")) {
      this.properties.blockTradeColor = paramLCSessionProperties.getColor("tradebg", this.properties.blockTradeColor);
    }
    if (paramLCSessionProperties.containsKey("bidbg")) {
      this.properties.ivoryColor = paramLCSessionProperties.getColor("bidbg", this.properties.ivoryColor);
    }
    if (paramLCSessionProperties.containsKey("askbg")) {
      this.properties.evenRowColor = paramLCSessionProperties.getColor("askbg", this.properties.evenRowColor);
    }
    if (paramLCSessionProperties.containsKey("timedisptype")) {
      this.properties.displayTimeType = paramLCSessionProperties.getInt("timedisptype", this.properties.displayTimeType);
    }
    if (paramLCSessionProperties.containsKey("columnnames")) {
      this.table.setShortFields(paramLCSessionProperties.getProperty("columnnames"));
    }
    if (paramLCSessionProperties.containsKey("longcolumnnames")) {
      this.table.setLongFields(paramLCSessionProperties.getProperty("longcolumnnames"));
    }
    if ((paramLCSessionProperties.containsKey("dynamic")) && 
      (paramLCSessionProperties.getBoolean("dynamic", true) != this.dynamic)) {
      setDynamic(paramLCSessionProperties.getBoolean("dynamic", true));
    }
    // When the stored string differs from the current filter's name, the value is read as an
    // integer (default 0) and passed to setFilterInfoByIndex, which ignores out-of-range indexes.
    if ((paramLCSessionProperties.containsKey("filter")) && 
      (!paramLCSessionProperties.getProperty("filter", "0").equals(this.filterInfo.getName()))) {
      setFilterInfoByIndex(paramLCSessionProperties.getInt("filter", 0));
    }
    if (paramLCSessionProperties.containsKey("bidfgr")) {
      this.properties.altSellColor = paramLCSessionProperties.getColor("bidfgr", this.properties.altSellColor);
    }
    if (paramLCSessionProperties.containsKey("bidbgr")) {
      this.properties.altBuyColor = paramLCSessionProperties.getColor("bidbgr", this.properties.altBuyColor);
    }
    if (paramLCSessionProperties.containsKey("askfgr")) {
      this.properties.downColor = paramLCSessionProperties.getColor("askfgr", this.properties.downColor);
    }
    if (paramLCSessionProperties.containsKey("askbgr")) {
      this.properties.upColor = paramLCSessionProperties.getColor("askbgr", this.properties.upColor);
    }
    if (paramLCSessionProperties.containsKey("tradeaboveaskfg")) {
      this.properties.sellColor = paramLCSessionProperties.getColor("tradeaboveaskfg", this.properties.sellColor);
    }
    if (paramLCSessionProperties.containsKey("tradeaboveaskbg")) {
      this.properties.highlightColor = paramLCSessionProperties.getColor("tradeaboveaskbg", this.properties.highlightColor);
    }
    if (paramLCSessionProperties.containsKey("tradeataskfg")) {
      this.properties.brightRedColor = paramLCSessionProperties.getColor("tradeataskfg", this.properties.brightRedColor);
    }
    if (paramLCSessionProperties.containsKey("tradeataskbg")) {
      this.properties.labelColor = paramLCSessionProperties.getColor("tradeataskbg", this.properties.labelColor);
    }
    if (paramLCSessionProperties.containsKey("tradeinsidefg")) {
      this.properties.grayColor = paramLCSessionProperties.getColor("tradeinsidefg", this.properties.grayColor);
    }
    if (paramLCSessionProperties.containsKey("tradeinsidebg")) {
      this.properties.alternateRowColor = paramLCSessionProperties.getColor("tradeinsidebg", this.properties.alternateRowColor);
    }
    if (paramLCSessionProperties.containsKey("tradeatbidfg")) {
      this.properties.bidColor = paramLCSessionProperties.getColor("tradeatbidfg", this.properties.bidColor);
    }
    if (paramLCSessionProperties.containsKey("tradeatbidbg")) {
      this.properties.headerBackground = paramLCSessionProperties.getColor("tradeatbidbg", this.properties.headerBackground);
    }
    if (paramLCSessionProperties.containsKey("tradebelowbidfg")) {
      this.properties.askColor = paramLCSessionProperties.getColor("tradebelowbidfg", this.properties.askColor);
    }
    if (paramLCSessionProperties.containsKey("tradebelowbidbg")) {
      this.properties.gridBackground = paramLCSessionProperties.getColor("tradebelowbidbg", this.properties.gridBackground);
    }
    if (paramLCSessionProperties.containsKey("highlighthl")) {
      this.properties.autoScroll = paramLCSessionProperties.getBoolean("highlighthl", this.properties.autoScroll);
    }
    if (paramLCSessionProperties.containsKey("highcol")) {
      this.properties.positiveColor = paramLCSessionProperties.getColor("highcol", this.properties.positiveColor);
    }
    if (paramLCSessionProperties.containsKey("lowcol")) {
      this.properties.negativeColor = paramLCSessionProperties.getColor("lowcol", this.properties.negativeColor);
    }
    if (paramLCSessionProperties.containsKey("showfullprec")) {
      this.properties.showSizeColumn = paramLCSessionProperties.getBoolean("showfullprec", this.properties.showSizeColumn);
    }
    if (paramLCSessionProperties.containsKey("showfullpriceprec")) {
      this.properties.showPriceColumn = paramLCSessionProperties.getBoolean("showfullpriceprec", this.properties.showPriceColumn);
    }
    // The cached date-time format is cleared whenever either pattern key is present, so it no
    // longer reflects the old patterns.
    if ((paramLCSessionProperties.containsKey("dateformat")) || (paramLCSessionProperties.containsKey("timeformat")))
    {
      if (paramLCSessionProperties.containsKey("dateformat")) {
        this.properties.dateFormatPattern = paramLCSessionProperties.getProperty("dateformat", this.properties.dateFormatPattern);
      }
      if (paramLCSessionProperties.containsKey("timeformat")) {
        this.properties.timeFormatPattern = paramLCSessionProperties.getProperty("timeformat", this.properties.timeFormatPattern);
      }
      this.properties.dateTimeFormat = null;
    }
    if (paramLCSessionProperties.containsKey("trend")) {
      this.properties.rowPadding = paramLCSessionProperties.getInt("trend", this.properties.rowPadding);
    }
    if (paramLCSessionProperties.containsKey("longview")) {
      setLongView(paramLCSessionProperties.getBoolean("longview", false));
    }
    if (paramLCSessionProperties.containsKey("shorttypenames")) {
      this.properties.condensed = paramLCSessionProperties.getBoolean("shorttypenames", false);
    }
    // Widths apply only to the first min(stored count, column count) columns. Entries that do not
    // convert to a positive int are skipped, since toInt defaults to -1. For example, "80,abc,0"
    // on three columns sets only column 0 to 80. Both the actual and preferred width are set.
    if (paramLCSessionProperties.containsKey("columnwidths"))
    {
      String[] arrayOfString = CommonUtils.splitByComma(paramLCSessionProperties.getProperty("columnwidths"));
      TableColumnModel localTableColumnModel = this.table.getColumnModel();
      for (int i = 0; i < Math.min(arrayOfString.length, this.table.getColumnCount()); i++)
      {
        int j = CommonUtils.toInt((Object)arrayOfString[i], -1);
        if (j > 0)
        {
          localTableColumnModel.getColumn(i).setWidth(j);
          localTableColumnModel.getColumn(i).setPreferredWidth(j);
        }
      }
    }
  }
  
  /**
   * Status set and cleared events are ignored. Only status changes matter to this panel.
   */
  public final void onStatusSet(StatusSource paramStatusSource, int paramInt) {}
  
  public final void onStatusCleared(StatusSource paramStatusSource, int paramInt) {}
  
  /**
   * Only the new status value is used. A value of 1 turns the table's downloading flag on, and any
   * other value turns it off.
   */
  public final void onStatusChanged(StatusSource paramStatusSource, int paramInt1, int paramInt2)
  {
    this.table.setDownloading(paramInt2 == 1);
  }
  
  @Override
  public final JTable getTable()
  {
    return this.table;
  }
}
