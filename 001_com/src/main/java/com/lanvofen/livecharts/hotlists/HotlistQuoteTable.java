/*
 * Ties a QuoteTable to the HotlistPad that shows it. Each overridden table action runs the
 * inherited behaviour first and then calls the pad's refreshView, or refreshSummary for the
 * summary mode, so the pad always redraws from the table's updated state. The field selection
 * dialog gets a setter that stores the chosen fields as defaults. The nested properties dialog
 * works in three dependent steps: addExtraRows builds its controls and registers them by name,
 * afterLoad fills them from the pad, and afterSave writes them back and applies them.
 */
package com.lanvofen.livecharts.hotlists;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.dialogs.ActiveFieldSelectionDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.newquotes.ActiveFieldsSetter;
import com.lanvofen.livecharts.newquotes.HotlistValueCellRenderer;
import com.lanvofen.livecharts.newquotes.QuoteFactory;
import com.lanvofen.livecharts.newquotes.QuoteTable;
import com.lanvofen.livecharts.newquotes.QuoteTableModel;
import com.lanvofen.livecharts.newquotes.QuoteTablePermissions;
import com.lanvofen.livecharts.newquotes.QuoteTableProperties;
import com.lanvofen.livecharts.newquotes.QuoteTablePropertiesDialog;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.NameValuePair;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;

/**
 * Quote table that refreshes the pad view after model, column, sort, field or summary-mode
 * changes.
 */
