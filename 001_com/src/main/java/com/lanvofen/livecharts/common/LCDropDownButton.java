/*
 * A titlebar button with a down arrow that, when clicked, opens a popup menu built from its list
 * of available values and stores the item the user picks as its current value. The click listener
 * creates one menu item per value, and each item's command calls setValue(value, true). setValue
 * can update the button's icon and translated text, and then calls the abstract onValueSelected.
 * While no value is selected, the first non-null value added is selected without notification.
 * lastPopupHiddenTime is written when the popup hides, so a click within 200 ms of that does not
 * reopen the popup.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class LCDropDownButton extends TitlebarButton {

	/**
	 * Holds the text shown before the latest setText call; the setText override keeps it current.
	 */
	private String lastButtonText = null;

	/**
	 * Entries may repeat, and a null entry is shown as a menu separator.
	 */
	private List availableValues = new ArrayList();

	/**
	 * The current selection, which stays null until a value is set. The popup reads it to mark the
	 * matching radio item.
	 */
	Object value;

	/**
	 * When true, setValue ignores values that are not in the available list, and it updates the
	 * button's icon and text.
	 */
	private boolean changeButtonTextOnValue = true;
	private boolean displayOnlyIcon = false;

	boolean useRadioButtonItems = true;

	/**
	 * When true, selecting the value that is already current still stores it and notifies.
	 */
	private boolean forceActionOnSameValue = false;

	public LCDropDownButton(String text, Icon icon) {
		this();
		setText(text);
		setIcon(icon);
	}

	public LCDropDownButton() {
		setShowDownArrow(true);
		addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// user clicked button to hide popup,
				// don't show again
				if (System.currentTimeMillis() - lastPopupHiddenTime < 200) {
					return;
				}

				Collection availableValues = null;
				// getAvailableValues can be overridden, so the menu is built from whatever it
				// returns.
				final int size = (availableValues = getAvailableValues()).size();
				if (size > 0) {
					LCPopupMenu menu;
					(menu = new LCPopupMenu()).setVisibleItemsAtTime(30);

					Iterator it = availableValues.iterator();
					while (it.hasNext()) {
						final Object o;
						// A null entry adds a separator and no item.
						if ((o = it.next()) == null) {
							menu.addSeparator();
							continue;
						}
						Command command = new Command() {

							@Override
							public void execute() {
								// Menu picks pass notify=true, so onValueSelected runs for user
								// choices.
								setValue(o, true);
							}
						};

						JMenuItem item;
						Icon icon = null, selectedIcon = null;

						if (o instanceof Iconifiable) {
							Iconifiable iconifiable = (Iconifiable) o;
							icon = iconifiable.getIcon();
							selectedIcon = iconifiable.getSelectedIcon();
						}

						if (useRadioButtonItems) {
							// The item starts checked only when it equals the current value.
							item = menu.addRadioMenuItem(LanguageManager.translateAny(o), icon, -1,
									o.equals(value), command);
							item.setSelectedIcon(selectedIcon);
						} else {
							item = menu.addMenuItem(LanguageManager.translateAny(o), icon, -1, command);
							item.setSelectedIcon(selectedIcon);
						}
					}
					menu.show(LCDropDownButton.this, 0, getHeight());
					// The listener records when the popup closes, which feeds the 200 ms guard at
					// the top of this handler.
					menu.addPopupMenuListener(new PopupMenuListener() {

						@Override
						public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
						}

						@Override
						public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
							lastPopupHiddenTime = System.currentTimeMillis();
						}

						@Override
						public void popupMenuCanceled(PopupMenuEvent e) {
						}
					});
				}
			}
		});
	}

	public final void addAvailableValue(Object value) {
		availableValues.add(value);
		// For example, adding A and then B leaves A selected, and onValueSelected is not called. A
		// null entry never becomes the value.
		if (this.value == null && value != null) {
			setValue(value, false);
		}
	}

	public final void addAvailableValues(Object[] values) {
		if (values != null) {
			for (Object value : values) {
				addAvailableValue(value);
			}
		}
	}

	public final void addAvailableValues(Collection values) {
		Object o;
		for (Iterator it = values.iterator(); it.hasNext(); addAvailableValue(o)) {
			o = it.next();
		}
	}

	public final void initialize() {
		// Clears the list and the selection without calling onValueSelected. Because setText is
		// called, the old text becomes lastButtonText.
		availableValues.clear();
		value = null;
		setText("");
	}

	public void setValue(Object value, boolean notify) {
		// A null value is ignored, so after initialize the value can only become non-null again.
		if (value != null) {
			if (changeButtonTextOnValue && !getAvailableValues().contains(value)) {
				return;
			}
			// With both flags false and allowsReselect false, re-selecting the current value does
			// nothing and nothing is notified.
			if (forceActionOnSameValue || allowsReselect(value) || !value.equals(this.value)) {

				this.value = value;
				if (changeButtonTextOnValue) {
					Icon icon = null;
					if (value instanceof Iconifiable) {
						icon = ((Iconifiable) value).getIcon();
					}
					setIcon(icon);
					if (icon != null && displayOnlyIcon) {
						// A single space is used in place of the translated name when only the
						// icon should show.
						setText(" ");
					} else {
						setText(LanguageManager.translateAny(value));
					}
				}
				if (notify) {
					onValueSelected(value);
				}
			}
		}
	}

	public abstract void onValueSelected(Object item);

	public void setText(String text) {
		// Reads the old text before replacing it so getLastButtonText can return it.
		lastButtonText = getText();
		super.setText(text);
	}

	public String getLastButtonText() {
		return lastButtonText;
	}

	public Object getValue() {
		return value;
	}

	public Collection getAvailableValues() {
		return availableValues;
	}

	public boolean isChangeButtonTextOnValue() {
		return changeButtonTextOnValue;
	}

	public void setChangeButtonTextOnValue(boolean changeButtonTextOnValue) {
		this.changeButtonTextOnValue = changeButtonTextOnValue;
	}

	public boolean isDisplayOnlyIcon() {
		return displayOnlyIcon;
	}

	public void setDisplayOnlyIcon(boolean displayOnlyIcon) {
		this.displayOnlyIcon = displayOnlyIcon;
	}

	public void setFixedWidth(int width) {
		// Keeps the preferred height and fixes only the width, for the minimum, preferred and
		// maximum sizes alike.
		Dimension size = new Dimension(width, getPreferredSize().height);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
	}

	public boolean isForceActionOnSameValue() {
		return forceActionOnSameValue;
	}

	public void setForceActionOnSameValue(boolean forceActionOnSameValue) {
		this.forceActionOnSameValue = forceActionOnSameValue;
	}

	/**
	 * Subclasses can return true for values that should fire again when chosen a second time.
	 */
	public boolean allowsReselect(Object value) {
		return false;
	}

	long lastPopupHiddenTime = 0;

	public void setUseRadioButtonItems(boolean useRadioButtonItems) {
		this.useRadioButtonItems = useRadioButtonItems;
	}
}
