/*
 * Adapts a live trade-tick stream to a Swing table. The model asks the session for a
 * WaterfallProvider built from the current symbol set, listens to it for count changes and resets,
 * and maps each table row to a tick, with the newest tick in row 0. Symbols arrive as a comma
 * string, a Symbol list or a portfolio, and any change to the set replaces the provider. Columns
 * come from an ordered list of WaterfallField values that can be saved and restored as a
 * comma-separated id string. While the provider is empty the table shows one row holding a status
 * message, and pausing freezes the row count.
 */
package com.lanvofen.livecharts.waterfall;

import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.waterfall.TradeTick;
import com.lanvofen.jmaf.waterfall.TradeTickCompositeFilter;
import com.lanvofen.jmaf.waterfall.WaterfallProvider;
import com.lanvofen.jmaf.waterfall.WaterfallProviderListener;
import com.lanvofen.jmaf.waterfall.WaterfallSession;
import com.lanvofen.livecharts.runtime.LCStateChangeListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.sectors.model.Symbol;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public final class WaterfallTableModel extends AbstractTableModel
        implements WaterfallProviderListener, LCStateChangeListener {
    private WaterfallPanel panel;
    private WaterfallProvider provider;
    private WaterfallProperties properties;
    private WaterfallSession session;
    private TradeTickCompositeFilter filter;
    /**
     * Set by start and cleared by stop; refreshProvider builds a provider only while this is true.
     */
    private boolean active = false;
    private String statusMessage = null;
    /**
     * -1 means not paused; any other value is the row count frozen by setPaused(true).
     */
    private int pausedCount = -1;
    /**
     * Null until the first symbol setter runs; compared with Set.equals to decide whether the
     * provider must be rebuilt.
     */
    private Set symbolSet;         // set of symbols to request

    private static LanguageManager languageManager = LanguageManager.getInstance();

    public WaterfallTableModel(WaterfallPanel panel) {
        this.panel = panel;
        properties = panel.getProperties();
        // The session facet is looked up once here and supplies every provider this model later
        // uses.
        session = (WaterfallSession) LiveChartState.getInstance().getSession().getFacet(WaterfallSession.class);
        filter = new TradeTickCompositeFilter();
        // Starts with the default column layout; setFields or setActiveFields can replace it.
        activeFields.addAll(Arrays.asList(defaultFields));
    }

    public final int getRowCount() {
        // An empty or absent provider still yields one row, the info row that shows statusMessage.
        if (isProviderEmpty())
            return 1;
        if (isPaused()) {
            // While paused the count stays at the snapshot, so ticks arriving in the meantime are
            // not shown until setPaused(false).
            return pausedCount;
        }

        return provider.getCount();
    }

    public final boolean isProviderEmpty() {
        return ((provider == null) || (provider.getCount() == 0));
    }

    public final boolean isPaused() {
        return pausedCount != -1;
    }

    public final void setPaused(boolean state) {
        if (!state) {
            // Unpausing fires a full data change so the rows that arrived during the pause appear
            // at once.
            pausedCount = -1;
            fireTableDataChanged();
        }
        else if (!isProviderEmpty())
            pausedCount = provider.getCount();
    }

    public final boolean isInfoRow(int row) {
        // The row index is not consulted: when the provider is empty the single row is the info
        // row, and otherwise no row is.
        return isProviderEmpty();
    }

    public final int getColumnCount() {
        return activeFields.size();
    }

    @Override
    public final String getColumnName(int columnIndex) {
        WaterfallField field = (WaterfallField) activeFields.get(columnIndex);
        return field.getLabel();
    }

    public final Object getValueAt(int rowIndex, int columnIndex) {
        // The info row returns the status text in every column.
        if (isInfoRow(rowIndex))
            return statusMessage;

        Object value = null;
        TradeTick tick = getTick(rowIndex);
        WaterfallField field = (WaterfallField) activeFields.get(columnIndex);

        if (field == WaterfallField.SYMBOL)
            value = tick.getSymbol();
        else if (field == WaterfallField.DATE) {
            DateTime dt = tick.getDateTime();
            value = properties.dateTimeFormat.formatDate(dt);
        } else if (field == WaterfallField.TIME) {
            DateTime dt = tick.getDateTime();
            value = properties.dateTimeFormat.formatTime(dt);
        }
        else if (field == WaterfallField.PRICE)
            value = tick.formatPrice(properties.showTime);
        else if (field == WaterfallField.SIZE) {
            int sz = tick.getSize();
            // Integer.MIN_VALUE marks a missing size and leaves the cell null; otherwise
            // sizeFormat groups the digits, e.g. 12345 becomes "12,345".
            if (sz != Integer.MIN_VALUE)
                value = sizeFormat.format(sz);
        }
        else if (field == WaterfallField.VALUE)
            value = tick.formatValue(true, properties.showTime);
        else if (field == WaterfallField.EXCH)
            value = tick.getExchange();
        else if (field == WaterfallField.VOLUME)
            value = tick.formatVolume(properties.showDate);
        else if (field == WaterfallField.NET_CHANGE)
            value = tick.formatNetChange(properties.showTime);
        else if (field == WaterfallField.SEQUENCE_NUMBER) {
            int num = tick.getSequenceNumber();
            // Integer.MIN_VALUE likewise marks a missing sequence number.
            if (num != Integer.MIN_VALUE)
                value = num;
        }
        else if (field == WaterfallField.BUYER_ID)
            value = tick.getBuyerId();
        else if (field == WaterfallField.SELLER_ID)
            value = tick.getSellerId();
        else if (field == WaterfallField.CONDITIONS)
            value = tick.getQualifiers();

        // Any field not matched above yields null.
        return value;
    }

    public final TradeTick getTick(int rowIndex) {
        if (provider == null)
            return null;
        int rc = getRowCount();
        // Rows run newest first: with rc = 5, row 0 reads provider index 4 and row 4 reads index
        // 0. While paused rc is the frozen count, so rows keep pointing at the same provider
        // indexes as new ticks arrive. Rows at or past rc give null.
        if (rowIndex < rc)
            return provider.getTradeTick(rc - rowIndex - 1);
        return null;
    }

    // Table fields

    public final int getAlignment(int columnIndex) {
        WaterfallField field = (WaterfallField) activeFields.get(columnIndex);
        return field.getAlignment();
    }

    public final WaterfallField getField(int columnIndex) {
        return (WaterfallField) activeFields.get(columnIndex);
    }

    /**
     * Swaps two entries of activeFields in place; no table event is fired here.
     */
    public final void swapColumns(int sourceColumnIndex, int targetColumnIndex) {
        if (sourceColumnIndex != targetColumnIndex) {
            WaterfallField temp = (WaterfallField) activeFields.get(sourceColumnIndex);
            activeFields.set(sourceColumnIndex, activeFields.get(targetColumnIndex));
            activeFields.set(targetColumnIndex, temp);
        }
    }

    public final int[] getAligns() {
        int[] aligns = new int[activeFields.size()];

        for (int i = 0; i < activeFields.size(); i++) {
            WaterfallField field = (WaterfallField) activeFields.get(i);
            aligns[i] = field.getAlignment();
        }
        return aligns;
    }

    /**
     * Ordered column list in which index i is table column i. getActiveFields hands out this list
     * itself.
     */
    private List activeFields = new ArrayList();

    public final List getActiveFields() {
        return activeFields;
    }

    /**
     * Builds the comma-separated id string that setFields parses. The trailing comma is removed,
     * and an empty list gives "".
     */
    public final String getFields() {
        StringBuilder sb = new StringBuilder();
        Iterator iterator = activeFields.iterator();
        while (iterator.hasNext()) {
            WaterfallField field = (WaterfallField) iterator.next();
            sb.append(field.getId()).append(",");
        }
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public final void setFields(String fieldList) {
        // Ids that WaterfallField.fromId does not recognise are dropped. If none survive, or the
        // string is empty, the defaults are restored so the table never has zero columns.
        activeFields.clear();
        if (!CommonUtils.isEmpty((Object) fieldList)) {
            String[] tokens = fieldList.split(",");
            String[] arr$ = tokens;
            int len$ = tokens.length;
            for (int i$ = 0; i$ < len$; i$++) {
                String token = arr$[i$];
                WaterfallField field = WaterfallField.fromId(token);
                if (field != null)
                    activeFields.add(field);
            }
        }
        if (activeFields.isEmpty())
            activeFields.addAll(Arrays.asList(defaultFields));
        // A structure change tells the table to rebuild its columns.
        fireTableStructureChanged();
    }

    public final void setActiveFields(Collection fields) {
        // List.equals is order-sensitive, so a mere reordering counts as a change and fires a
        // structure event. An equal list fires nothing.
        if (!activeFields.equals(fields)) {
            activeFields.clear();
            activeFields.addAll(fields);
            fireTableStructureChanged();
        }
    }

    public final void start() {
        // active must be set before refreshProvider, which creates a provider only while active.
        active = true;
        LiveChartState.getInstance().addListener(this);
        refreshProvider();
    }

    private void refreshProvider() {
        // The old provider is refreshed and released before a new one is requested.
        if (provider != null) {
            provider.refresh();
            provider = null;
        }
        // No provider is requested for a null or empty symbol set; the status text then falls back
        // to no data.
        if ((active) && (symbolSet != null) && (symbolSet.size() > 0)) {
            provider = session.getWaterfallProvider(symbolSet);
            provider.addListener(this);
        }

        // applyFilter installs the current filter on the new provider and recomputes the status
        // text, even when no provider exists.
        applyFilter();
    }

    /**
     * Chooses the text shown in the info row. Status 3 gives the disconnected text and 2 or 4 the
     * no-data text. Any other status gives the waiting text when ticks are present or when none of
     * the filter checks below match.
     */
    private void updateStatusMessage() {
        if (provider == null) {
            statusMessage = languageManager.getText("common.nodata");
            return;
        }
        int status = provider.getStatus();
        if (status == 3)
            statusMessage = languageManager.getText("common.disconnected");
        else if ((status == 2) || (status == 4)) {
            statusMessage = languageManager.getText("common.nodata");
        }
        else {
            if (provider.getCount() == 0) {
                // A filter that can never match gives the no-trades text at once.
                if (!filter.isPossible()) {
                    statusMessage = languageManager.getText("comp.waterfall.notrades");
                    return;
                }

                // check for disjoint start and end date filter
                if (filter.dateFilterActive) {
                    DateTime dt = DateTime.getCurrentTime();
                    long currentTime = dt.millis;
                    long endTimeStamp = filter.getEndTimeStamp();
                    // -1 means no end time is set.
                    if (endTimeStamp != -1L) {
                        dt = provider.getStartDateTime();
                        // An end time before the provider's first available time cannot match
                        // anything. For example, an end of 09:00 with a start of 09:30 reports
                        // trades only after 09:30, formatted with dateTimeFormat.
                        if ((dt != null) && (endTimeStamp < dt.millis)) {
                            statusMessage = languageManager.format3("comp.waterfall.filtertradesafter",
                                    new Object[]{dateTimeFormat.format(dt)});
                            return;
                        }
                        // An end time already in the past means no more trades will come; without
                        // a known start the text says there are no historical trades.
                        if (endTimeStamp < currentTime) {
                            if (dt != null)
                                statusMessage = languageManager.getText("comp.waterfall.notrades");
                            else
                                statusMessage = languageManager.getText("comp.waterfall.nohistoricaltrades");
                            return;
                        }
                    }

                    // check that the start date filter is not too far in the future
                    long startTimeStamp = filter.getStartTimeStamp();
                    if (startTimeStamp != -1L) {
                        // 3600000 ms is one hour, so a start more than an hour after now gives the
                        // no-trades text rather than the waiting text.
                        if (startTimeStamp > currentTime + 3600000L) {
                            statusMessage = languageManager.getText("comp.waterfall.notrades");
                            return;
                        }
                    }

                }
            }

            statusMessage = languageManager.getText("comp.waterfall.waiting");
        }
    }

    public final void stop() {
        // Unregisters from state changes and releases the provider; the status text is not updated
        // and no table event is fired here.
        active = false;
        LiveChartState.getInstance().removeListener(this);
        if (provider != null) {
            provider.refresh();
            provider = null;
        }
    }

    // Symbols

    public final void setSymbols(String symbolString) {
        // Tokens are trimmed and upper-cased, and the LinkedHashSet drops duplicates while keeping
        // first-seen order, e.g. "ibm, IBM ,msft" gives [IBM, MSFT].
        String[] tokens = symbolString.split(",");
        LinkedHashSet symbolSet = new LinkedHashSet();
        String[] arr$ = tokens;
        int len$ = tokens.length;
        for (int i$ = 0; i$ < len$; i$++) {
            String symbol = arr$[i$];
            if (!CommonUtils.isEmpty((Object) symbol))
                symbolSet.add(symbol.trim().toUpperCase());
        }
        setSymbolSet(symbolSet);
    }

    public final void setSymbolList(List symbols) {
        LinkedHashSet symbolSet = new LinkedHashSet();
        Iterator iterator = symbols.iterator();
        while (iterator.hasNext()) {
            Symbol symbol = (Symbol) iterator.next();
            // Symbol values are taken as they are, with no trimming or case change.
            symbolSet.add(symbol.getSymbol());
        }
        setSymbolSet(symbolSet);
    }

    /**
     * Collects the ids of every non-null position and of each position's collapsed positions. A
     * null portfolio gives an empty set, which releases the provider.
     */
    public final void setPortfolio(IPortfolio portfolio) {
        LinkedHashSet symbolSet = new LinkedHashSet();
        if (portfolio != null) {
            int count = portfolio.getPositionCount();
            for (int i = 0; i < count; i++) {
                IPortfolioPosition position = portfolio.getPosition(i);
                if (position != null) {
                    addPositionSymbol(symbolSet, position);
                    List collapsedPositions = position.getCollapsedPositions();
                    if (collapsedPositions != null) {
                        Iterator iterator = collapsedPositions.iterator();
                        while (iterator.hasNext()) {
                            IPortfolioPosition collapseposition = (IPortfolioPosition) iterator.next();
                            addPositionSymbol(symbolSet, collapseposition);
                        }
                    }
                }
            }
        }
        setSymbolSet(symbolSet);
    }

    public final void setSymbolSet(Set symbolSet) {
        // Set.equals ignores order, so the same symbols in a different order do not rebuild the
        // provider.
        if ((this.symbolSet == null) || (!this.symbolSet.equals(symbolSet))) {
            this.symbolSet = symbolSet;
            refreshProvider();
        }
    }

    private static void addPositionSymbol(Set symbolSet, IPortfolioPosition position) {
        if ((position == null) || (position.getId() == null))
            return;

        String symbol = position.getId().trim();
        // Blank ids and ids starting with "#" or "=" are skipped.
        if ((symbol.length() > 0) && (!symbol.startsWith("#")) && (!symbol.startsWith("=")))
            symbolSet.add(symbol);
    }

    // WaterfallProviderListener Listener

    public final void onCountChanged(int newCount) {
        // While paused no rows are announced; setPaused(false) later fires a full data change
        // instead.
        if (!isPaused()) {
            // New ticks are announced as inserted at the top, matching the newest-first row order,
            // and the panel is given the same count to scroll by.
            fireTableRowsInserted(0, newCount - 1);
            panel.scrollByRows(newCount);
        }
    }

    public final void onReset() {
        // The status is recomputed first so the info row shows the new text when the data change
        // repaints.
        updateStatusMessage();
        panel.refreshPad();
        fireTableDataChanged();
    }

    public final WaterfallProperties getProperties() {
        return properties;
    }

    public final TradeTickCompositeFilter getFilter() {
        return filter;
    }

    public final void applyFilter() {
        if (provider != null) {
            // An empty filter is installed as null.
            provider.setFilter(filter.isEmpty() ? null : filter);
            // A paused table re-snapshots the count, since filtering changes how many ticks the
            // provider holds.
            if (pausedCount != -1)
                setPaused(true);
            fireTableDataChanged();
        }
        updateStatusMessage();
    }

    // state change listener

    public final void onSymbolChange(LiveChartState state) {
    }

    public final void onPortfolioChange(LiveChartState state) {
    }

    public final void onTimeZoneChange(LiveChartState state) {
        // Date and time cells are formatted on each getValueAt call, so a full data change is
        // enough to redraw them in the new zone.
        fireTableDataChanged();
    }

    public final void onParameterChanged(LiveChartState state, String param, String oldValue, String newValue) {
    }

    /**
     * Every WaterfallField value, in declaration order.
     */
    public static final WaterfallField[] allFields = WaterfallField.values();

    /**
     * The column layout used by the constructor and as the fallback in setFields.
     */
    private static WaterfallField[] defaultFields = {
            WaterfallField.DATE,
            WaterfallField.TIME,
            WaterfallField.SYMBOL,
            WaterfallField.PRICE,
            WaterfallField.NET_CHANGE,
            WaterfallField.SIZE,
            WaterfallField.VOLUME,
            WaterfallField.EXCH,
            WaterfallField.BUYER_ID,
            WaterfallField.SELLER_ID,
            WaterfallField.CONDITIONS
    };

    public final WaterfallProvider getWaterfallProvider() {
        return provider;
    }

    public final void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    private static final DecimalFormat sizeFormat = new DecimalFormat("#,##0");
    /**
     * Used only for the start time in the filter-trades-after message.
     */
    private static final DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM");
}
