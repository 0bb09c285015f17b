/*
 * Gives each settings group lookups with a two-level fallback and change notification. Reads go to
 * the group's node of the live settings, then to the same-named node of the defaults when one
 * exists, then to the caller's default. Writes go only to the live node and are announced to the
 * group's listeners.
 */
package com.peltalor.generalgui.ui.settings;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.prefs.Preferences;

/**
 * One group of the GUI settings: values under the group's node of the settings, falling back to
 * the same node of the defaults, then to the value given by the caller.
 */
abstract class SettingsGroup {

	protected final GUISettings settings;
	private final String group;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	SettingsGroup(GUISettings settings, String group) {
		this.settings = settings;
		this.group = group;
	}

	protected Preferences node() {
		return settings.getSettingsNode().node(group);
	}

	private Preferences defaults() {
		Preferences d = settings.getDefaultsNode();
		return d == null ? null : d.node(group);
	}

	protected String get(String key, String def) {
		String v = node().get(key, null);
		// A missing defaults node skips the second lookup.
		if (v == null && defaults() != null)
			v = defaults().get(key, null);
		return v == null ? def : v;
	}

	protected boolean getBoolean(String key, boolean def) {
		// Boolean.parseBoolean reads any text other than "true" (in any case) as false.
		return Boolean.parseBoolean(get(key, String.valueOf(def)));
	}

	protected int getInt(String key, int def) {
		try {
			// A stored value that is not a number, such as "abc", returns def instead of throwing.
			return Integer.parseInt(get(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Stores the value and tells the listeners of the group (the key is the property name).
	 */
	protected void put(String key, String value) {
		// The old value includes the defaults fallback, and PropertyChangeSupport fires nothing
		// when the old and new values are equal and non-null.
		String old = get(key, null);
		node().put(key, value);
		changeSupport.firePropertyChange(key, old, value);
	}

	public void addListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}
}
