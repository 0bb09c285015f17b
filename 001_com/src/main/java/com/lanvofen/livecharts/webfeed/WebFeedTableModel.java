package com.lanvofen.livecharts.webfeed;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import java.util.Comparator;
import com.lanvofen.util.common.CommonUtils;

/**
 * Table model that lists web feed items.
 */
public final class WebFeedTableModel extends AbstractTableModel implements ListSelectionListener {
    /**
     * Reference to Language Manager
     */
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Constant reference for table column names.
     */

    private static final ColumnInfo titleColumn = new ColumnInfo("title", 300);
    /**
     * Each column is a single shared instance; the model compares columns by identity, so columns
     * must come from these constants or from columnsByName.
     */
    private static final ColumnInfo dateColumn = new ColumnInfo("date", 100);
    private static final ColumnInfo timeColumn = new ColumnInfo("time", 100);
    private static final ColumnInfo authorColumn = new ColumnInfo("author", 100);
    private static final ColumnInfo tagsColumn = new ColumnInfo("tags", 100);
    private static final ColumnInfo sourceColumn = new ColumnInfo("source", 100);

    /**
     * Keyed by column name. The same name is the suffix of the language key
     * "comp.webfeed.table.<name>" and the token used by setColumns, getColumns and setSort.
     */
    private static Map columnsByName;
    /**
     * Columns that always appear. The title comes first in single-column rows, and it is the
     * fallback when no columns are given.
     */
    private static List fixedColumns;
    /**
     * Order of this list is the display order in multi-column mode. It is never left empty by
     * setCurrentColumns.
     */
    private List currentColumns = new ArrayList();

    /**
     * One comparator of each kind is reused; sortItems sets its sortColumn before every sort.
     */
    private final WebFeedItemStringComparator stringComparator = new WebFeedItemStringComparator(this);
    private final WebFeedItemDateComparator dateComparator = new WebFeedItemDateComparator(this);

    /**
     * Rows shown in the table, in sorted order; row indexes from the table refer to this list.
     */
    private List visibleItems = new ArrayList();
    private List allItems = new ArrayList();
    private ColumnInfo sortColumn;
    /**
     * Package-visible because the comparators read it to invert their result.
     */
    boolean sortDescending;
    WebFeedProperties properties;
    private WebFeedItem selectedItem;
    ListSelectionModel selectionModel;
    /**
     * Holds only the most recently scheduled filtering task; older tasks see they are no longer
     * current and do nothing.
     */
    Runnable filteringTask;

    static {
        columnsByName = new HashMap();

        // Registers every column by name so that names read from settings strings can be resolved.
        columnsByName.put(titleColumn.getColumn(), titleColumn);
        columnsByName.put(dateColumn.getColumn(), dateColumn);
        columnsByName.put(timeColumn.getColumn(), timeColumn);
        columnsByName.put(authorColumn.getColumn(), authorColumn);
        columnsByName.put(tagsColumn.getColumn(), tagsColumn);
        columnsByName.put(sourceColumn.getColumn(), sourceColumn);

        fixedColumns = new ArrayList();
        fixedColumns.add(titleColumn);
    }

    /**
     * Creates a new instance of <code>WebFeedTableModel</code> without any <code>WebFeedItem</code>s.
     */
    public WebFeedTableModel(WebFeedProperties properties) {
        this.properties = properties;
        // Columns must be set before sorting. The selection model is still null here, so refresh
        // only sorts and fires the change event.
        setCurrentColumns(Arrays.asList(new ColumnInfo[] {titleColumn, dateColumn, timeColumn, authorColumn, tagsColumn, sourceColumn}));
        setSortColumn(dateColumn, true);
    }

    /**
     * Gets the number of rows of the table model.
     *
     * @return The number of rows of the table model.
     */
    public final int getRowCount() {
        return visibleItems.size();
    }

    /**
     * Gets the number of columns of the table model.
     *
     * @return The number of columns of the table model.
     */
    public final int getColumnCount() {
        // In single-column mode all values of a row are packed into one cell.
        if (properties.multiColumn) {
            return currentColumns.size();
        } else {
            return 1;
        }
    }

