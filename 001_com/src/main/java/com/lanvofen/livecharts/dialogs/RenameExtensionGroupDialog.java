/*
 * Renames one symbol extension group chosen by the caller, using the manager and group handed to
 * the constructor. Validation rejects the reserved label, empty text and names owned by other
 * groups. On success it sets the new name and pushes both the group and its text into the owner's
 * "extgroups" drop-down.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionGroup;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionManager;
import com.lanvofen.util.common.CommonUtils;

/**
 * Input dialog that renames an existing group; the group object is changed in place, not replaced.
 */
final class RenameExtensionGroupDialog extends InputDialog
{
	RenameExtensionGroupDialog(MonsoonSettingsDialog dialog, String title, String label, String text, int textSize, SymbolExtensionManager theManager, SymbolExtensionGroup theGroup)
	{
		super(title, label, text, textSize);
		
        this.owner = dialog;
		this.manager = theManager;
		this.group = theGroup;
	}

	@Override
	protected final boolean validate(String input)
	{
		// The reserved "none" label and an empty name each show an error and return false.
		if (input.equals(languageManager.getText("common.none")))
		{
			String message = languageManager.getText("comp.prefs.invalidextgroupmsg");
			showError(message);
		}
		else if (CommonUtils.isEmpty(input))
		{
			String message = languageManager.getText("comp.prefs.invextgroup");
			showError(languageManager.getText(message));
		}
		else
		{
			SymbolExtensionGroup existing = manager.findGroup(input);
			// Matching only this same group is allowed, so the current name can be confirmed
			// unchanged; a name held by another group is refused.
			if (existing == null || existing == group)
			{
                group.setName(input);
                LCDropDownButton ddb = (LCDropDownButton) owner.getComponent("extgroups");
                ddb.setValue(group, true);
                // setText follows setValue so that the button's label also carries the new name.
                ddb.setText(input);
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

	private SymbolExtensionManager manager;
	private SymbolExtensionGroup group;
    private MonsoonSettingsDialog owner;
}
