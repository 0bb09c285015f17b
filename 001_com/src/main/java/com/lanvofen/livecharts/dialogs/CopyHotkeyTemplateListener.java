/*
 * Lets the user copy a hotkey template. The listener reads the combo box selection and opens an
 * input dialog. That dialog's validate step checks the typed name, asks the owning settings
 * dialog's hotkey manager to create the copy, then rebuilds and reselects the box. The listener
 * holds the settings dialog and the box, and the nested dialog reaches both through its parent
 * field.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.runtime.actions.HotkeyTemplate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import com.lanvofen.util.common.CommonUtils;

/**
 * Opens the copy dialog for the template currently selected in the combo box.
 */
final class CopyHotkeyTemplateListener implements ActionListener
{
	CopyHotkeyTemplateListener(MonsoonSettingsDialog dialog, LCComboBox comboBox)
	{
		this.dialog = dialog;
		this.box = comboBox;
	}

	public final void actionPerformed(ActionEvent ae)
	{
		// Expects a selected template, since its name goes into the dialog title.
		HotkeyTemplate template = (HotkeyTemplate) box.getSelectedItem();
		// The new-name field starts empty, with a size of 20.
		InputDialog dialog = new CopyTemplateDialog(
                this, 
                MonsoonSettingsDialog.languageManager.format("comp.prefs.copytpl", new Object[]{template.getName()}), 
                MonsoonSettingsDialog.languageManager.getText("comp.prefs.newtplname").concat(":"), 
                "", 
                20, 
                template);
		// this.dialog is needed because the local variable named dialog shadows the field; it
		// passes the settings dialog, not the input dialog, to openDialog.
		dialog.openDialog(this.dialog);
	}

	final LCComboBox box;
    final MonsoonSettingsDialog dialog;

	/**
	 * Copies the given hotkey template under a new name typed by the user.
	 */
	static final class CopyTemplateDialog extends InputDialog
	{
		/**
		 * The listener is kept as parent so the hotkey manager and the combo box can be reached
		 * once the input is accepted.
		 */
		CopyTemplateDialog(CopyHotkeyTemplateListener parent, String title, String label, String text, int textSize, HotkeyTemplate template)
		{
			super(title, label, text, textSize);
			this.parent = parent;
			this.template = template;
		}

		/**
		 * Returning false after an error leaves the user at the input; true comes only after the
		 * copy was made, listed and selected.
		 */
		@Override
		protected final boolean validate(String input)
		{
			if (CommonUtils.isEmpty(input))
			{
				String message = languageManager.getText("comp.prefs.invtplname");
				showError(message);
	            return false;
			}

	        // Taken names are refused before copying, so copyTemplate only ever gets an unused name.
	        if (parent.dialog.hotkeyManager.hasTemplate(input))
	        {
	            String message = languageManager.format("comp.prefs.tplexists", new Object[]{input});
	            showError(message);
	            return false;
	        }

	        HotkeyTemplate tmpl = parent.dialog.hotkeyManager.createTemplate(template, input);
	        // The box is refilled from the manager so it lists the new copy, which is then selected.
	        parent.box.removeAllItems();
	        parent.box.addItems(parent.dialog.hotkeyManager.getTemplates());
	        parent.box.setSelectedItem(tmpl);

			return true;
		}

		private CopyHotkeyTemplateListener parent;
		private HotkeyTemplate template;
	}
}
