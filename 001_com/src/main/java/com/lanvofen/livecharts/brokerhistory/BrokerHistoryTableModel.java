package com.lanvofen.livecharts.brokerhistory;

import com.lanvofen.jmaf.brokerhistory.BrokerHistoryInfo;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Table model to display broker history info.
 */
public final class BrokerHistoryTableModel extends AbstractTableModel {

    /**
     * Private language manager instance.
     */
    private final static LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * A number formatter.
     */
    private static NumberFormat integerFormat = (NumberFormat) (NumberFormat.getIntegerInstance()).clone();
    /**
     * A number formatter.
     */
    private static NumberFormat numberFormat = (NumberFormat) (NumberFormat.getNumberInstance()).clone();
    /**
     * A basic format for whole numbers.
     */
    private static DecimalFormat wholeNumberFormat = new DecimalFormat("###0");
    /**
     * A format for decimal numbers.
     */
    private static DecimalFormat threeDecimalFormat0 = new DecimalFormat("###0.000");

    static {
        // setup number formats.
        numberFormat.setMinimumFractionDigits(3);
        // Averages always show exactly three decimals with the default locale's grouping: 1234.5
        // gives "1,234.500" where grouping uses commas.
        numberFormat.setMaximumFractionDigits(3);
        // Plain text output has no grouping and no fraction: 1234567.6 gives "1234568" under
        // half-even rounding.
        wholeNumberFormat.setDecimalSeparatorAlwaysShown(false);
        wholeNumberFormat.setMaximumFractionDigits(0);
        wholeNumberFormat.setMinimumFractionDigits(0);
        wholeNumberFormat.setParseIntegerOnly(true);
        // Plain text averages keep three decimals without grouping: 2.5 gives "2.500".
        threeDecimalFormat0.setDecimalSeparatorAlwaysShown(true);
        threeDecimalFormat0.setMaximumFractionDigits(3);
        threeDecimalFormat0.setMinimumFractionDigits(3);
    }

    /**
     * Represents the list of data. This is a list of BrokerHistoryInfo instances.
     */
    private List rows;
    /**
     * Used to cache formatted broker history info values for Quicker access
     */
    private java.util.Map formattedCache = new HashMap();
    /**
     * A list of column data.
     */
    private List columns;
    /**
     * The column used for sorting.
     */
    private BrokerHistoryColumnInfo sortColumn;
    /**
     * A flag that indicates whether to sort in asc or desc order.
     */
    boolean sortDescending;
    /**
     * Used to cache comparators for performance.
     */
    private java.util.Map comparatorCache;

    public BrokerHistoryTableModel() {
        super();
        columns = new ArrayList();
        comparatorCache = new HashMap();
        // Must be set before any setInfo call, since sortRows dereferences it without a null
        // check.
        sortColumn = BrokerHistoryColumnInfo.brokerColumn;
        // initial model columns will all available columns.
        setColumnsInfo(BrokerHistoryColumnInfo.columns);
    }

    /**
     * Sets the BrokerHistoryColumnInfo list to use in the model.
     */
    public final void setColumnsInfo(Collection newColumns) {
        // The caller's collection is copied, so later changes to it do not reach the model.
        columns.clear();
        columns.addAll(newColumns);
        fireTableStructureChanged();
    }

    /**
     * Return the BrokerHistoryColumnInfo list used by the model.
     */
    public final List getColumnsInfo() {
        // This is the live list; changing it directly fires no table events.
        return columns;
    }

    /**
     * Gets the alignment for the given column.
     */
    public final int getAlignment(int columnIndex) {
        // An out-of-range index throws from the list; LEFT is returned only for a null entry.
        BrokerHistoryColumnInfo column = (BrokerHistoryColumnInfo) columns.get(columnIndex);
        if (column != null) {
            return column.getAlignment();
        } else {
            return SwingConstants.LEFT;
        }
    }

    /* AbstractTableModel Methods */
    public final int getColumnCount() {
        return columns.size();
    }

