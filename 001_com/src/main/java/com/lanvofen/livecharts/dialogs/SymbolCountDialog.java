/*
 * Shows a read-only summary of three record counts from the given listener: active records, total
 * records and record limit. Each count sits beside its localized caption in its own row of one
 * untitled grid section, and a single OK button hides the dialog. The counts are read once, in the
 * constructor, so the labels do not follow later changes in the listener. Each time the dialog is
 * shown it is centered on the main component, and its preferred width is fixed while its height
 * comes from the layout.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.jmaf.tuple.ActiveRecordStatusListener;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.border.EmptyBorder;

public final class SymbolCountDialog extends CommonDialog {
    private final static LanguageManager languageManager = LanguageManager.getInstance();

    public SymbolCountDialog(ActiveRecordStatusListener activeRecordStatusListener) {
        super(languageManager.getText("comp.symcntd.title"));
        GridPanel gridPanel = new GridPanel();
        gridPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        // The section has an empty title string, so the three rows are grouped without a heading.
        gridPanel.addTitledPanel("main", "", 0, 0, 1, 1);
        // The rows use grid y positions 0, 1 and 2 in the same column, and "" + turns each count
        // into label text.
        gridPanel.addFlowRow("main", new Component[] {new LCLabel(languageManager.getText("comp.symcntd.actrec")),
            new LCLabel("" + activeRecordStatusListener.getActiveRecords())}, 0, 0, 1, 1, 0, true);
        gridPanel.addFlowRow("main", new Component[] {new LCLabel(languageManager.getText("comp.symcntd.totrec")),
            new LCLabel("" + activeRecordStatusListener.getTotalRecords())}, 0, 1, 1, 1, 0, true);
        gridPanel.addFlowRow("main", new Component[] {new LCLabel(languageManager.getText("comp.symcntd.reclim")),
            new LCLabel("" + activeRecordStatusListener.getRecordLimit())}, 0, 2, 1, 1, 0, true);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(gridPanel, "Center");
        LCPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttonPanel.add(createOkButton());
        contentPane.add(buttonPanel, "South");
        pack();
    }
    @Override
    protected final void onConfirm() {
        setVisible(false);
    }
    @Override
    public final void setVisible(boolean visible) {
        // Centering happens on every show, so the dialog follows the main component if it has
        // moved.
        if (visible)
            GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
        super.setVisible(visible);
    }
    @Override
    public final Dimension getPreferredSize() {
        // The width is pinned at 200 pixels, while the height still comes from the packed layout.
        return new Dimension(200, super.getPreferredSize().height);
    }
}
