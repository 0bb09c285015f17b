package com.lanvofen.livecharts.hotlists;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.newquotes.QuoteTable;
import com.lanvofen.livecharts.newquotes.QuoteTablePropertiesDialog;
import com.lanvofen.util.common.NameValuePair;

import java.awt.Component;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Properties dialog with hotlist-specific settings: message font and colours, refresh period and
 * histogram display. load and save read and write tableOwner.hotlistPad's settings.
 */
final class HotlistPad$8$2
        extends QuoteTablePropertiesDialog {
    private Vector refreshPeriods;
    private HotlistQuoteTable tableOwner;

    HotlistPad$8$2(HotlistQuoteTable tableOwner, String title, QuoteTable qtab) {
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
        this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref30"), 30));
        this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref60"), 60));
        this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref120"), 120));
        this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref300"), 300));
        this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref600"), 600));
        this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref900"), 900));
        this.refreshPeriods.add(new NameValuePair(this.messages.getString("comp.hotlist.dpref1800"), 1800));
        panel.removeComponent(this.getComponent("showfooter"));
        panel.removeComponent(this.getComponent("wrapcolumns"));
        panel.removeComponent(this.getComponent("sortcolsep"));
        panel.addTitledPanelIn("textandcolors", "message", this.messages.getCommonString("message"), 0, 4, 1, 1);
        panel.addSubpanel("hotlistGeneral", this.messages.getString("comp.hotlist.dpvalue"), 0, i, 1, 1);
        panel.addTitledPanelIn("hotlistGeneral", "hotlist", null, 0, 0, 1, 1);
        panel.addTitledPanelIn("hotlistGeneral", "graph", this.messages.getString("comp.hotlist.graphics"), 0, 1, 1, 1);
        FontChooser fc = new FontChooser();
        ColorPicker clrText = new ColorPicker();
        ColorPicker clrError = new ColorPicker();
        LCCheckBox showHist = new LCCheckBox(this.messages.getString("comp.hotlist.showgi"));
        // Rerunning updateEnabledState on each toggle keeps the histogram colour pickers in step
        // with the checkbox.
        showHist.addChangeListener(new ChangeListener(){
            private HotlistPad$8$2 dialog = HotlistPad$8$2.this;

            public void stateChanged(ChangeEvent e) {
                this.dialog.updateEnabledState();
            }
        });
        ColorPicker clrHistPos = new ColorPicker();
        ColorPicker clrHistNeg = new ColorPicker();
        LCComboBox cbRefresh = new LCComboBox(this.refreshPeriods);
        panel.addLabelRow("message", new Component[]{new LCLabel(this.messages.getCommonString("font").concat(":")), fc}, 0, 0, 1, 1, true);
        panel.addLabelRow("message", new Component[]{new LCLabel(this.messages.getCommonString("textcolor").concat(":")), clrText}, 0, 1, 1, 1, true);
        panel.addLabelRow("message", new Component[]{new LCLabel(this.messages.getString("comp.hotlist.dperr").concat(":")), clrError}, 0, 2, 1, 1, true);
        panel.addComponentRow("hotlist", new Component[]{new LCLabel(this.messages.getString("comp.hotlist.dpref").concat(":")), cbRefresh}, 0, 0, 1, 1);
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
        this.tableOwner.hotlistPad.setHotlistRefreshPeriod((Integer) ((NameValuePair) this.getComboBox("refPeriod").getSelectedItem()).getValue());
        this.tableOwner.hotlistPad.applySettings();
        // The header label is restyled only while visible, using errorColor when useErrorColor is
        // set.
        if (this.tableOwner.hotlistPad.headerLabel.isVisible()) {
            this.tableOwner.hotlistPad.headerLabel.setForeground(this.tableOwner.hotlistPad.useErrorColor ? this.tableOwner.hotlistPad.settings.errorColor : this.tableOwner.hotlistPad.settings.textColor);
            this.tableOwner.hotlistPad.headerLabel.setFont(this.tableOwner.hotlistPad.settings.font);
        }
        this.tableOwner.hotlistPad.hotlistView.setProperties(this.tableOwner.hotlistPad.quoteTable.getProperties());
    }


    /**
     * The histogram colour pickers are enabled only while histShow is checked.
     */
    @Override
    public final void updateEnabledState() {
        super.updateEnabledState();
        this.getComponent("histPosColor").setEnabled(this.getBooleanValue("histShow"));
        this.getComponent("histNegColor").setEnabled(this.getBooleanValue("histShow"));
    }
}