final class HotlistQuoteTable
        extends QuoteTable {
    /**
     * The component the properties dialog is shown against when the pad's detail panel is hidden.
     */
    private JPanel panel;
    /**
     * The pad told about every change. It is assigned only after the super constructor returns, so
     * an override called during that constructor would see null; tableChanged is the only override
     * that checks for it.
     */
    final HotlistPad hotlistPad;

    /**
     * qtp and qtp2 are the table's properties and permissions, handed unchanged to QuoteTable
     * together with the factory and state.
     */
    HotlistQuoteTable(HotlistPad pad, QuoteFactory qf, QuoteTableProperties qtp, QuoteTablePermissions qtp2, LiveChartState lcs, JPanel panel) {
        super(qf, qtp, qtp2, lcs);
        this.hotlistPad = pad;
        this.panel = panel;
    }


    @Override
    public void tableChanged(TableModelEvent e) {
        // The table handles the event first. The pad is refreshed afterwards only for an UPDATE
        // whose first and last row are both negative, such as one carrying
        // TableModelEvent.HEADER_ROW (-1); a single-row update, or one covering rows 0 to
        // Integer.MAX_VALUE, leaves the pad as it is.
        super.tableChanged(e);
        // a full update of the table
        if (this.hotlistPad != null && e.getType() == TableModelEvent.UPDATE && e.getFirstRow() < 0 && e.getLastRow() < 0) {
            this.hotlistPad.refreshView();
        }
    }


    @Override
    public void columnMoved(TableColumnModelEvent e) {
        // Swing reports columnMoved repeatedly while a column header is dragged, so the pad is
        // refreshed on each step of the drag, not just at the drop.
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
        // A summary mode change only needs the pad's summary redone, so refreshSummary is called
        // instead of refreshView.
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
        // The inherited dialog is reused and only its setter is replaced, so what happens when
        // fields are confirmed is decided here.
        ActiveFieldSelectionDialog dlg = super.createFieldSelectionDialog();
        dlg.setActiveFieldsSetter(new ActiveFieldsSetter(){
            private HotlistQuoteTable table = HotlistQuoteTable.this;

            public void setActiveFields(ActiveField[] fields) {
                // The default field set is updated through the pad's quoteTable for every pad
                // type; only the saved property below depends on hasUserDefinedDefaults.
                this.table.hotlistPad.quoteTable.getQuoteFactory().getFieldSetUtil().setDefaultFieldSet(fields);
                if (PadUtils.hasUserDefinedDefaults(this.table.hotlistPad.getType())) {
                    // An empty field array leaves fieldStr empty, so an empty string is saved as
                    // table.fields.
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
        // The pad's label is the only argument given to the disppropstitle pattern.
        return HotlistPad.messages.format("disppropstitle", new Object[]{this.hotlistPad.getPadInfo().getLabel()});
    }


    /**
     * The dialog is anchored to the quote table while the detail panel is visible, otherwise to
     * the panel.
     */
    @Override
    public final void showPropertiesDialog() {
        // This table is passed twice: as the owner whose pad the dialog reads and writes, and as
        // the QuoteTable the base dialog works on.
        HotlistPropertiesDialog dlg = new HotlistPropertiesDialog(this, this.getPropertiesDialogTitle(), this);
        dlg.showDialog(this.hotlistPad.detailPanel.isVisible() ? this.hotlistPad.quoteTable : this.panel);
    }


    /**
     * hotlistValue cells are formatted from their string with two decimals. Other values use the
     * inherited text.
     */
    @Override
    protected final String getCellText(Object value) {
        // The field is compared by identity with StandardActiveFields.hotlistValue. A null value
        // fails instanceof and falls through to the inherited text, as does a QuoteCell of any
        // other field.
        if (value instanceof QuoteTableModel.QuoteCell && ((QuoteTableModel.QuoteCell) value).getActiveField() == StandardActiveFields.hotlistValue) {
            return HotlistValueCellRenderer.formatTwoDecimals(value.toString());
        }
        return super.getCellText(value);
    }

    /**
     * Properties dialog with hotlist-specific settings: message font and colours, refresh period and
     * histogram display. load and save read and write tableOwner.hotlistPad's settings.
     */
    static final class HotlistPropertiesDialog
            extends QuoteTablePropertiesDialog {
        /**
         * Raw Vector of NameValuePair items, each a label and an Integer. It is null until
         * addExtraRows runs, and afterLoad and afterSave both rely on it, so the layout must be
         * built before either of them.
         */
        private Vector refreshPeriods;
        private HotlistQuoteTable tableOwner;

        HotlistPropertiesDialog(HotlistQuoteTable tableOwner, String title, QuoteTable qtab) {
            super(title, qtab);
            this.tableOwner = tableOwner;
        }


        /**
         * Removes the footer, wrap-column and sort-separator controls from the base layout. The
         * hotlist subpanel goes in row i, and the message panel goes in row 4 of "textandcolors".
         */
        @Override
        protected final void addExtraRows(GridPanel panel, int i) {
            // refreshPeriods is rebuilt on every layout, and its Integer values are what load matches
            // against and save reads.
            this.refreshPeriods = new Vector();
            // The order of these entries is the order of the combo box; each value is compared
            // with the pad's refresh period in afterLoad.
            this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref30"), 30));
            this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref60"), 60));
            this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref120"), 120));
            this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref300"), 300));
            this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref600"), 600));
            this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref900"), 900));
            this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref1800"), 1800));
            // These controls are looked up by the names the base dialog registered them under, and
            // taken out of the grid before the new rows are added.
            panel.removeComponent(this.getComponent("showfooter"));
            panel.removeComponent(this.getComponent("wrapcolumns"));
            panel.removeComponent(this.getComponent("sortcolsep"));
            // The message panel goes into the base dialog's textandcolors panel at column 0, row
            // 4.
            panel.addTitledPanelIn("textandcolors", "message", this.messages.getCommonString("message"), 0, 4, 1, 1);
            panel.addSubpanel("hotlistGeneral", this.messages.getString("comp.hotlist.dpvalue"), 0, i, 1, 1);
            // Inside hotlistGeneral the untitled hotlist panel takes row 0 and the graph panel row
            // 1.
            panel.addTitledPanelIn("hotlistGeneral", "hotlist", null, 0, 0, 1, 1);
            panel.addTitledPanelIn("hotlistGeneral", "graph", this.messages.getString("comp.hotlist.graphics"), 0, 1, 1, 1);
            FontChooser fc = new FontChooser();
            ColorPicker clrText = new ColorPicker();
            ColorPicker clrError = new ColorPicker();
            LCCheckBox showHist = new LCCheckBox(this.messages.getString("comp.hotlist.showgi"));
            // Rerunning updateEnabledState on each toggle keeps the histogram colour pickers in step
            // with the checkbox.
            showHist.addChangeListener(new ChangeListener(){
                private HotlistPropertiesDialog dialog = HotlistPropertiesDialog.this;

                public void stateChanged(ChangeEvent e) {
                    this.dialog.updateEnabledState();
                }
            });
            ColorPicker clrHistPos = new ColorPicker();
            ColorPicker clrHistNeg = new ColorPicker();
            // The combo's items are the NameValuePair objects of refreshPeriods themselves, which
            // is why afterLoad can select an entry by passing the same object.
            LCComboBox cbRefresh = new LCComboBox(this.refreshPeriods);
            panel.addLabelRow("message", new Component[]{new LCLabel(this.messages.getCommonString("font").concat(":")), fc}, 0, 0, 1, 1, true);
            panel.addLabelRow("message", new Component[]{new LCLabel(this.messages.getCommonString("textcolor").concat(":")), clrText}, 0, 1, 1, 1, true);
            panel.addLabelRow("message", new Component[]{new LCLabel(this.messages.getString("comp.hotlist.dperr").concat(":")), clrError}, 0, 2, 1, 1, true);
            panel.addComponentRow("hotlist", new Component[]{new LCLabel(this.messages.getString("comp.hotlist.dpref").concat(":")), cbRefresh}, 0, 0, 1, 1);
            // The checkbox spans two columns, while each colour row below it takes one.
            panel.addLabelRow("graph", new Component[]{showHist}, 0, 0, 2, 1, true);
            panel.addFlowRow("graph", new Component[]{new LCLabel(this.messages.getString("comp.hotlist.pcol")), clrHistPos}, 0, 1, 1, 1, 0, true);
            panel.addFlowRow("graph", new Component[]{new LCLabel(this.messages.getString("comp.hotlist.ncol")), clrHistNeg}, 0, 2, 1, 1, 0, true);
            // These names are the keys that load, save and updateEnabledState look up. Renaming one
            // means changing all of them.
            this.addComponent("msgFont", fc);
            this.addComponent("msgColor", clrText);
            this.addComponent("msgError", clrError);
            this.addComponent("histShow", showHist);
            this.addComponent("histPosColor", clrHistPos);
            this.addComponent("histNegColor", clrHistNeg);
            this.addComponent("refPeriod", cbRefresh);
        }


        @Override
        protected final void afterLoad() {
            // Each control is set from the matching field of hotlistPad.settings, found under the
            // name addExtraRows registered it with.
            this.getFontChooser("msgFont").setFontValue(this.tableOwner.hotlistPad.settings.font);
            this.getColorPicker("msgColor").setColor(this.tableOwner.hotlistPad.settings.textColor);
            this.getColorPicker("msgError").setColor(this.tableOwner.hotlistPad.settings.errorColor);
            this.getCheckBox("histShow").setSelected(this.tableOwner.hotlistPad.settings.showHistogram);
            this.getColorPicker("histPosColor").setColor(this.tableOwner.hotlistPad.settings.positiveColor);
            this.getColorPicker("histNegColor").setColor(this.tableOwner.hotlistPad.settings.negativeColor);
            // The combo is selected only when the current period equals a listed value. A period not
            // in the list leaves the selection unchanged.
            int refPeriod = this.tableOwner.hotlistPad.getHotlistRefreshPeriod();
            for (NameValuePair nvp : (Vector<NameValuePair>) this.refreshPeriods) {
                // For a refresh period of 120 the first two entries are skipped, the third matches
                // and is selected, and the loop stops.
                if (((Integer) nvp.getValue()).intValue() != refPeriod) continue;
                this.getComboBox("refPeriod").setSelectedItem(nvp);
                break;
            }
        }


        @Override
        protected final void afterSave() {
            // Settings are written first, then applySettings runs, then the header label and view
            // properties are updated. This requires a selected refresh period, whose value is cast to
            // Integer.
            this.tableOwner.hotlistPad.setBackground(this.getColorPicker("bg").getColor());
            this.tableOwner.hotlistPad.settings.font = this.getFontChooser("msgFont").getFontValue();
            this.tableOwner.hotlistPad.settings.textColor = this.getColorPicker("msgColor").getColor();
            this.tableOwner.hotlistPad.settings.errorColor = this.getColorPicker("msgError").getColor();
            this.tableOwner.hotlistPad.settings.showHistogram = this.getBooleanValue("histShow");
            this.tableOwner.hotlistPad.settings.negativeColor = this.getColorPicker("histNegColor").getColor();
            this.tableOwner.hotlistPad.settings.positiveColor = this.getColorPicker("histPosColor").getColor();
            // The selected item is a NameValuePair from refreshPeriods, so its value is the
            // Integer given in addExtraRows.
            this.tableOwner.hotlistPad.setHotlistRefreshPeriod((Integer) ((NameValuePair) this.getComboBox("refPeriod").getSelectedItem()).getValue());
            this.tableOwner.hotlistPad.applySettings();
            // The header label is restyled only while visible, using errorColor when useErrorColor is
            // set.
            if (this.tableOwner.hotlistPad.headerLabel.isVisible()) {
                this.tableOwner.hotlistPad.headerLabel.setForeground(this.tableOwner.hotlistPad.useErrorColor ? this.tableOwner.hotlistPad.settings.errorColor : this.tableOwner.hotlistPad.settings.textColor);
                this.tableOwner.hotlistPad.headerLabel.setFont(this.tableOwner.hotlistPad.settings.font);
            }
            // The hotlist view is handed the quote table's properties last, after the settings
            // have been applied.
            this.tableOwner.hotlistPad.hotlistView.setProperties(this.tableOwner.hotlistPad.quoteTable.getProperties());
        }


        /**
         * The histogram colour pickers are enabled only while histShow is checked.
         */
        @Override
        public final void updateEnabledState() {
            // The two setEnabled calls follow super, so for these pickers the histShow state has
            // the last word.
            super.updateEnabledState();
            this.getComponent("histPosColor").setEnabled(this.getBooleanValue("histShow"));
            this.getComponent("histNegColor").setEnabled(this.getBooleanValue("histShow"));
        }
    }
}
