package com.peltalor.generalgui.ui.settings;

import com.peltalor.api.Configurable;

import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Superclass of a screen of settings.
 * This class delegates calls of Configurable methods to all the settings
 * registered with it.
 */
public abstract class SettingsScreen extends SettingsPanel {

    protected static final ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
    /**
     * This initialiser runs before init() in the constructor, so init() may call addSetting().
     * Subclass field initialisers have not yet run at that point.
     */
    private ArrayList<Configurable> settingsList = new ArrayList<Configurable>();

    public SettingsScreen() {
        this(new FlowLayout());
    }

    public SettingsScreen(LayoutManager l) {
        super(l);
        // Called from the constructor, so an override must not depend on its own class's fields
        // being set.
        init();
    }

    /**
     * Initialises all children components.
     */
    public abstract void init();

    /**
     * Adds a new settings to the list of items whose lifecycle
     * will be managed by this screen.
     */
    protected void addSetting(Configurable setting) {
        settingsList.add(setting);
    }

    /**
     * Loads all registered settings.
     */
    @Override
    public final void load() {
        // Settings are visited in registration order. An exception from one stops the rest, and
        // the same holds for commit, abort and reset.
        for (Configurable setting : settingsList) {
            setting.load();
        }
    }

    /**
     * Commits all registered settings.
     */
    @Override
    public final void commit() {
        for (Configurable setting : settingsList) {
            setting.commit();
        }
    }

    /**
     * Reset the values of this screen to its origin hence discarding all user's changes
     */
    @Override
    public final void abort() {
        for (Configurable setting : settingsList) {
            setting.abort();
        }
    }

    /**
     * Reset the settings to their default values
     * @param isGlobalReset whether it's a global or local reset
     */
    @Override
    public final void resetToDefaults(boolean isGlobalReset) {
        for (Configurable setting : settingsList) {
            setting.resetToDefaults(isGlobalReset);
        }
    }
}