    /**
     * Gets the value of given table cell.
     *
     * @param rowIndex Index of the row.
     * @param columnIndex Index of the column.
     * @return The value of given table cell.
     */
    public final Object getValueAt(final int rowIndex, final int columnIndex) {
        WebFeedItem webFeedItem = getWebFeedItem(rowIndex);
        if (properties.multiColumn) {
            return formatValue(webFeedItem, (ColumnInfo) currentColumns.get(columnIndex));
        } else {
            // Single-column cell value: a list of formatted strings with the fixed columns first,
            // then the other current columns in their current order.
            List columns = new ArrayList();
            for (Iterator iter = fixedColumns.iterator(); iter.hasNext();) {
                ColumnInfo column = (ColumnInfo) iter.next();
                columns.add(formatValue(webFeedItem, column));
            }
            for (Iterator iter = currentColumns.iterator(); iter.hasNext();) {
                ColumnInfo column = (ColumnInfo) iter.next();
                if (!fixedColumns.contains(column)) {
                    columns.add(formatValue(webFeedItem, column));
                }
            }
            return columns;
        }
    }

    /**
     * Get the name of the given collumn.
     *
     * @param columnIndex Index of the column.
     * @return The name of the column with the given index.
     */
    @Override
    public final String getColumnName(final int columnIndex) {
        if (properties.multiColumn) {
            // The header text is looked up by the column name, for example
            // "comp.webfeed.table.date".
            return languageManager.getText("comp.webfeed.table." + ((ColumnInfo) currentColumns.get(columnIndex)).getColumn());
        } else {
            return " ";
        }
    }

    /**
     * Swaps places of two columns.
     *
     * @param columnIndex1 Index of the first column.
     * @param columnIndex2 Index of the second column.
     */
    public final void swapColumns(final int columnIndex1, final int columnIndex2) {
        // Both indexes refer to currentColumns and must be in range. Sort state is kept, because
        // sortColumn is held by identity rather than by index.
        ColumnInfo temp = (ColumnInfo) currentColumns.get(columnIndex2);
        currentColumns.set(columnIndex2, currentColumns.get(columnIndex1));
        currentColumns.set(columnIndex1, temp);
    }

    /**
     * Sets a list of <code>WebFeedItem</code>s objects to be displayed.
     *
     * @param items The list of <code>WebFeedItem</code>s to set.
     */
    public final void setItems(final List items) {
        // Copies the caller's list, so later sorting and filtering never reorder the caller's
        // items.
        allItems = new ArrayList();
        allItems.addAll(items);
        applyFilter();
    }

    /**
     * Apply appropriate filter.
     */
    public final void applyFilter() {
        switch (properties.itemFilterType) {
        case 0:
            // With no filter the two fields share one list, so sorting visibleItems also reorders
            // allItems.
            visibleItems = allItems;
            break;
        case 1:
            // keep unread items and the currently selected one
            visibleItems = new ArrayList();
            for (Iterator iter = allItems.iterator(); iter.hasNext();) {
                WebFeedItem item = (WebFeedItem) iter.next();
                // An item marked read while selected stays visible until the filter is applied
                // again after the selection moves.
                if (!item.isRead() || item.equals(selectedItem)) {
                    visibleItems.add(item);
                }
            }
            break;
        // Any other filter type leaves visibleItems as it was.
        default:
        }
        refresh();
    }

    /**
     * Sets the current filter and apply appropriate filter.
     *
     * @param filterType Type of the filter.
     */
    public final void setFilter(final int filterType) {
        properties.itemFilterType = filterType;
        applyFilter();
    }

    /**
     * Gets a <code>WebFeedItem</code> from the given table row.
     *
     * @param rowIndex Index of row in the table.
     * @return The <code>WebFeedItem</code> in the given row.
     */
    public final WebFeedItem getWebFeedItem(final int rowIndex) {
        // Row index is into the filtered and sorted list, not into the full item list.
        return (WebFeedItem) visibleItems.get(rowIndex);
    }

    /**
     * Gets information for the column at the given index.
     *
     * @param index Index of the column.
     * @return The information for requested column.
     */
    protected final ColumnInfo getColumnInfo(final int index) {
        return (ColumnInfo) currentColumns.get(index);
    }

    /**
     * Gets column information object for the column by which the model is currently sorted.
     *
     * @return Column information object for the column by which the model is currently sorted if exists, otherwise null.
     */
    protected final ColumnInfo getSortColumnInfo() {
        return sortColumn;
    }

    /**
     * Gets index of the column by which the model is currently sorted.
     *
     * @return The index of the column by which the model is currently sorted if exists, otherwise -1.
     */
    public final int getSortColumnIndex() {
        // Returns -1 when the sort column is not among the current columns, even though items are
        // still sorted by it.
        return currentColumns.indexOf(sortColumn);
    }

    /**
     * Returns true if sort order is descending.
     * @return True if the sort order is descending, othrewise returns false.
     */
    public final boolean isSortDescending() {
        return sortDescending;
    }

