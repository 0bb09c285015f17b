/*
 * Holds a list of records as table rows and a list of ActiveField objects as columns, and fills
 * each Swing table cell by asking that row's record for the value of the column's field. Rows
 * added through addRows are appended and then re-sorted by the current sort field and direction,
 * which start as the order-date field, ascending; setSortColumn changes both and sorts again.
 * Column layout can be stored as a comma-separated string of field ordinals and restored from that
 * string. Subclasses can choose which rows count toward column sums and can supply per-row
 * account, position and product details.
 */
package com.lanvofen.livecharts.cobrand.baml.common;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAccountData;
import com.lanvofen.jmaf.baml.tuple.BamlActiveRecordFieldInterface;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.utils.BamlActiveRecordComparator;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Common Table Model for BAML.
 */
public abstract class BamlCommonTableModel extends AbstractTableModel {

    /**
     * Supplies headerView, which picks abbreviated or full column headers; it is read on every
     * header call, so it must be set before headers are drawn.
     */
    private BamlCommonProperties properties = null;

    /**
     * Row records, each cast to BamlActiveRecordFieldInterface when read; kept sorted by sortField
     * after each addRows or setSortColumn. Subclasses can reach the list directly, and no events
     * fire for changes made that way.
     */
    protected List rows = null;
    /**
     * Column fields in display order; getValueAt and every header method index into this list.
     */
    private List columns = null;

    /**
     * Field the rows are ordered by; it need not be one of the columns.
     */
    private ActiveField sortField = null;
    private boolean sortDescending = false;

    /**
     * Created on first use by getComparator and then reused for every sort.
     */
    private BamlActiveRecordComparator comparator = null;

    public BamlCommonTableModel(BamlCommonProperties properties) {
        this.columns = new ArrayList();
        this.rows = new ArrayList();
        this.properties = properties;
        // Rows sort by order date until a column is chosen, even when that field is not shown.
        this.sortField = BamlStandardActiveFields.orderDate;
    }

    public BamlCommonTableModel(BamlCommonProperties properties, Collection fields) {
        this(properties);
        setFields(fields);
    }

    public BamlCommonTableModel(BamlCommonProperties properties, ActiveField[] fields) {
        // A null array is passed on as null, so the model starts with no columns.
        this(properties, (fields != null) ? Arrays.asList(fields) : null);
    }

    /**
     * Shared bounds check that is true only for 0 <= index < size of the chosen list; with 3
     * columns, both -1 and 3 fail.
     */
    private boolean isIndexValid(int index, boolean isRow) {
        List list = isRow ? rows : columns;
        return ((index < 0) || (index >= list.size())) ? false : true;
    }

    protected boolean isRowCorrect(int row) {
        return isIndexValid(row, true);
    }

    protected boolean isColumnCorrect(int col) {
        return isIndexValid(col, false);
    }

    public void setProperties(BamlCommonProperties properties) {
        this.properties = properties;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int col) {
        return getColumnLabel(col, properties.headerView);
    }

    /**
     * An out-of-range column gives the empty string. A formatType of 2 selects the abbreviated
     * name and any other value the display name; getColumnName passes properties.headerView here.
     */
    public final String getColumnLabel(int col, int formatType) {
        if (isColumnCorrect(col)) {
            ActiveField field = (ActiveField) columns.get(col);
            if ((formatType == 2)) {
                return field.getAbbreviatedName();
            } else {
                return field.getDisplayName();
            }
        }
        return "";
    }

    public String getColumnDescription(int col) {
        if (isColumnCorrect(col)) {
            ActiveField field = (ActiveField) columns.get(col);
            return field.getDescription();
        }
        return "";
    }

    /**
     * Builds a two-line header: the name chosen by headerView as in getColumnLabel, a newline,
     * then the tooltip text. An invalid column gives a single space rather than an empty string.
     */
    public String getComplexColumnHeader(int col) {
        if (isColumnCorrect(col)) {
            ActiveField field = (ActiveField) columns.get(col);
            String name = field.getAbbreviatedName();
            String dname = field.getDisplayName();
            String description = getColumnTooltip(col);
            name = ((properties.headerView == 2) ? name : dname) + "\n" +
                    description;
            return name;
        }
        return " ";
    }

    public String getColumnTooltip(int col) {
        if (isColumnCorrect(col)) {
            ActiveField field = (ActiveField) columns.get(col);
            // Uses the display name when the description is empty, so fields without a description
            // still show a tooltip.
            return CommonUtils.nonEmptyStringOrDefault(field.getDescription(), field.getDisplayName());
        }
        return null;
    }

    /**
     * Returns null rather than throwing for any out-of-range row or column.
     */
    public Object getValueAt(int row, int col) {
        if (isRowCorrect(row) && isColumnCorrect(col)) {
            BamlActiveRecordFieldInterface rec = (BamlActiveRecordFieldInterface) rows.get(row);
            ActiveField field = (ActiveField) columns.get(col);
            return rec.getFieldValue(field);
        }
        return null;
    }

