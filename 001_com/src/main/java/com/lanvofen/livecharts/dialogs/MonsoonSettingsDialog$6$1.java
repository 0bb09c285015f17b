package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.runtime.actions.HotkeyTemplate;
import com.lanvofen.util.common.CommonUtils;

/**
 * Copies the given hotkey template under a new name typed by the user.
 */
final class MonsoonSettingsDialog$6$1 extends InputDialog
{
	MonsoonSettingsDialog$6$1(MonsoonSettingsDialog$6 parent, String title, String label, String text, int textSize, HotkeyTemplate template)
	{
		super(title, label, text, textSize);
		this.parent = parent;
		this.template = template;
	}

	@Override
	protected final boolean validate(String input)
	{
		if (CommonUtils.isEmpty((Object) input))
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

	private MonsoonSettingsDialog$6 parent;
	private HotkeyTemplate template;
}
