/*
 * Presents one table row per Tradable in a ListModel, with columns for the current trader
 * account's position in that Tradable. getValueAt works out each cell from the Position, and uses
 * today, cumulative or plain figures depending on the display mode. A background scheduled
 * executor calls the abstract recalculate() on each tick. When recalcPending is set, the tick also
 * queues a full-row update on the Swing event thread. An inner listener follows the list's adds
 * and removes so that it stays subscribed to each Tradable's "ExpiryStatus" property and repaints
 * when that changes, and dispose() stops the executor.
 */
package com.peltalor.tools.position.model;

import com.peltalor.api.ExpiryFilter;
import com.peltalor.api.SpecialPrice;
import com.peltalor.api.Tradable;
import com.peltalor.api.Price;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.Position;
import com.peltalor.generalgui.ui.settings.GUISettings;
import com.peltalor.generalgui.ui.shared.PriceUtils;
import com.peltalor.util.BaseTradableTableModel;
import com.peltalor.util.ScheduledExecutors;
import com.peltalor.util.Disposable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class TraderPositionTableModel extends BaseTradableTableModel implements Disposable
{
    /**
     * Indices 0 to 17 address both COLUMN_NAMES and columnClasses, so renumbering one means
     * reordering both arrays to match.
     */
    public static final int POSITION_TRADABLE_COLUMN = 0;
    public static final int POSITION_NET_COLUMN = 1;
    public static final int POSITION_BUYS_COLUMN = 2;
    public static final int POSITION_AVERAGE_PRICE_BUYS_COLUMN = 3;
    public static final int POSITION_SELLS_COLUMN = 4;
    public static final int POSITION_AVERAGE_PRICE_SELLS_COLUMN = 5;
    public static final int POSITION_AVERAGE_PRICE_COLUMN = 6;
    public static final int POSITION_LAST_PRICE_COLUMN = 7;
    public static final int POSITION_OPEN_PL_COLUMN = 8;
    public static final int POSITION_CUML_PL_COLUMN = 9;
    public static final int POSITION_TOTAL_PL_COLUMN = 10;
    public static final int POSITION_CURRENCY_COLUMN = 11;
    public static final int POSITION_PL_BURNRATE_COLUMN = 12;
    public static final int POSITION_OPEN_EXPOSURE_COLUMN = 13;
    public static final int POSITION_PCT_BP_REMAINING_COLUMN = 14;
    public static final int POSITION_CASH_BP_REMAINING_COLUMN = 15;
    public static final int POSITION_COMMISSION_COLUMN = 16;
    public static final int POSITION_NET_ON_DAY_COLUMN = 17;

    /**
     * These continue the same index scheme at 24 to 26, so they name "Margin/Lot", "MarginPaid"
     * and "Equity".
     */
    public static final int MARGIN_PER_LOT = 24;
    public static final int MARGIN_PAID = 25;
    public static final int EQUITY = 26;

    /**
     * An entry's position in this array is its column index, and the array's length of 27 sets
     * COLUMN_COUNT.
     */
    public static final String[] COLUMN_NAMES = new String[]{
        "Name", "NetPos", "Buys", "BuysAverage", "Sells", "SellsAverage", "Average",
        "LastPrice", "OpenPL", "CumPL", "TotalPL", "Currency", "PLBurnRate", "OpenExposure",
        "PctBPRemain", "CashBPRemain", "Commission", "NetOnDay", "LProt", "PProt", "Multiplier",
        "OpenBuys", "OpenSells", "NetAggregate", "Margin/Lot", "MarginPaid", "Equity"
    };

    public static final int COLUMN_COUNT = COLUMN_NAMES.length;

    /**
     * Holds one class per column, 27 entries, read at the same index as COLUMN_NAMES; for example,
     * index 1 (NetPos) is String because formatNetChange returns text such as "+3".
     */
    private static final Class[] columnClasses = new Class[]{
        String.class,String.class,Integer.class,
        Price.class,Integer.class,Price.class,
        String.class,Price.class,Double.class,
        Double.class,Double.class,String.class,Double.class,
        Double.class,String.class,String.class,
        Double.class,String.class,Integer.class,Integer.class,
        Integer.class,Integer.class,Integer.class,Double.class,
        Double.class,Double.class,Double.class
    };

    protected TraderAccount traderAccount;
    /**
     * Every per-mode column tests todayMode first, so when both flags are true the today figures
     * win, and when both are false the plain totals are shown.
     */
    protected boolean todayMode;
    protected boolean cumulativeMode;
    protected ExpiryFilter expiryFilter;

    private static final long TIMER_INTERVAL = 1000; // 1 second
    /**
     * Each timer tick checks this flag and then clears it; only a tick that finds it true posts a
     * table repaint.
     */
    private boolean recalcPending = false;
    private ScheduledExecutorService recalcExecutor;
    /**
     * A single Runnable is reused for every repaint, so scheduling an update allocates nothing
     * new.
     */
    private final Runnable tableUpdateRunnable;

    private ExpiryStateListener expiryListener;

    public TraderPositionTableModel(ListModel tradables, TraderAccount tacc)
    {
        super(tradables);
        this.traderAccount = tacc;

        // The executor runs RecalcTimer off the Swing thread, with TIMER_INTERVAL passed for both
        // timing arguments, and keeps running until dispose() shuts it down.
        recalcExecutor = ScheduledExecutors.createScheduledExecutor(new RecalcTimer(), "PerformRecalcTimer : TraderPositionTableModel", TIMER_INTERVAL, TIMER_INTERVAL);

        tableUpdateRunnable = new Runnable()
        {
            public void run()
            {
                // Marks every row as updated so the table re-reads all cells; it is only reached
                // through invokeLater, which keeps the event on the Swing event thread.
                fireTableRowsUpdated(0, getRowCount()-1);
            }
        };
    }

    public Tradable getTradable(int row)
    {
        // Casts without a check, so an element that is not a Tradable raises ClassCastException.
        return (Tradable)getModel().getElementAt(row);
    }


    public Position getPosition(int row)
    {
        Tradable tradable = (Tradable)getModel().getElementAt(row);
        // Can be null when the account holds no position in this tradable.
        return tradable.getPosition(traderAccount);
    }

    public void setTraderAccount(TraderAccount tacc)
    {
        // Compares references, so passing the same account object fires nothing, while any other
        // value, including null, replaces it and redraws every row.
        if (tacc != traderAccount)
        {
            this.traderAccount = tacc;
            fireTableDataChanged();
        }
    }

    public void setDisplayMode(boolean today, boolean cumulative)
    {
        // Fires no table event, so the new mode shows only when a later update event redraws the
        // rows.
        this.todayMode = today;
        this.cumulativeMode = cumulative;
    }

    public void setExpiryFilter(ExpiryFilter filter)
    {
        this.expiryFilter = filter;
        // Fires a full data change even when the same filter is passed again; the filter is stored
        // for subclasses to read.
        fireTableDataChanged();
    }

    public void setModel(ListModel tradables)
    {
        super.setModel(tradables);
        // Creates the listener lazily once and reuses it, so switching models moves the same
        // subscriptions instead of stacking listeners.
        if(expiryListener == null)
        {
            expiryListener = new ExpiryStateListener();
        }
        expiryListener.setModel(tradables);
    }

    /**
     * Keeps each Tradable in the current list subscribed to its "ExpiryStatus" property once, and
     * follows the list's adds and removes so the subscriptions match its contents.
     */
    private class ExpiryStateListener implements PropertyChangeListener, ListDataListener
    {
        private ArrayList<Tradable> subscribedTradables;
        private ListModel model;

        public ExpiryStateListener()
        {
            subscribedTradables = new ArrayList<Tradable>();
        }


        public void setModel(ListModel listModel)
        {
            // Remove old listeners
            if(model != null)
            {
                // Detaching from the old list and from each of its tradables first stops a
                // replaced model from still triggering repaints.
                model.removeListDataListener(this);
                for (Tradable tradable : subscribedTradables)
                {
                    tradable.removePropertyChangeListener("ExpiryStatus", this);
                }
                subscribedTradables.clear();
            }

            if(listModel != null)
            {
                // Subscribe to existing models' expire status changes
                model = listModel;
                // A call with null drops the old subscriptions but leaves model pointing at the
                // old list.
                int size = model.getSize();
                for (int i = 0; i < size; i++)
                {
                    Object listObj = model.getElementAt(i);
                    // The contains check means a tradable listed twice gets only one listener, and
                    // elements that are not Tradables are ignored.
                    if (!(listObj instanceof Tradable) || subscribedTradables.contains(listObj))
                    {
                        continue;
                    }
                    Tradable tradable = (Tradable)listObj;
                    subscribedTradables.add(tradable);
                    tradable.addPropertyChangeListener("ExpiryStatus", this);
                }
                model.addListDataListener(this);
            }
        }

        public void intervalAdded(ListDataEvent e)
        {
            // A new tradable added, subscribe to expiry changes
            for (int i = e.getIndex0(), end = e.getIndex1(); i <= end; i++)
            {
                // The event's range is inclusive, so index0 2 and index1 4 subscribe the elements
                // at 2, 3 and 4.
                Object listObj = model.getElementAt(i);
                if (!(listObj instanceof Tradable) || subscribedTradables.contains(listObj))
                {
                    continue;
                }
                Tradable tradable = (Tradable)listObj;
                subscribedTradables.add(tradable);
                tradable.addPropertyChangeListener("ExpiryStatus", this);
            }
        }

        public void intervalRemoved(ListDataEvent e)
        {
            // A tradable removed, unsubscribe from its expiry changes
            java.util.ArrayList<Tradable> modalTradables = new java.util.ArrayList<Tradable>();
            // The event's indices are not used here; instead the whole remaining list is rescanned
            // against the subscriptions.
            java.util.ArrayList<Tradable> tradablesToUnsubscribe = new java.util.ArrayList<Tradable>();

            // Create a list of the main model's contents
            for (int i = 0, end = model.getSize(); i < end; i++)
            {
                Object listObj = model.getElementAt(i);
                // Only elements that are already subscribed are collected, so modalTradables is
                // the subset of subscriptions still present in the list.
                if (!(listObj instanceof Tradable) || !subscribedTradables.contains(listObj))
                {
                    continue;
                }
                modalTradables.add((Tradable)listObj);
            }

            // Unsubscribe from tradables no longer in the model
            for (Tradable tradable : subscribedTradables)
            {
                // contains is a linear scan, so this pass costs the number of subscriptions times
                // the list size.
                if (!modalTradables.contains(tradable))
                {
                    tradable.removePropertyChangeListener("ExpiryStatus", this);
                    // Removals are gathered in a second list because removing from
                    // subscribedTradables while iterating over it would throw
                    // ConcurrentModificationException.
                    tradablesToUnsubscribe.add(tradable);
                }
            }

            // Inactive ones to be removed from the subscribed list
            for (Tradable tradable : tradablesToUnsubscribe)
            {
                subscribedTradables.remove(tradable);
            }
        }

        /**
         * Replaced elements are neither subscribed nor unsubscribed; only add and remove events
         * change the subscriptions.
         */
        public void contentsChanged(ListDataEvent e)
        {
        }

        /**
         * An expiry change on any subscribed tradable repaints the whole table, not just its row,
         * and fires the event directly on the thread that raised the property change.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Tradable expiry status has changed
            fireTableRowsUpdated(0, getRowCount());
        }
    }

    private class RecalcTimer extends TimerTask
    {
        public void run()
        {
            // Always do the recalculate ...
            recalculate();

            // ... but if a re-draw has been pending, schedule one
            if(recalcPending)
            {
                // Only the table event moves to the Swing thread; recalculate() above runs on the
                // executor thread.
                scheduleTableUpdate();
            }
            // The flag is cleared after the check, so one pending flag gives at most one repaint
            // per tick.
            recalcPending = false;
        }
    }

    public boolean isRecalcPending()
    {
        return recalcPending;
    }

    protected void scheduleTableUpdate()
    {
        // Because of invokeLater this can be called from any thread; the repaint runs later on the
        // event thread.
        SwingUtilities.invokeLater(tableUpdateRunnable);
    }

    /**
     * Called once per timer tick on the executor thread rather than the Swing thread.
     */
    public abstract void recalculate();


    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    public String getColumnName(int column)
    {
        return COLUMN_NAMES[column];
    }

    public Class getColumnClass(int column)
    {
        // Any index outside 0 to 26 raises ArrayIndexOutOfBoundsException, both here and in
        // getColumnName.
        return columnClasses[column];
    }

    public Object getValueAt(int row, int column)
    {
        Tradable tradable = (Tradable)getModel().getElementAt(row);
        Position position = tradable.getPosition(traderAccount);

        // If there's no position, and we're not in the Name column, keep it clean
        if(column != POSITION_TRADABLE_COLUMN && position == null)
        {
            // Every column except the name is blank for a tradable with no position, so the cases
            // below use position without a null check.
            return null;
        }

        // Check if we're in US Cents mode
        boolean isUserCentsMode = tradable.getCurrency().getCode().equalsIgnoreCase("USCents");

        // Run the UI columns
        switch (column)
        {
            case POSITION_TRADABLE_COLUMN:
                return tradable.getFullDisplayName();
            case POSITION_NET_COLUMN:
                return formatNetChange(position);
            case POSITION_BUYS_COLUMN:
            {
                int netBuys;
                if(todayMode)
                    netBuys = position.getTodayBuys();
                else if(cumulativeMode)
                    netBuys = position.getCumulativeBuys();
                else
                    netBuys = position.getBuys();

                return netBuys;
            }
            case POSITION_SELLS_COLUMN:
            {
                int netSells;
                if(todayMode)
                    netSells = position.getTodaySells();
                else if(cumulativeMode)
                    netSells = position.getCumulativeSells();
                else
                    netSells = position.getSells();

                return netSells;
            }
            case POSITION_AVERAGE_PRICE_COLUMN:
            {
                double average;
                if(todayMode)
                    average = position.getTodayAveragePrice();
                else if(cumulativeMode)
                    average = position.getCumulativeAveragePrice();
                else
                    average = position.getAveragePrice();

                // If rounding to the contract yields a SpecialPrice, that Price object is returned
                // as is; otherwise the formatted form of the unrounded average is returned.
                Price price = PriceUtils.roundPrice(average, position.getContract());
                if (price instanceof SpecialPrice)
                {
                    return price;
                }
                return PriceUtils.formatPrice(average, position.getContract());
            }
            case POSITION_AVERAGE_PRICE_BUYS_COLUMN:
            {
                double buysAvg;
                if(todayMode)
                    buysAvg = position.getTodayBuysAveragePrice();
                else if(cumulativeMode)
                    buysAvg = position.getCumulativeBuysAveragePrice();
                else
                    buysAvg = position.getBuysAveragePrice();

                Price price = PriceUtils.roundPrice(buysAvg, position.getContract());
                if (price instanceof SpecialPrice)
                {
                    return price;
                }
                return PriceUtils.formatPrice(buysAvg, position.getContract());
            }
            case POSITION_AVERAGE_PRICE_SELLS_COLUMN:
            {
                double sellsAvg;
                if(todayMode)
                    sellsAvg = position.getTodaySellsAveragePrice();
                else if(cumulativeMode)
                    sellsAvg = position.getCumulativeSellsAveragePrice();
                else
                    sellsAvg = position.getSellsAveragePrice();

                Price price = PriceUtils.roundPrice(sellsAvg, position.getContract());
                if (price instanceof SpecialPrice)
                {
                    return price;
                }
                return PriceUtils.formatPrice(sellsAvg, position.getContract());
            }
            case POSITION_OPEN_EXPOSURE_COLUMN:
            {
                return position.getOpenExposure();
            }
            case POSITION_PL_BURNRATE_COLUMN:
            {
                return position.getPLBurnRate();
            }
            case POSITION_LAST_PRICE_COLUMN:
            {
                return tradable.getPrice(5, false);
            }
            case POSITION_OPEN_PL_COLUMN:
            {
                double pl;
                if(todayMode)
                    pl = position.getTodayOpenPL();
                else if(cumulativeMode)
                    pl = position.getCumulativeOpenPL();
                else
                    pl = position.getOpenPL();

                // In USCents mode the P&L is divided by 100, so 12345 becomes 123.45, which
                // matches the "USD" reported by the Currency column.
                if(isUserCentsMode)
                {
                    pl /= 100;
                }

                return pl;
            }
            case POSITION_CUML_PL_COLUMN:
            {
                double pl;
                if(todayMode)
                    pl = position.getTodayCumPL();
                else if(cumulativeMode)
                    pl = position.getCumulativeCumPL();
                else
                    pl = position.getCumPL();

                if(isUserCentsMode)
                {
                    pl /= 100;
                }

                return pl;
            }
            case POSITION_TOTAL_PL_COLUMN:
            {
                double pl;
                if(todayMode)
                    pl = position.getTodayTotalPL();
                else if(cumulativeMode)
                    pl = position.getCumulativeTotalPL();
                else
                    pl = position.getTotalPL();

                if(isUserCentsMode)
                {
                    pl /= 100;
                }

                return pl;
            }
            case POSITION_CURRENCY_COLUMN:
            {
                // USCents tradables report "USD" so that the currency agrees with the P&L columns,
                // which are scaled down by 100.
                return isUserCentsMode ? "USD" : tradable.getCurrency().getCode();
            }
            case POSITION_PCT_BP_REMAINING_COLUMN:
            {
                // Both buying-power columns return the constant text "-" whatever the position
                // holds.
                return "-";
            }
            case POSITION_CASH_BP_REMAINING_COLUMN:
            {
                return "-";
            }
            case POSITION_COMMISSION_COLUMN:
            {
                // Uses the plain buys and sells whatever the display mode and negates the result
                // as a cost; for example, a rate of 2.5 with 3 buys and 1 sell gives -10.0.
                double commissionRate = GUISettings.getContractSettings().getCommissionRate(position.getContract());
                return -commissionRate * (position.getBuys() + position.getSells());
            }
            case POSITION_NET_ON_DAY_COLUMN:
            {
                int netOnDay = position.getNetOnDay();
                // A positive value gets a leading "+", while a negative one already carries "-",
                // so 4 shows "+4", -2 shows "-2" and 0 shows "0".
                if(netOnDay > 0)
                    return "+" + String.valueOf(netOnDay);
                else
                    return String.valueOf(netOnDay);
            }
            case MARGIN_PER_LOT:
            {
                return traderAccount == null ? null : traderAccount.getMarginPerLot(tradable);
            }
            case MARGIN_PAID:
            {
                return position == null ? null : position.getMarginPaid();
            }
            default:
            {
                // Columns that have a name but no case here, 18 to 23 and EQUITY, end up in this
                // branch.
                throw new IllegalArgumentException("Illegal column index: "+column);
            }
        }
    }

    /**
     * Returns buys minus sells for the current mode as text, so 5 buys and 2 sells give "+3", 2
     * and 5 give "-3", and equal counts give "0".
     */
    private Object formatNetChange(Position position)
    {
        int buys = 0;
        int sells = 0;
        if(todayMode)
        {
            buys = position.getTodayBuys();
            sells = position.getTodaySells();
        }
        else if(cumulativeMode)
        {
            buys = position.getCumulativeBuys();
            sells = position.getCumulativeSells();
        }
        else
        {
            buys = position.getBuys();
            sells = position.getSells();
        }

        if(buys > sells)
        {
            return "+" + String.valueOf(buys - sells);
        }
        else
        {
            return String.valueOf(buys - sells);
        }
    }

    public void dispose()
    {
        // The null check lets a second dispose() skip the shutdown, and shutdownNow also
        // interrupts a tick that is still running.
        if (recalcExecutor != null)
        {
            recalcExecutor.shutdownNow();
            recalcExecutor = null;
        }
        super.dispose();
    }
}
