/*
 * A named set of bindings that maps keyboard hotkeys and mouse gestures to actions. The bindings
 * live in two pairs of maps, binding to action and action to a list of bindings, which addHotkey,
 * addGesture and the remove methods update together. Linked maps keep insertion order, so the
 * "key<i>" and "gesture<i>" indexes that getProperties writes follow the order in which bindings
 * were added. applyProperties rebuilds all maps from that same layout. The default template has a
 * null name and is filled from initial properties or from bundled resource files.
 */
package com.lanvofen.livecharts.runtime.actions;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//------------------------------------------------------------------------
public final class HotkeyTemplate
{
	private static final LanguageManager	languageManager =
														LanguageManager.getInstance();

	private String								name;
	/**
	 * Keyed by HotkeyInfo equality, that is key code plus modifiers, so putting the same pair
	 * again replaces the action it maps to.
	 */
	private Map									hotkeyActions = new LinkedHashMap();
	private Map									actionHotkeys = new LinkedHashMap();
	private Map									gestureActions = new LinkedHashMap();
	private Map									actionGestures = new LinkedHashMap();

	//--------------------------------------------------------------------
	public HotkeyTemplate(
		String	name)
	{
		this.name = name;
	}

	//--------------------------------------------------------------------
	public HotkeyTemplate(
		LCSessionProperties	properties)
	{
		// With fromTemplate set to true, the name is read from the "name" property, which is
		// absent for a saved default template and so stays null.
		applyProperties(properties, true);
	}