    public final int getRowCount() {
        if (rows == null) {
            return 0;
        } else {
            return rows.size();
        }
    }

    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public final Object getValueAt(int rowIndex, int columnIndex) {
        if (rows == null) {
            return null;
        }
        BrokerHistoryInfo info = (BrokerHistoryInfo) rows.get(rowIndex);
        // Dispatch is on the column id, not its position, so values follow a column after
        // swapColumns or setColumnsInfo reorders it.
        switch (((BrokerHistoryColumnInfo) columns.get(columnIndex)).getId()) {
            case 0:
                return info.getBrokerID();
            case 1:
                return info.getBuyAverage();
            case 2:
                return info.getBuyVolume();
            case 3:
                return info.getBuyValue();
            case 4:
                return info.getSellAverage();
            case 5:
                return info.getSellVolume();
            case 6:
                return info.getSellValue();
            case 7:
                return info.getNetVolume();
            case 8:
                return info.getNetValue();
            case 9:
                return info.getTotalVolume();
            default:
                return null;
        }
    }

    public final String getColumnName(int columnIndex) {
        return languageManager.getText(((BrokerHistoryColumnInfo) columns.get(columnIndex)).getDisplayValue());
    }

    /**
     * Sets the list of BrokerHistoryInfo to display in the model..
     */
    public final void setInfo(List newInfo) {
        // The list is kept by reference and sorted in place, so the caller's own list is
        // reordered. Null is allowed and gives an empty table.
        this.rows = newInfo;
        // Formatted strings are cached by broker ID, so they must be dropped before new data for
        // the same brokers is shown.
        formattedCache.clear();
        sortRows();
        fireTableDataChanged();
    }

    /**
     * Retrns a formatted String for value at the given row and column. The String is formatted
     * based on the column type.
     */
    public final String getFormattedValueAt(int rowIndex, int columnIndex) {
        if (rows == null) {
            return null;
        }
        BrokerHistoryInfo info = (BrokerHistoryInfo) rows.get(rowIndex);
        switch (((BrokerHistoryColumnInfo) columns.get(columnIndex)).getId()) {
            case 0:
                return info.getBrokerID();
            case 1:
                return getFormattedInfo(info).buyAverage;
            case 2:
                return getFormattedInfo(info).buyVolume;
            case 3:
                return getFormattedInfo(info).buyValue;
            case 4:
                return getFormattedInfo(info).sellAverage;
            case 5:
                return getFormattedInfo(info).sellVolume;
            case 6:
                return getFormattedInfo(info).sellValue;
            case 7:
                return getFormattedInfo(info).netVolume;
            case 8:
                return getFormattedInfo(info).netValue;
            case 9:
                return getFormattedInfo(info).totalVolume;
            default:
                return null;
        }
    }

    /**
     * Returns  the formatted text that should be displayed on the broker label.
     */
    public final String getBrokerLabelAt(int rowIndex, int columnIndex) {
        if (rows == null) {
            return null;
        }
        BrokerHistoryInfo info = (BrokerHistoryInfo) rows.get(rowIndex);
        // Tests the column id, as the other getters do.
        if (((BrokerHistoryColumnInfo) columns.get(columnIndex)).getId() == 0) // if broker
        {
            String name = info.getBrokerName();
            if (CommonUtils.isEmpty(name)) {
                return info.getBrokerID();
            }
            return name;
        }
        return getFormattedValueAt(rowIndex, columnIndex);
    }

    /**
     * Returns the currently sortings column index.
     */
    public final int getSortColumnIndex() {
        // Returns -1 when the sort column is not among the current columns, although rows are
        // still sorted by it.
        return columns.indexOf(sortColumn);
    }

    /**
     * Returns the sort order.
     */
    public final boolean isSortDescending() {
        return sortDescending;
    }

    /**
     * Sets the sort column and its direction to use. The sort is triggered.
     */
    public final void setSortColumn(int columnIndex, boolean sortDescending) {
        if (columnIndex < 0 || columnIndex >= columns.size()) {
            return;
        }
        BrokerHistoryColumnInfo newSortCol = (BrokerHistoryColumnInfo) columns.get(columnIndex);
        // The same column and direction is a no-op, so there is no resort and no event.
        if (newSortCol == sortColumn && sortDescending == this.sortDescending) {
            return;
        } else {
            sortColumn = newSortCol;
            this.sortDescending = sortDescending;
            sortRows();
            fireTableDataChanged(); // notify we have changed the data
        }
    }

