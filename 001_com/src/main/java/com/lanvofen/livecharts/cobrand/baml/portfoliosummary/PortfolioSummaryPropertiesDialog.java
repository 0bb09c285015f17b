/*
 * Adds a groups section to the common properties dialog for the show-groups flag and the group
 * header and footer fonts and colors. onShow copies the current PortfolioSummaryProperties into
 * the controls, and onSave writes them back. onStateUpdated enables the six style controls only
 * while the checkbox is ticked. The flag itself is not written into the properties by the dialog;
 * it is passed to the table component, which updates it and rebuilds its group rows.
 */
package com.lanvofen.livecharts.cobrand.baml.portfoliosummary;

import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonPropertiesDialog;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.dialogs.GridPanel;

import java.awt.Component;

public final class PortfolioSummaryPropertiesDialog extends BamlCommonPropertiesDialog {
	private PortfolioSummaryProperties summaryProperties;
	private PortfolioSummaryTableComponent tableComponent;
	private LCCheckBox showGroupCheckBox;
	private FontChooser groupHeaderFontChooser;
	private ColorPicker groupHeaderBackgroundPicker;
	private ColorPicker groupHeaderForegroundPicker;
	private FontChooser groupFooterFontChooser;
	private ColorPicker groupFooterBackgroundPicker;
	private ColorPicker groupFooterForegroundPicker;

	/**
	 * Keeps typed references to the same properties and component passed to the base dialog, for
	 * the group-specific fields it reads and writes.
	 */
	public PortfolioSummaryPropertiesDialog(PortfolioSummaryPad pad, PortfolioSummaryProperties properties, PortfolioSummaryTableComponent component) {
		super(pad, properties, component);
		this.summaryProperties = properties;
		this.tableComponent = component;
	}

	@Override
	protected final void addExtraPanels(GridPanel centerPanel, int row) {
		this.showGroupCheckBox = new LCCheckBox(languageManager.getText("comp.portfoliosummary.showgroup"));
		// The dialog itself is registered as the checkbox's change listener.
		this.showGroupCheckBox.addChangeListener(this);
		this.groupHeaderFontChooser = new FontChooser();
		// Both font choosers get the same width of 240.
		this.groupHeaderFontChooser.setWidth(240);
		this.groupHeaderBackgroundPicker = new ColorPicker();
		this.groupHeaderForegroundPicker = new ColorPicker();
		this.groupFooterFontChooser = new FontChooser();
		this.groupFooterFontChooser.setWidth(240);
		this.groupFooterBackgroundPicker = new ColorPicker();
		this.groupFooterForegroundPicker = new ColorPicker();
		// The titled groups panel takes column 0 at the row the base dialog passes in. Inside it,
		// three sub-panels stack in rows 0, 1 and 2: the checkbox, the header styles and the
		// footer styles.
		centerPanel.addTitledPanel("groups", languageManager.getText("comp.portfoliosummary.groupinfos"), 0, row, 1, 1);
		// The checkbox panel has no title, so only the checkbox shows in that row.
		centerPanel.addTitledPanelIn("groups", "groupshow", (String)null, 0, 0, 1, 1);
		centerPanel.addTitledPanelIn("groups", "groupheader", languageManager.getText("comp.portfoliosummary.hgroup"), 0, 1, 1, 1);
		centerPanel.addTitledPanelIn("groups", "groupfooter", languageManager.getText("comp.portfoliosummary.fgroup"), 0, 2, 1, 1);
		centerPanel.addComponentRow("groupshow", new Component[]{this.showGroupCheckBox}, 0, 0, 1, 1);
		// In both the header and footer panels, rows 0, 1 and 2 hold the font, the text color and
		// the background, so the foreground picker sits above the background picker.
		centerPanel.addLabelRow("groupheader", new Component[]{new LCLabel(languageManager.getCommonText("font") + ": "), this.groupHeaderFontChooser}, 0, 0, 1, 1, true);
		centerPanel.addLabelRow("groupheader", new Component[]{new LCLabel(languageManager.getCommonText("textcolor") + ": "), this.groupHeaderForegroundPicker}, 0, 1, 1, 1, true);
		centerPanel.addLabelRow("groupheader", new Component[]{new LCLabel(languageManager.getCommonText("background") + ": "), this.groupHeaderBackgroundPicker}, 0, 2, 1, 1, true);
		centerPanel.addLabelRow("groupfooter", new Component[]{new LCLabel(languageManager.getCommonText("font") + ": "), this.groupFooterFontChooser}, 0, 0, 1, 1, true);
		centerPanel.addLabelRow("groupfooter", new Component[]{new LCLabel(languageManager.getCommonText("textcolor") + ": "), this.groupFooterForegroundPicker}, 0, 1, 1, 1, true);
		centerPanel.addLabelRow("groupfooter", new Component[]{new LCLabel(languageManager.getCommonText("background") + ": "), this.groupFooterBackgroundPicker}, 0, 2, 1, 1, true);
	}

	@Override
	protected final void onShow() {
		this.showGroupCheckBox.setSelected(this.summaryProperties.showGroupInfo);
		this.groupHeaderFontChooser.setFontValue(this.summaryProperties.groupHeaderFont);
		this.groupHeaderBackgroundPicker.setColor(this.summaryProperties.groupHeaderBackground);
		this.groupHeaderForegroundPicker.setColor(this.summaryProperties.groupHeaderForeground);
		this.groupFooterFontChooser.setFontValue(this.summaryProperties.groupFooterFont);
		this.groupFooterBackgroundPicker.setColor(this.summaryProperties.groupFooterBackground);
		this.groupFooterForegroundPicker.setColor(this.summaryProperties.groupFooterForeground);
	}

	@Override
	protected final void onSave() {
		// Style values are copied straight into the shared properties object, while the checkbox
		// goes through setShowGroupInfo, which changes showGroupInfo and reapplies the groups only
		// when the value differs.
		this.summaryProperties.groupHeaderFont = this.groupHeaderFontChooser.getFontValue();
		this.summaryProperties.groupHeaderBackground = this.groupHeaderBackgroundPicker.getColor();
		this.summaryProperties.groupHeaderForeground = this.groupHeaderForegroundPicker.getColor();
		this.summaryProperties.groupFooterFont = this.groupFooterFontChooser.getFontValue();
		this.summaryProperties.groupFooterBackground = this.groupFooterBackgroundPicker.getColor();
		this.summaryProperties.groupFooterForeground = this.groupFooterForegroundPicker.getColor();
		this.tableComponent.setShowGroupInfo(this.showGroupCheckBox.isSelected());
	}

	@Override
	protected final void onStateUpdated() {
		// Unticking only disables the style controls; their values stay, and onSave still writes
		// them.
		boolean showGroups = this.showGroupCheckBox.isSelected();
		this.groupHeaderFontChooser.setEnabled(showGroups);
		this.groupHeaderBackgroundPicker.setEnabled(showGroups);
		this.groupHeaderForegroundPicker.setEnabled(showGroups);
		this.groupFooterFontChooser.setEnabled(showGroups);
		this.groupFooterBackgroundPicker.setEnabled(showGroups);
		this.groupFooterForegroundPicker.setEnabled(showGroups);
	}
}
