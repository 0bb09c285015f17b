/*
 * A process-wide singleton holds the default hotkey template, an ordered list of user templates
 * and a reference to the active one. Together these form position 0 and positions 1..n of the
 * template list that getTemplates exposes and that is saved as the "active" index. getProperties
 * and setProperties store and rebuild this state in LCSessionProperties, under the "dflt." prefix
 * for the default template and "tpl<i>." for each user template. backup takes copies of all
 * templates, restore swaps those copies back in, and clearBackup discards them. shouldHandleKey
 * decides whether a key event reaches hotkey processing, and getKeyStroke exposes an action's
 * first binding in the active template.
 */
package com.lanvofen.livecharts.runtime.actions;

import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

//------------------------------------------------------------------------
public final class HotkeyManager
{
	static
	{
		// make sure the language manager is initialized
		LanguageManager.getInstance();
	}

	/**
	 * Created lazily by the synchronized getInstance on its first call.
	 */
	private static HotkeyManager				instance = null;

	private boolean							enabled = true;  // process keys or not
	private boolean							enableGestures = true;  // use gestures or not

	private HotkeyTemplate					defaultTemplate;  // default hotkey bindings
	private HotkeyTemplate					activeTemplate;  // current hotkey bindings
	/**
	 * A template's position in this list plus one is its index in getTemplates and the value saved
	 * under "active".
	 */
	private List								templates;  // all hotkey template except the default one

	// for backup state ////////////////////////
	private HotkeyTemplate					backupDefaultTemplate = null;
	/**
	 * All three backup fields are null until backup runs and again after clearBackup.
	 */
	private HotkeyTemplate 					backupActiveTemplate = null;
	private List								backupTemplates = null;
	////////////////////////////////////////////

	//--------------------------------------------------------------------
	public static synchronized HotkeyManager getInstance()
	{
		if (instance == null)
			instance = new HotkeyManager();
		return instance;
	}

	//--------------------------------------------------------------------
	private HotkeyManager()
	{
		// A null name makes the template report the localized default name from getName.
		defaultTemplate = new HotkeyTemplate((String) null);
		activeTemplate = defaultTemplate;
		templates = new ArrayList();
	}

	//--------------------------------------------------------------------
	/**
	 * Returns an array of templates, 0th item is the default template
	 */
	public final HotkeyTemplate[] getTemplates()
	{
		// With two user templates the array has 3 slots: the default template at 0, then the user
		// templates at 1 and 2, because the pre-increment starts them at index 1.
		HotkeyTemplate[]	ret = new HotkeyTemplate[templates.size() + 1];
		ret[0] = defaultTemplate;
		int						i = 0;
		for (Iterator it = templates.iterator(); it.hasNext(); )
		{
			HotkeyTemplate hkt = (HotkeyTemplate) it.next();
			ret[++i] = hkt;
		}
		return ret;
	}

	//--------------------------------------------------------------------
	public final HotkeyTemplate getDefaultTemplate()
	{
		return defaultTemplate;
	}

	//--------------------------------------------------------------------
	public final HotkeyTemplate getActiveTemplate()
	{
		return activeTemplate;
	}

	//--------------------------------------------------------------------
	public final void setActiveTemplate(
		HotkeyTemplate	activeTemplate)
	{
		this.activeTemplate = activeTemplate;
	}

	//--------------------------------------------------------------------
	public final boolean hasTemplate(
		String	name)
	{
		// getName is compared with a case-sensitive equals, so the default template matches under
		// its localized display name.
		boolean ret = defaultTemplate.getName().equals(name);
		if (!ret)
		{
			for (Iterator it = templates.iterator(); it.hasNext(); )
			{
				HotkeyTemplate	ht = (HotkeyTemplate) it.next();
				if (ht.getName().equals(name))
					return true;
			}
		}
		return ret;
	}

	//--------------------------------------------------------------------
	/**
	 * Null when the name can be given to a new template, else the message saying why not: it is
	 * blank, or a template of that name exists.
	 */
	public static String validateTemplateName(
		String			name,
		LanguageManager	languageManager)
	{
		// The name is trimmed before the lookup, so " Mine " is checked as "Mine".
		if (name == null || name.trim().length() == 0)
			return languageManager.getCommonText("invalideinput");
		if (getInstance().hasTemplate(name.trim()))
			return languageManager.format3("comp.prefs.tplexists", new Object[]{name.trim()});
		return null;
	}

	//--------------------------------------------------------------------
	public final HotkeyTemplate createTemplate(
		HotkeyTemplate	copyFrom,
		String			name)
	{
		// The new template gets its own copies of the bindings of copyFrom. It is appended to the
		// end of the list and is not made active. Name clashes are not checked here;
		// validateTemplateName does that.
		HotkeyTemplate ht = copyFrom.copyAs(name);
		templates.add(ht);
		return ht;
	}

	//--------------------------------------------------------------------
	public final void removeTemplate(
		HotkeyTemplate	template)
	{
		// HotkeyTemplate does not override equals, so this removes by identity.
		templates.remove(template);
	}

	//--------------------------------------------------------------------
	public final boolean isEnabled()
	{
		return enabled;
	}

	//--------------------------------------------------------------------
	public final void setEnabled(
		boolean	enabled)
	{
		this.enabled = enabled;
	}

	//--------------------------------------------------------------------
	public final boolean isEnableGestures()
	{
		return enableGestures;
	}

	//--------------------------------------------------------------------
	public final void setEnableGestures(
		boolean	enableGestures)
	{
		this.enableGestures = enableGestures;
	}

	//--------------------------------------------------------------------
	public final int getActiveTemplateIndex()
	{
		// If activeTemplate is in neither place, indexOf returns -1 and this yields 0, the default
		// template's index.
		if (activeTemplate == defaultTemplate)
			return 0;
		return (templates.indexOf(activeTemplate) + 1);
	}

