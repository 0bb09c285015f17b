/*
 * Builds a modal-style editor for a pad's JTemplateProperties and writes the edits back when the
 * user confirms. The constructor reads the pad's current properties into a font chooser, two color
 * pickers, a printer-colors check box and a symbol action combo, and lays them out in named
 * subpanels. onConfirm copies each editor's value into that same properties object, hides the
 * dialog and asks the pad to refresh its layout. Cancelling leaves the properties untouched.
 */
package com.lanvofen.livecharts.jtemplate;

import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.research.ResearchCurrentPageActionInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class JTemplatePropertiesDialog extends CommonDialog {
    /**
     * The pad whose properties object is read here and changed in onConfirm.
     */
    JTemplatePad pad;

    private FontChooser fontChooser;
    private ColorPicker backgroundPicker, textColorPicker;
    private LCCheckBox printerColorsBox;
    private LCComboBox symbolActionCombo;

    public JTemplatePropertiesDialog(JTemplatePad pad) {
        this.pad = pad;

        setTitle(LocalizedStrings.format("common.disppropstitle", pad.getName()));

        // The dialog edits this object directly, so onConfirm must fetch the same instance again
        // from the pad.
        JTemplateProperties padProps = pad.getJTemplateProperties();

        GridPanel topPanel = new GridPanel(1);
        topPanel.setBorder(new EmptyBorder(2, 2, 2, 2));

        topPanel.addSubpanel("textandcolors", LocalizedStrings.getText("txtandcolors"), 0, 0, 1, 1);
        topPanel.addTitledPanelIn("textandcolors", "pagetext", null, 0, 0, 1, 1);

        topPanel.addSubpanel("commonpage", LocalizedStrings.getString("common.page"), 0, 1, 1, 1);
        topPanel.addTitledPanelIn("commonpage", "hyperlinks", null, 0, 0, 1, 1);
        topPanel.addTitledPanelIn("commonpage", "pdf", "PDF", 0, 1, 1, 1);

        // font, color and printer options
        fontChooser = new FontChooser(padProps.font, false, false);
        backgroundPicker = new ColorPicker(padProps.backgroundColor);
        textColorPicker = new ColorPicker(padProps.textColor);
        printerColorsBox = new LCCheckBox(LocalizedStrings.getString("print.printercolors"), padProps.printerColors);

        // symbol action combo
        List actions = PadUtils.getSymbolActionInfoList();
        PadUtils.ActionInfo info;
        // Putting the research action at index 0 shifts every other action down by one, so the
        // selected index must be found after this insertion.
        if (pad.hasSymbol()) {
            actions.add(0, new ResearchCurrentPageActionInfo());
        }

        // Stays 0 when no action id matches, so the first entry is selected; for example an
        // unknown id with a symbol present selects the research action.
        int defaultIndex = 0;

        // Starts at -1 because it is incremented before each element is read, so the first element
        // gets index 0.
        int idx = -1;
        for (Iterator iter = actions.iterator(); iter.hasNext();) {
            ++idx;
            info = (PadUtils.ActionInfo) iter.next();
            String id = info.getId();
            // The loop does not break, so if two actions share the id the last one wins; example:
            // list [research, A, B] with actionId equal to B's id gives defaultIndex 2.
            if (id != null && id.equals(padProps.actionId)) {
                defaultIndex = idx;
            }
        }

        symbolActionCombo = new LCComboBox((PadUtils.ActionInfo[]) actions.toArray(new PadUtils.ActionInfo[actions.size()]));
        symbolActionCombo.setExpectIcons(true);
        // Shows the saved action, or the first entry when the loop found no match.
        symbolActionCombo.setSelectedIndex(defaultIndex);

        topPanel.addFlowRow("pagetext", new Component[] {new LCLabel(LocalizedStrings.getText("textfont").concat(":")), fontChooser}, 0, 0, 1, 1, true);
        topPanel.addFlowRow("pagetext", new Component[] {new LCLabel(LocalizedStrings.getText("textcolor").concat(":")), textColorPicker}, 0, 1, 1, 1, true);
        topPanel.addFlowRow("pagetext", new Component[] {new LCLabel(LocalizedStrings.getText("textbackground").concat(":")), backgroundPicker}, 0, 2, 1, 1, true);

        // hyperlinks
        topPanel.addFlowRow("hyperlinks", new Component[]{
            new LCLabel(LocalizedStrings.getString("comp.research.pd.symbollink").concat(":")), symbolActionCombo}, 0, 0, 1, 1, true);

        topPanel.addFlowRow("pdf", new Component[] {printerColorsBox}, 0, 0, 1, 1, true);

        Container cont = getContentPane();
        cont.setLayout(new BorderLayout());
        cont.add(topPanel, BorderLayout.CENTER);

        JPanel panel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        panel.add(createOkButton());
        panel.add(createCancelButton());
        cont.add(panel, BorderLayout.SOUTH);

        // Sizes the dialog to the preferred sizes of the panels and buttons added above.
        pack();
    }

    @Override
    protected final void onConfirm() {
        // The same object the constructor read, so the assignments below change the pad's live
        // settings without a separate save step.
        JTemplateProperties padProps = pad.getJTemplateProperties();

        //save the properties
        padProps.font = fontChooser.getFontValue();

        //save text color
        padProps.textColor = textColorPicker.getColor();
        //save background color
        padProps.backgroundColor = backgroundPicker.getColor();
        //save printer colors option
        padProps.printerColors = printerColorsBox.isSelected();
        //fetch the action id
        padProps.actionId = ((PadUtils.ActionInfo) symbolActionCombo.getSelectedItem()).getId();

        // The pad relayouts only after every field has been updated, so it sees the new font,
        // colors and action together.
        setVisible(false);
        pad.refreshLayout();
    }
}
