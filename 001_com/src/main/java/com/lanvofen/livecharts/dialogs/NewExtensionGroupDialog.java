/*
 * Collects a name for a new symbol extension group. Once the name passes validation, it creates
 * the group in the SymbolExtensionManager singleton and selects it in the owner's "extgroups"
 * drop-down.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionGroup;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionManager;
import com.lanvofen.util.common.CommonUtils;

/**
 * Input dialog for a new extension group name; validate returns true only once the group is
 * created, added and selected.
 */
final class NewExtensionGroupDialog extends InputDialog
{
	NewExtensionGroupDialog(MonsoonSettingsDialog dialog, String title, String label, String text, int textSize)
	{
		super(title, label, text, textSize);
        this.owner = dialog;
	}

	@Override
	protected final boolean validate(String input)
	{
		// Emptiness is checked first, so the reserved-name and uniqueness tests only ever see
		// non-empty text.
		if (CommonUtils.isEmpty(input))
		{
			String message = languageManager.getText("comp.prefs.invextgroup");
			showError(languageManager.getText(message));
			return false;
		}
		
		// The localized "none" label is reserved and refused as a name; this branch falls through
		// to return false.
		if (input.equals(languageManager.getText("common.none")))
		{
			String message = languageManager.getText("comp.prefs.invalidextgroupmsg");
			showError(message);
		}
		else
		{
			// The singleton is used here, whereas the rename dialog works with a manager passed to
			// its constructor.
			SymbolExtensionManager manager = SymbolExtensionManager.getInstance();
			SymbolExtensionGroup existing = manager.findGroup(input);
			// Names must be unique; an existing name shows an error and keeps the dialog open.
			if (existing == null)
			{
				// The group is added to the manager before it is set on the drop-down.
				SymbolExtensionGroup extGroup = new SymbolExtensionGroup(input);
				manager.addGroup(extGroup);
				// Looked up by component name and cast, so the owner must hold an LCDropDownButton
				// registered as "extgroups".
				LCDropDownButton ddb = (LCDropDownButton) owner.getComponent("extgroups");
				ddb.setValue(extGroup, true);
				return true;
			}
			else
			{
				String message = languageManager.format("comp.prefs.extgroupexistsmsg", new Object[]{input});
				showError(message);
			}
		}

		return false;
	}
    
	private MonsoonSettingsDialog owner;
}