    /**
     * Sorts the rows.
     */
    private void sortRows() {
        if (rows == null) {
            return;
        }
        // The comparator is chosen by column id, so sorting still works if this column is no
        // longer in the model.
        int colId = sortColumn.getId(); // get sort col from current structure
        Comparator comparator;
        // setup comparator used to sort columns.
        if ((comparator = (Comparator) comparatorCache.get(colId)) == null) {
            if (sortColumn == BrokerHistoryColumnInfo.brokerColumn) // if brokerID we do a String comparison
            {
                comparator = new BrokerHistoryInfoIDComparator(this);
            } else // default we do a Double comparison
            {
                comparator = new BrokerHistoryInfoDefaultComparator(this, colId);
            }

            comparatorCache.put(colId, comparator);
        }
        // Collections.sort is stable, so rows that are equal under the new column keep the order
        // of the previous sort.
        java.util.Collections.sort(rows, comparator);
    }

    /**
     * Returns a FormatedBrokerHistoryInfo for the given BrokerHistoryInfo.
     */
    private FormatedBrokerHistoryInfo getFormattedInfo(BrokerHistoryInfo bhi) {
        // Rows sharing a broker ID share one entry, formatted from whichever row was requested
        // first. It stays until setInfo.
        FormatedBrokerHistoryInfo info = (FormatedBrokerHistoryInfo) formattedCache.get(bhi.getBrokerID());
        if (info == null) {
            info = new FormatedBrokerHistoryInfo(bhi);
            formattedCache.put(bhi.getBrokerID(), info);
        }

        return info;
    }

    /**
     * Swaps two colums models. The column index here should be the model indexes.
     */
    public final void swapColumns(int index1, int index2) {
        if (columns == null)
            return;
        int size = columns.size();
        if (index1 < 0 || index1 >= size)
            return;
        if (index2 < 0 || index2 >= size)
            return;
        BrokerHistoryColumnInfo ec1 = (BrokerHistoryColumnInfo) columns.get(index1);
        BrokerHistoryColumnInfo ec2 = (BrokerHistoryColumnInfo) columns.get(index2);

        // No table event is fired here. The sort column is held by identity, so getSortColumnIndex
        // follows the swap.
        columns.set(index1, ec2);
        columns.set(index2, ec1);
    }

    /**
     * Returns the value of the current cell as a plain String without currency signs or grouping.
     */
    public final String getTextValueAt(int rowIndex, int columnIndex) {
        if (rows == null) {
            // Returns an empty string when there is no data, where the other getters return null.
            return "";
        }
        BrokerHistoryInfo info = (BrokerHistoryInfo) rows.get(rowIndex);
        switch (((BrokerHistoryColumnInfo) columns.get(columnIndex)).getId()) {
            case 0:
                return info.getBrokerID();
            case 1:
                return threeDecimalFormat0.format(info.getBuyAverage());
            case 2:
                return wholeNumberFormat.format(info.getBuyVolume());
            case 3:
                return wholeNumberFormat.format(info.getBuyValue());
            case 4:
                return threeDecimalFormat0.format(info.getSellAverage());
            case 5:
                return wholeNumberFormat.format(info.getSellVolume());
            case 6:
                return wholeNumberFormat.format(info.getSellValue());
            case 7:
                return wholeNumberFormat.format(info.getNetVolume());
            case 8:
                return wholeNumberFormat.format(info.getNetValue());
            case 9:
                return wholeNumberFormat.format(info.getTotalVolume());
            default:
                return null;
        }
    }

    /**
     * A inner class used to cache formatted broker info. Eliminates the need to recompute formatting on calls to family
     * of methods getXXXAt as long as same broker info is being used.
     */
    final class FormatedBrokerHistoryInfo {

        String buyAverage;
        String buyVolume;
        String buyValue;
        String sellAverage;
        String sellVolume;
        String sellValue;
        String netVolume;
        String netValue;
        String totalVolume;