    public final void clearRows() {
        // The change event fires only when rows existed, so clearing an already empty model
        // notifies no listeners.
        boolean fireEvent = rows.size() > 0;
        rows.clear();
        if (fireEvent) {
            fireTableDataChanged();
        }
    }

    public final void addRows(Collection records) {
        // Null or empty input returns at once, without sorting or firing an event.
        if ((records == null) ||
                (records.size() == 0)) {
            return;
        }
        rows.addAll(records);
        // Sorting the whole list after appending puts the new records in order among the old ones.
        sortRows();
        fireTableDataChanged();
    }

    /**
     * Returns the live column list, so changes made through it alter the model without firing
     * events.
     */
    public Collection getFields() {
        return columns;
    }

    /**
     * Replaces every column, and a null collection leaves none. A structure-change event always
     * fires so the view rebuilds its columns.
     */
    public void setFields(Collection fields) {
        columns.clear();
        if (fields != null) {
            columns.addAll(fields);
        }
        fireTableStructureChanged();
    }

    public void setFields(ActiveField[] fields) {
        setFields((fields != null) ? Arrays.asList(fields) : null);
    }

    /**
     * Appends each column's ordinal and then a comma, so fields with ordinals 3 and 7 give "3,7,".
     */
    public String getFieldsAsString() {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = columns.iterator(); it.hasNext();) {
            ActiveField field = (ActiveField) it.next();
            sb.append(field.getOrdinal()).append(',');
        }
        return sb.toString();
    }

    public void setFieldsAsString(String fieldsString) {
        String[] strFields = CommonUtils.split(fieldsString, ",");
        List tmpFields = new ArrayList();
        for (String field : strFields) {
            // A piece that does not parse is looked up as -1. Any lookup that returns null is
            // dropped, so the new column list keeps only recognized fields, in the order given.
            int fieldNum = CommonUtils.toInt(field, -1);
            ActiveField tmpField = BamlStandardActiveFields.getField(fieldNum);
            if (tmpField != null) {
                tmpFields.add(tmpField);
            }
        }
        setFields(tmpFields);
    }

    public String getFormattedValue(int row, int col) {
        ActiveField field = getField(col);
        BamlActiveRecordFieldInterface rec = getRecord(row);

        // Use 'active' field handler first.
        if ((rec != null) && (field != null)) {
            return BamlStandardActiveFieldFormater.formatRecordField(rec, field);
        }

        // Use static handler second (for non-active fields)
        Object val = getValueAt(row, col);
        return
                (val == null) ? null :
                        BamlStandardActiveFieldFormater.format(val);
    }

    /**
     * Text columns align left; every other field type, including Double and Price, aligns right.
     */
    public int getAlignment(int col) {
        ActiveField field = (ActiveField) columns.get(col);
        if (field.getType() == String.class) {
            return SwingConstants.LEFT;
        } else {
            return SwingConstants.RIGHT;
        }
    }

    public ActiveField getField(int col) {
        return isColumnCorrect(col) ? (ActiveField) columns.get(col) : null;
    }

    public BamlActiveRecordFieldInterface getRecord(int row) {
        return isRowCorrect(row) ? (BamlActiveRecordFieldInterface) rows.get(row) : null;
    }

    /**
     * Gives -1 both when no sort field is set and when the sort field is not among the columns, as
     * with the default order-date field when it is not shown.
     */
    public int getSortColumnIndex() {
        if (sortField != null) {
            return columns.indexOf(sortField);
        }
        return -1;
    }

    public boolean isSortDescending() {
        return sortDescending;
    }

    /**
     * Invalid columns are ignored. If the same field and direction are already in effect, it
     * returns without sorting or firing an event.
     */
    public final void setSortColumn(int column, boolean descending) {
        if (!isColumnCorrect(column)) {
            return;
        }

        ActiveField field = (ActiveField) columns.get(column);

        if ((sortField == field) && (sortDescending == descending)) {
            return;
        }

        sortField = field;
        sortDescending = descending;

        sortRows();
        fireTableDataChanged();
    }

    protected BamlActiveRecordComparator getComparator() {
        if (comparator == null) {
            comparator = new BamlActiveRecordComparator();
        }
        return comparator;
    }

    public void sortRows() {
        sortList(rows);
    }

    /**
     * Subclasses can use this to sort other lists by the current field and direction. It does
     * nothing when the list or the sort field is null.
     */
    protected final void sortList(List list) {
        if ((list == null) || (sortField == null)) {
            return;
        }

        // Do sorting here.
        BamlActiveRecordComparator comparator = getComparator();
        if (comparator != null) {
            // The shared comparator is set up again before each sort, so it always uses the latest
            // field and direction.
            comparator.setField(sortField);
            comparator.setDescending(sortDescending);
            Collections.sort(list, comparator);
        }
    }

    /**
     * Exchanges two column positions in place; if either index is invalid the order stays
     * unchanged.
     */
    public final void swapColumns(int col1, int col2) {
        if (!isColumnCorrect(col1) || !isColumnCorrect(col2)) {
            return;
        }
        ActiveField field1 = (ActiveField) columns.get(col1);
        ActiveField field2 = (ActiveField) columns.get(col2);
        columns.set(col1, field2);
        columns.set(col2, field1);
    }

    public Double getSum(int column) {
        // With no rows, rowEnd is -1 and sumRange rejects it, so an empty table gives null rather
        // than 0.
        int rowStart = 0;
        int rowEnd = rows.size() - 1;

        if (!isColumnCorrect(column)) {
            return null;
        }
        ActiveField field = (ActiveField) columns.get(column);
        return sumRange(field, rowStart, rowEnd);
    }

    /**
     * Both ends are inclusive and must be valid row indices. Only Double and Price fields are
     * summed, and any other field type gives null.
     */
    public Double sumRange(ActiveField field, int rowStart, int rowEnd) {
        if (!isRowCorrect(rowStart) ||
                !isRowCorrect(rowEnd)) {
            return null;
        }

        if (
                (field == null) ||
                        ((field.getType() != Double.class) && (field.getType() != Price.class))
                ) {
            return null;
        }

        double sum = 0d;

        // Synchronize on rows to avoid multithreading errors.
        synchronized (rows) {
            // Skips rows excluded by isIncludedInSum and null records. A value that is neither
            // Double nor Price leaves dval as NaN, and only values accepted by Price.isValid are
            // added.
            for (int row = rowStart; row <= rowEnd; row++) {
                if (!isIncludedInSum(row)) {
                    continue;
                }

                BamlActiveRecordFieldInterface rec = (BamlActiveRecordFieldInterface) rows.get(row);
                if (rec == null) {
                    continue;
                }

                Object val = rec.getFieldValue(field);
                double dval = Double.NaN;

                if (val instanceof Double) {
                    dval = ((Double) val);
                } else if (val instanceof Price) {
                    dval = ((Price) val).getValue();
                }

                if (Price.isValid(dval)) {
                    sum += dval;
                }
            }
        }

        return sum;
    }

    /**
     * Hook for subclasses; by default every row counts toward sums.
     */
    protected boolean isIncludedInSum(int rowIndex) {
        return true;
    }

    protected String getAccountNumber(int row) {
        BamlActiveRecordFieldInterface rec = getRecord(row);
        if (rec != null) {
            return (String) rec.getFieldValue(BamlStandardActiveFields.accountNumber);
        }
        return null;
    }

    protected String getAccountName(int row) {
        BamlActiveRecordFieldInterface rec = getRecord(row);
        if (rec != null) {
            return (String) rec.getFieldValue(BamlStandardActiveFields.accountName);
        }
        return null;
    }

    /**
     * When the row has an account number, looks it up as a number and then as a name. Otherwise it
     * looks up the account name as a name and then as a number. Returns null when both are empty,
     * when no portfolio data is loaded, or when neither lookup matches.
     */
    public BamlAccountBaseItem getAccountItem(int row) {
        String accountNumber = getAccountNumber(row);
        if (CommonUtils.isEmpty(accountNumber)) {
            String accountName = getAccountName(row);
            if (!CommonUtils.isEmpty(accountName)) {
                // Find account name in portfolio.
                BamlPortfolioAccountData bamlPortfolioAccountData =
                        BamlAccountManager.getInstance().getBamlPortfolioAccountData();
                if (bamlPortfolioAccountData != null) {
                    BamlAccount bamlAccount = bamlPortfolioAccountData.getAccountByName(accountName);
                    if (bamlAccount == null) {
                        bamlAccount = bamlPortfolioAccountData.getAccountByNumber(accountName);
                    }
                    return bamlAccount;
                }
            }
        } else {
            BamlPortfolioAccountData bamlPortfolioAccountData =
                    BamlAccountManager.getInstance().getBamlPortfolioAccountData();
            if (bamlPortfolioAccountData != null) {
                BamlAccount bamlAccount = bamlPortfolioAccountData.getAccountByNumber(accountNumber);
                if (bamlAccount == null) {
                    bamlAccount = bamlPortfolioAccountData.getAccountByName(accountNumber);
                }
                return bamlAccount;
            }
        }
        return null;
    }

    /**
     * Default of null for account, position and product type; subclasses that know these details
     * for a row override the methods.
     */
    public BamlAccountBaseItem getAccountItemForSymbolActions(int row) {
        return null;
    }

    public PositionType getPositionType(int row) {
        return null;
    }

    public String getSymbol(int row) {
        BamlActiveRecordFieldInterface rec = getRecord(row);
        if (rec != null) {
            // The row's symbol is the commonSecurity field, cast to String.
            return (String) rec.getFieldValue(BamlStandardActiveFields.commonSecurity);
        }
        return null;
    }

    public BamlProductType getProductType(int row) {
        return null;
    }

    // Whether the model holds any rows.
    public final boolean hasRows() {
        if ((rows != null) && (rows.size() > 0)) {
            return true;
        }
        return false;
    }
}
