/*
 * Shows trade ticks in a table where info rows span every column, and turns clicks on the symbol
 * column into symbol actions. A single click is not run at once: it is stored in a timer and runs
 * after 200 ms unless a double click cancels it first. A double click runs either the configured
 * click action or the double-click action, depending on the properties. Column moves are copied
 * into the model, and column widths can be saved as, and restored from, a comma-separated string.
 */
package com.lanvofen.livecharts.waterfall;

import com.lanvofen.jmaf.waterfall.TradeTick;
import com.lanvofen.livecharts.applets.LCPadRepository;
import com.lanvofen.livecharts.common.SpanCellInfoProvider;
import com.lanvofen.livecharts.common.SpanCellTable;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * A table that displays trade ticks
 */
public final class WaterfallTable extends SpanCellTable {
    private WaterfallCellRenderer cellRenderer;
    WaterfallTableModel tableModel;
    private TableHeaderRenderer headerRenderer;
    private WaterfallPad pad;
    WaterfallProperties properties;

    /**
     * Holds back a single click so that a following double click can cancel it before it runs.
     */
    MyMouseSynchronizedTimer mouseTimer = new MyMouseSynchronizedTimer();

    final class MyMouseSynchronizedTimer extends SynchronizedTimer {
        /**
         * pending is true from the moment a click is scheduled until it fires or is cancelled;
         * tick is the row that was clicked.
         */
        boolean pending = false;
        TradeTick tick;

        public MyMouseSynchronizedTimer() {
            super(10L, 1);
        }

        /**
         * Removes the listener only while a click is pending, so calling this again or when
         * nothing is scheduled has no effect.
         */
        final void flushPending() {
            if (pending) {
                pending = false;
                removeListener(timerListener);
            }
        }
    }

    SynchronizedTimerListener timerListener = new SynchronizedTimerListener() {
        // Runs when the delay ends: it clears the pending state first so the listener is removed,
        // then runs the click action for the stored tick.
        public final void onTimerTick() {
            mouseTimer.flushPending();
            performClickAction(mouseTimer.tick);
        }
    };