        /**
         * All strings are built once here, so later changes to bhi are not shown while this entry
         * is cached.
         */
        public FormatedBrokerHistoryInfo(BrokerHistoryInfo bhi) {
            super();

            buyAverage = "$" + numberFormat.format(bhi.getBuyAverage());
            // The integer format rounds half-even, so 2.5 shows as "2" and 3.5 as "4".
            buyVolume = integerFormat.format(bhi.getBuyVolume());
            buyValue = "$" + integerFormat.format(bhi.getBuyValue());

            sellAverage = "$" + numberFormat.format(bhi.getSellAverage());
            sellVolume = integerFormat.format(bhi.getSellVolume());
            sellValue = "$" + integerFormat.format(bhi.getSellValue());

            netVolume = integerFormat.format(bhi.getNetVolume());
            // Negative net values show as the absolute amount in parentheses: -1500 gives
            // "($1,500)" where grouping uses commas.
            netValue = "$" + integerFormat.format(Math.abs(bhi.getNetValue()));
            if (bhi.getNetValue() < 0) {
                netValue = "(" + netValue + ")";
            }

            totalVolume = integerFormat.format(bhi.getTotalVolume());
        }

    }

    /**
     * Comparator used to sort columns. This is the default main comparator used to sort a
     * BrokerHistoryInfo column. Compares Double values.
     */
    static final class BrokerHistoryInfoDefaultComparator implements Comparator
    {
      private BrokerHistoryTableModel model;
      private int columnId;

      BrokerHistoryInfoDefaultComparator(BrokerHistoryTableModel model, int colId)
      {
        super();
        this.model = model;
        this.columnId = colId;
      }
      public final int compare(Object o1, Object o2)
      {
        BrokerHistoryInfo i1 = (BrokerHistoryInfo) o1;
        BrokerHistoryInfo i2 = (BrokerHistoryInfo) o2;

        int result = 0;
        // If either row is null the result stays 0, so that pair compares as equal.
        if((i1 != null) & (i2 != null))
        {
          Double v1;
          Double v2;
          // Values are widened to Double so one compareTo covers every numeric column; it orders NaN
          // above all values and -0.0 below 0.0.
          switch(columnId)
          {
            case 1:
              v1 = new Double(i1.getBuyAverage());
              v2 = new Double(i2.getBuyAverage());
              break;
            case 2:
              v1 = new Double(i1.getBuyVolume());
              v2 = new Double(i2.getBuyVolume());
              break;
            case 3:
              v1 = new Double(i1.getBuyValue());
              v2 = new Double(i2.getBuyValue());
              break;
            case 4:
              v1 = new Double(i1.getSellAverage());
              v2 = new Double(i2.getSellAverage());
              break;
            case 5:
              v1 = new Double(i1.getSellVolume());
              v2 = new Double(i2.getSellVolume());
              break;
            case 6:
              v1 = new Double(i1.getSellValue());
              v2 = new Double(i2.getSellValue());
              break;
            case 7:
              v1 = new Double(i1.getNetVolume());
              v2 = new Double(i2.getNetVolume());
              break;
            case 8:
              v1 = new Double(i1.getNetValue());
              v2 = new Double(i2.getNetValue());
              break;
            case 9:
              v1 = new Double(i1.getTotalVolume());
              v2 = new Double(i2.getTotalVolume());
              break;
            default:
              // An unknown id makes all rows equal, so a stable sort leaves the order unchanged.
              v1 = new Double(0);
              v2 = new Double(0);
          }
          result = v1.compareTo(v2);
        }
        // Direction is read from the model on every call, so a cached comparator follows later changes
        // to sortDescending.
        result *= (model.sortDescending ? -1 : 1);
        return result;
      }
    }

    /**
     * Comparator used to sort a BrokerHistoryInfo column by brokerID.
     */
    static final class BrokerHistoryInfoIDComparator implements Comparator
    {
      private BrokerHistoryTableModel model;

      BrokerHistoryInfoIDComparator(BrokerHistoryTableModel model)
      {
        super();
        this.model = model;
      }
      public final int compare(Object o1, Object o2)
      {
        BrokerHistoryInfo i1 = (BrokerHistoryInfo) o1;
        BrokerHistoryInfo i2 = (BrokerHistoryInfo) o2;

        int result = 0;
        if((i1 != null) & (i2 != null))
        {
          String v1 = CommonUtils.stringOrDefault(i1.getBrokerID(), "");
          String v2 = CommonUtils.stringOrDefault(i2.getBrokerID(), "");

          // Case is ignored, so "ab" and "AB" compare equal and keep their previous relative order.
          result = v1.compareToIgnoreCase(v2);
        }
        // Direction is read from the model on each call, so this cached instance serves both orders.
        result *= (model.sortDescending ? -1 : 1);
        return result;
      }
    }
}