	//--------------------------------------------------------------------
	private void applyProperties(
		LCSessionProperties	properties,
		boolean					fromTemplate)
	{
		// All four maps are cleared first, so applying properties replaces the bindings instead of
		// merging into them.
		hotkeyActions.clear();
		actionHotkeys.clear();
		gestureActions.clear();
		actionGestures.clear();

		// When fromTemplate is false, as when loading initial properties, the existing name is
		// left unchanged.
		if (fromTemplate)
			name = properties.getProperty("name");

		int	count = properties.getInt("count", 0);
		for (int i = 0; i < count; ++i)
		{
			String	keyVal = properties.getProperty("key" + i);
			// Each "key<i>" entry reads as keycode,modifiers,actionId. Entries with fewer than
			// three parts, an unparseable or negative number, or an action that is not allowed are
			// skipped without error.
			String[]	parts = CommonUtils.split(keyVal, ",");
			if (parts.length >= 3)
			{
				// Unparseable text becomes -1, which the check below rejects.
				int				keycode = CommonUtils.toInt((Object) parts[0], -1);
				int				modifiers = CommonUtils.toInt((Object) parts[1], -1);
				if (keycode >= 0 && modifiers >= 0)
				{
					ActionManager	am = ActionManager.getInstance();
					if (am.isActionAllowed(parts[2]))
					{
						ActionInfo	ai = am.getActionById(parts[2]);
						addHotkey(ai, new HotkeyInfo(keycode, modifiers));
					}
				}
			}
		}
		{
			// Each "gesture<i>" entry reads as directions,actionId. The directions are saved
			// space-separated, so the comma split leaves them whole in parts[0].
			int				gcount = properties.getInt("gesturecount", 0);
			for (int i = 0; i < gcount; ++i)
			{
				String			gestureAction = properties.getProperty("gesture" + i);
				String[]			parts = CommonUtils.split(gestureAction, ",");
				if (parts.length >= 2)
				{
					ActionManager	am = ActionManager.getInstance();
					if (am.isActionAllowed(parts[1]))
					{
						MouseGesture	gesture = new MouseGesture(parts[0]);
						// A gesture with no recognized direction names is not valid and is
						// dropped.
						if (gesture.isValid())
							addGesture(am.getActionById(parts[1]), gesture);
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------
	public final String getName()
	{
		// Because the default template has a null name, its displayed and compared name follows
		// the current language.
		if (name != null)
			return name;
		// null name: default template
		return languageManager.getText("common.default");
	}

	//--------------------------------------------------------------------
	public final void addHotkey(
		ActionInfo	action,
		HotkeyInfo	hotkeyInfo)
	{
		// The hotkey-to-action entry is replaced if it exists, while the action's list only grows.
		hotkeyActions.put(hotkeyInfo, action);
		List	hotkeys = (List) actionHotkeys.get(action);
		if (hotkeys == null)
		{
			hotkeys = new ArrayList();
			actionHotkeys.put(action, hotkeys);
		}
		hotkeys.add(hotkeyInfo);
	}

	//--------------------------------------------------------------------
	public final void addGesture(
		ActionInfo	action,
		MouseGesture	gesture)
	{
		gestureActions.put(gesture, action);
		List	gestures = (List) actionGestures.get(action);
		if (gestures == null)
		{
			gestures = new ArrayList();
			actionGestures.put(action, gestures);
		}
		gestures.add(gesture);
	}

	//--------------------------------------------------------------------
	public final void removeHotkey(
		HotkeyInfo	hotkeyInfo)
	{
		// Nothing happens for an unbound hotkey. The action's list can be left empty, and
		// getHotkeys then returns an empty array.
		ActionInfo	action = (ActionInfo) hotkeyActions.get(hotkeyInfo);
		if (action != null)
		{
			hotkeyActions.remove(hotkeyInfo);
			List	actionHotkeyList = (List) actionHotkeys.get(action);
			if (actionHotkeyList != null)
				actionHotkeyList.remove(hotkeyInfo);
		}
	}

	//--------------------------------------------------------------------
	public final void removeGesture(
		MouseGesture	gesture)
	{
		ActionInfo	action = (ActionInfo) gestureActions.get(gesture);
		if (action != null)
		{
			gestureActions.remove(gesture);
			List	actionGestureList = (List) actionGestures.get(action);
			if (actionGestureList != null)
				actionGestureList.remove(gesture);
		}
	}

	//--------------------------------------------------------------------
	public final ActionInfo getActionForHotkey(
		HotkeyInfo	hotkeyInfo)
	{
		return (ActionInfo) hotkeyActions.get(hotkeyInfo);
	}

	//--------------------------------------------------------------------
	public final ActionInfo getActionForGesture(
		MouseGesture	gesture)
	{
		return (ActionInfo) gestureActions.get(gesture);
	}

	//--------------------------------------------------------------------
	public final HotkeyInfo[] getHotkeys(
		ActionInfo	action)
	{
		// Always returns a new array and never null; the array is empty when the action has no
		// bindings.
		List	hotkeys = (List) actionHotkeys.get(action);
		if (hotkeys == null)
			return new HotkeyInfo[0];
		return (HotkeyInfo[]) hotkeys.toArray(new HotkeyInfo[hotkeys.size()]);
	}

	//--------------------------------------------------------------------
	public final MouseGesture[] getGestures(
		ActionInfo	action)
	{
		List	gestures = (List) actionGestures.get(action);
		if (gestures == null)
			return new MouseGesture[0];
		return (MouseGesture[]) gestures.toArray(new MouseGesture[gestures.size()]);
	}

	//--------------------------------------------------------------------
	@Override
	public final String toString()
	{
		return getName();
	}

	//--------------------------------------------------------------------
	public final HotkeyTemplate copyAs(
		String	name)
	{
		// The bindings are re-added in iteration order, so the copy saves its bindings in the same
		// order. The name may be null to make another default-style template.
		HotkeyTemplate	ret = new HotkeyTemplate(name);
		for (Iterator it = hotkeyActions.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry	me = (Map.Entry) it.next();
			HotkeyInfo	hkInfo = (HotkeyInfo) me.getKey();
			ret.addHotkey((ActionInfo) me.getValue(), hkInfo);
		}
		for (Iterator it = gestureActions.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry	me = (Map.Entry) it.next();
			MouseGesture	gesture = (MouseGesture) me.getKey();
			ret.addGesture((ActionInfo) me.getValue(), gesture);
		}
		return ret;
	}

	//--------------------------------------------------------------------
	public final LCSessionProperties getProperties()
	{
		LCSessionProperties	ret = new LCSessionProperties();
		// A null name is left out, so the saved default template reloads with a null name through
		// applyProperties.
		if (name != null)
			ret.setProperty("name", name);
		ret.setInt("count", hotkeyActions.size());
		int	i = 0;
		for (Iterator it = hotkeyActions.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry	me = (Map.Entry) it.next();
			HotkeyInfo	hkInfo = (HotkeyInfo) me.getKey();
			ActionInfo	action = (ActionInfo) me.getValue();
			// The result has the form keycode,modifiers,actionId, which is the layout
			// applyProperties parses.
			String		hkAndAction = hkInfo.getKeyCode() + "," + hkInfo.getModifiers() + "," + action.getId();
			ret.setProperty("key" + i, hkAndAction);
			++i;
		}
		ret.setInt("gesturecount", gestureActions.size());
		i = 0;
		for (Iterator it = gestureActions.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry	me = (Map.Entry) it.next();
			MouseGesture	gesture = (MouseGesture) me.getKey();
			ActionInfo		action = (ActionInfo) me.getValue();
			// For example, a gesture going N then E is saved as "N E," followed by the action id.
			String			gestureAndAction = gesture.getDirectionsText() + "," + action.getId();
			ret.setProperty("gesture" + i, gestureAndAction);
			++i;
		}
		return ret;
	}

	//--------------------------------------------------------------------
	/**
	 * Loads the default hot key settings from the initial properties
	 */
	public final void loadFromInitialProperties()
	{
		// The counts are read from the full "hotkey.dflt." keys. If either is missing, the
		// matching bundled defaults are merged into the sub-properties before they are applied.
		// Passing false keeps this template's current name.
		LCSessionProperties	sp = LiveChartState.getInstance().getLcPadContainer().getInitialProperties();
		int						count = sp.getInt("hotkey.dflt.count", -1);
		int						gcount = sp.getInt("hotkey.dflt.gesturecount", -1);
		LCSessionProperties	hksp = sp.getSubProperties("hotkey.dflt.");
		if (count < 0)
			hksp.addAll(getDefaultHotkeyProperties());
		if (gcount < 0)
			hksp.addAll(getDefaultGestureProperties());
		applyProperties(hksp, false);
	}

	//--------------------------------------------------------------------
	public static LCSessionProperties getDefaultHotkeyProperties()
	{
		// Loads the bundled defaults from a resource file, in the same key layout that
		// applyProperties reads.
		return new LCSessionProperties(ResourceManager.getResourceStream("data/defaulthotkeys.properties"));
	}

	//--------------------------------------------------------------------
	public static LCSessionProperties getDefaultGestureProperties()
	{
		return new LCSessionProperties(ResourceManager.getResourceStream("data/defaultgestures.properties"));
	}
}
