/*
 * Presents portfolio accounts as table rows, optionally split into groups, each framed by a header
 * row with the group name and a footer row holding column totals. setAccountGroups rebuilds the
 * row list from account groups, registers this model as a listener on every record it adds, then
 * sorts and fires a full data change. Status events from records come back through onStatusSet and
 * onStatusChanged, which repaint that record's row and, in grouped mode, recompute footer totals.
 * The headerRows and footerRows index arrays are filled by setAccountGroups and read by sortRows,
 * so grouped sorting relies on them matching the current row list.
 */
package com.lanvofen.livecharts.cobrand.baml.portfoliosummary;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountActiveRecord;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.tuple.BamlActiveRecord;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableModel;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PortfolioSummaryTableModel extends BamlCommonTableModel
		implements StatusListener, OpinionInfoListener {

    protected static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Kept with its concrete type so setAccountGroups can read showGroupInfo.
     */
    private PortfolioSummaryProperties properties7;

    /**
     * Row index of each group's header and footer, one entry per group in group order, and null
     * whenever the model is not grouped; for example, groups of two and one accounts give
     * headerRows {0, 4} and footerRows {3, 6}.
     */
    private int headerRows[];
    private int footerRows[];

    /**
     * True only when group info is enabled and there are at least two groups; a single group is
     * shown flat with no header or footer rows.
     */
    private boolean grouped = false;

    // ******************************************************************************************
    public PortfolioSummaryTableModel(PortfolioSummaryProperties properties,
    		Collection fields) {
        super(properties, fields);
        properties7 = properties;
    }


    // ******************************************************************************************
    public PortfolioSummaryTableModel(PortfolioSummaryProperties properties,
    		ActiveField[] fields) {
        super(properties, fields);
        properties7 = properties;
    }

    // ******************************************************************************************
    public final void onStatusSet(StatusSource source, int statusCode) {
        refreshRowFor(source);
    }

    // ******************************************************************************************
    public final void onStatusCleared(StatusSource source, int statusCode) {
    }

    // ******************************************************************************************
    public final void onStatusChanged(StatusSource source, int oldStatusCode, int newStatusCode) {
        refreshRowFor(source);
    }

    /**
     * The record is looked up by equality in rows, and sources not found there are ignored. In
     * grouped mode the loop runs to the last row, so every footer at or after the changed row is
     * recomputed and repainted, not only the footer of the record's own group.
     */
    private void refreshRowFor(StatusSource source) {
        int row;
        if ((row = rows.indexOf(source)) != -1) {
            fireTableRowsUpdated(row, row);
            if (grouped) {
                BamlActiveRecord record;
                for (int i = row; i < getRowCount(); i++) {
                    if ((record = (BamlActiveRecord) rows.get(i)) instanceof FooterActiveRecord) {
                        ((FooterActiveRecord) record).computeTotals();
                        // The whole footer row is reported as changed, since its totals may have
                        // changed in any column.
                        fireTableRowsUpdated(i, i);
                    }
                }
            }
        }
    }

    // ******************************************************************************************
    public final String getFormattedValue(int row, int col) {
        String res;
        ActiveField actField;

        // An empty formatted value in a non-text column, such as a missing balance, is shown as
        // "--"; text columns and columns with no field keep the empty result.
        if (CommonUtils.isEmpty(res = super.getFormattedValue(row, col))
            && (actField = getField(col)) != null && actField.getType() != String.class) {
            return "--";
        }
        else {
            return res;
        }
    }

    // ******************************************************************************************
    public final void sortRows() {
        // Each group's accounts lie strictly between its header and footer indices and are sorted
        // only among themselves, so headers and footers keep their positions and each footer's
        // start and end rows still cover the same group after sorting.
        if (grouped) {
            List groupRecords;
            List rec = new ArrayList();

            for (int i = 0; i < headerRows.length; i++) {
                groupRecords = new ArrayList();
                for (int j = headerRows[i] + 1; j < footerRows[i]; j++) {
                    groupRecords.add(rows.get(j));
                }
                sortList(groupRecords);
                rec.add(rows.get(headerRows[i]));
                rec.addAll(groupRecords);
                rec.add(rows.get(footerRows[i]));
            }

            this.rows = rec;

        }
        else {
            super.sortRows();
        }
    }

    // ******************************************************************************************
    protected final boolean isIncludedInSum(int rowIndex) {
        // Header and footer rows report false here, so only account rows count as summable.
        return !(isGroupHeaderRow(rowIndex) || isGroupFooterRow(rowIndex));
    }

    // ******************************************************************************************
    public final Double sumRange(ActiveField field, int rowStart, int rowEnd) {
    	// Called by FooterActiveRecord.computeTotals to sum one field over an inclusive row range.
    	return super.sumRange(field, rowStart, rowEnd);
    }

    // ******************************************************************************************
    public final int getRecordStatus(int row) {
        BamlAccountActiveRecord record;

        // Rows without a record give status 0; every row added in this class goes through
        // addRecord, which takes only BamlAccountActiveRecord.
        if ((record = (BamlAccountActiveRecord) super.getRecord(row)) != null) {
            return record.getStatus();
        }
        else {
            return 0;
        }
    }

    // ******************************************************************************************
    public final void setAccountGroups(Collection groups) {

        BamlAccountActiveRecord r;
        BamlAccountManager manager;
        BamlAccountGroup group;
        final Iterator groupIter = rows.iterator();
        int headerRowCount;
        int header, footer;

        // Old records are detached from this model before disposal so they stop sending status and
        // change events to it.
        while (groupIter.hasNext()) {
            (r = (BamlAccountActiveRecord) groupIter.next()).removeStatusListener(this);
            r.removeListener(this);
            r.dispose();
        }
        rows.clear();
        // The index arrays are reallocated only when grouping applies, so in ungrouped mode
        // getHeaderRows and getFooterRows return null.
        headerRows = null;
        footerRows = null;
        headerRowCount = 0;

        // With null groups the table stays empty and grouped keeps its previous value; the data
        // change below is still fired.
        if (groups != null) {

            grouped = properties7.showGroupInfo && groups.size() > 1;

            manager = BamlAccountManager.getInstance();

            if (grouped) {
                headerRows = new int[groups.size()];
                footerRows = new int[groups.size()];
            }

            final Iterator iter = groups.iterator();
            Iterator accIter;

            while (iter.hasNext()) {

                group = (BamlAccountGroup) iter.next();

                if (grouped) {
                    addRecord(new GroupActiveRecord(group));
                    // The header index is the slot just appended; headerRowCount serves as the
                    // group index for both arrays.
                    headerRows[headerRowCount] = rows.size() - 1;
                }

                // header and footer bound the group's account rows; for a group with no accounts
                // footer ends one below header, giving an empty range for the totals.
                header = rows.size();

                accIter = group.getAccounts().iterator();

                while (accIter.hasNext()) {
                    addRecord(manager.getAccountRecord((BamlAccount) accIter.next()));
                }

                footer = rows.size() - 1;

                if (grouped) {
                    // The footer is built only after its accounts are added, because its
                    // constructor computes totals over rows header through footer at once.
                    addRecord(new FooterActiveRecord(header, footer));
                    footerRows[headerRowCount] = rows.size() - 1;
                }

                headerRowCount++;

            }

            // Runs after every group is in place because grouped sorting reads the completed index
            // arrays.
            sortRows();

        }

        fireTableDataChanged();


    }

    /**
     * Registering before appending is what routes the record's status changes to refreshRowFor.
     */
    private void addRecord(BamlAccountActiveRecord r) {
        r.addStatusListener(this);
        r.addListener(this);
        rows.add(r);
    }

    // ******************************************************************************************
    public static void refreshAccounts() {
        // Only issues a request through the account manager; this method does not touch any table
        // rows.
        BamlAccountManager.getInstance().requestPortfolioAccounts();
    }

    // ******************************************************************************************
    public final boolean isGroupHeaderRow(int row) {
        return getRecord(row) instanceof GroupActiveRecord;
    }

    // ******************************************************************************************
    public final boolean isGroupFooterRow(int row) {
        return getRecord(row) instanceof FooterActiveRecord;
    }

    // ******************************************************************************************
    public final int[] getHeaderRows() {
        return headerRows;
    }

    // ******************************************************************************************
    public final int[] getFooterRows() {
        return footerRows;
    }

    // ******************************************************************************************
    public final class FooterActiveRecord extends BamlAccountActiveRecord {

        /**
         * Inclusive row range of the group's account rows, fixed at construction; sorting within
         * the group keeps it valid.
         */
        private int startRow, endRow;
        /**
         * Maps a field to its summed value; fields whose sum is null get no entry, so
         * getFieldValue returns null for them.
         */
        private Map totals;
        private PortfolioSummaryTableModel table;

        // ******************************************************************************************
        public FooterActiveRecord(int startRow, int endRow) {
            // A footer has no account behind it, and its status is fixed at 0.
            super(null);
            table = PortfolioSummaryTableModel.this;
            this.startRow = startRow;
            this.endRow = endRow;
            totals = new HashMap();
            computeTotals();
            setStatus(0);
        }

        // ******************************************************************************************
        public final BamlAccount getAccount() {
            return null;
        }

        // ******************************************************************************************
        public final ActiveField[] getFields() {
            return super.getFields();
        }

        // ******************************************************************************************
        public final Object getFieldValue(ActiveField field) {
            // The account number column carries the localized "total" label instead of a number.
            if (field == BamlStandardActiveFields.accountNumber) {
                return languageManager.getCommonText("total");
            }
            else {
                return totals.get(field);
            }
        }

        // ******************************************************************************************
        public final synchronized void fetchBalances(boolean force) {
        }

        // ******************************************************************************************
        public final void computeTotals() {

            // Cleared first so a field whose sum has become null loses its old total.
            totals.clear();

            final ActiveField fields[] = getFields();
            ActiveField field;
            Double val;

            for (int i = 0, s = fields.length; i < s; i++) {
                // Sums each field over startRow through endRow; a footer built as (1, 2) sums rows
                // 1 and 2.
                if ((val = table.sumRange(field = fields[i], startRow, endRow)) != null) {
                    totals.put(field, val);
                }
            }

        }

    }

    // ******************************************************************************************
    public final class GroupActiveRecord extends BamlAccountActiveRecord {

        private BamlAccountGroup group;

        // ******************************************************************************************
        public GroupActiveRecord(BamlAccountGroup group) {
            // A group header has no account behind it, and its status is fixed at 0.
            super(null);
            this.group = group;
            setStatus(0);
        }

        // ******************************************************************************************
        public final BamlAccount getAccount() {
            return null;
        }

        // ******************************************************************************************
        public final ActiveField[] getFields() {
            return new ActiveField[] {
                    BamlStandardActiveFields.accountNumber
            };
        }

        // ******************************************************************************************
        public final Object getFieldValue(ActiveField field) {
            // Only the account number column has a value, the group name; every other field yields
            // null.
            if (field == BamlStandardActiveFields.accountNumber) {
                return group.getName();
            }
            else {
                return null;
            }
        }

        // ******************************************************************************************
        public final synchronized void fetchBalances(boolean force) {
        }

    }

}