    public WaterfallTable(WaterfallPad pad, WaterfallTableModel tableModel) {
        super();
        setModel(tableModel);

        this.pad = pad;
        this.tableModel = tableModel;
        this.properties = tableModel.getProperties();

        // set the renderer
        cellRenderer = new WaterfallCellRenderer(tableModel);

        // single row selection
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        headerRenderer = new TableHeaderRenderer();
        JTableHeader header = getTableHeader();
        header.setReorderingAllowed(true);
        header.setDefaultRenderer(headerRenderer);
        headerRenderer.setAligns(tableModel.getAligns());

        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public final void valueChanged(ListSelectionEvent event) {
                repaint();
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    Point pt = e.getPoint();
                    int row = rowAtPoint(pt);
                    TradeTick tick = tableModel.getTick(row);
                    int col = columnAtPoint(pt);
                    if (col >= 0 && tick != null) {
                        WaterfallField field = tableModel.getField(col);
                        // Only the symbol column reacts to clicks; clicks on other columns, or on
                        // rows with no tick, do nothing.
                        if (field == WaterfallField.SYMBOL) {
                            // this is the symbol column
                            if (e.getClickCount() == 1) {
                                mouseTimer.pending = true;
                                mouseTimer.tick = tick;
                                mouseTimer.addListener(timerListener, 200L);
                            } else if (e.getClickCount() == 2) {
                                mouseTimer.flushPending();
                                // When blockTradesOnly is false, a double click runs the same
                                // action as a single click; when it is true, it runs the action
                                // whose id is stored in filterText.
                                if (!properties.blockTradesOnly) {
                                    performClickAction(tick);
                                } else {
                                    executeAction(properties.filterText, tick);
                                }
                            } else {
                                // A third or later click only cancels any pending action.
                                mouseTimer.flushPending();
                            }
                        }
                    }
                }
            }
        });

        setSpanCellInfoProvider(new SpanCellInfoProvider() {

            public final int getColumnSpan(int row, int column) {
                // Info rows cover the whole width starting at column 0. In a 5-column table, the
                // cell at column 3 of an info row reports span 5 and start column 0, while a
                // normal row reports span 1 and start column 3.
                return (tableModel.isInfoRow(row)) ? tableModel.getColumnCount() : 1;
            }

            public final int getSpanStartColumn(int row, int column) {
                return (tableModel.isInfoRow(row)) ? 0 : column;
            }
        });

        setBorderPrintInfoProvider(pad);
    }

    @Override
    public final TableCellRenderer getCellRenderer(int row, int col) {
        return cellRenderer;
    }

    @Override
    public final Object getValueAt(int i, int j) {
        return getModel().getValueAt(i, j);
    }

    @Override
    public final void columnMoved(TableColumnModelEvent event) {
        final int fromIndex = event.getFromIndex();
        final int toIndex = event.getToIndex();

        if (fromIndex != toIndex) {
            tableModel.swapColumns(fromIndex, toIndex);
            refreshHeaderAligns();
        }
        super.columnMoved(event);
        repaint();
    }

    public final void refreshHeaderAligns() {
        headerRenderer.setAligns(tableModel.getAligns());
    }

    /**
     * Gets the column widths as a comma separated string.
     * 
     * @return the widths as a comma separated string
     */
    public final String getColumnWidths() {
        // Widths are read in view order; for example, columns 80, 120 and 60 wide give
        // "80,120,60", and a table with no columns gives "".
        StringBuilder b = new StringBuilder();
        TableColumnModel columnModel = getColumnModel();
        for (int i = 0, n = columnModel.getColumnCount(); i < n; i++) {
            b.append(columnModel.getColumn(i).getWidth()).append(",");
        }
        if (b.length() > 0) {
            // remove trailing comma
            b.deleteCharAt(b.length() - 1);
        }
        return b.toString();
    }

    public final void setColumnWidths(String widths) {
        // Only the first min(entries, columns) values are used, and an entry that does not convert
        // to a positive number is skipped. For example, "80,x,60" on a 4-column table sets column
        // 0 to 80 and column 2 to 60, and leaves columns 1 and 3 as they are.
        String[] widthArray = widths.split(",");
        TableColumnModel columnModel = getColumnModel();
        int columnCount = Math.min(widthArray.length, getColumnCount());

        for (int i = 0; i < columnCount; i++) {
            int width = CommonUtils.toInt((Object) widthArray[i], -1);
            if (width > 0) {
                columnModel.getColumn(i).setWidth(width);
                columnModel.getColumn(i).setPreferredWidth(width);
            }
        }
    }

    public final void performClickAction(TradeTick tick) {
        // Does nothing unless click actions are switched on; the action id comes from linkStyle.
        if (properties.showLinks) {
            executeAction(properties.linkStyle, tick);
        }
    }

    /**
     * A null tick is ignored. The style "link" links the tick's symbol to the pad's link group.
     * Any other style has its query part stripped and is checked against the pad repository; if it
     * is registered, a new pad is created from the full style string with the symbol passed as a
     * property. Any other style does nothing.
     */
    void executeAction(String style, TradeTick tick) {
        LiveChartState liveChartState = LiveChartState.getInstance();
        if (tick != null) {
            if ("link".equals(style)) {
                // symbol link
                liveChartState.linkSymbol(tick.getSymbol(), pad.getLinkGroup());
            } else if (LCPadRepository.isRegistered(CommonUtils.stripQuery(style))) {
                LCSessionProperties props = new LCSessionProperties();
                props.setProperty("symbol", tick.getSymbol());
                liveChartState.getLcPadContainer().createPad(style, props, -1, null, null, true);
            }
        }
    }
}
