/*
 * Print settings dialog that offers a choice between WYSIWYG and all-in-one-page printing as two
 * radio buttons in a single group. The starting choice comes from the PRINT_COMPONENT_WYSIWYG
 * property, and on confirm only that flag is saved, because all-in-one is simply its opposite.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Component;

import javax.swing.ButtonGroup;

public final class PrintComponentSettingsDialog extends BasePrintSettingsDialog
{
	public PrintComponentSettingsDialog(String title)
	{
		super(title);
	}
	
	@Override
	protected final void initComponents()
	{
		String strategyPanelId = "strategy";
		settingsPanel.addTitledPanel(strategyPanelId, languageManager.getCommonText("strategy"), 0, 0, 1, 1);
		
		LCProperties p = LCProperties.getInstance();
		// When the key has never been saved, WYSIWYG is preselected; once a value has been saved,
		// that value is used instead.
		boolean val = p.getProperties().containsKey("PRINT_COMPONENT_WYSIWYG") ?
			p.getBoolean("PRINT_COMPONENT_WYSIWYG") : true;

		wysiwygButton =
			new LCRadioButton(languageManager.getText("print.wysiwyg"), val);
		allInOneButton =
			new LCRadioButton(languageManager.getText("print.allinone"), !val);
		
		// The ButtonGroup makes the two choices exclusive, so isAllInOnePage always returns the
		// opposite of isWYSIWYG once one button is selected.
		ButtonGroup grp = new ButtonGroup();
		grp.add(wysiwygButton);
		grp.add(allInOneButton);

		settingsPanel.addComponentRowAligned(strategyPanelId, new Component[]{wysiwygButton}, 0, 0, 1, 1, 0);
		settingsPanel.addComponentRowAligned(strategyPanelId, new Component[]{allInOneButton}, 0, 1, 1, 1, 0);
	}

	public final boolean isWYSIWYG()
	{
		return wysiwygButton.isSelected();
	}

	public final boolean isAllInOnePage()
	{
		return allInOneButton.isSelected();
	}
	
	@Override
	protected final void onConfirm()
	{
		LCProperties p = LCProperties.getInstance(); 
		// Only the WYSIWYG flag is stored, as "true" or "false"; the all-in-one choice is read
		// back as its negation.
		p.setString("PRINT_COMPONENT_WYSIWYG", String.valueOf(isWYSIWYG()));
		super.onConfirm();
	}
	
	private LCRadioButton wysiwygButton;
	private LCRadioButton allInOneButton;
}
