package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.runtime.actions.HotkeyTemplate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens the copy dialog for the template currently selected in the combo box.
 */
final class MonsoonSettingsDialog$6 implements ActionListener
{
	MonsoonSettingsDialog$6(MonsoonSettingsDialog dialog, LCComboBox comboBox)
	{
		this.dialog = dialog;
		this.box = comboBox;
	}

	public final void actionPerformed(ActionEvent ae)
	{
		// Expects a selected template, since its name goes into the dialog title.
		HotkeyTemplate template = (HotkeyTemplate) box.getSelectedItem();
		// The new-name field starts empty, with a size of 20.
		InputDialog dialog = new MonsoonSettingsDialog$6$1(
                this, 
                MonsoonSettingsDialog.languageManager.format("comp.prefs.copytpl", new Object[]{template.getName()}), 
                MonsoonSettingsDialog.languageManager.getText("comp.prefs.newtplname").concat(":"), 
                "", 
                20, 
                template);
		dialog.openDialog(this.dialog);
	}

	final LCComboBox box;
    final MonsoonSettingsDialog dialog;
}
