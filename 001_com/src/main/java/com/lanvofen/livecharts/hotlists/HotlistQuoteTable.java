package com.lanvofen.livecharts.hotlists;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.dialogs.ActiveFieldSelectionDialog;
import com.lanvofen.livecharts.newquotes.ActiveFieldsSetter;
import com.lanvofen.livecharts.newquotes.HotlistValueCellRenderer;
import com.lanvofen.livecharts.newquotes.QuoteFactory;
import com.lanvofen.livecharts.newquotes.QuoteTable;
import com.lanvofen.livecharts.newquotes.QuoteTableModel;
import com.lanvofen.livecharts.newquotes.QuoteTablePermissions;
import com.lanvofen.livecharts.newquotes.QuoteTableProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;

import javax.swing.JPanel;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;

/**
 * Quote table that refreshes the pad view after model, column, sort, field or summary-mode
 * changes.
 */
final class HotlistQuoteTable
        extends QuoteTable {
    private JPanel panel;
    final HotlistPad hotlistPad;

    HotlistQuoteTable(HotlistPad pad, QuoteFactory qf, QuoteTableProperties qtp, QuoteTablePermissions qtp2, LiveChartState lcs, JPanel panel) {
        super(qf, qtp, qtp2, lcs);
        this.hotlistPad = pad;
        this.panel = panel;
    }


    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        // a full update of the table
        if (this.hotlistPad != null && e.getType() == 0 && e.getFirstRow() < 0 && e.getLastRow() < 0) {
            this.hotlistPad.refreshView();
        }
    }


    @Override
    public void columnMoved(TableColumnModelEvent e) {
        super.columnMoved(e);
        this.hotlistPad.refreshView();
    }


    @Override
    public void editFields() {
        super.editFields();
        this.hotlistPad.refreshView();
    }


    @Override
    public void updateSummaryMode() {
        super.updateSummaryMode();
        this.hotlistPad.refreshSummary();
    }


    /**
     * The chosen fields become the default field set. When the pad type has user-defined defaults,
     * they are also saved under "table.fields" as names each followed by a comma: fields A and B
     * give "A,B,".
     */
    @Override
    protected ActiveFieldSelectionDialog createFieldSelectionDialog() {
        ActiveFieldSelectionDialog dlg = super.createFieldSelectionDialog();
        dlg.setActiveFieldsSetter(new ActiveFieldsSetter(){
            private HotlistQuoteTable table = HotlistQuoteTable.this;

            public void setActiveFields(ActiveField[] fields) {
                this.table.hotlistPad.quoteTable.getQuoteFactory().getFieldSetUtil().setDefaultFieldSet(fields);
                if (PadUtils.hasUserDefinedDefaults(this.table.hotlistPad.getType())) {
                    String fieldStr = "";
                    for (ActiveField f : fields) {
                        fieldStr = fieldStr + f.getName() + ",";
                    }
                    PadUtils.setDefaultProperty(this.table.hotlistPad.getType(), "table.fields", fieldStr);
                }
            }
        });
        return dlg;
    }


    @Override
    public void sortBy(String sortKey) {
        super.sortBy(sortKey);
        this.hotlistPad.refreshView();
    }


    @Override
    public final void updateColumns() {
        super.updateColumns();
        this.hotlistPad.refreshView();
    }


    @Override
    protected final String getPropertiesDialogTitle() {
        return HotlistPad.messages.format("disppropstitle", new Object[]{this.hotlistPad.getPadInfo().getLabel()});
    }


    /**
     * The dialog is anchored to the quote table while the detail panel is visible, otherwise to
     * the panel.
     */
    @Override
    public final void showPropertiesDialog() {
        HotlistPad$8$2 dlg = new HotlistPad$8$2(this, this.getPropertiesDialogTitle(), this);
        dlg.showDialog(this.hotlistPad.detailPanel.isVisible() ? this.hotlistPad.quoteTable : this.panel);
    }


    /**
     * hotlistValue cells are formatted from their string with two decimals. Other values use the
     * inherited text.
     */
    @Override
    protected final String getCellText(Object value) {
        if (value instanceof QuoteTableModel.QuoteCell && ((QuoteTableModel.QuoteCell) value).getActiveField() == StandardActiveFields.hotlistValue) {
            return HotlistValueCellRenderer.formatTwoDecimals(value.toString());
        }
        return super.getCellText(value);
    }

}
