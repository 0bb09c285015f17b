/*
 * Shows a scrolling time-and-sales table for one symbol, fed by a FilteredTimeSalesProvider that
 * wraps the provider the session returns for a request. Changes to the symbol, dynamic mode, or a
 * switch into or out of block trades go through resubscribe, which detaches the old provider and
 * builds a new one. Price, size, value and broker filters go through applyFilter, which only
 * re-filters the current provider. Older history loads on demand through loadMoreHistory, and
 * onStatusChanged can chain further requests as a continuous download until a stop rule is met.
 * The downloading flag and the downloadTimestamp sentinels (-1 after resubscribe, -2 after a
 * filter change, 0 once handled) tie these callbacks together.
 */
package com.lanvofen.livecharts.timesales;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.timesales.FilteredTimeSalesProvider;
import com.lanvofen.jmaf.timesales.TimeSalesCommonFilter;
import com.lanvofen.jmaf.timesales.TimeSalesField;
import com.lanvofen.jmaf.timesales.TimeSalesFields;
import com.lanvofen.jmaf.timesales.TimeSalesFilterInfo;
import com.lanvofen.jmaf.timesales.TimeSalesInfo;
import com.lanvofen.jmaf.timesales.TimeSalesListener;
import com.lanvofen.jmaf.timesales.TimeSalesProvider;
import com.lanvofen.jmaf.timesales.TimeSalesRequestData;
import com.lanvofen.jmaf.timesales.TimeSalesSession;
import com.lanvofen.jmaf.timesales.TimeSalesUtil;
import com.lanvofen.jmafkit.marketcenter.TimeSalesDataCache;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.dialogs.ColumnSelectionDialog;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Command;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Registers itself with the current provider as status and data listener, and with a pending
 * format definition as update listener; every path that replaces or drops those objects removes
 * these registrations first.
 */
public class LCTimeSalesPanel extends JPanel implements FormatDefinitionUpdateListener, StatusListener, TimeSalesListener {
    private static final Logger logger = Logger.getLogger(com.lanvofen.livecharts.timesales.LCTimeSalesPanel.class);
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    private TimeSalesSession session;
    private FilteredTimeSalesProvider filteredProvider;
    private LCTimeSalesProperties properties;
    private LCTimeSalesPad pad;
    private LCScrollPane scrollPane;
    private TimeSalesTable table;
    private TimeSalesTableModel tableModel;
    private String symbol;
    /**
     * Filled once with every TimeSalesFilterInfo value in declaration order; positions in this
     * list are the indices accepted by setFilterInfoIndex.
     */
    private List filterInfos = new ArrayList();
    /**
     * ALL_FILTER_INFO counts as no tick-type filter in isEmptyFilter, so the panel starts
     * unfiltered.
     */
    private TimeSalesFilterInfo filterInfo = TimeSalesFilterInfo.ALL_FILTER_INFO;
    private TimeSalesCommonFilter commonFilter = new TimeSalesCommonFilter();
    private LiveFormatDef formatDef;
    /**
     * Passed to each new provider in resubscribe; a value of 0 skips the call, so the provider
     * keeps its own limit.
     */
    private int ticsLimit = 50000;
    private boolean dynamic = true;
    private boolean longView = false;
    private TimeSalesUtil.DateTimeInfo dateTimeInfo;
    private LiveChartState state;
    /**
     * Historical record count when a continuous download started; onStatusChanged stops once 10
     * more records have arrived beyond it.
     */
    private int historicalBase = 0;
    /**
     * Timestamp of the earliest downloaded tick when a continuous download began. It also carries
     * sentinels: -1 right after resubscribe, -2 after a filter change, and 0 once the matching
     * one-time follow-up load has fired.
     */
    private long downloadTimestamp = 0;
    /**
     * True while a continuous download is in progress; the delayed request in onStatusChanged
     * checks it again, so clearing it stops the chain.
     */
    private boolean downloading = false;
    /**
     * Number of requests made in the current continuous download; the non-block-trade stop rule
     * ends it at 50.
     */
    private int downloadRounds = 0;

    // This listener is used for the table, its header and the viewport.
    private MouseListener popupMouseListener;

