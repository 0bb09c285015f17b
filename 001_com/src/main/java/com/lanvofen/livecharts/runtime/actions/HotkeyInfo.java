/*
 * Holds a key code and a legacy modifier bitmask, built either from a KeyEvent or from raw ints,
 * and decides whether that pair may be bound as a hotkey. isHotkeyValid rejects bare modifier keys
 * and every combination matched by isHotkeyReserved. getDescription builds the label that toString
 * returns. equals compares both fields, and hashCode uses the key code, so instances can serve as
 * map keys for bindings.
 */
package com.lanvofen.livecharts.runtime.actions;

import com.lanvofen.util.common.CommonUtils;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

//------------------------------------------------------------------------
public final class HotkeyInfo
{
	private int						keyCode;
	private int						modifiers;

	//--------------------------------------------------------------------
	public HotkeyInfo(
		KeyEvent	event)
	{
		// KeyEvent.getModifiers returns the legacy InputEvent mask bits, which is the form the
		// SHIFT_MASK, CTRL_MASK and ALT_MASK tests below expect.
		this(
			event.getKeyCode(),
			event.getModifiers());
	}

	//--------------------------------------------------------------------
	public HotkeyInfo(
		int	keyCode,
		int	modifiers)
	{
		this.keyCode = -1;
		this.modifiers = 0;
		this.keyCode = keyCode;
		this.modifiers = modifiers;
	}

	//--------------------------------------------------------------------
	public final int getKeyCode()
	{
		return keyCode;
	}

	//--------------------------------------------------------------------
	public final int getModifiers()
	{
		return modifiers;
	}

	//--------------------------------------------------------------------
	private boolean isShiftModifier()
	{
		// True whenever the shift bit is set, whatever other bits are set, so Ctrl+Shift also
		// counts.
		return ((modifiers & InputEvent.SHIFT_MASK) != 0);
	}

	//--------------------------------------------------------------------
	private boolean isCtrlModifiers()
	{
		return ((modifiers & InputEvent.CTRL_MASK) != 0);
	}

	//--------------------------------------------------------------------
	private boolean isAltModifiers()
	{
		return ((modifiers & InputEvent.ALT_MASK) != 0);
	}

	//--------------------------------------------------------------------
	private boolean isHotkeyReserved()
	{
		boolean isNoModifiers = (modifiers == 0);
		// Despite the name, this is true for any combination that includes Shift, such as
		// Ctrl+Shift.
		boolean isShiftOnly = isShiftModifier();
		boolean isCtrlModifier = isCtrlModifiers();
		boolean isAltModifier = isAltModifiers();
		
		// Examples traced through the rules: Ctrl+C is reserved, but Ctrl+Shift+C is not, because
		// the shift bit blocks the clipboard rule. Shift+Delete is reserved, while Ctrl+Delete is
		// not. Ctrl+Alt+Insert is reserved, because the Insert rule only needs the ctrl bit. Enter
		// with Ctrl is reserved whatever other bits are set.
		return(
			// reserved keys without modifiers
			(isNoModifiers && 
				((keyCode == KeyEvent.VK_ENTER) ||
				 (keyCode == KeyEvent.VK_ESCAPE) ||
				 (keyCode == KeyEvent.VK_UP) ||
				 (keyCode == KeyEvent.VK_DOWN) ||
				 (keyCode == KeyEvent.VK_LEFT) ||
				 (keyCode == KeyEvent.VK_RIGHT))) ||
			// insert key
			(keyCode == KeyEvent.VK_INSERT &&
				(isNoModifiers || isShiftOnly || isCtrlModifier)) ||
			// delete key
			(keyCode == KeyEvent.VK_DELETE &&
				(isNoModifiers || isShiftOnly)) ||
			// reserved ctrl key combinations
			(isCtrlModifier &&
				!isShiftOnly &&
				!isAltModifier &&
				((keyCode == KeyEvent.VK_X) ||
				 (keyCode == KeyEvent.VK_C) ||
				 (keyCode == KeyEvent.VK_V) ||
				 (keyCode == KeyEvent.VK_A))) ||
			// reserved ctrl+B and shift+B
			((isCtrlModifier || isShiftOnly) && 
				!isAltModifier &&
				(keyCode == KeyEvent.VK_B)) ||
			// reserved ctrl+enter
			(keyCode == KeyEvent.VK_ENTER &&
				isCtrlModifier) ||
			// reserved F2 without modifiers
			(isNoModifiers &&
				keyCode == KeyEvent.VK_F2));
	}

	//--------------------------------------------------------------------
	public final boolean isHotkeyValid()
	{
		// Pressing Ctrl, Shift or Alt alone produces a key event whose key code is the modifier
		// itself, so those codes are refused as hotkeys.
		return ((keyCode != KeyEvent.VK_CONTROL) &&
			(keyCode != KeyEvent.VK_SHIFT) &&
			(keyCode != KeyEvent.VK_ALT) &&
			!isHotkeyReserved());
	}

	//--------------------------------------------------------------------
	public final String getDescription()
	{
		// The modifier text is empty when modifiers is 0. Otherwise it gets a "+ " separator,
		// giving something like "Ctrl+ ".
		String ret = KeyEvent.getKeyModifiersText(modifiers);
		if (!CommonUtils.isEmpty(ret))
			ret += "+ ";

		// Ctrl+Enter is reserved, so it fails isHotkeyValid, yet its key name is still shown.
		// Other invalid pairs end up showing only their modifier text, so Ctrl+C yields just the
		// Ctrl part plus the separator.
		if ((keyCode == KeyEvent.VK_ENTER && isCtrlModifiers()) ||
			 isHotkeyValid())
			ret += KeyEvent.getKeyText(keyCode);
		return ret;
	}

	//--------------------------------------------------------------------
	@Override
	public final String toString()
	{
		return getDescription();
	}

	//--------------------------------------------------------------------
	@Override
	public final boolean equals(
		Object	o)
	{
		if (o instanceof HotkeyInfo)
		{
			HotkeyInfo	hki = (HotkeyInfo) o;
			return (hki.keyCode == keyCode &&
					  hki.modifiers == modifiers);
		}
		return false;
	}

	//--------------------------------------------------------------------
	@Override
	public final int hashCode()
	{
		// Two equal instances always share a key code, so this hash stays consistent with equals.
		// Pairs that differ only in their modifiers hash alike.
		return keyCode;
	}
}