    /**
     * Gets a sort columns of the model.
     *
     * @return Sort columns of the model.
     */
    public final String getSort() {
        ColumnInfo column = sortColumn;
        // Returns "" when there is no sort column or it is not one of the registered columns.
        if (column == null || !columnsByName.containsValue(column)) {
            return "";
        } else {
            // Format is "<name>,<a|d>", for example "date,d" for newest first.
            return column.getColumn() + "," + (sortDescending ? "d" : "a");
        }
    }

    /**
     * Sets sort columns of the model.
     *
     * @param sort New sort columns of the model.
     */
    public final void setSort(String sort) {
        if (sort == null) {
            sortColumn = null;
        } else {
            // Only the first two comma-separated tokens are read. "title,a" sorts by title
            // ascending, while "title" or "title,x" clears the sort column and keeps
            // sortDescending unchanged.
            String[] tmp = sort.split(",");
            if (tmp.length < 2 || !columnsByName.containsKey(tmp[0])
                    || !(tmp[1].equals("a") || tmp[1].equals("d"))) {
                sortColumn = null;
            } else {
                sortColumn = (ColumnInfo) columnsByName.get(tmp[0]);
                sortDescending = "d".equals(tmp[1]);
                // Sorts in place without firing a table event or restoring the selection.
                sortItems();
            }
        }
    }

    /**
     * Sorts the current <code>WebFeedItem</code>s objects of this model.
     */
    private void sortItems() {
        if (sortColumn != null) {
            // Date and time columns both fetch the full item date, so sorting by time orders by
            // the whole timestamp, not by time of day.
            WebFeedItemComparator comparator =
                (dateColumn == sortColumn || timeColumn == sortColumn) ? dateComparator : stringComparator;
            comparator.sortColumn = sortColumn;
            Collections.sort(visibleItems, comparator);
        }
    }

    /**
     * Sets a column by which the model is sorted.
     *
     * @param columnInfo Information for the column by which model is sorted.
     * @param descending If true sets the descending  order, otherwise sets ascending.
     */
    public final void setSortColumn(final ColumnInfo columnInfo, final boolean descending) {
        sortColumn = columnInfo;
        sortDescending = descending;
        refresh();
    }

    /**
     * Refresh table model according to the current settings.
     */
    private void refresh() {
        // Sorting must happen before the event so the table repaints the rows in their new order.
        sortItems();
        if (selectionModel != null) {
            // Clearing first keeps a stale row index from naming a different item while the rows
            // change.
            selectionModel.clearSelection();
        }
        fireTableDataChanged();
        if (selectionModel != null) {
            int size = visibleItems.size();
            for (int i = 0; i < size; i++) {
                // The selected item is found by identity. If it was filtered out, no row is
                // selected but selectedItem is kept. The resulting selection event picks the same
                // item again, so no new filtering task is started.
                if (visibleItems.get(i) == selectedItem) {
                    selectionModel.setSelectionInterval(i, i);
                    return;
                }
            }
        }
    }

    /**
     * Gets all available columns.
     *
     * @return A <code>Collection</code> of all available columns.
     */
    public final Collection getAllAvailableColumns() {
        // Live view of the registry values; its order is that of the HashMap, not the display
        // order.
        return columnsByName.values();
    }

    /**
     * Gets the current columns.
     *
     * @return A <code>Collection</code> of the current columns.
     */
    public final Collection getCurrentColumns() {
        // Returns the live list, so changes made through it bypass the table structure event.
        return currentColumns;
    }

    /**
     * Gets the fixed columns. This columns must be visible in the table.
     *
     * @return The fixed columns.
     */
    public final Collection getFixedColumns() {
        return fixedColumns;
    }

    /**
     * Sets the current columns.
     *
     * @param columns A <code>Collection</code> of the current columns.
     */
    public final void setCurrentColumns(final Collection columns) {
        currentColumns.clear();
        // A null or empty collection falls back to the fixed columns, so the table never has zero
        // columns.
        if (columns == null || columns.size() == 0) {
            currentColumns.addAll(fixedColumns);
        } else {
            currentColumns.addAll(columns);
        }
        // Structure changes reset the table's column model, so column count and names are read
        // again.
        fireTableStructureChanged();
    }

