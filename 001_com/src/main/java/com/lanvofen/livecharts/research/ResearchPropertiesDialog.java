/*
 * Shows a research pad's display settings in a dialog and writes them back only when the user
 * confirms. The constructor reads each value from the pad's ResearchProperties into a font
 * chooser, color picker, check box or combo box, and places each control in a named, titled panel
 * of a GridPanel. onConfirm copies every control's value into the same properties object, hides
 * the dialog and asks the pad to refresh its layout. The controls are kept as fields so onConfirm
 * can read them after construction, and the pad reference is the link between the two methods.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class ResearchPropertiesDialog extends CommonDialog {
	/**
	 * Owner of the edited settings; onConfirm fetches its ResearchProperties again from here and
	 * calls refreshLayout on it after writing.
	 */
	ResearchPad pad;
	/**
	 * The pairing of control to property is set by field, not by label: the "text" panel edits
	 * font2, foreground and background, while the "pagetext" panel edits font, textColor and
	 * backgroundColor. The constructor and onConfirm must keep the same pairing.
	 */
	private FontChooser textFontChooser;
	private ColorPicker backgroundPicker;
	private ColorPicker textColorPicker;
    private ColorPicker selectionTextPicker;
    private ColorPicker selectionBackgroundPicker;
    private FontChooser pageFontChooser;
    private ColorPicker textBackgroundPicker;
    private ColorPicker pageTextPicker;
    private LCCheckBox printerColorsCheckBox;
    private LCComboBox symbolLinkCombo;
    private LCCheckBox printfolioContentCheckBox;

	public ResearchPropertiesDialog(ResearchPad owner) {
		super();
		pad = owner;
		setTitle(Messages2.getText("comp.research.pd.title"));

		// Used only to seed the controls; nothing is written to it until onConfirm.
		ResearchProperties rsp = owner.getResearchProperties();

		GridPanel root = new GridPanel(1);
		root.setBorder(new EmptyBorder(2, 2, 2, 2));
		
		// The string keys given to addSubpanel and addTitledPanelIn ("text", "selection",
		// "pagetext", "hyperlinks", "pdf", "printfolio") are the names later passed to
		// addLabelRow, so a rename here must be repeated there.
		root.addSubpanel("textandcolors", Messages2.getGeneralText("txtandcolors"), 0, 0, 1, 1);
        root.addTitledPanelIn("textandcolors", "text", Messages2.getText("comp.research.pd.navpane"), 0, 0, 1, 1);
        root.addTitledPanelIn("textandcolors", "selection", Messages2.getGeneralText("selection"), 0, 1, 1, 1);
        root.addTitledPanelIn("textandcolors", "pagetext", Messages2.getText("comp.research.pd.funpane"), 0, 2, 1, 1);
        
        root.addSubpanel("researchpage", Messages2.getText("comp.research.pd.researchpage"), 0, 1, 1, 1);
        // The hyperlinks panel is added with a null title, unlike its siblings.
        root.addTitledPanelIn("researchpage", "hyperlinks", null, 0, 0, 1, 1);
        root.addTitledPanelIn("researchpage", "pdf", "PDF", 0, 1, 1, 1);
        root.addTitledPanelIn("researchpage", "printfolio", Messages2.getText("comp.research.printfolios"), 0, 2, 1, 1);


		// Every control starts from the value currently stored in the pad's properties, so opening
		// and confirming without edits writes the same values back.
		textFontChooser = new FontChooser(rsp.font2, false, false);
        backgroundPicker = new ColorPicker(rsp.background);
        textColorPicker = new ColorPicker(rsp.foreground);
        selectionTextPicker = new ColorPicker(rsp.selectionForeground);
        selectionBackgroundPicker = new ColorPicker(rsp.selectionBackground);
        pageFontChooser = new FontChooser(rsp.font, false, false);
        textBackgroundPicker = new ColorPicker(rsp.backgroundColor);
        pageTextPicker = new ColorPicker(rsp.textColor);
        printerColorsCheckBox = new LCCheckBox(Messages2.getText("print.printercolors"), rsp.printerColors);
        printfolioContentCheckBox = new LCCheckBox(Messages2.getText("comp.research.pfcont"), rsp.continuousPrinting);
        
        // Inserting at index 0 moves every symbol action down one slot, so combo index 0 is the
        // current-page entry and the others follow in PadUtils order.
        List<PadUtils.ActionInfo> symbolActionInfoList = PadUtils.getSymbolActionInfoList();
        // add current page item
        symbolActionInfoList.add(0, new ResearchCurrentPageActionInfo());
        // position stays 0 when no entry's id equals rsp.actionId, including when actionId is
        // null, so the current-page entry is the fallback selection. Example: if the third action
        // from PadUtils matches, index reaches 3, because the inserted entry took index 0.
        int position = 0;
        int index = -1;
        for(PadUtils.ActionInfo actionInfo: symbolActionInfoList) {
        	index++;
        	// Entries with a null id are skipped rather than compared. If several ids match, the
        	// loop keeps going, so the last match wins.
        	if(actionInfo.getId() != null && actionInfo.getId().equals(rsp.actionId)) position = index;
        }
        symbolLinkCombo = new LCComboBox(symbolActionInfoList.toArray(new PadUtils.ActionInfo[symbolActionInfoList.size()]));
        symbolLinkCombo.setExpectIcons(true);
        symbolLinkCombo.setSelectedIndex(position);
        
        root.addLabelRow("text", 
        		new Component[] { new LCLabel(Messages2.getGeneralText("font") + ":"), textFontChooser },
                0,
                0,
                2,
                1,
                true);
		
        
        root.addLabelRow("text", 
        		new Component[] { new LCLabel(Messages2.getGeneralText("textcolor") + ":"), textColorPicker },
                0,
                1,
                1,
                1,
                true);
        
        root.addLabelRow("text", 
        		new Component[] { new LCLabel(Messages2.getGeneralText("background") + ":"), backgroundPicker },
                0,
                2,
                1,
                1,
                true);
        
        root.addLabelRow("selection", 
        		new Component[] { new LCLabel(Messages2.getGeneralText("textcolor") + ":"), selectionTextPicker },
                0,
                0,
                1,
                1,
                true);
        
        root.addLabelRow("selection", 
        		new Component[] { new LCLabel(Messages2.getGeneralText("background") + ":"), selectionBackgroundPicker },
                0,
                1,
                1,
                1,
                true);
        
        root.addLabelRow("pagetext", 
        		new Component[] { new LCLabel(Messages2.getGeneralText("textfont") + ":"), pageFontChooser },
                0,
                0,
                1,
                1,
                true);
        
        root.addLabelRow("pagetext", 
        		new Component[] { new LCLabel(Messages2.getGeneralText("textcolor") + ":"), pageTextPicker },
                0,
                1,
                1,
                1,
                true);
        
        root.addLabelRow("pagetext", 
        		new Component[] { new LCLabel(Messages2.getGeneralText("textbackground") + ":"), textBackgroundPicker },
                0,
                2,
                1,
                1,
                true);
        
        root.addLabelRow("hyperlinks", 
        		new Component[] { new LCLabel(Messages2.getText("comp.research.pd.symbollink") + ":"), symbolLinkCombo },
        		0,
                0,
                1,
                1,
                true);
        
        
        // The check boxes carry their own text, so these rows have a single component and no
        // separate label.
        root.addLabelRow("pdf", 
        		new Component[] { printerColorsCheckBox },
        		0,
                0,
                1,
                1,
                true);
        
        root.addLabelRow("printfolio", 
        		new Component[] { printfolioContentCheckBox },
        		0,
                0,
                1,
                1,
                true);

        // The grid fills the center and the OK and Cancel buttons from CommonDialog sit in a
        // centered row below it; pack runs last so the size fits every component added before it.
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(root, BorderLayout.CENTER);
        JPanel pp = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        pp.add(createOkButton());
        pp.add(createCancelButton());
        contentPane.add(pp, BorderLayout.SOUTH);
        pack();
	}

	@Override
	protected final void onConfirm() {
		// Writes go straight into the pad's live properties object rather than a copy, so the new
		// values take effect as soon as refreshLayout runs.
		ResearchProperties rsp = pad.getResearchProperties();

		rsp.font2 = textFontChooser.getFontValue();
        rsp.foreground = textColorPicker.getColor();
        rsp.background = backgroundPicker.getColor();
        rsp.selectionForeground = selectionTextPicker.getColor();
        rsp.selectionBackground = selectionBackgroundPicker.getColor();
        rsp.font = pageFontChooser.getFontValue();
        rsp.textColor = pageTextPicker.getColor();
        rsp.backgroundColor = textBackgroundPicker.getColor();
        rsp.printerColors = printerColorsCheckBox.isSelected();
        // The combo was built only from ActionInfo entries, so the cast holds; the stored actionId
        // is the one the constructor matches on the next opening.
        PadUtils.ActionInfo selectedActionInfo = (PadUtils.ActionInfo) symbolLinkCombo.getSelectedItem();
        rsp.actionId = selectedActionInfo.getId();
        rsp.continuousPrinting = printfolioContentCheckBox.isSelected();

		// The dialog is hidden before the pad redraws with the new properties.
		setVisible(false);
		pad.refreshLayout();
	}
}
