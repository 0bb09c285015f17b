package com.peltalor.generalgui.ui.settings;

import com.peltalor.util.PropertyChangeSource;
import com.peltalor.util.StateStore;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.prefs.Preferences;

/**
 * Configurable colours for the GUI.  The key in the prefs
 * for each colour is the name defined in the constructor. This way, should new
 * preferences be added to code while persisted values exist, they will initialise
 * to their default.
 */
public class GUIColor implements StateStore, PropertyChangeSource {

    Color color;
    Color defaultColor;
    String preferenceKey;
    String description;
    String category;
    PropertyChangeSupport changeSupport;
    /**
     * Property change event triggered when the colour is changed. Includes the old and new colours.
     */
    public static final String COLOR_CHANGE_EVENT = "colorChange";

    /**
     * The starting colour is also the default, which is what resetColor(), loadState() and
     * saveState() compare against.
     */
    public GUIColor(String category, String name, Color color, String description) {
        this.color = color;
        this.defaultColor = color;
        this.preferenceKey = name;
        this.category = category;
        this.description = description;
    }

    /**
     * @return Color - the current colour.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Reset this colour to its default.
     */
    public void resetColor() {
        // The settings store is written before listeners hear of the change. PropertyChangeSupport
        // fires nothing when the old and new colours are equal.
        Color oldColor = this.color;
        this.color = this.defaultColor;
        GUISettings.getInstance().setColor(preferenceKey, category, color);
        if (changeSupport != null) {
            changeSupport.firePropertyChange(COLOR_CHANGE_EVENT, oldColor, this.color);
        }
    }

    /**
     * By implementing this method, it is then possible to display an
     * instance of GUIColor in a combobox or list.
     */
    @Override
    public String toString() {
        return this.description;
    }

    /**
     * @see StateStore#loadState(Preferences)
     */
    @Override
    public void loadState(Preferences prefs) {
        // An absent key yields the default, so colours added in code start at their default.
        int storedColor = prefs.getInt(preferenceKey, defaultColor.getRGB());
        // Construct a new colour rather than calling setColor()
        // so that program saves aren't spawned unnecessarily
        if (storedColor != defaultColor.getRGB()) {
            // new Color(int) ignores the alpha bits, so a restored colour is always opaque.
            color = new Color(storedColor);
        }
    }

    /**
     * @see StateStore#saveState(Preferences)
     */
    @Override
    public void saveState(Preferences prefs) {
        // The comparison uses packed ARGB values, e.g. opaque red is 0xFFFF0000. A colour equal to
        // the default removes the key rather than storing it, so a later change to the default in
        // code still takes effect.
        if (color.getRGB() != defaultColor.getRGB()) {
            prefs.putInt(preferenceKey, color.getRGB());
        } else {
            prefs.remove(preferenceKey);
        }
    }

    public String getCategory() {
        return category;
    }

    public Color getDefaultColor() {
        return defaultColor;
    }

    /**
     * Same ordering as resetColor(): the store is written first, then any registered listeners are
     * told.
     */
    public void setColor(Color color) {
        Color oldColor = this.color;
        this.color = color;
        GUISettings.getInstance().setColor(preferenceKey, category, color);
        if (changeSupport != null) {
            changeSupport.firePropertyChange(COLOR_CHANGE_EVENT, oldColor, this.color);
        }
    }

    /**
     * Created on first listener registration, so colours nobody listens to never allocate one.
     */
    private PropertyChangeSupport getChangeSupport() {
        if (this.changeSupport == null) {
            this.changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(propertyName, listener);
    }
}