	//--------------------------------------------------------------------
	public final LCSessionProperties getProperties()
	{
		// The resulting key layout is "enablegestures", then "dflt.*", then "count", then "tpl0.*"
		// up to "tpl<count-1>.*", then "active". For example, if the second user template is
		// active, "active" is 2.
		LCSessionProperties ret = new LCSessionProperties();
		ret.setBoolean("enablegestures", enableGestures);
		ret.addAllWithPrefix(defaultTemplate.getProperties(), "dflt.");
		ret.setInt("count", templates.size());
		int	i = 0;
		for (Iterator it = templates.iterator(); it.hasNext(); )
		{
			HotkeyTemplate	ht = (HotkeyTemplate) it.next();
			ret.addAllWithPrefix(ht.getProperties(), "tpl" + i + ".");
			++i;
		}
		ret.setInt("active", getActiveTemplateIndex());
		return ret;
	}

	//--------------------------------------------------------------------
	public final void setProperties(
		LCSessionProperties	properties)
	{
		// When the flag is absent, gestures stay enabled.
		enableGestures = properties.getBoolean("enablegestures", true);

		// first the default template
		LCSessionProperties	dProps = properties.getSubProperties("dflt.");
		// A missing "count" or "gesturecount" means the default template was never saved with
		// bindings of that kind. Each kind is checked on its own, so the bundled defaults fill in
		// only the missing kind and keep a saved set of the other.
		int						count = dProps.getInt("count", -1);
		int						gcount = dProps.getInt("gesturecount", -1);
		if (count < 0)
		{
			dProps.addAll(HotkeyTemplate.getDefaultHotkeyProperties());
		}
		if (gcount < 0)
		{
			dProps.addAll(HotkeyTemplate.getDefaultGestureProperties());
		}
		defaultTemplate = new HotkeyTemplate(dProps);

		// then the others
		templates.clear();
		// The variable is reused here for the top-level count of user templates, not the count of
		// hotkeys inside "dflt.".
		count = properties.getInt("count", 0);
		for (int i = 0; i < count; ++i)
		{
			HotkeyTemplate	ht = new HotkeyTemplate(properties.getSubProperties("tpl" + i + "."));
			templates.add(ht);
		}
		int activeIndex = properties.getInt("active", 0);
		// An index of 0, a negative index or one beyond the list falls back to the default
		// template. For example, "active"=3 with only 2 templates selects the default.
		if (activeIndex > 0 && activeIndex <= templates.size())
			activeTemplate = (HotkeyTemplate) templates.get(activeIndex - 1);
		else
			activeTemplate = defaultTemplate;
	}

	//--------------------------------------------------------------------
	// BACKUP AND RESTORE /////////////////////////////////////////////////
	//--------------------------------------------------------------------
	public final void backup()
	{
		// Clearing first ensures that backupActiveTemplate does not keep a value from an earlier
		// backup. The copies get new maps and lists, but they hold the same HotkeyInfo,
		// MouseGesture and ActionInfo objects.
		clearBackup();
		backupDefaultTemplate = defaultTemplate.copyAs((String) null);
		if (activeTemplate == defaultTemplate)
			backupActiveTemplate = backupDefaultTemplate;
		backupTemplates = new ArrayList();
		for (Iterator it = templates.iterator(); it.hasNext(); )
		{
			HotkeyTemplate ht = (HotkeyTemplate) it.next();
			// User templates keep their names. The default copy above passes null so it keeps
			// showing the localized default name.
			HotkeyTemplate ht2 = ht.copyAs(ht.getName());
			backupTemplates.add(ht2);
			if (activeTemplate == ht)
				backupActiveTemplate = ht2;
		}
	}

	//--------------------------------------------------------------------
	public final void restore()
	{
		// Each field is replaced only if it was backed up. The backup is not cleared, so a second
		// restore puts the same copy objects back.
		if (backupDefaultTemplate != null)
			defaultTemplate = backupDefaultTemplate;
		if (backupActiveTemplate != null)
			activeTemplate = backupActiveTemplate;
		if (backupTemplates != null)
			templates = backupTemplates;
	}

	//--------------------------------------------------------------------
	public final void clearBackup()
	{
		backupDefaultTemplate = null;
		backupActiveTemplate = null;
		backupTemplates = null;
	}

	//--------------------------------------------------------------------
	// SHORTCUT KEY HANDLER METHODS ///////////////////////////////////////
	//--------------------------------------------------------------------

	//--------------------------------------------------------------------
	public final boolean shouldHandleKey(
		KeyEvent	e)
	{
		// Rules in order: when disabled, nothing is handled; with Ctrl or Alt held, the key is
		// always handled; otherwise the key is handled only if focus is not in a text component or
		// combo box. So typing a plain letter into a text field keeps working, while Ctrl plus a
		// key still reaches the hotkeys.
		if (!enabled)
			return false;
		if (e.isControlDown() || e.isAltDown())
			return true;

		Component	focus = FocusManager.getCurrentManager().getFocusOwner();
		return !(focus instanceof JTextComponent ||
					focus instanceof JComboBox);
	}

	//--------------------------------------------------------------------
	public final KeyStroke getKeyStroke(
		ActionInfo	action)
	{
		// Only the first binding of the action becomes the KeyStroke. The result is null when the
		// action has no binding in the active template.
		HotkeyInfo[]	hotkeys = activeTemplate.getHotkeys(action);
		if (hotkeys != null && hotkeys.length > 0)
			return KeyStroke.getKeyStroke(hotkeys[0].getKeyCode(), hotkeys[0].getModifiers());
		return null;
	}
}
