/*
 * Adapts a market depth provider's bid and ask entries into a Swing table, and keeps a second
 * table of recent quotes and trades. A symbol is resolved through an active record's exchange
 * field into allowed depth types. resolveMapperTypes corrects the type, view and grouping, and
 * updateProvider then opens the matching provider from the session. Each entry event rebuilds
 * level indices, level size totals and the cell width cache in refreshLevels, then notifies model
 * listeners and fires a data change. Columns come from a field set chosen by type and grouping,
 * laid out side by side or, in centered mode, with asks stacked above bids.
 */
package com.lanvofen.livecharts.marketdepth;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.marketdepth.MarketDepthData;
import com.lanvofen.jmaf.marketdepth.MarketDepthField;
import com.lanvofen.jmaf.marketdepth.MarketDepthFieldSets;
import com.lanvofen.jmaf.marketdepth.MarketDepthFields;
import com.lanvofen.jmaf.marketdepth.MarketDepthGroupingType;
import com.lanvofen.jmaf.marketdepth.MarketDepthListener;
import com.lanvofen.jmaf.marketdepth.MarketDepthMBBProvider;
import com.lanvofen.jmaf.marketdepth.MarketDepthMapper;
import com.lanvofen.jmaf.marketdepth.MarketDepthProvider;
import com.lanvofen.jmaf.marketdepth.MarketDepthSession;
import com.lanvofen.jmaf.marketdepth.MarketDepthType;
import com.lanvofen.jmaf.marketdepth.MarketDepthTypes;
import com.lanvofen.jmaf.marketdepth.MarketDepthView;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.BrokerUtils;
import com.lanvofen.util.Pair;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public final class MarketDepthTableModel extends AbstractTableModel implements StatusListener, MarketDepthListener, ActiveRecordListener {
   static final LanguageManager languageManager = LanguageManager.getInstance();
   /**
    * Filters for the ticker. Each string lists the record type letters addRecord admits: 'a' for
    * asks, 'b' for bids and 't' for trades, matching the chars TickerRecord stores. The first,
    * with all three letters, is the default.
    */
   public static final TickerFilterInfo[] tickerFilters = new TickerFilterInfo[]{new TickerFilterInfo("abt", "comp.timesales.nofilt"), new TickerFilterInfo("t", "comp.timesales.tradonly"), new TickerFilterInfo("ab", "comp.timesales.bidandasks"), new TickerFilterInfo("b", "comp.timesales.bidsonly"), new TickerFilterInfo("a", "comp.timesales.askonly")};
   /**
    * One expanded field array per field set id from getMarketDepthFieldSetId. In centered mode
    * each array holds both halves, and ask rows read the second half.
    */
   private MarketDepthField[][] fieldSets;
   MarketDepthProperties properties;
   private LiveChartState chartState;
   private String symbol;
   /**
    * Starts at -1, which getMarketDepthFieldSetId maps to no field set, so the table has no
    * columns until a type is set. The view and grouping start at -100 and -200, the same values
    * resolveMapperTypes restores when a type has no views or groupings.
    */
   private int marketDepthType;
   private int marketDepthView;
   private int groupingType;
   private MarketDepthSession session;
   private MarketDepthProvider provider;
   private Collection listeners;
   private String mapperSymbol;
   private ActiveRecord activeRecord;
   private List mapperTypes;
   /**
    * Level index per provider entry, from mapLevels, in provider order. It is null until
    * refreshLevels runs, or after it runs with no provider.
    */
   private int[] bidLevels;
   private int[] askLevels;
   /**
    * Measured cell widths by view row and column; reallocated whenever the row or column count
    * changes.
    */
   private int[][] cellWidths;
   private int cachedRowCount;
   private int cachedColumnCount;
   /**
    * Largest single entry size on each side and overall, never below 1.
    */
   private int maxBidSize;
   private int maxAskSize;
   private int maxSize;
   /**
    * Total size per price level, one slot per configured level background.
    */
   private int[] bidLevelSizes;
   private int[] askLevelSizes;
   private MarketDepthTableModel.TickerTableModel tickerTableModel;
   /**
    * When false, trade and quote events add nothing to the ticker.
    */
   private boolean tickerEnabled;
   private MarketDepthTableModel.TickerFilterInfo tickerFilter;

   /**
    * The field set slots are filled at once by resetDefaultFields. The provider is created only
    * later, through setSymbol and the type resolution that follows it.
    */
   public MarketDepthTableModel(LiveChartState chartState, MarketDepthProperties properties) {
      this.fieldSets = new MarketDepthField[MarketDepthFieldSets.maxFieldSet][0];
      this.marketDepthType = -1;
      this.marketDepthView = -100;
      this.groupingType = -200;
      this.listeners = new ArrayList();
      this.bidLevels = null;
      this.askLevels = null;
      this.cellWidths = new int[0][0];
      this.cachedRowCount = 0;
      this.cachedColumnCount = 0;
      this.maxBidSize = 1;
      this.maxAskSize = 1;
      this.maxSize = 1;
      this.bidLevelSizes = null;
      this.askLevelSizes = null;
      this.tickerTableModel = new MarketDepthTableModel.TickerTableModel();
      this.tickerEnabled = false;
      this.tickerFilter = tickerFilters[0];
      this.chartState = chartState;
      this.properties = properties;
      // The depth session is taken once here and reused by every updateProvider call.
      this.session = (MarketDepthSession)chartState.getSession().getFacet(MarketDepthSession.class);
      this.resetDefaultFields();
   }

   /**
    * Maps the current depth type to a field set slot, returning -1 for unset or unlisted types.
    * Types 2 and 5 to 10 share slot 2, except with grouping 202, which uses slot 5; type 11 uses
    * slot 6. For example, type 7 with grouping -200 gives 2, and with 202 gives 5.
    */
   public final int getMarketDepthFieldSetId() {
      byte id = -1;
      switch(this.marketDepthType) {
      case 0:
         id = 0;
         break;
      case 1:
         id = 1;
         break;
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
         if(this.groupingType == 202) {
            id = 5;
         } else {
            id = 2;
         }
         break;
      case 3:
         id = 3;
         break;
      case 4:
         id = 4;
         break;
      case 11:
         id = 6;
      }

      return id;
   }

   /**
    * Refills slots 0 to 6 with each type's expanded default fields. Slot 5 takes the tsx defaults
    * for grouping 202, matching the slot choice in getMarketDepthFieldSetId.
    */
   private void resetDefaultFields() {
      this.fieldSets[0] = MarketDepthFields.expandFields(MarketDepthTypes.totalViewType.getDefaultFields(-200));
      this.fieldSets[1] = MarketDepthFields.expandFields(MarketDepthTypes.level2Type.getDefaultFields(-200));
      this.fieldSets[2] = MarketDepthFields.expandFields(MarketDepthTypes.tsxType.getDefaultFields(-200));
      this.fieldSets[3] = MarketDepthFields.expandFields(MarketDepthTypes.nyseOpenBookType.getDefaultFields(-200));
      this.fieldSets[4] = MarketDepthFields.expandFields(MarketDepthTypes.arcaType.getDefaultFields(-200));
      this.fieldSets[5] = MarketDepthFields.expandFields(MarketDepthTypes.tsxType.getDefaultFields(202));
      this.fieldSets[6] = MarketDepthFields.expandFields(MarketDepthTypes.pinkSheetType.getDefaultFields(-200));
   }

   /**
    * Alignment of the stored field at this index, or 2 when no field set applies or the column is
    * out of range. The column is used directly, without going through toFieldIndex.
    */
   public final int getAlignment(int column) {
      int id;
      return (id = this.getMarketDepthFieldSetId()) != -1 && column >= 0 && column < this.fieldSets[id].length?this.fieldSets[id][column].getAlignment():2;
   }

   public final int[] getAlignments() {
      int id;
      if((id = this.getMarketDepthFieldSetId()) != -1) {
         int[] alignments = new int[this.fieldSets[id].length];

         for(int i = 0; i < this.fieldSets[id].length; ++i) {
            alignments[i] = this.fieldSets[id][i].getAlignment();
         }

         return alignments;
      } else {
         return new int[0];
      }
   }

   // Assigns each entry a price level index; entries beyond the last shown level get -1 (open) or -2.
   private int[] mapLevels(MarketDepthData[] data) {
      if(data == null) {
         return null;
      } else {
         // The bid background count also caps the ask side, since refreshLevels calls this for
         // both.
         int maxLevels = this.properties.bidLevelBackgrounds.length;
         int level = -1;
         double lastPrice = Double.NaN;
         int[] records = new int[data.length];

         // Consecutive entries with equal price share a level: with four levels allowed, prices
         // 10.0, 10.0, 9.9, 9.8 give 0, 0, 1, 2. The cap is checked before the increment, so one
         // entry can reach level maxLevels. With two levels allowed, the same prices still give 0,
         // 0, 1, 2, and only later entries get -1 or -2.
         for(int i = 0; i < data.length; ++i) {
            if(level >= maxLevels) {
               records[i] = data[i].isOpen()?-1:-2;
            } else {
               double price = data[i].getPrice();
               if(Double.isNaN(lastPrice) || lastPrice != price) {
                  ++level;
               }

               lastPrice = price;
               records[i] = level;
            }
         }

         return records;
      }
   }

   /**
    * Adds entry sizes into one slot per level, skipping the -1 and -2 marks and any level at or
    * past the slot count. levels must be the array mapLevels built from the same data, so the
    * lengths match. Null data gives all zeros. For example, sizes 100, 200, 50 at levels 0, 0, 1
    * give slots 300 and 50.
    */
   private int[] sumLevelSizes(MarketDepthData[] data, int[] levels) {
      int maxLevels = this.properties.bidLevelBackgrounds.length;
      int[] sizes = new int[maxLevels];
      if(data != null) {
         for(int i = 0; i < data.length; ++i) {
            int level = levels[i];
            if(level >= 0 && level < maxLevels) {
               sizes[level] += data[i].getSize();
            }
         }
      }

      return sizes;
   }

   /**
    * Largest entry size, starting from 1 so that null, empty or all-zero data yields 1 rather than
    * 0.
    */
   private static int findMaxSize(MarketDepthData[] data) {
      if(data == null) {
         return 1;
      } else {
         int max = 1;

         for(int i = 0; i < data.length; ++i) {
            int size = data[i].getSize();
            if(size > max) {
               max = size;
            }
         }

         return max;
      }
   }

   /**
    * Unregisters both listeners before dispose so no further events reach this model from the
    * released provider. The field itself is left as is; callers replace it or set it to null.
    */
   private void disconnectProvider() {
      if(this.provider != null) {
         this.provider.removeListener(this);
         this.provider.removeStatusListener(this);
         this.provider.dispose();
      }

   }

   /**
    * Registers with the current provider and tells model listeners the model changed, even when
    * the provider is null. Levels are rebuilt only if the provider has some entry; otherwise the
    * level arrays keep their earlier values until the next entry event.
    */
   private void connectProvider() {
      if(this.provider != null) {
         this.provider.setTimeDisplayType(this.chartState.getTimeZone());
         this.provider.addListener(this);
         this.provider.addStatusListener(this);
      }

      Iterator it = this.listeners.iterator();

      while(it.hasNext()) {
         MarketDepthTableModelListener l = (MarketDepthTableModelListener)it.next();
         l.onModelChanged();
      }

      if(this.provider != null && (this.provider.getCount(true) > 0 || this.provider.getCount(false) > 0)) {
         this.refreshLevels();
      }

   }

   /**
    * Rebuilds all derived state from the provider's current entries: level indices, size maxima
    * and per-level totals. The cell cache is resized before listeners and the table are told, so
    * widths reported while redrawing land in an array of the new shape. With no provider the level
    * arrays become null, the maxima 1 and the totals zero.
    */
   private void refreshLevels() {
      MarketDepthData[] bids = this.provider != null?this.provider.getEntries(true):null;
      MarketDepthData[] asks = this.provider != null?this.provider.getEntries(false):null;
      this.bidLevels = this.mapLevels(bids);
      this.askLevels = this.mapLevels(asks);
      this.maxBidSize = findMaxSize(bids);
      this.maxAskSize = findMaxSize(asks);
      this.maxSize = Math.max(this.maxBidSize, this.maxAskSize);
      this.bidLevelSizes = this.sumLevelSizes(bids, this.bidLevels);
      this.askLevelSizes = this.sumLevelSizes(asks, this.askLevels);
      this.updateCellCache();
      Iterator it = this.listeners.iterator();

      while(it.hasNext()) {
         MarketDepthTableModelListener l = (MarketDepthTableModelListener)it.next();
         l.onLayoutChanged();
      }

      super.fireTableDataChanged();
   }

   /**
    * Stored widths survive while the table shape holds. Any change in row or column count
    * reallocates the array, which zeroes every width.
    */
   public final void updateCellCache() {
      int rowCount = this.getRowCount();
      int colCount = this.getColumnCount();
      if(this.cachedRowCount != rowCount || this.cachedColumnCount != colCount) {
         this.cellWidths = new int[rowCount][colCount];
         this.cachedRowCount = rowCount;
         this.cachedColumnCount = colCount;
      }

   }

   public final void onReset() {
      this.refreshLevels();
   }

   /**
    * Added and changed entries also go to the ticker; updates and removals only refresh the
    * levels.
    */
   public final void onAdded(MarketDepthData data) {
      this.refreshLevels();
      this.addTickerEntry(data);
   }

   public final void onUpdated(MarketDepthData data) {
      this.refreshLevels();
   }

   public final void onRemoved(MarketDepthData data) {
      this.refreshLevels();
   }

   public final void onChanged(MarketDepthData data) {
      this.refreshLevels();
      this.addTickerEntry(data);
   }

   /**
    * Builds a trade record on the Swing event thread and classifies it against the quote history.
    * tradeRange becomes 2 above the ask, 1 at the ask, -1 at the bid and -2 below the bid. It
    * stays 0 otherwise, or when no valid quote exists at or before the trade time. For example,
    * with ask 10.05 and bid 10.00, a trade at 10.02 stays 0 and one at 9.98 gets -2.
    */
   public final void onTrade(final DateTime time, final double price, final int size, final String symbol, final String exchange, final String condition) {
      if(this.tickerEnabled) {
         SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
               MarketDepthTableModel.TickerTableModel tickerModel = MarketDepthTableModel.this.tickerTableModel;
               String exchangeFixed = exchange;
               if(exchangeFixed != null) {
                  exchangeFixed = exchangeFixed.trim();
               }

               MarketDepthTableModel.TickerRecord tr = MarketDepthTableModel.this.new TickerRecord(time, symbol, exchangeFixed, condition);
               tr.price = price;
               tr.size = size;
               // The record is added before tradeRange is set. The list holds this same object, so
               // the table sees the value on its next read, unless the filter has dropped the
               // record.
               tickerModel.addRecord(tr, time);
               // Classify the trade against the ask and bid prices that were current at its time.
               double ask;
               if(Price.isValid(ask = MarketDepthTableModel.TickerTableModel.getPriceAt(tickerModel.askPrices, time))) {
                  if(price > ask) {
                     tr.tradeRange = 2;
                     return;
                  }

                  if(price == ask) {
                     tr.tradeRange = 1;
                     return;
                  }
               }

               double bid;
               if(Price.isValid(bid = MarketDepthTableModel.TickerTableModel.getPriceAt(tickerModel.bidPrices, time))) {
                  if(price == bid) {
                     tr.tradeRange = -1;
                     return;
                  }

                  if(price < bid) {
                     tr.tradeRange = -2;
                  }
               }

            }
         });
      }

   }

   /**
    * Queues a quote record on the Swing event thread and updates that side's price history, which
    * getPriceAt reads when classifying trades. The history is updated even when the ticker filter
    * drops the record.
    */
   private void addTickerEntry(final MarketDepthData data) {
      if(this.tickerEnabled) {
         SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
               MarketDepthTableModel.TickerTableModel tickerModel = MarketDepthTableModel.this.tickerTableModel;
               MarketDepthData levelData = data;
               tickerModel.addRecord(MarketDepthTableModel.this.new TickerRecord(levelData), levelData.getTime());
               LinkedList list = levelData.isBid()?tickerModel.bidPrices:tickerModel.askPrices;
               DateTime time = levelData.getTime();
               double price = levelData.getPrice();
               int size = list.size();
               boolean removed = false;
               // If the newest stored quote has the same or a later time than this one, it is
               // removed and this one takes its place at the head.
               if(size > 0 && ((DateTime)((Pair)list.getFirst()).getA()).getTotalMilliseconds() >= time.getTotalMilliseconds()) {
                  list.removeFirst();
                  removed = true;
               }

               list.addFirst(new Pair(time, Double.valueOf(price)));
               // Trims the tail only when nothing was replaced and the list held more than 50
               // entries before the insert, so the history settles at 51. At 50 it grows to 51; at
               // 51 it adds one and drops back to 51.
               if(!removed && size > 50) {
                  list.removeLast();
               }

            }
         });
      }
   }

   /**
    * Empties the ticker rows, shrinks its width cache to zero rows, then fires one deletion
    * covering all the old rows. Both price histories are cleared too, so later trades have no
    * quotes to compare with until new ones arrive.
    */
   public final void clearTicker() {
      MarketDepthTableModel.TickerTableModel tickerModel = this.tickerTableModel;
      int rowCount;
      if((rowCount = tickerModel.records.size()) > 0) {
         tickerModel.records.clear();
         tickerModel.resizeCache();
         tickerModel.fireTableRowsDeleted(0, rowCount - 1);
      }

      tickerModel.bidPrices.clear();
      tickerModel.askPrices.clear();
   }

   /**
    * Clears the ticker whether it is turned on or off, so turning it on starts from an empty list.
    */
   public final void setTickerActive(boolean active) {
      this.tickerEnabled = active;
      this.clearTicker();
   }

   public final MarketDepthTableModel.TickerTableModel getTickerTableModel() {
      return this.tickerTableModel;
   }

   public final String getTickerFilter() {
      MarketDepthTableModel.TickerFilterInfo tf;
      return (tf = this.tickerFilter).filter;
   }

   public final MarketDepthTableModel.TickerFilterInfo getTickerFilterInfo() {
      return this.tickerFilter;
   }

   public final void setTickerFilter(MarketDepthTableModel.TickerFilterInfo tickerFilter) {
      this.tickerFilter = tickerFilter;
   }

   /**
    * Looks the filter up by its letter string; an unknown string leaves the current filter in
    * place. A new filter affects only records added afterwards, and existing rows are not filtered
    * again.
    */
   public final void setTickerFilter(String filter) {
      TickerFilterInfo[] filters;
      int count = (filters = tickerFilters).length;

      for(int i = 0; i < count; ++i) {
         MarketDepthTableModel.TickerFilterInfo tf;
         if((tf = filters[i]).filter.equals(filter)) {
            this.tickerFilter = tf;
         }
      }

   }

   /**
    * Acts only on a real change. It clears the ticker and, when a symbol is set, fires a structure
    * change, since the column count follows the type and grouping, then picks a provider for the
    * new combination. Without a symbol the values are only stored until one arrives.
    */
   public final void setViewSettings(int type, int view, int group) {
      if(this.marketDepthType != type || this.marketDepthView != view || this.groupingType != group) {
         this.marketDepthType = type;
         this.marketDepthView = view;
         this.groupingType = group;
         this.clearTicker();
         if(this.symbol != null) {
            this.fireTableStructureChanged();
            this.updateProvider();
         }
      }
   }

   public final int getMarketDepthType() {
      return this.marketDepthType;
   }

   /**
    * Symbols are trimmed and compared ignoring case, so ' abc' after 'ABC' returns early without
    * clearing the ticker. A new symbol drops any old provider and leaves none; connectProvider
    * with a null provider only notifies listeners. The next provider comes through setMapperSymbol
    * once the symbol's depth types are resolved.
    */
   public final void setSymbol(String symbol) {
      if(symbol == null) {
         if(this.provider != null) {
            this.disconnectProvider();
         }

         this.provider = null;
         this.symbol = null;
         this.setMapperSymbol((String)null);
      } else {
         symbol = symbol.trim();
         if(symbol.equalsIgnoreCase(this.symbol)) {
            return;
         }

         this.symbol = symbol;
         if(this.provider != null) {
            this.disconnectProvider();
            this.provider = null;
            this.connectProvider();
         }

         this.setMapperSymbol(symbol);
      }

      this.clearTicker();
   }

   public final String getSymbol() {
      return this.symbol;
   }

   /**
    * Centered mode stacks both sides, so the row count is the sum of both counts; side by side,
    * the longer side sets it. For example, 7 bids and 5 asks give 12 rows centered and 7 side by
    * side.
    */
   public final int getRowCount() {
      if(this.provider == null) {
         return 0;
      } else {
         return this.properties.centerMeter?this.provider.getCount(true) + this.provider.getCount(false):Math.max(this.provider.getCount(true), this.provider.getCount(false));
      }
   }

   /**
    * In centered mode the ask rows come first, so the first bid row sits at askLevels.length and
    * the last ask row just above it.
    */
   public final boolean isFirstBidRow(int row) {
      return this.properties.centerMeter && row == this.askLevels.length;
   }

   public final boolean isLastAskRow(int row) {
      return this.properties.centerMeter && row == this.askLevels.length - 1;
   }

   /**
    * In centered mode each field set holds the columns for both sides and each row shows one side,
    * so only half become columns. With 10 fields that is 5 columns centered and 10 side by side.
    */
   public final int getColumnCount() {
      int columnCount;
      if((columnCount = this.getMarketDepthFieldSetId()) != -1) {
         columnCount = this.fieldSets[columnCount].length;
         return this.properties.centerMeter?columnCount / 2:columnCount;
      } else {
         return 0;
      }
   }

   /**
    * Columns that read the provider's first side. In centered mode that is all of them, since the
    * row chooses the side; otherwise it is the left half, for example 5 of 10.
    */
   public final int getBidColumnCount() {
      int cols = this.getColumnCount();
      return this.properties.centerMeter?cols:cols / 2;
   }

   /**
    * The result is passed as the side flag to provider.getEntry, where true selects the entries
    * refreshLevels stores as bids. It is true for rows from askLevels.length onward in centered
    * mode, and for the left half of the columns otherwise.
    */
   public final boolean isAskCell(int row, int column) {
      if(this.properties.centerMeter) {
         return row >= this.askLevels.length;
      } else {
         return column >= 0 && column < this.getBidColumnCount();
      }
   }

   /**
    * Side by side, this is true for the right half of the columns. swapColumns only calls it
    * outside centered mode.
    */
   private boolean isAskColumn(int rowIndex, int colIndex) {
      if(this.properties.centerMeter) {
         return this.bidLevels.length <= 0 && 0 <= this.getRowCount();
      } else {
         return this.getBidColumnCount() <= colIndex && colIndex < this.getColumnCount();
      }
   }

   // In centered mode asks are listed above bids in reverse order, so the row is mapped back to a provider index.
   private int getMDIndex(int rowIndex) {
      if(this.properties.centerMeter) {
         int len = this.askLevels.length;
         // For example, with 5 ask rows, rows 0 to 4 map to ask indexes 4 down to 0, and row 7
         // maps to bid index 2.
         if(rowIndex < len) {
            rowIndex = len - 1 - rowIndex;
         } else {
            rowIndex -= len;
         }
      }

      return rowIndex;
   }

   /**
    * Level of the entry behind a cell, taken from the level array of the side the cell reads.
    * Out-of-range rows give -1, and the -1 and -2 marks from mapLevels pass through unchanged.
    */
   public final int getLevelIndex(int row, int col) {
      boolean isAskCell = this.isAskCell(row, col);
      int[] levels = isAskCell?this.bidLevels:this.askLevels;
      row = this.getMDIndex(row);
      return levels != null && row < levels.length && row >= 0?levels[row]:-1;
   }

   /**
    * Reads one provider entry for a view cell; the provider must be non-null.
    */
   private MarketDepthData getDataAt(int row, int column) {
      return this.provider.getEntry(this.getMDIndex(row), this.isAskCell(row, column));
   }

   /**
    * Raw field value of the cell's entry, with the field found through toFieldColumn. Returns null
    * when there is no type, no provider, or no entry at that index.
    */
   public final Object getValueAt(int row, int column) {
      if(this.marketDepthType == -1) {
         return null;
      } else if(this.provider == null) {
         return null;
      } else {
         MarketDepthData data = this.getDataAt(row, column);
         return data == null?null:data.getFieldValue(this.fieldSets[this.getMarketDepthFieldSetId()][this.toFieldColumn(row, column)], this.properties.getDateTimeFormat());
      }
   }

   /**
    * Formatted text for the few fields that need it. The order id comes back as its raw value,
    * time and date fields as date then time, and, for types 2 and 5 to 10, the market maker id
    * mapped through BrokerUtils. Every other field, and any missing entry, gives null.
    */
   public final String getDisplayValueAt(int row, int column) {
      if(this.provider == null) {
         return null;
      } else {
         int id;
         if((id = this.getMarketDepthFieldSetId()) == -1) {
            return null;
         } else {
            MarketDepthData data = this.getDataAt(row, column);
            if(data == null) {
               return null;
            } else {
               MarketDepthField field = this.fieldSets[id][this.toFieldColumn(row, column)];
               if(field == MarketDepthFields.orderIdField) {
                  return data.getFieldValue(field, this.properties.getDateTimeFormat());
               } else if(field == MarketDepthFields.timeField || field == MarketDepthFields.dateField) {
                  return data.formatDate(this.properties.getDateTimeFormat()) + " " + data.formatTime(this.properties.getDateTimeFormat());
               } else {
                  return field == MarketDepthFields.mmidField && (this.marketDepthType == 2 || this.marketDepthType == 6 || this.marketDepthType == 7 || this.marketDepthType == 8 || this.marketDepthType == 9 || this.marketDepthType == 5 || this.marketDepthType == 10)?BrokerUtils.getMappedValue(data.getFieldValue(field, this.properties.getDateTimeFormat())):null;
               }
            }
         }
      }
   }

   /**
    * Header of the stored field behind a view column; in centered mode the bid field's column
    * takes the shared price label text instead.
    */
   @Override
   public final String getColumnName(int column) {
      int id;
      if((id = this.getMarketDepthFieldSetId()) == -1) {
         return null;
      } else {
         MarketDepthField field = this.fieldSets[id][this.toFieldIndex(column)];
         return this.properties.centerMeter && field == MarketDepthFields.bidField?languageManager.getText("common.price"):field.getDisplayValue();
      }
   }

   public final MarketDepthField getColumnField(int column) {
      int id;
      if((id = this.getMarketDepthFieldSetId()) == -1) {
         return null;
      } else {
         return this.fieldSets[id][this.toFieldIndex(column)];
      }
   }

   @Override
   public final boolean isCellEditable(int rowIndex, int colIndex) {
      return false;
   }

   public final void onStatusSet(StatusSource source, int status) {
   }

   public final void onStatusCleared(StatusSource source, int status) {
   }

   /**
    * Status 2 or 3 rebuilds the levels, status 1 clears the ticker, and other statuses do nothing.
    * Both the provider and the active record report here.
    */
   public final void onStatusChanged(StatusSource c, int oldStatus, int newStatus) {
      if(newStatus != 2 && newStatus != 3) {
         if(newStatus == 1) {
            this.clearTicker();
         }

      } else {
         this.refreshLevels();
      }
   }

   /**
    * Returns 0 when no active record is held.
    */
   public final int getRecordStatus() {
      return this.activeRecord != null?this.activeRecord.getStatus():0;
   }

   /**
    * Dropping the symbol releases the provider and active record; the ticker is emptied as well.
    */
   public final void reset() {
      this.setSymbol((String)null);
      this.clearTicker();
   }

   /**
    * Applies a new time display setting to the provider and repaints all rows. Without a provider
    * nothing is stored; connectProvider reads the chart time zone again for the next provider.
    */
   public final void setTimeZone(int timeZone) {
      if(this.provider != null) {
         this.provider.setTimeDisplayType(timeZone);
         super.fireTableDataChanged();
      }

   }

   /**
    * A listener already registered is ignored, so each gets one call per event.
    */
   public final void addModelListener(MarketDepthTableModelListener listener) {
      if(!this.listeners.contains(listener)) {
         this.listeners.add(listener);
      }

   }

   /**
    * Collapsed form of the current field set as a fixed-size list view; empty when no field set
    * applies.
    */
   public final Collection getCurrentFields() {
      int id;
      if((id = this.getMarketDepthFieldSetId()) == -1) {
         return new ArrayList(0);
      } else {
         MarketDepthField[] collapsed = MarketDepthFields.collapseFields(this.fieldSets[id]);
         return Arrays.asList(collapsed);
      }
   }

   /**
    * Replaces the current set with the given fields, expanded, or with that set's defaults when
    * the collection is null or empty, then fires a structure change. Does nothing while no field
    * set applies.
    */
   public final void setCurrentFields(Collection c) {
      int id;
      if((id = this.getMarketDepthFieldSetId()) == -1) {
         return;
      }

      if(c != null && c.size() != 0) {
         this.fieldSets[id] = MarketDepthFields.expandFields((MarketDepthField[])c.toArray(new MarketDepthField[0]));
      } else {
         this.fieldSets[id] = MarketDepthFields.expandFields(MarketDepthFieldSets.getDefaultFields(id));
      }

      this.fireTableStructureChanged();
   }

   /**
    * Serializes every field set as collapsed field names, each followed by a comma, with each set
    * ended by a semicolon. Two sets holding fields X, Y and Z give 'X,Y,;Z,;'. setFieldSets reads
    * this format back.
    */
   public final String getFieldSets() {
      StringBuffer sb = new StringBuffer();

      for(int i = 0; i < MarketDepthFieldSets.maxFieldSet; ++i) {
         MarketDepthField[] collapsed;
         int count = (collapsed = MarketDepthFields.collapseFields(this.fieldSets[i])).length;

         for(int j = 0; j < count; ++j) {
            MarketDepthField field = collapsed[j];
            sb.append(field.getName()).append(",");
         }

         sb.append(";");
      }

      return sb.toString();
   }

   /**
    * An empty string restores the defaults without firing a structure change. Otherwise each
    * semicolon part fills the set at its position, and names outside that set's allowed fields are
    * dropped. A set with no part, or with no name kept, gets its defaults, and parts past the last
    * set are ignored.
    */
   public final void setFieldSets(String str) {
      if(CommonUtils.isEmpty((Object)str)) {
         this.resetDefaultFields();
      } else {
         String[] ids = CommonUtils.split(str, ";");

         for(int i = 0; i < MarketDepthFieldSets.maxFieldSet; ++i) {
            Collection fields = null;
            if(i < ids.length) {
               fields = new ArrayList();
               String fieldSetFields = ids[i];
               if(!CommonUtils.isEmpty((Object)fieldSetFields)) {
                  String[] names;
                  int count = (names = CommonUtils.splitByComma(fieldSetFields)).length;

                  for(int j = 0; j < count; ++j) {
                     String fieldId = names[j];
                     MarketDepthField field = MarketDepthFields.fieldByName(fieldId);
                     if(MarketDepthFieldSets.getFields(i).contains(field)) {
                        fields.add(field);
                     }
                  }
               }
            }

            if(fields != null && !fields.isEmpty()) {
               this.fieldSets[i] = MarketDepthFields.expandFields(fields);
            } else {
               this.fieldSets[i] = MarketDepthFields.expandFields(MarketDepthFieldSets.getDefaultFields(i));
            }
         }

         this.fireTableStructureChanged();
      }
   }

   /**
    * Records a measured width for a view cell. Positions outside the cache, including any before
    * the first updateCellCache, are ignored.
    */
   public final void setCellWidth(int row, int col, int proposedWidth) {
      if(row >= 0 && col >= 0 && this.cellWidths.length > row) {
         int[] colWidths;
         if((colWidths = this.cellWidths[row]) != null && colWidths.length > col) {
            this.cellWidths[row][col] = proposedWidth;
         }
      }

   }

   /**
    * Widest stored width among matching columns on both sides, so a field gets one width on either
    * side. Side by side with 10 columns, col 6 gives bid column 1 and a partner of 8 with the
    * grid, or 6 without it. Centered mode checks only col itself.
    */
   public final int getBestColumnWidth(int col) {
      if(col < 0) {
         return 0;
      } else {
         int[] cols = null;
         if(this.properties.centerMeter) {
            cols = new int[]{col};
         } else {
            int width = this.getColumnCount();
            int MID = width / 2;
            int bidCol = col % MID;
            int askCol = this.properties.showGrid?width - 1 - bidCol:bidCol + MID;
            cols = new int[]{bidCol, askCol};
         }

         int max = 0;
         int[] columns = cols;
         int columnCount = cols.length;

         for(int c = 0; c < columnCount; ++c) {
            col = columns[c];
            int[][] widthTable;
            int rowCount = (widthTable = this.cellWidths).length;

            for(int r = 0; r < rowCount; ++r) {
               int[] widths;
               if((widths = widthTable[r]) != null && widths.length > col) {
                  max = Math.max(max, widths[col]);
               }
            }
         }

         return max;
      }
   }

   /**
    * Swaps two fields in the current set when both view columns lie on the same side, or always in
    * centered mode; view indexes go through toFieldIndex first. Centered mode also swaps the pair
    * one column count further on, keeping both halves in the same order. With 5 columns, swapping
    * 1 and 3 also swaps 6 and 8.
    */
   public final void swapColumns(int oldColIndex, int newColIndex) {
      if(oldColIndex != newColIndex && (this.properties.centerMeter || this.isAskCell(0, oldColIndex) && this.isAskCell(0, newColIndex) || this.isAskColumn(0, oldColIndex) && this.isAskColumn(0, newColIndex))) {
         oldColIndex = this.toFieldIndex(oldColIndex);
         newColIndex = this.toFieldIndex(newColIndex);
         int id = this.getMarketDepthFieldSetId();
         MarketDepthField field = this.fieldSets[id][oldColIndex];
         this.fieldSets[id][oldColIndex] = this.fieldSets[id][newColIndex];
         this.fieldSets[id][newColIndex] = field;
         if(this.properties.centerMeter) {
            int len = this.getColumnCount();
            oldColIndex += len;
            newColIndex += len;
            field = this.fieldSets[id][oldColIndex];
            this.fieldSets[id][oldColIndex] = this.fieldSets[id][newColIndex];
            this.fieldSets[id][newColIndex] = field;
         }

      }
   }

   /**
    * In centered mode the ask rows, below row askLevels.length, read the second half of the field
    * set, offset by the column count. Otherwise the column goes through toFieldIndex.
    */
   private int toFieldColumn(int row, int column) {
      return this.properties.centerMeter && row < this.askLevels.length?column + this.getColumnCount():this.toFieldIndex(column);
   }

   // When the ask side is mirrored, its columns are mapped back to the stored field order.
   private int toFieldIndex(int column) {
      if(this.properties.centerMeter) {
         return column;
      } else if(!this.properties.showGrid) {
         return column;
      } else {
         int len = this.getColumnCount() / 2;
         if(column < len) {
            return column;
         } else {
            // With 10 columns, len is 5 and view columns 5 to 9 map to fields 9 down to 5; for
            // example, column 6 reads field 8.
            int bidCol = len * 3 - 1 - column;
            return bidCol;
         }
      }
   }

   /**
    * Follows the symbol with an active record whose exchange field decides the allowed depth
    * types. Clearing drops the types and releases the record. A new symbol releases the old record
    * and announces the row change, then does one of three things: refreshes at once on status 2,
    * resolves types at once on status 0 with a known exchange, or waits for onFieldsChanged. The
    * same symbol ignoring case, or clearing an already empty one, does nothing.
    */
   private void setMapperSymbol(String symbol) {
      if(CommonUtils.isEmpty((Object)symbol) && !CommonUtils.isEmpty((Object)this.mapperSymbol)) {
         this.mapperSymbol = null;
         this.setMapperTypes((List)null);
         if(this.activeRecord != null) {
            this.activeRecord.removeActiveRecordListener(this);
            this.activeRecord.removeStatusListener(this);
            this.activeRecord.dispose();
            this.activeRecord = null;
         }

      } else if(!CommonUtils.isEmpty((Object)symbol) && !symbol.equalsIgnoreCase(this.mapperSymbol)) {
         if(this.mapperSymbol != null && this.activeRecord != null) {
            this.activeRecord.removeActiveRecordListener(this);
            this.activeRecord.removeStatusListener(this);
            this.activeRecord.dispose();
            this.activeRecord = null;
         }

         this.mapperSymbol = symbol;
         this.setMapperTypes((List)null);
         Iterator it = this.listeners.iterator();

         while(it.hasNext()) {
            MarketDepthTableModelListener l = (MarketDepthTableModelListener)it.next();
            l.onRowsChanged();
         }

         RawSymbolName sn = new RawSymbolName(this.mapperSymbol);
         ActiveRecordSession session = (ActiveRecordSession)this.chartState.getSession().getFacet(ActiveRecordSession.class);
         this.activeRecord = session.getActiveRecordFor(sn);
         // The status listener stays for the record's lifetime; the field listener is added only
         // when the exchange is not yet known.
         this.activeRecord.addStatusListener(this);
         if(this.activeRecord.getStatus() == 2) {
            this.refreshLevels();
         } else if(this.activeRecord.getStatus() == 0 && this.activeRecord.readField(StandardActiveFields.exchange) != null) {
            this.resolveMapperTypes();
         } else {
            this.activeRecord.addActiveRecordListener(this);
         }
      }
   }

   /**
    * Stores the allowed types, which are null until resolved, and tells listeners to refresh.
    */
   private void setMapperTypes(List mapperTypes) {
      this.mapperTypes = mapperTypes;
      Iterator it = this.listeners.iterator();

      while(it.hasNext()) {
         MarketDepthTableModelListener l = (MarketDepthTableModelListener)it.next();
         l.onRefresh();
      }

   }

   /**
    * Removes the field listener first, so it runs once per registration. Types come from the
    * exchange, then from the defaults, then from a list holding only noType. The current type,
    * view and grouping are kept when allowed; otherwise each becomes the first allowed one, or
    * -100 and -200 when the type has none. Any change fires a structure change before the provider
    * is picked.
    */
   private void resolveMapperTypes() {
      if(this.activeRecord != null) {
         this.activeRecord.removeActiveRecordListener(this);
         String exchange = (String)this.activeRecord.readField(StandardActiveFields.exchange);
         List types;
         if((types = MarketDepthMapper.getTypesFor(exchange)) == null || types.size() == 0) {
            types = MarketDepthMapper.getDefaultTypes();
         }

         if(types == null || types.size() == 0) {
            types = new ArrayList();
            types.add(MarketDepthTypes.noType);
         }

         boolean refresh = false;
         MarketDepthType type = MarketDepthTypes.getType(this.marketDepthType);
         if(!types.contains(type)) {
            type = (MarketDepthType)types.get(0);
            this.marketDepthType = type.getType();
            refresh = true;
         }

         if(type.hasViews()) {
            MarketDepthView view = MarketDepthTypes.getView(this.marketDepthView);
            if(!type.getViews().contains(view)) {
               view = (MarketDepthView)type.getViews().get(0);
               this.marketDepthView = view.getType();
               refresh = true;
            }
         } else if(this.marketDepthView != -100) {
            this.marketDepthView = -100;
            refresh = true;
         }

         if(type.hasGroupingTypes()) {
            MarketDepthGroupingType group = MarketDepthTypes.getGroupingType(this.groupingType);
            if(!type.getGroupingTypes().contains(group)) {
               group = (MarketDepthGroupingType)type.getGroupingTypes().get(0);
               this.groupingType = group.getType();
               refresh = true;
            }
         } else if(this.groupingType != -200) {
            this.groupingType = -200;
            refresh = true;
         }

         if(refresh) {
            this.fireTableStructureChanged();
         }

         this.setMapperTypes(types);
         this.updateProvider();
      }

   }

   /**
    * Field updates on the active record trigger type resolution. The listener is removed inside
    * resolveMapperTypes, so later updates do not repeat it.
    */
   public final void onFieldsChanged(ActiveRecord source, ActiveField[] fields) {
      this.resolveMapperTypes();
   }

   public final List getAvailableTypes() {
      return this.mapperTypes;
   }

   /**
    * Opens the provider for the current symbol, type, view and grouping, or none when the
    * combination is invalid, and installs it only when it differs from the held one. Grouping 202
    * wraps the session provider in a new MarketDepthMBBProvider on each call, so that case always
    * reconnects.
    */
   private void updateProvider() {
      MarketDepthSession session = this.session;
      String symbol = this.symbol;
      int type = this.marketDepthType;
      int view = this.marketDepthView;
      int groupingType = this.groupingType;
      MarketDepthProvider newProvider = null;
      if(MarketDepthTypes.isValidCombination(type, view, groupingType)) {
         newProvider = session.getMarketDepthFor(symbol, type, view, groupingType);
         if(groupingType == 202) {
            newProvider = new MarketDepthMBBProvider(symbol, newProvider);
         }
      }

      if(this.provider != newProvider) {
         if(this.provider != null) {
            this.disconnectProvider();
         }

         this.provider = newProvider;
         this.connectProvider();
      }

   }

   public final int getMarketDepthView() {
      return this.marketDepthView;
   }

   public final int getMarketDepthGroupingType() {
      return this.groupingType;
   }

   public final int getMaxBidSize() {
      return this.maxBidSize;
   }

   public final int getMaxAskSize() {
      return this.maxAskSize;
   }

   public final int getMaxSize() {
      return this.maxSize;
   }

   /**
    * Size of the entry behind a cell, or 0 without a provider or entry.
    */
   public final int getSizeAt(int rowIndex, int colIndex) {
      if(this.provider == null) {
         return 0;
      } else {
         MarketDepthData data;
         return (data = this.getDataAt(rowIndex, colIndex)) != null?data.getSize():0;
      }
   }

   public final int[] getBidLevelSizes() {
      return this.bidLevelSizes;
   }

   public final int[] getAskLevelSizes() {
      return this.askLevelSizes;
   }

   public final int getNumberOfBids() {
      return this.provider != null?this.provider.getCount(true):0;
   }

   public final int getNumberOfAsks() {
      return this.provider != null?this.provider.getCount(false):0;
   }

   /**
    * Table of recent quote and trade records, newest first and capped at 200 rows, with its own
    * columns, width cache and per-side quote price histories for classifying trades. Each row's
    * value is the whole TickerRecord, and getDisplayValueAt formats its cells.
    */
   final class TickerTableModel extends AbstractTableModel {
      private final MarketDepthField[] defaultFields = new MarketDepthField[]{MarketDepthFields.timeField, MarketDepthFields.mmidField, MarketDepthFields.typeField, MarketDepthFields.priceField, MarketDepthFields.sizeField};
      List records = new ArrayList();
      int[][] cache = null;
      List fields = new ArrayList();
      /**
       * Pairs of quote time and price, newest first, holding at most 51 entries; addTickerEntry
       * keeps them and getPriceAt reads them.
       */
      LinkedList bidPrices = new LinkedList();
      LinkedList askPrices = new LinkedList();

      /**
       * Starts with the default columns, since a null name list yields no fields.
       */
      private TickerTableModel() {
         this.setFields((String)null);
      }

      /**
       * A null or empty collection falls back to the five default fields; every call fires a
       * structure change.
       */
      public final void setFields(Collection fields) {
         this.fields.clear();
         if(fields != null && fields.size() != 0) {
            this.fields.addAll(fields);
         } else {
            this.fields.addAll(Arrays.asList(this.defaultFields));
         }

         this.fireTableStructureChanged();
      }

      /**
       * Names that fieldByName does not know are skipped; if none is left, setFields falls back to
       * the defaults.
       */
      public final void setFields(String fields) {
         LinkedList list = new LinkedList();
         String[] names;
         int count = (names = CommonUtils.splitByComma(fields)).length;

         for(int i = 0; i < count; ++i) {
            String field = names[i];
            MarketDepthField field1 = MarketDepthFields.fieldByName(field);
            if(field1 != null) {
               list.add(field1);
            }
         }

         this.setFields(list);
      }

      public final int getRowCount() {
         return this.records.size();
      }

      public final int getColumnCount() {
         return this.fields.size();
      }

      /**
       * Every column returns the whole record for the row, or null past the end.
       */
      public final Object getValueAt(int rowIndex, int columnIndex) {
         return rowIndex < this.records.size()?this.records.get(rowIndex):null;
      }

      @Override
      public final String getColumnName(int column) {
         return column < this.fields.size()?this.fields.get(column).toString():" ";
      }

      // Returns the latest price recorded at or before the given time, or NaN if none.
      static double getPriceAt(LinkedList list, DateTime time) {
         long millis = time.getTotalMilliseconds();
         Iterator it = list.iterator();

         Pair pair;
         // Walks from the newest pair and stops at the first one not later than the time. With
         // pairs at 300, 200 and 100 ms, a query at 250 returns the price stored at 200, and one
         // at 50 returns NaN.
         do {
            if(!it.hasNext()) {
               return Double.NaN;
            }
         } while(((DateTime)(pair = (Pair)it.next()).getA()).getTotalMilliseconds() > millis);

         return ((Double)pair.getB()).doubleValue();
      }

      /**
       * Admits the record only if the current filter's letters include its type. It goes before
       * the first record at or before its time, so with equal times the newer arrival comes first.
       * At 200 rows, the last row, index 200 after the insert, is removed so the list stays at
       * 200. The width cache is then reallocated, dropping every stored width.
       */
      void addRecord(MarketDepthTableModel.TickerRecord rec, DateTime time) {
         if(MarketDepthTableModel.this.tickerFilter.filter.indexOf(rec.type) >= 0) {
            int idx = 0;
            long millis = time.getTotalMilliseconds();
            int rowCount = this.records.size();
            Iterator it = this.records.iterator();

            while(it.hasNext()) {
               MarketDepthTableModel.TickerRecord r = (MarketDepthTableModel.TickerRecord)it.next();
               if(r.getTime().getTotalMilliseconds() <= millis) {
                  break;
               }

               ++idx;
            }

            this.records.add(idx, rec);
            super.fireTableRowsInserted(0, 0);
            if(rowCount >= 200) {
               this.records.remove(rowCount);
               super.fireTableRowsDeleted(rowCount, rowCount);
            }

            this.resizeCache();
         }

      }

      /**
       * Reallocates to the current shape, zeroing every width.
       */
      void resizeCache() {
         this.cache = new int[this.getRowCount()][this.getColumnCount()];
      }

      public final int getFieldAlignment(int column) {
         return column < this.fields.size()?((MarketDepthField)this.fields.get(column)).getAlignment():2;
      }

      public final int[] getAlignments() {
         int[] ret = new int[this.fields.size()];
         int idx = 0;

         MarketDepthField field;
         for(Iterator it = this.fields.iterator(); it.hasNext(); ret[idx++] = field.getAlignment()) {
            field = (MarketDepthField)it.next();
         }

         return ret;
      }

      public final MarketDepthField[] getAllFieldsArray() {
         return this.defaultFields;
      }

      public final List getFields() {
         return this.fields;
      }

      /**
       * Text of the column's field for a ticker record. Quote records answer from their depth
       * data; trade records give their time, exchange, type letter, price and size.
       */
      public final String getDisplayValueAt(int column, MarketDepthTableModel.TickerRecord rec) {
         if(column < 0 || column >= this.fields.size() || rec == null) {
            return null;
         }
         MarketDepthField field = (MarketDepthField)this.fields.get(column);
         DateTimeFormat format = MarketDepthTableModel.this.properties.getDateTimeFormat();
         if(rec.data != null) {
            // For quotes, the price column reads the bid or ask field of the record's side.
            if(field == MarketDepthFields.priceField) {
               field = rec.isBid()?MarketDepthFields.bidField:MarketDepthFields.askField;
            }
            return rec.data.getFieldValue(field, format);
         }
         if(field == MarketDepthFields.timeField) {
            return rec.getTime() == null?null:format.formatTime(rec.getTime());
         } else if(field == MarketDepthFields.dateField) {
            return rec.getTime() == null?null:format.formatDate(rec.getTime());
         } else if(field == MarketDepthFields.mmidField || field == MarketDepthFields.exchangeIdField) {
            return rec.exchange;
         } else if(field == MarketDepthFields.typeField) {
            // The type letter text is looked up with T as its fallback.
            return languageManager.lookup("comp.mardep.tradeletter", "T");
         } else if(field == MarketDepthFields.priceField || field == MarketDepthFields.bidField || field == MarketDepthFields.askField) {
            // Two to four decimals, so 12.5 shows as 12.50 and 12.34567 as 12.3457; a size of 0 or
            // less shows nothing.
            return Price.isValid(rec.price)?new DecimalFormat("0.00##").format(rec.price):null;
         } else if(field == MarketDepthFields.sizeField) {
            return rec.size > 0?Integer.toString(rec.size):null;
         }
         return null;
      }

      /**
       * Stores the width a cell needs; getBestColumnWidth takes the largest per column.
       */
      public final void setWidth(int row, int column, int width) {
         if(this.cache != null && row >= 0 && row < this.cache.length && column >= 0 && column < this.cache[row].length) {
            this.cache[row][column] = width;
         }
      }

      public final int getBestColumnWidth(int col) {
         if(col < 0) {
            return 0;
         } else {
            if(this.cache != null) {
               int max = 0;
               int[][] rows;
               int count = (rows = this.cache).length;

               for(int i = 0; i < count; ++i) {
                  int[] cols;
                  if((cols = rows[i]) != null && cols.length > col) {
                     max = Math.max(max, cols[col]);
                  }
               }

               return max;
            } else {
               return 0;
            }
         }
      }
   }

   /**
    * One ticker row: either a quote holding its depth entry, or a trade holding its own time,
    * symbol, exchange, condition, price and size. type holds the char 'b', 'a' or 't', codes 98,
    * 97 and 116, which the filter strings match.
    */
   public final class TickerRecord {
      MarketDepthData data = null;
      char type;
      private DateTime time;
      String symbol;
      String exchange;
      String condition;
      /**
       * Set by onTrade for trades: 2 above the ask, 1 at the ask, -1 at the bid, -2 below the bid.
       * It is 0 otherwise and for quotes.
       */
      int tradeRange;
      // price and size of a trade record
      double price = Double.NaN;
      int size;

      public TickerRecord(MarketDepthData data) {
         // The bid code is set first, then replaced according to the entry's side.
         this.type = 98;
         this.tradeRange = 0;
         this.data = data;
         this.type = (char)(data.isBid()?98:97);
      }

      public TickerRecord(DateTime time, String symbol, String exchange, String condition) {
         this.type = 98;
         this.tradeRange = 0;
         this.type = 116;
         this.time = time;
         this.symbol = symbol;
         this.exchange = exchange;
         this.condition = condition;
      }

      public final boolean isBid() {
         return this.type == 98;
      }

      public final boolean isAsk() {
         return this.type == 97;
      }

      public final boolean isTrade() {
         return this.type == 116;
      }

      /**
       * Quotes use their entry's time; trades use the time given at creation.
       */
      public final DateTime getTime() {
         return this.data != null?this.data.getTime():this.time;
      }

      public final int getTradeRange() {
         return this.tradeRange;
      }
   }

   /**
    * Pairs a type letter filter with a message key. toString returns the localized text of that
    * key, and equality compares only the letters.
    */
   public static final class TickerFilterInfo {
      String filter = null;
      private String labelKey = null;

      public TickerFilterInfo(String type, String labelKey) {
         this.filter = type;
         this.labelKey = labelKey;
      }

      public final String getFilter() {
         return this.filter;
      }

      @Override
      public final String toString() {
         return MarketDepthTableModel.languageManager.getText(this.labelKey);
      }

      @Override
      public final boolean equals(Object o) {
         return o instanceof MarketDepthTableModel.TickerFilterInfo && this.filter.equals(((MarketDepthTableModel.TickerFilterInfo)o).filter);
      }
   }
}