    public LCTimeSalesPanel(final LiveChartState state, LCTimeSalesPad pad) {
        this.state = state;
        this.pad = pad;

        // Fetches the time-and-sales facet once; every later subscription asks this session for
        // its provider.
        session = (TimeSalesSession) state.getSession().getFacet(TimeSalesSession.class);
        properties = new LCTimeSalesProperties();
        // init filter info list
        filterInfos.addAll(Arrays.asList(TimeSalesFilterInfo.values()));

        setOpaque(true);

        // Kept for the anonymous listeners below, where this refers to the listener; it serves as
        // the parent of the column dialog.
        final LCTimeSalesPanel panel = this;

        setLayout(new BorderLayout(0, 0));
        tableModel = new TimeSalesTableModel(properties);
        // The model gets a back-reference to the panel, and the table reports print border info
        // through the pad.
        tableModel.setLCTimeSalesPanel(this);
        table = new TimeSalesTable(tableModel, properties);
        table.setBorderPrintInfoProvider(pad);

        scrollPane = new LCScrollPane(table);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        add(scrollPane, BorderLayout.CENTER);
        JViewport viewport = scrollPane.getViewport();

        // add scroll bar listener
        final JScrollBar scrollBar;
        (scrollBar = scrollPane.getVerticalScrollBar()).addAdjustmentListener(new AdjustmentListener() {
            public final void adjustmentValueChanged(AdjustmentEvent event) {
                int value = event.getValue();
                // Skips the top position and a hidden scrollbar. A load fires when the thumb
                // reaches the bottom: with maximum 1000 and visible amount 200, any value of 800
                // or more triggers loadMoreHistory.
                if (filteredProvider != null && value > 0 && scrollBar.isVisible()) {
                    // reached the end of scrollbar
                    if (value >= scrollBar.getMaximum() - scrollBar.getVisibleAmount()) {
                        loadMoreHistory();
                    }
                }
            }
        }
        );

        // default popup menu
        popupMouseListener = new MouseAdapter() {
            @Override
            public final void mouseReleased(MouseEvent event) {
                // Accepts both the platform popup trigger and a plain right button, so the menu
                // appears on systems that report the trigger on press as well.
                if (event.isPopupTrigger() || event.getButton() == MouseEvent.BUTTON3) {
                    Object source;
                    if ((source = event.getSource()) instanceof Component) {
                        TimeSalesField field = null;
                        TimeSalesInfo info = null;

                        // Only clicks on the table body resolve a row and field; clicks on the
                        // header or empty viewport still open the menu, but without the custom
                        // items.
                        if (source == table) {
                            Point point = event.getPoint();
                            int row = table.rowAtPoint(point);
                            TimeSalesTableModel model = (TimeSalesTableModel) table.getModel();

                            // The right-clicked row becomes selected, except the "more" row, which
                            // would otherwise start a history load through the selection listener.
                            if (row >= 0 && !model.isMoreButtonRow(row)) {
                                table.setRowSelectionInterval(row, row);
                                int column;
                                if ((column = table.columnAtPoint(point)) >= 0 && (info = model.getTimeSalesInfoAtRow(row)) != null) {
                                field = model.getField(column);
                                }
                            }
                        }

                        LCPopupMenu popupMenu = new LCPopupMenu();
                        Command command;
                        popupMenu.addMenuItem(languageManager.getText("common.columns").concat("..."), null, -1, command = new Command() {
                            public final void execute() {
                                // The dialog offers the full field set in long view and the
                                // summary set otherwise, with the model's current columns
                                // preselected.
                                TimeSalesField[] fields = ((longView) ? TimeSalesTableModel.allFields : TimeSalesTableModel.summaryFields);
                                TimeSalesTableModel model;
                                TimeSalesField[] activeFields = (model = (TimeSalesTableModel) table.getModel()).getActiveFields();
                                ColumnSelectionDialog dialog;
                                Collection collection;
                                if ((collection = (dialog = new ColumnSelectionDialog(languageManager.getText("comp.timesales.columnselection"), Arrays.asList(fields), Arrays.asList(activeFields)))
                                        .showAndGetSelection(panel)) != null && collection.size() > 0) {
                                    ListSelectionModel selectionModel;
                                    int index = (selectionModel = table.getSelectionModel()).getMinSelectionIndex();
                                    model.setActiveFields((TimeSalesField[]) collection.toArray(new TimeSalesField[collection.size()]));
                                    table.updateAligns();
                                    // Restores the earlier selection after the columns change. The
                                    // last row is skipped because selecting it when it is the
                                    // "more" row would trigger loadMoreHistory.
                                    if (index != -1 && index != model.getRowCount() - 1) {
                                        selectionModel.setSelectionInterval(index, index);
                                    }
                                }
                            }
                        });

                        // restore the default columns
                        popupMenu.addMenuItem(languageManager.getText("common.defcolumns"), null, -1, new Command() {
                            public final void execute() {
                                int index = table.getSelectionModel().getMinSelectionIndex();
                                // Null resets the field set for whichever view is active, and the
                                // selection is then restored under the same last-row rule as
                                // above.
                                if (longView)
                                    table.setLongFields(null);
                                else
                                    table.setShortFields(null);
                                if (index != -1 && index != table.getModel().getRowCount() - 1) {
                                    table.getSelectionModel().setSelectionInterval(index, index);
                                }
                            }
                        });

                        pad.addPadMenuItems(popupMenu);

                        // Custom items appear only when a table cell with a record was
                        // right-clicked; the hook in this class adds nothing.
                        if (field != null && info != null) {
                            popupMenu.addSeparator();
                            addCustomMenuItems(popupMenu, field, info);
                        }

                        popupMenu.addPrintMenu(pad);
                        popupMenu.addDefaultsMenu(pad);

                        popupMenu.addSeparator();

                        popupMenu.addDisplayPropsMenu(pad);

                        if (LCUtil.isDebugMode()) {
                            popupMenu.addSeparator();
                            popupMenu.addMenuItem("Dump Cache", null, -1, new Command() {
                                public final void execute() {
                                    // Looks up the shared cache for the current symbol and
                                    // block-trade mode, logs its contents, then calls release2 on
                                    // the instance it obtained.
                                    TimeSalesDataCache cache = TimeSalesDataCache.getInstance(null, symbol, isBlockTrade());
                                    logger.info(cache.toString());
                                    cache.release2();
                                }
                            });
                        }

                        popupMenu.show((Component) source, event.getX(), event.getY());
                    }
                    // The event is consumed for every right-button release, even when the source
                    // is not a component and no menu was shown.
                    event.consume();
                }
            }

            @Override
            public final void mouseClicked(MouseEvent event) {
                // Clicks go through the same trigger check, so a right click is handled from both
                // the release and the click event.
                mouseReleased(event);
            }
        };

        table.addMouseListener(popupMouseListener);
        table.getTableHeader().addMouseListener(popupMouseListener);
        viewport.addMouseListener(popupMouseListener);

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public final void valueChanged(ListSelectionEvent event) {
                // Selecting the last row starts a history load when that row is the "more" button,
                // whether by mouse or keyboard.
                int lastRow = tableModel.getRowCount() - 1;
                if (table.getSelectedRow() == lastRow) {
                    if (tableModel.isMoreButtonRow(lastRow)) {
                        // "more" button line selected
                        loadMoreHistory();
                    }
                }
            }
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseExited(MouseEvent event) {
                // Resets the cursor that the motion listener below may have set to the hand.
                setCursor(GuiUtil.defaultCursor);
            }

        });

        table.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public final void mouseMoved(MouseEvent event) {
                int row = table.rowAtPoint(event.getPoint());
                int lastRow = tableModel.getRowCount() - 1;

                // Shows the hand cursor only over a last row that is the "more" button.
                if (row == lastRow && tableModel.isMoreButtonRow(lastRow)) {
                    // mouse is over "more" button line
                    setCursor(GuiUtil.handCursor);
                } else {
                    setCursor(GuiUtil.defaultCursor);
                }
            }
        });
    }

    /**
     * Reports whether the table bottom is within one font height of the view. With maximum 1000,
     * visible 200 and font height 14, any scroll value below 786 returns false; without a visible
     * scrollbar it is always true.
     */
    private boolean isMoreVisible() {
        JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
        // Is last row visible to the user?
        if (scrollBar.isVisible() && scrollBar.getValue() < scrollBar.getMaximum() - scrollBar.getVisibleAmount() - GuiUtil.getFontHeight(properties.font)) {
            return false;
        } else {
            return true;
        }

    }


    /**
     * load more time and sales records from historical database.
     */
    private void loadMoreHistory() {
        // Does nothing while a download is already shown, when history is complete, while the
        // provider is filtering, or while paused.
        if (!table.isDownloading() && !filteredProvider.isHistoricalDataComplete() && !filteredProvider.isFiltering() && !isPaused()) {
            TimeSalesInfo info = filteredProvider.getFirstDownloadedTimeSalesData();
            // A continuous download starts only while the provider is loading, some filter is set,
            // and there is either a first tick to measure time from or block-trade mode. Otherwise
            // the single request below is all that happens.
            if (filteredProvider.isLoading() && !isEmptyFilter() && (info != null || isBlockTrade())) {
                downloading = true;
                downloadRounds = 1;
                historicalBase = filteredProvider.getHistoricalCount();
                if (info != null)
                    downloadTimestamp = info.getTimestamp();
            }

            table.setDownloading(true);
            // One request for 5500 more ticks; the status change when it completes goes to
            // onStatusChanged.
            filteredProvider.requestTicks(5500, false);
        }
    }

    /**
     * Get registered timesales filter types.
     */
    public TimeSalesFilterInfo[] getRegisteredFilterInfos() {
        // Copies the list in order into a typed array, so array positions match setFilterInfoIndex
        // indices.
        int count = filterInfos.size();
        TimeSalesFilterInfo result[] = new TimeSalesFilterInfo[count];
        for (int x = 0; x < count; x++) {
            result[x] = (TimeSalesFilterInfo) filterInfos.get(x);
        }
        return result;
    }

    /**
     * Use this method to change filter from GUI listeners.
     *
     * @param filterInfoIndex Index of new filter info.
     */
    public final void setFilterInfoIndex(int filterInfoIndex) {
        // Out-of-range indices are ignored silently.
        if (filterInfos != null && filterInfoIndex >= 0 && filterInfoIndex < filterInfos.size()) {
            TimeSalesFilterInfo filterInfo = (TimeSalesFilterInfo) filterInfos.get(filterInfoIndex);
            setFilterInfo(filterInfo);
        }
    }

    public final void setFilterInfo(
        TimeSalesFilterInfo newFilterInfo) {
        // Compares by identity, so selecting the current filter again does nothing.
        if (newFilterInfo != filterInfo) {

            // Computed before filterInfo changes, so isBlockTrade reflects the old filter. Moving
            // into or out of block trades needs a new request, because resubscribe derives
            // onlyBlockTrades and noHistoricalQuotes from it; other tick types only re-filter.
            boolean needResubscribe = (isBlockTrade() || newFilterInfo == TimeSalesFilterInfo.BLOCKTRADES_FILTER_INFO ? true : false);

            filterInfo = newFilterInfo;

            commonFilter.setTickTypeFilter(filterInfo.getFilter());

            if (needResubscribe) {
                resubscribe();
            } else {
                applyFilter();
            }
        }
    }

    public final void setPriceFilter(String filter) {
        // Null and case-insensitive matches of the current value are ignored, so retyping the same
        // text does not re-filter.
        if (filter != null && !filter.equalsIgnoreCase(commonFilter.getPriceFilterValue())) {
            commonFilter.setPriceFilterValue(filter);
            applyFilter();
        }
    }

    public final void setSizeFilter(String filter) {
        if (filter != null && !filter.equalsIgnoreCase(commonFilter.getSizeFilterValue())) {
            commonFilter.setSizeFilterValue(filter);
            applyFilter();
        }
    }

    public final void setValueFilter(String filter) {
        if (filter != null && !filter.equalsIgnoreCase(commonFilter.getValueFilterValue())) {
            commonFilter.setValueFilterValue(filter);
            applyFilter();
        }
    }

    private static String padBrokerId(String brokerId) {
        // Numeric ids become three digits: "7" gives "007", "0042" parses to 42 and gives "042",
        // and "1234" stays "1234" because the pad length drops to 0. Non-numeric ids pass through
        // unchanged.
        if (CommonUtils.isInteger((Object) brokerId)) {
            // broker Id is numeric: left-pad it to three digits.
            brokerId = String.valueOf(CommonUtils.toInt((Object) brokerId, 0));
            brokerId = "000".substring(0, Math.max(0, 3 - brokerId.length())) + brokerId;
        }
        return brokerId;
    }

    public final void setBrokerIdFilter(String filter) {
        filter = padBrokerId(filter);
        // Both sides are padded, so entering "7" while "007" is set counts as no change.
        String oldFilter = padBrokerId(commonFilter.getBrokerIdFilterValue());
        if (filter != null && !filter.equalsIgnoreCase(oldFilter)) {
            commonFilter.setBrokerIdFilterValue(filter);
            applyFilter();
        }
    }

    private void applyFilter() {
        // Clearing downloading stops any continuous download, since the delayed request checks it.
        // The -2 marker lets onDataAdded fetch more history once if the re-filtered result is
        // small.
        downloading = false;
        downloadTimestamp = -2;

        if (filteredProvider != null) {
            TimeSalesCommonFilter filter;
            filter = getActiveFilter();
            filteredProvider.setFilter(filter);

            // With the provider paused and no filter left, the table model is resorted before the
            // table is refreshed.
            if (isPaused() && filter == null) {
                tableModel.resort();
            }

            tableModel.fireTableDataChanged();
        }
    }

    public TimeSalesFilterInfo getCurrentFilterInfo() {
        return filterInfo;
    }

    public void setSymbol(String symbol) {
        // Always passes a new DateTimeInfo, replacing any time range set through updateSymbol.
        updateSymbol(symbol, new TimeSalesUtil.DateTimeInfo());
    }

    public String getSymbol() {
        return symbol;
    }

    public void setTimeDisplayType(int timeDisplayType) {
        // With a provider, the new type is applied to it directly; without one, resubscribe
        // carries it in the next request, or returns early if there is no symbol.
        if (properties != null && properties.displayTimeType != timeDisplayType) {
            properties.displayTimeType = timeDisplayType;

            if (filteredProvider != null) {
                filteredProvider.setTimeDisplayType(properties.displayTimeType);
            } else {
                resubscribe();
            }
        }
    }

    public TimeSalesProvider getTimeSalesModel() {
        return filteredProvider;
    }

    public LCTimeSalesProperties getTimeSalesProperties() {
        return properties;
    }

    /**
     * Removes all three listener registrations before disposing, then detaches the table model and
     * drops any pending format definition. Afterwards the panel has no provider until the next
     * resubscribe.
     */
    public final void releaseResources() {
        downloading = false;

        if (filteredProvider != null) {
            filteredProvider.removeListener(tableModel);
            filteredProvider.removeStatusListener(this);
            filteredProvider.removeListener(this);
            filteredProvider.dispose();
        }

        filteredProvider = null;

        tableModel.setTimeSalesModel(null);

        if (formatDef != null) {
            formatDef.removeFormatDefinitionUpdateListener(this);
            formatDef.dispose();
            formatDef = null;
        }
    }

    public final void updateSymbol(String newSymbol, TimeSalesUtil.DateTimeInfo dti) {

        if (newSymbol != null) {
            // Symbols are trimmed and upper-cased, so " ibm" and "IBM" count as the same symbol.
            newSymbol = newSymbol.trim().toUpperCase();
        }

        dateTimeInfo = dti;

        boolean pickFormat = true;

        // The format definition is fetched again only when the symbol actually changes, but
        // resubscribe below always runs, so the same symbol with a new time range still reloads
        // data.
        if (symbol == null && newSymbol == null || (symbol != null && symbol.equals(newSymbol))) {
            pickFormat = false;
        }

        if (pickFormat) {
            if (formatDef != null) {
                formatDef.removeFormatDefinitionUpdateListener(this);
                formatDef.dispose();
                formatDef = null;
            }
            if (newSymbol != null) {
                RawSymbolName rawSymbolName = new RawSymbolName(newSymbol);
                formatDef = ((SymbolPropertiesSession)state.getSession().getFacet(
                                SymbolPropertiesSession.class)).getFormatDefinitionFor(rawSymbolName);
                // The definition is applied to the filter at once, even if it may be updated
                // later.
                commonFilter.setFormatDefinition(formatDef.getFormatDefinition());
                // With a non-zero status, the handle is kept and an update is awaited in
                // onFormatDefinitionUpdated. With status 0, the definition already copied is
                // final, so the handle is released right away.
                if (formatDef.getStatus() != 0) {
                    formatDef.addFormatDefinitionUpdateListener(this);
                } else {
                    formatDef.dispose();
                    formatDef = null;
                }
            }
        }
        symbol = newSymbol;
        resubscribe();
    }

    public TimeSalesUtil.DateTimeInfo getDateTimeInfo() {
        return dateTimeInfo;
    }

    public void setDynamic(boolean flag) {
        // Only a real change causes a new subscription.
        if (dynamic == flag) {
            return;
        }
        dynamic = flag;
        resubscribe();
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isLongView() {
        return longView;
    }

    public void setLongView(boolean longView) {
        if (this.longView != longView) {
            this.longView = longView;
            if (filteredProvider != null) {
                filteredProvider.setLongView(longView);
                // getActiveFilter returns the common filter in long view even when it is empty,
                // but null in short view. With an empty filter, the provider's filter must
                // therefore be recomputed when the view changes.
                if (isEmptyFilter()) {
                    filteredProvider.setFilter(getActiveFilter());
                }
            }
            table.setLongView(longView);
        }
    }

    /**
     * Set the total number of tic records we allow.
     *
     * @param limit int
     */
    public void setTicsLimit(int limit) {
        // Takes effect at the next resubscribe only; the current provider keeps its limit.
        this.ticsLimit = limit;
    }

    public final void refreshProvider() {
        if (filteredProvider != null) {
            filteredProvider.startRequests();
        }
    }

    private void resubscribe() {
        downloading = false;
        // The -1 marker lets onStatusChanged run one follow-up load after the first completed
        // request of the new subscription.
        downloadTimestamp = -1;

        // Without a symbol, the provider is disposed and the table is emptied instead of
        // subscribing.
        if (symbol == null || "".equals(symbol)) {
            if (filteredProvider != null) {
                filteredProvider.removeListener(tableModel);
                filteredProvider.removeStatusListener(this);
                filteredProvider.removeListener(this);
                filteredProvider.dispose();
            }
            filteredProvider = null;
            tableModel.setTimeSalesModel(null);
            return;
        }

        TimeSalesRequestData requestData = new TimeSalesRequestData(symbol);
        requestData.setDisplayTimeType(properties.displayTimeType);
        requestData.setDynamic(dynamic);

        boolean blockTrade = isBlockTrade();

        // Block-trade mode asks the server for block trades only and no historical quotes.
        requestData.setNoHistoricalQuotes(blockTrade);
        requestData.setOnlyBlockTrades(blockTrade);

        // Without time information, the range is cleared with null and -1 bounds; otherwise the
        // from, to and unlimited-history settings come from it.
        if (dateTimeInfo == null) {
            requestData.setTimeRange(null, -1L, -1L);
        } else {
            requestData.setTimeFrom(dateTimeInfo.getTimeFrom());
            requestData.setTimeTo(dateTimeInfo.getTimeTo());
            requestData.setUnlimitedHistory(dateTimeInfo.isUnlimitedHistory());
        }

        TimeSalesProvider model = session.getTimeSalesFor(requestData);

        // The previous provider is always detached, and disposed only when the session returns a
        // different underlying model.
        if (filteredProvider != null) {
            filteredProvider.removeStatusListener(this);
            filteredProvider.removeListener(this);
            if (filteredProvider.getWrappedModel() != model) {
                filteredProvider.dispose();
            }
        }

        filteredProvider = new FilteredTimeSalesProvider(model, getActiveFilter(), longView);
        // A limit of 0 skips the call.
        if (ticsLimit != 0) filteredProvider.setTotalTicsLimit(ticsLimit);

        tableModel.setTimeSalesModel(filteredProvider);

        // The connecting indicator stays on while the provider's status is non-zero; later status
        // changes update the pad.
        table.setConnecting(filteredProvider.getStatus() != 0);

        filteredProvider.addStatusListener(this);
        filteredProvider.addListener(this);

        // Every new subscription leaves the pad unpaused.
        pad.setPaused(false);
    }

    public boolean isBlockTrade() {
        if (filterInfo == TimeSalesFilterInfo.BLOCKTRADES_FILTER_INFO) {
            return true;
        } else {
            return false;
        }
    }

    public final void applyTableStyle() {
        table.setRowHeight(GuiUtil.getFontHeight(properties.font));
        // One pixel of spacing is added in each direction only when the grid lines in that
        // direction are shown.
        table.setIntercellSpacing(new Dimension(properties.showVerticalLines ? 1 : 0, properties.showHorizontalLines ? 1 : 0));
        table.setShowHorizontalLines(properties.showHorizontalLines);
        table.setShowVerticalLines(properties.showVerticalLines);
        table.setGridColor(properties.gridColor);

        scrollPane.getViewport().setBackground(properties.backgroundColor);

        // The panel is revalidated before the header is invalidated.
        validate();

        table.getTableHeader().invalidate();
    }

    public LiveChartState getState() {
        return state;
    }

    public TimeSalesTable getTimeSalesTable() {
        return table;
    }

    // Convenient hooks
    void addCustomMenuItems(LCPopupMenu menu, TimeSalesField field, TimeSalesInfo row) {
    }

    // StatusListener handling
    public final void onStatusSet(StatusSource statusSource, int status) {
        // Set, cleared and changed status events all refresh the pad's status display.
        pad.updateStatusDisplay();
    }

    public final void onStatusCleared(StatusSource statusSource, int status) {
        pad.updateStatusDisplay();
    }

    public final void onStatusChanged(StatusSource statusSource, int status, final int newStatus) {
        pad.updateStatusDisplay();

        // During a continuous download, only the transition from status 1 to 0, a finished
        // request, is acted on.
        if (downloading) {
            if (status == 1 && newStatus == 0) {
                if (!filteredProvider.isHistoricalDataComplete()) {

                    // limit 24 hours
                    boolean stop;
                    // In block-trade mode, the download continues while the last row is still near
                    // the view. Otherwise it stops after 50 rounds, after 10 new historical
                    // records, or once the earliest tick is 86,400,000 ms (24 hours) older than
                    // the start timestamp. With a start at T and an earliest tick at T minus
                    // 90,000,000 ms, the download stops.
                    if (isBlockTrade()) {
                        stop = !isMoreVisible();
                    } else {
                        stop = downloadRounds >= 50 || (downloadTimestamp - filteredProvider.getFirstDownloadedTimeSalesData().getTimestamp()) >= 24 * 60 * 60 * 1000 || (filteredProvider.getHistoricalCount() - historicalBase) >= 10;
                    }

                    if (!stop) {
                        // The next round is scheduled 50 ms later and skipped if downloading was
                        // cleared meanwhile by a filter change, resubscribe or release.
                        SynchronizedTimer.DEFAULT.invokeAfter(50, new Runnable() {
                            public final void run() {
                                if (downloading) {
                                    downloadRounds++;
                                    filteredProvider.requestTicks(5500, false);
                                }
                            }
                        });
                        return;
                    }
                }

                // Reached when history is complete or a stop rule held; the table's download
                // indicator is cleared.
                logger.info("Continuous download finished.");

                downloading = false;

                table.setDownloading(false);
            }
        } else {
            // Outside continuous downloads, the table's download indicator simply follows whether
            // the new status is 1.
            table.setDownloading(newStatus == 1);

            // Only the first finished request after a resubscribe does this. It resets the marker
            // to 0 and, when fewer than 10 records came back, loads more history once, which may
            // start a continuous download.
            if (downloadTimestamp == -1) {
                if (status == 1 && newStatus == 0) {
                    // first load of time sales data completed
                    downloadTimestamp = 0;
                    if (filteredProvider.getCount() < 10) {
                        // force to load a few page down examine if it make
                        // sense to download continuously
                        loadMoreHistory();
                    }
                }
            }
        }
    }

    /**
     * Moves the view by rows times the row height, for example 3 rows of 16 pixels moves 48 pixels
     * down; negative values scroll up. Nothing happens when the scrollbar is hidden or the view is
     * already at the top.
     */
    public final void scrollRows(int rows) {
        JScrollBar scrollBar;
        boolean b = (scrollBar = scrollPane.getVerticalScrollBar()).isVisible();
        JViewport viewport;
        Point point;
        if (b && (point = (viewport = scrollPane.getViewport()).getViewPosition()).y > 0) {
            int y = point.y + rows * table.getRowHeight();
            viewport.setViewPosition(new Point(0, y));
        }
    }

    public final void showPropertiesDialog() {
        (new TimeSalesPropertiesDialog(this)).showRelativeTo(this);
    }

    /**
     * Empty means no price, size, value or broker text and the ALL tick-type filter.
     */
    private boolean isEmptyFilter() {
        if (CommonUtils.isEmpty((Object) commonFilter.getPriceFilterValue()) && CommonUtils.isEmpty((Object) commonFilter.getSizeFilterValue()) && CommonUtils.isEmpty((Object) commonFilter.getValueFilterValue()) && CommonUtils.isEmpty(
                (Object) commonFilter.getBrokerIdFilterValue()) && filterInfo == TimeSalesFilterInfo.ALL_FILTER_INFO) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returning null lets the provider skip filtering in short view when nothing is set.
     */
    private TimeSalesCommonFilter getActiveFilter() {
        // Exclude empty filters
        return isEmptyFilter() && !longView ? null : commonFilter;
    }

    public final void onDataAdded(int offset) {
        // Fires once after a filter change (marker -2): if the provider has finished filtering and
        // fewer than 10 records match, it loads more history and resets the marker to 0.
        if (downloadTimestamp == -2 && !filteredProvider.isFiltering() && filteredProvider.getCount() < 10) {
            // force to close the gap
            downloadTimestamp = 0;
            loadMoreHistory();
        }
    }

    public final void onDataCleared() {
    }

    // FormatDefinitionUpdateListener handling
    public final void onFormatDefinitionUpdated(LiveFormatDef formatDef) {
        // Acts only while a pending handle is held. It copies the updated definition into the
        // filter, re-filters, then releases the handle, so only the first update is used.
        if (this.formatDef != null) {
            commonFilter.setFormatDefinition(this.formatDef.getFormatDefinition());
            applyFilter(); // Re-filter data if already loaded.

            // release the format definition.
            this.formatDef.dispose();
            this.formatDef = null;
        }
    }

    public MouseListener getPopupMouseListener() {
        return popupMouseListener;
    }

    public boolean isPaused() {
        // Paused state lives in the table model.
        return tableModel.isPaused();
    }

    public void setPaused(boolean paused) {
        // The row count and selection are captured before pausing or unpausing, so the change in
        // row count can be measured afterwards.
        int rows = tableModel.getRowCount();
        ListSelectionModel model = table.getSelectionModel();
        int index = model.getMinSelectionIndex();

        filteredProvider.setPaused(paused);

        tableModel.setPaused(paused);
        table.getTableHeader().repaint();
        tableModel.fireTableDataChanged();

        if (index != -1) {
            // check if we need to keep current selection
            TimeSalesField sortField = tableModel.getSortField();
            
             // In a descending sort by date or time, rows added while paused appear above the
             // selection. The selection moves down by the number of rows added: 100 rows with row
             // 5 selected, becoming 112 rows, selects row 17.
             if (!tableModel.isAscending()
            && (sortField == TimeSalesFields.dateField || sortField == TimeSalesFields.timeField)) {
                // descending sort on time or date field: shift the selection
                // by the number of rows added on top
                int amount = tableModel.getRowCount() - rows;
                index += amount;
                model.setSelectionInterval(index, index);
                index = model.getMinSelectionIndex();
            }
        }
    }
}