    /**
     * Sets the current columns.
     *
     * @param columns Comma-separated names of the columns.
     */
    public final void setColumns(String columns) {
        Collection columnList = new ArrayList();
        // The argument must not be null. Unknown names are dropped; if none are known, the fixed
        // columns are used.
        String[] columnsArray = columns.split(",");
        for (String columnName : columnsArray) {
            ColumnInfo column = (ColumnInfo) columnsByName.get(columnName);
            if (column != null) {
                columnList.add(column);
            }
        }
        setCurrentColumns(columnList);
    }

    /**
     * Gets the names of the current columns.
     *
     * @return Comma-separated names of the current columns.
     */
    public final String getColumns() {
        // Builds ",title,date" and drops the leading comma to give "title,date". It relies on
        // currentColumns not being empty.
        StringBuilder columns = new StringBuilder();
        for (Iterator iter = currentColumns.iterator(); iter.hasNext();) {
            ColumnInfo column = (ColumnInfo) iter.next();
            columns.append(",").append(column.getColumn());
        }
        return columns.substring(1);
    }

    /**
     * Fetches the value of given column of <code>WebFeedItem</code>.
     *
     * @param webFeedItem <code>WebFeedItem</code> wich value of given column should be fetched.
     * @param column Column to be fetched.
     * @return The appropriate value of the <code>WebFeedItem</code> for the given column.
     */
    static Object fetchValue(WebFeedItem webFeedItem, ColumnInfo column) {
        // Returns null for a null item or an unrecognised column, so a comparator treats the pair
        // as equal.
        if (webFeedItem == null) {
            return null;
        }
        // Columns are compared by identity with the shared constants.
        if (titleColumn == column) {
            return webFeedItem.getTitle();
        } else if (dateColumn == column || timeColumn == column) {
            return webFeedItem.getDate();
        } else if (authorColumn == column) {
            return webFeedItem.getAuthor();
        } else if (tagsColumn == column) {
            return webFeedItem.getTags();
        } else if (sourceColumn == column) {
            return webFeedItem.getSource();
        } else {
            return null;
        }
    }

    /**
     * Formats the value of given column of <code>WebFeedItem</code>.
     *
     * @param webFeedItem <code>WebFeedItem</code> wich value of given column should be fetched.
     * @param column Column to be formatted.
     * @return The appropriately formated value of the <code>WebFeedItem</code> for the given column.
     */
    private String formatValue(WebFeedItem webFeedItem, ColumnInfo column) {
        Object value = fetchValue(webFeedItem, column);
        // The date and time columns share one Date value; the first shows only the date part and
        // the second only the time part.
        if (dateColumn == column) {
            return properties.dateTimeFormat.formatDate(DateTime.fromDate((Date) value));
        } else if (timeColumn == column) {
            return properties.dateTimeFormat.formatTime(DateTime.fromDate((Date) value));
        } else {
            // Values of all other columns are cast to String.
            return (String) value;
        }
    }

    /**
     * Gets the default width for the given column.
     *
     * @param columnIndex Index of the column.
     * @return The default width for the given column.
     */
    public final int getDefaultWidth(final int columnIndex) {
        // An out-of-range index gets a width of 100.
        if (columnIndex < 0 || columnIndex >= currentColumns.size()) {
            return 100;
        }
        return ((ColumnInfo) currentColumns.get(columnIndex)).getDefaultWidth();
    }

    /**
     * Gets selected <code>WebFeedItem</code>.
     *
     * @return The selected <code>WebFeedItem</code>.
     */
    public final WebFeedItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Called whenever the value of the selection changes.
     * @param event  The event that characterizes the change.
     */
    public final void valueChanged(final ListSelectionEvent event) {
        // The selection model becomes known only through its first event; until then refresh
        // leaves selection alone.
        selectionModel = (ListSelectionModel) event.getSource();
        // The anchor index is used, so the focused end of a multi-row selection decides the
        // selected item.
        int selected = selectionModel.getAnchorSelectionIndex();
        if (selected >= 0 && selected < visibleItems.size() && !selectionModel.isSelectionEmpty()) {
            WebFeedItem previousSelectedItem = selectedItem;
            selectedItem = (WebFeedItem) visibleItems.get(selected);
            // With the unread filter, re-filtering waits 2000 ms after the selection moves, so the
            // item just read does not vanish at once.
            if (properties.itemFilterType == 1
                    && previousSelectedItem != selectedItem) {
                filteringTask = new FilteringTask(this);
                SynchronizedTimer.DEFAULT.invokeAfter(2000L, filteringTask);
            }
        }
    }

    /**
     * Information about columns.
     */
    public static final class ColumnInfo {
        /**
         * Name of the column.
         */
        private String name;
        /**
         * Default width for the column.
         */
        private int defaultWidth;

