/*
 * Print settings dialog that adds a single shrink-to-fit-page-width checkbox to the base settings
 * panel. The box starts from the PRINT_SHRINK_TO_FIT_PAGE property, and on confirm its state is
 * saved back to that property before the base confirm runs.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Component;

public final class PrintTableSettingsDialog extends BasePrintSettingsDialog
{
	public PrintTableSettingsDialog(String title)
	{
		super(title);
	}

	@Override
	protected final void initComponents()
	{
		LCProperties p = LCProperties.getInstance();
		String fitPageWidthPanelId = "fit";
		settingsPanel.addTitledPanel(fitPageWidthPanelId, languageManager.getCommonText("width"), 0, 0, 1, 1);

		// The box starts from the saved property value, so the last confirmed choice is shown
		// again.
		shrinkFitCheckBox =
			new LCCheckBox(languageManager.getText("print.shrinkfit"),
			p.getBoolean("PRINT_SHRINK_TO_FIT_PAGE"));
		settingsPanel.addComponentRowAligned(fitPageWidthPanelId, new Component[]{shrinkFitCheckBox}, 0, 0, 1, 1, 0);
	}
	
	public final boolean isFitToPageWidth()
	{
		return shrinkFitCheckBox.isSelected();
	}
	
	@Override
	protected final void onConfirm()
	{
		LCProperties p = LCProperties.getInstance(); 
		// The value is written before super.onConfirm, so it is already stored when the base class
		// finishes confirming.
		p.setString("PRINT_SHRINK_TO_FIT_PAGE", String.valueOf(isFitToPageWidth()));
		super.onConfirm();
	}

	private LCCheckBox shrinkFitCheckBox;
}
