/*
 * Keeps two replaceable preference nodes and a PropertyChangeSupport whose events name this object
 * as their source. setColor reads the old colour, stores the new one, then fires, so a listener
 * that reads the node sees the new colour. Swapping a node redirects later reads and writes but
 * tells no listener.
 */
package com.peltalor.util;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.prefs.Preferences;

/**
 * Settings kept in a preference node, with a second node holding their defaults. Listeners hear
 * of every change, under the setting's key.
 */
public class BaseSettings {

	private Preferences settingsNode;
	private Preferences defaultsNode;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	protected BaseSettings(Preferences settingsNode, Preferences defaultsNode) {
		this.settingsNode = settingsNode;
		this.defaultsNode = defaultsNode;
	}

	public void setSettingsNode(Preferences settingsNode) {
		this.settingsNode = settingsNode;
	}

	public void setDefaultsNode(Preferences defaultsNode) {
		this.defaultsNode = defaultsNode;
	}

	public Preferences getSettingsNode() {
		return settingsNode;
	}

	public Preferences getDefaultsNode() {
		return defaultsNode;
	}

	public void addListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Stores the colour under the key in the category's node and tells the listeners. The old
	 * value is the stored colour, else the default, else none.
	 */
	public void setColor(String key, String category, Color color) {
		Preferences node = settingsNode.node(category);
		Color old = readColor(node, key);
		if (old == null && defaultsNode != null) {
			old = readColor(defaultsNode.node(category), key);
		}
		node.putInt(key, color.getRGB());
		// PropertyChangeSupport drops the event when old and new are equal and non-null, and Color
		// compares by ARGB value, so storing the same colour again is written but notifies nobody.
		changeSupport.firePropertyChange(key, old, color);
	}

	private static Color readColor(Preferences node, String key) {
		String value = node.get(key, null);
		// putInt stored the value as decimal text; parsing it back and passing true keeps the
		// alpha byte that getRGB included.
		return value == null ? null : new Color(Integer.parseInt(value), true);
	}
}
