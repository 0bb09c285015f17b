/*
 * Adapts a stream of time-and-sales records to a Swing table. setTimeSalesModel registers this
 * model as a listener on a FilteredTimeSalesProvider and on a SortedTimeSales built around it.
 * Rows are read through the sorted view, and provider callbacks become table insert, update or
 * full-change events. The table always ends in one extra row that returns a marker instead of a
 * record, and while paused with a filter running that marker row is the only row. Columns come
 * from whichever of two editable field lists, short or long, is active, and both lists can be
 * saved and restored as comma-separated field names.
 */
package com.lanvofen.livecharts.timesales;

import com.lanvofen.jmaf.timesales.FilteredTimeSalesProvider;
import com.lanvofen.jmaf.timesales.SortedTimeSales;
import com.lanvofen.jmaf.timesales.SortedTimeSalesListener;
import com.lanvofen.jmaf.timesales.TimeSalesField;
import com.lanvofen.jmaf.timesales.TimeSalesFields;
import com.lanvofen.jmaf.timesales.TimeSalesInfo;
import com.lanvofen.jmaf.timesales.TimeSalesListener;
import com.lanvofen.jmaf.timesales.TimeSalesProvider;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public final class TimeSalesTableModel extends AbstractTableModel implements SortedTimeSalesListener, TimeSalesListener
{
    /**
     * Returned by getValueAt for the trailing row instead of cell data; isMoreButtonRow identifies
     * the same row by its index.
     */
    static final Object moreRowMarker = Integer.MIN_VALUE;

    /**
     * Public field lists offered to other code; this model reads none of them and builds its
     * columns from the default templates below.
     */
    public static final TimeSalesField[] summaryFields = new TimeSalesField[] {TimeSalesFields.dateField, TimeSalesFields.timeField, TimeSalesFields.typeField, TimeSalesFields.priceField, TimeSalesFields.sizeField, TimeSalesFields.valueField, TimeSalesFields.exchangeField, TimeSalesFields.buyerIdField, TimeSalesFields.sellerIdField, TimeSalesFields.sequenceNumberField, TimeSalesFields.conditionsField};
    public static final TimeSalesField[] allFields = new TimeSalesField[] {TimeSalesFields.dateField, TimeSalesFields.timeField, TimeSalesFields.typeField, TimeSalesFields.priceField, TimeSalesFields.sizeField, TimeSalesFields.valueField, TimeSalesFields.exchangeField, TimeSalesFields.buyerIdField, TimeSalesFields.sellerIdField, TimeSalesFields.bidField, TimeSalesFields.bidExchangeField, TimeSalesFields.askField, TimeSalesFields.askExchangeField, TimeSalesFields.sizesField, TimeSalesFields.sequenceNumberField, TimeSalesFields.conditionsField};

    /**
     * Templates for the per-view field lists. They are only read through copyFields, so swapping
     * columns or editing the active list never alters them, and an empty name string can restore
     * them.
     */
    private static TimeSalesField[] defaultShortFields = new TimeSalesField[]{TimeSalesFields.dateField, TimeSalesFields.timeField, TimeSalesFields.typeField, TimeSalesFields.priceField, TimeSalesFields.sizeField, TimeSalesFields.exchangeField, TimeSalesFields.conditionsField};
    private static TimeSalesField[] defaultLongFields = new TimeSalesField[]{TimeSalesFields.dateField, TimeSalesFields.timeField, TimeSalesFields.priceField, TimeSalesFields.sizeField, TimeSalesFields.exchangeField, TimeSalesFields.bidField, TimeSalesFields.bidExchangeField, TimeSalesFields.askField, TimeSalesFields.askExchangeField, TimeSalesFields.sizesField, TimeSalesFields.conditionsField};

    public static final TimeSalesField[] basicFields = new TimeSalesField[]{TimeSalesFields.dateField, TimeSalesFields.timeField, TimeSalesFields.typeField, TimeSalesFields.priceField, TimeSalesFields.sizeField, TimeSalesFields.exchangeField};

    // fieldSet contains the user-defined columns of fields to show, by view
    private TimeSalesField[] shortFieldSet = copyFields(defaultShortFields);
    /**
     * Each view keeps its own list. activeFields points at one of these same arrays rather than a
     * copy, so swapColumns on the active columns also reorders the stored list for that view.
     */
    private TimeSalesField[] longFieldSet = copyFields(defaultLongFields);

    // the 'active fields' are those we will show to the user
    private TimeSalesField[] activeFields = shortFieldSet;

    private LCTimeSalesProperties properties;

    private LCTimeSalesPanel panel;
    /**
     * Row count seen at the previous live onDataAdded, used to work out how many rows appeared
     * beyond those the provider reported; reset to 0 when the provider changes.
     */
    private int lastRowCount = 0;
    /**
     * Real-time record count from the wrapped model at the last callback; while paused and not
     * filtering, an unchanged count makes onDataAdded resort.
     */
    private int lastRealTimeCount = 0;
    private FilteredTimeSalesProvider provider;
    private boolean longView = false;

    private SortedTimeSales sortedTimeSales;

    public TimeSalesTableModel(LCTimeSalesProperties properties)
    {
        this.properties = properties;
    }

    public final void setLCTimeSalesPanel(LCTimeSalesPanel panel)
    {
        this.panel = panel;
    }

    /**
     * Adds one row beyond the sorted records for the trailing marker row, so 250 records give 251
     * rows. Paused with a filter in progress shows just the marker row.
     */
    public final int getRowCount()
    {
        if (sortedTimeSales == null) return 0;
        if (isPaused() && provider.isFiltering())
            return 1;
        else
            return sortedTimeSales.getCount() + 1;
    }

    public final int getColumnCount()
    {
        return activeFields.length;
    }

    /**
     * Returns null for the trailing marker row and for anything outside the data rows, so valid
     * row indexes map straight to sorted positions 0..count-1.
     */
    public final TimeSalesInfo getTimeSalesInfoAtRow(int row)
    {
        if (sortedTimeSales == null) return null;
        int lastRow = getRowCount() - 1;
        if (row < 0 || row >= lastRow) return null;
        return sortedTimeSales.getTimeSalesData(row);
    }

    /**
     * isSorting, getSortingPercentDone, getSortField, isAscending, sortBy and resort use
     * sortedTimeSales without a null check, so they need a non-null provider set through
     * setTimeSalesModel first.
     */
    public final boolean isSorting()
    {
        return sortedTimeSales.isSorting();
    }

    public final int getSortingPercentDone()
    {
        return sortedTimeSales.getPercentDone();
    }

    /**
     * Called by the sorted view when it reports a finished sort; the whole table is refreshed
     * because rows may have moved anywhere.
     */
    public final void onSorted()
    {
        this.fireTableDataChanged();
    }

    /**
     * Checks for the marker row first, then maps the column's field to a cell value by comparing
     * it against each known field in turn; a field not handled here yields null.
     */
    public final Object getValueAt(int row, int column)
    {
        if (this.provider == null)
            return null;

        int rowCount = getRowCount();
        if (row == rowCount - 1)
            return moreRowMarker;

        TimeSalesInfo ts = getTimeSalesInfoAtRow(row);
        if (ts == null) return "";

        // in the long view only type 2 rows show trade details
        boolean showDetails = (!longView || ts.getTypeId() == 2);
        // For example, in the long view a record with any type id other than 2 gets blank price,
        // size, value and exchange cells while bid, ask and conditions still show; in the short
        // view every record shows details.
        TimeSalesField field = activeFields[column];

        // Date and time columns both hand back the record's DateTime object rather than text.
        if (TimeSalesFields.dateField.equals(field))
            return ts.getDateTime();

        if (TimeSalesFields.timeField.equals(field))
            return ts.getDateTime();

        if (TimeSalesFields.typeField.equals(field))
        {
            if (properties.shortTypeNames)
                return ts.getShortType();
            return ts.getLongType();
        }

        if (TimeSalesFields.priceField.equals(field))
        {
            if (showDetails)
                return ts.getFormattedPrice(properties.showFullPricePrecision);
            return "";
        }

        // The record formats its size count in getFormattedDateTime and price times size in
        // getFormattedSize.
        if (TimeSalesFields.sizeField.equals(field))
        {
            if (showDetails)
                return ts.getFormattedDateTime(properties.showFullPrecision);
            return "";
        }

        if (TimeSalesFields.valueField.equals(field))
        {
            // Value stays blank for zero or negative sizes even when details are shown.
            if (showDetails && ts.getSize() > 0)
                return ts.getFormattedSize(properties.showFullPrecision);
            return "";
        }

        if (TimeSalesFields.exchangeField.equals(field))
        {
            if (showDetails)
                return ts.getExchange();
            return "";
        }

        if (TimeSalesFields.bidField.equals(field))
        {
            if (ts.getBid() != null)
                return ts.getBid().getFormattedPrice(properties.showFullPricePrecision);
            return "";
        }

        if (TimeSalesFields.bidExchangeField.equals(field))
        {
            if (ts.getBid() != null)
                return ts.getBid().getExchange();
            return "";
        }

        if (TimeSalesFields.askField.equals(field))
        {
            if (ts.getAsk() != null)
                return ts.getAsk().getFormattedPrice(properties.showFullPricePrecision);
            return "";
        }

        if (TimeSalesFields.askExchangeField.equals(field))
        {
            if (ts.getAsk() != null)
                return ts.getAsk().getExchange();
            return "";
        }

        // Quote sizes read as bid size x ask size, so a bid size of 5 and an ask size of 3 give
        // "5x3"; a missing side counts as 0, and type 2 records leave the cell blank.
        if (TimeSalesFields.sizesField.equals(field))
        {
            if (ts.getTypeId() == 2)
                return "";
            return "" + (ts.getBid() != null? ts.getBid().getSize() : 0) + "x" + (ts.getAsk() != null? ts.getAsk().getSize() : 0);
        }

        if (TimeSalesFields.sequenceNumberField.equals(field))
        {
            // Sequence numbers of 0 or below are treated as absent and shown blank.
            int seqno = ts.getSequenceNumber();
            return (seqno <= 0)? "" : "" + seqno;
        }

        if (TimeSalesFields.conditionsField.equals(field))
        {
            return ts.getQualifiers();
        }

        if (TimeSalesFields.buyerIdField.equals(field))
        {
            return ts.getBuyerID();
        }

        if (TimeSalesFields.sellerIdField.equals(field))
        {
            return ts.getSellerID();
        }

        return null;
    }

    @Override
    public final String getColumnName(int column)
    {
        return activeFields[column].getDisplayName();
    }

    /**
     * Sort indicators are reported only while paused, and only for the column whose field is the
     * sorted view's current sort field, compared by reference.
     */
    public final boolean isColumnAscending(int column)
    {
        if (sortedTimeSales == null) return false;
        return sortedTimeSales.isPaused() &&
                activeFields[column] == sortedTimeSales.getSortField() &&
                sortedTimeSales.isAscending();
    }

    public final boolean isColumnDescending(int column)
    {
        if (sortedTimeSales == null) return false;
        return sortedTimeSales.isPaused() &&
                activeFields[column] == sortedTimeSales.getSortField() &&
                !sortedTimeSales.isAscending();
    }

    public final TimeSalesField getSortField()
    {
        return sortedTimeSales.getSortField();
    }

    public final boolean isPaused()
    {
        if (sortedTimeSales == null) return false;
        return sortedTimeSales.isPaused();
    }

    /**
     * Has no effect before a provider is set.
     */
    public final void setPaused(boolean paused)
    {
        if (sortedTimeSales != null)
            sortedTimeSales.setPaused(paused);
    }

    public final boolean isAscending()
    {
        return sortedTimeSales.isAscending();
    }

    public final void sortBy(TimeSalesField field, boolean ascending)
    {
        sortedTimeSales.sortBy(field, ascending);
    }

    /**
     * Detaches from the old provider and old sorted view before attaching to the new ones, so
     * events from a replaced provider stop reaching this model. Passing null leaves the model with
     * no rows and no sorted view.
     */
    public final void setTimeSalesModel(FilteredTimeSalesProvider timeSalesModel)
    {
        lastRowCount = 0;
        // remove first so the listener is not registered twice
        if (provider != null)
            provider.removeListener(this);
        provider = timeSalesModel;
        if (timeSalesModel != null)
            timeSalesModel.addListener(this);

        if (sortedTimeSales != null)
            sortedTimeSales.removeListener(this);

        if (timeSalesModel != null)
        {
            sortedTimeSales = new SortedTimeSales(timeSalesModel);
            sortedTimeSales.addListener(this);
        }
        else
            sortedTimeSales = null;

        // Fired after both references are replaced so the table rereads its counts from the new
        // sorted view.
        fireTableDataChanged();
    }

    @Override
    public final boolean isCellEditable(int row, int column)
    {
        return false;
    }

    /**
     * True only for the trailing marker row, the last index from getRowCount.
     */
    public final boolean isMoreButtonRow(int row)
    {
        if (provider == null)
            return false;

        if (row == getRowCount() - 1)
            return true;
        return false;
    }


    /**
     * Paused with a filter running, only the real-time count is recorded and the table is
     * refreshed to show the single marker row. Paused without a filter, the sorted view is
     * resorted only when the real-time count has not moved since the last callback. While live,
     * added records are announced at the top and any further growth at the bottom.
     */
    public final void onDataAdded(int added)
    {
        if (isPaused())
        {
            if (provider.isFiltering())
            {
                // just show a filter in progress message
                lastRealTimeCount = provider.getWrappedModel().getRealTimeCount();
                fireTableDataChanged();
            }
            else
            {
                int realTimeCount = provider.getWrappedModel().getRealTimeCount();
                int lastCount = this.lastRealTimeCount;
                this.lastRealTimeCount = realTimeCount;

                // if no new actual time sales data, resort to put new data in order
                if (realTimeCount == lastCount && !provider.isFiltering())
                {
                    sortedTimeSales.resort();
                    fireTableDataChanged();
                }
            }
            return;
        }

        int realTimeCount = provider.getWrappedModel().getRealTimeCount();
        this.lastRealTimeCount = realTimeCount;
        int rowCount = getRowCount();
        int lastRowCount = this.lastRowCount;
        this.lastRowCount = rowCount;
        // Rows beyond what the provider reported as added are taken to have appeared at the
        // bottom. With a last count of 101, a new count of 106 and 3 added, rawAdded is 2, so rows
        // 0..2 and 104..105 are announced as inserted.
        int rawAdded = rowCount - lastRowCount - added;
        if (added > 0)
            fireTableRowsInserted(0, added - 1);
        if (rawAdded > 0)
            fireTableRowsInserted(rowCount - rawAdded, rowCount - 1);
        // With no growth the marker row's first cell is still marked as updated so it is
        // repainted.
        if (added == 0 && rawAdded == 0)
        {
            fireTableCellUpdated(rowCount - 1, 0);
        }

        // The panel is told how many rows arrived at the top; this runs on live updates only,
        // since paused callbacks return early.
        if (panel != null)
            panel.scrollRows(added);
    }

    public final void resort()
    {
        sortedTimeSales.resort();
    }

    /**
     * A structure change makes the table rebuild its columns as well as its rows.
     */
    public final void onDataCleared()
    {
        fireTableStructureChanged();
    }

    public final TimeSalesInfo getFirstDownloadedTimeSalesData()
    {
        if (provider != null)
            return provider.getFirstDownloadedTimeSalesData();
        return null;
    }

    public final TimeSalesProvider getTimeSalesModel()
    {
        return provider;
    }

    /**
     * Out-of-range columns get the fixed alignment 2 instead of an exception.
     */
    public final int getAlignment(int column)
    {
        if (column < 0 || column >= activeFields.length)
            return 2;
        return activeFields[column].getAlignment();
    }

    public final int[] getAligns()
    {
        int[] aligns = new int[activeFields.length];
        for (int i = 0; i < activeFields.length; i++)
            aligns[i] = activeFields[i].getAlignment();
        return aligns;
    }

    public final TimeSalesField getField(int column)
    {
        if (column < 0 || column >= activeFields.length)
            return null;
        return activeFields[column];
    }

    public final String getShortFields()
    {
        return buildFieldNames(false);
    }

    public final String getLongFields()
    {
        return buildFieldNames(true);
    }

    /**
     * Joins the names of the chosen view's list in column order, each followed by a comma;
     * parseFields reads this form back.
     */
    private String buildFieldNames(boolean longView)
    {
        StringBuffer names = new StringBuffer();
        for (TimeSalesField f : (longView? longFieldSet : shortFieldSet))
            names.append(f.getName()).append(',');
        if (names.length() > 0)
            return names.substring(0, names.length());
        return "";
    }

    public final void setShortFields(String names)
    {
        parseFields(names, false);
    }

    public final void setLongFields(String names)
    {
        parseFields(names, true);
    }

    /**
     * Empty input, as judged by CommonUtils.isEmpty, restores the view's defaults as a fresh copy.
     * Otherwise the names are split on commas, names that TimeSalesFields.fromName does not
     * recognise are dropped, and duplicates are kept. The new list replaces the stored one and,
     * only when it belongs to the view now shown, also becomes the active columns with a structure
     * change. If no name is recognised, the view ends up with zero columns.
     */
    private void parseFields(String names, boolean longView)
    {
        if (CommonUtils.isEmpty((Object) names))
        {
            if (longView)
                longFieldSet = copyFields(defaultLongFields);
            else
                shortFieldSet = copyFields(defaultShortFields);
            if (longView == this.longView)
            {
                activeFields = this.longView? longFieldSet : shortFieldSet;
                fireTableStructureChanged();
            }
            return;
        }
        String[] names2 = CommonUtils.split(names, ",");
        List<TimeSalesField> activeList = new ArrayList<TimeSalesField>();
        for (int i = 0; i < names2.length; i++)
        {
            TimeSalesField field = TimeSalesFields.fromName(names2[i]);
            if (field != null)
                activeList.add(field);
        }

        TimeSalesField[] fields = activeList.toArray(new TimeSalesField[activeList.size()]);
        if (longView)
            longFieldSet = fields;
        else
            shortFieldSet = fields;
        if (longView == this.longView)
        {
            activeFields = fields;
            fireTableStructureChanged();
        }
    }

    public final TimeSalesField[] getActiveFields()
    {
        return activeFields;
    }

    /**
     * Stores the given array itself as both the active columns and the current view's list, so
     * later swapColumns calls reorder the caller's array too.
     */
    public final void setActiveFields(TimeSalesField[] fields)
    {
        this.activeFields = fields;
        if (longView)
            longFieldSet = fields;
        else
            shortFieldSet = fields;
        fireTableStructureChanged();
    }

    /**
     * Switching views swaps in that view's stored list; asking for the view already shown fires
     * nothing.
     */
    public final void setLongView(boolean longView)
    {
        if (this.longView != longView)
        {
            this.longView = longView;
            if (longView)
                activeFields = longFieldSet;
            else
                activeFields = shortFieldSet;
            fireTableStructureChanged();
        }
    }

    /**
     * Swaps in place in the array shared with the current view's stored list, so the new order is
     * kept when the field names are saved. No table event is fired here, and an out-of-range index
     * throws ArrayIndexOutOfBoundsException.
     */
    public final void swapColumns(int firstCol, int lastCol)
    {
        if (firstCol != lastCol)
        {
            TimeSalesField f = activeFields[firstCol];
            activeFields[firstCol] = activeFields[lastCol];
            activeFields[lastCol] = f;
        }
    }

    /**
     * Delegates to the provider; returns null when no provider is set.
     */
    public final TimeSalesProvider.HighLowPrice getHighLowPrice(DateTime fromTime, double upperLimitExpectedPrice)
    {
        if (provider != null)
            return provider.getHighLowPrice(fromTime, upperLimitExpectedPrice);
        return null;
    }

    /**
     * Shallow copy: the new array holds the same field objects, but reordering or replacing its
     * entries leaves the source array untouched.
     */
    private static TimeSalesField[] copyFields(TimeSalesField[] fieldArray)
    {
        final TimeSalesField[] newArray = new TimeSalesField[fieldArray.length];
        System.arraycopy(fieldArray, 0, newArray, 0, fieldArray.length);
        return newArray;
    }
}
