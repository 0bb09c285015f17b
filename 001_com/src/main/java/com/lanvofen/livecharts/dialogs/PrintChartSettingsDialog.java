/*
 * Print settings dialog that adds one "image" checkbox to the base class's settings panel. The box
 * starts from the PRINT_CHART_IMAGE property, and on confirm its state is written back to that
 * property before the base confirm runs.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Component;

public final class PrintChartSettingsDialog extends BasePrintSettingsDialog
{
	public PrintChartSettingsDialog(String title)
	{
		super(title);
	}

	@Override
	protected final void initComponents()
	{
		LCProperties p = LCProperties.getInstance();

		String modePanelId = "mode";
		settingsPanel.addTitledPanel(modePanelId, languageManager.getText("print.mode"), 0, 0, 1, 1);

		// The checkbox starts from the saved property value, so the last confirmed choice is shown
		// again.
		imageCheckBox =
			new LCCheckBox(languageManager.getText("print.image"),
			p.getBoolean("PRINT_CHART_IMAGE"));

		settingsPanel.addComponentRowAligned(modePanelId, new Component[]{imageCheckBox}, 0, 0, 1, 1, 0);
	}

	public final boolean isImagePrint()
	{
		return imageCheckBox.isSelected();
	}

	@Override
	protected final void onConfirm()
	{
		LCProperties p = LCProperties.getInstance(); 
		// Stored as the text "true" or "false", which getBoolean reads back the next time the
		// dialog is built.
		p.setString("PRINT_CHART_IMAGE", String.valueOf(isImagePrint()));
		super.onConfirm();
	}

	private LCCheckBox imageCheckBox;
}