        /**
         * Create a new instance of <code>ColumnInfo</code>.
         *
         * @param column Name wich used to find value.
         * @param width Default width for the column.
         */
        protected ColumnInfo(final String column, final int width) {
            name = column;
            defaultWidth = width;
        }

        /**
         * Gets translated name of the column.
         *
         * @return The string representation of this column.
         */
        @Override
        public final String toString() {
            // The display text comes from the same language key pattern that getColumnName uses.
            return languageManager.getText("comp.webfeed.table." + name);
        }

        /**
         * Gets name of the column.
         *
         * @return The name of this column.
         */
        public final String getColumn() {
            return name;
        }

        /**
         * Gets the default width for this column.
         *
         * @return The default width for this column.
         */
        public final int getDefaultWidth() {
            return defaultWidth;
        }
    }

    /**
     * Task which do filter operations.
     */
    static final class FilteringTask implements Runnable {
        /**
         * The task holds the model so it can check whether it is still the current task when it runs.
         */
        private WebFeedTableModel model;

        /**
         * Constructor for <code>FilteringTask</code>.
         * @param model The <code>WebFeedTableModel</code> for which the filter task is created.
         */
        FilteringTask(WebFeedTableModel model) {
            this.model = model;
        }

        public final void run() {
            // Runs only if no newer selection has replaced this task and the unread filter is still
            // active. The selection model is set, because valueChanged sets it before scheduling.
            if (this == model.filteringTask && model.properties.itemFilterType == 1) {
                // The selection is cleared so the previously selected item, now read, is no longer
                // kept by applyFilter.
                model.selectionModel.clearSelection();
                model.applyFilter();
            }
        }
    }

    /**
     * Base class for WebFed Item Comparators.
     * Implemented method {@link #compare(Object, Object)}
     */
    static abstract class WebFeedItemComparator implements Comparator {
        /**
         * Set by the model before each sort; with null, all items compare as equal.
         */
        WebFeedTableModel.ColumnInfo sortColumn;
        private WebFeedTableModel model;

        /**
         * Contructor for <code>WebFeedItemComparator</code>
         * @param model The model for which the comparator is created.
         */
        WebFeedItemComparator(WebFeedTableModel model) {
            this.model = model;
            this.sortColumn = null;
        }

        /**
         * Compares two values.
         *
         * @param o1 Fist Object
         * @param o2 Second Object
         * @return   a positive value if the first value is greater than the second;
         *           a negative value if the first value is less than the second;
         *           0 if the values are equal
         */
        protected abstract int compareValues(Object o1, Object o2);

        /**
         * Null items, a null sort column and null values all compare as 0, so such items keep their
         * relative order in the stable Collections.sort.
         */
        public int compare(Object param1, Object param2) {
            WebFeedItem wfi1 = (WebFeedItem) param1;
            WebFeedItem wfi2 = (WebFeedItem) param2;

            if (sortColumn == null || wfi1 == null || wfi2 == null) {
                return 0;
            }

            Object v1 = WebFeedTableModel.fetchValue(wfi1, sortColumn);
            Object v2 = WebFeedTableModel.fetchValue(wfi2, sortColumn);

            if (v1 == null || v2 == null) {
                return 0;
            }
            // Descending order only negates the result, so equal values keep their order either way.
            return compareValues(v1, v2) * (model.sortDescending ? -1 : 1);
        }
    }

    /**
     * Used for both the date column and the time column.
     */
    static final class WebFeedItemDateComparator extends WebFeedItemComparator {
        WebFeedItemDateComparator(WebFeedTableModel model) {
            super(model);
        }

        @Override
        protected final int compareValues(Object o1, Object o2) {
            // Values are the full item dates, so the earlier timestamp sorts first in ascending order.
            return ((Date) o1).compareTo((Date) o2);
        }

    }

    /**
     * String comparator for WebFeedItems.
     */
    static final class WebFeedItemStringComparator extends WebFeedItemComparator {
        /**
         * Constructor for <code>WebFeedItemStringComparator</code>
         * @param model The model for which this comparator is created.
         */
        WebFeedItemStringComparator(final WebFeedTableModel model) {
            super(model);
        }

        @Override
        protected final int compareValues(Object o1, Object o2) {
            // The comparison ignores case, so "apple" and "Apple" compare equal and keep their
            // original relative order.
            return CommonUtils.stringOrDefault((String) o1, "").compareToIgnoreCase(CommonUtils.stringOrDefault((String) o2, ""));
        }

    }
}
