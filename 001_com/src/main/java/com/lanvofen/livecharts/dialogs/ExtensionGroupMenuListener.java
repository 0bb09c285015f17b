/*
 * Shows the options menu for symbol extension groups when its button is clicked. Each click builds
 * a new popup from the manager's current state. New, Rename and Delete hand off to the owning
 * settings dialog. One Reset item per initial group either restores that group's extensions in
 * place after confirmation, or adds a fresh copy when the group no longer exists. The drop-down
 * button is then set to the reset or restored group, and the popup is anchored to the appended
 * button.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCAppendedButton;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionGroup;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Builds the extension-group popup fresh on every click, so enabled states and reset entries match
 * the manager at that moment.
 */
final class ExtensionGroupMenuListener implements ActionListener
{
	final SymbolExtensionManager manager;
	/**
	 * dropDownButton receives the group chosen by a reset, while appendedButton only serves as the
	 * anchor the popup opens under.
	 */
	final LCDropDownButton dropDownButton;
    private LCAppendedButton appendedButton;
	final MonsoonSettingsDialog owner;

	ExtensionGroupMenuListener(MonsoonSettingsDialog dialog, SymbolExtensionManager manager, LCDropDownButton dropDownButton, LCAppendedButton appendedButton)
	{
		this.owner = dialog;
		this.manager = manager;
		this.dropDownButton = dropDownButton;
        this.appendedButton = appendedButton;
	}

public final void actionPerformed(ActionEvent event)
	{
		// Read once per click; the enabled states of both Rename and Delete rest on this one
		// snapshot.
		SymbolExtensionGroup activeExtensionGroup = manager.getActiveExtensionGroup();
		LCPopupMenu menu = new LCPopupMenu();
		
		menu.addMenuItem
		(
			MonsoonSettingsDialog.languageManager.getText("common.new").concat("..."),
			null,
			-1,
			new Command()
			{
				public void execute()
				{
					owner.newExtensionGroup();
				}
			}
		);
		
		JMenuItem renameItem;        
		renameItem = menu.addMenuItem
		(
			MonsoonSettingsDialog.languageManager.getText("common.rename").concat("..."),
			null,
			-1,
			new Command()
			{
				public void execute()
				{
					owner.renameExtensionGroup();
				}
			}
		);
		// Rename needs an active group to act on; with none the item is shown but disabled.
		renameItem.setEnabled(activeExtensionGroup != null);
		
		// Fetched on every click, so the Reset list follows the manager's current initial groups.
		SymbolExtensionGroup[] initSymbolExtensionGroups = manager.getInitSymbolExtensionGroups();
		// The Reset submenu is added only when initial groups exist; a null or empty array leaves
		// it out.
		if (initSymbolExtensionGroups != null && initSymbolExtensionGroups.length > 0)
		{
			// "reset" is the submenu key, and each addSubmenuItem below must use the same key to
			// land in this submenu.
			menu.addSubmenu("reset", MonsoonSettingsDialog.languageManager.getText("common.reset"), null);
			for (SymbolExtensionGroup initialGroup : initSymbolExtensionGroups)
			{
				// Held in a local so each item's command keeps its own name and initial group.
				String groupName = initialGroup.getName();
				menu.addSubmenuItem
				(
					"reset",
					groupName,
					null,
					-1,
					new Command()
					{
						public void execute()
						{
							// The name is looked up when the item is clicked, so a group added or
							// deleted after the menu was built is still handled.
							SymbolExtensionGroup existing = manager.findGroup(groupName);
							if (existing != null)
							{
								String message = MonsoonSettingsDialog.languageManager.format("comp.prefs.resetextgroupquest", new Object[]{groupName});
								int ret = GuiUtil.showQuestionDialog(owner, message, false);
								// Any other answer leaves the group unchanged.
								if (ret == JOptionPane.OK_OPTION)
								{
									// After confirmation the contents are replaced in place,
									// keeping the same group object the drop-down holds.
									existing.extensions.clear();
									existing.extensions.addAll(initialGroup.extensions);
									dropDownButton.setValue(existing, true);
								}
							}
							else
							{
								// A missing group is restored from a copy without asking, so later
								// edits never touch the initial group.
								SymbolExtensionGroup extGroup = initialGroup.copy();
								manager.addGroup(extGroup);
								dropDownButton.setValue(extGroup, true);
							}
						}
					}
				);
			}
		}
        
		JMenuItem deleteItem;
		deleteItem = menu.addMenuItem
		(
			MonsoonSettingsDialog.languageManager.getText("common.delete"),
			null,
			-1,
			new Command()
			{
				public void execute()
				{
					owner.deleteExtensionGroup();
				}
			}
		);
        // Enabled by the same active-group test as Rename.
        deleteItem.setEnabled(activeExtensionGroup != null);
		// Opens just below the appended button, left edges aligned.
		menu.show(appendedButton, 0, appendedButton.getHeight());
	}
}
