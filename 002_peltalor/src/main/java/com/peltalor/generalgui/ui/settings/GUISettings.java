/*
 * Holds one shared settings object built over a settings Preferences node and a defaults node,
 * plus one lazily built wrapper per settings group over that shared object. setNode must be called
 * first: until then getInstance and every group getter throw IllegalStateException. setNode stores
 * both nodes, creates the shared object if needed and points it at them. After seal(), setNode
 * throws, so the nodes can no longer be replaced.
 */
package com.peltalor.generalgui.ui.settings;

import com.peltalor.util.BaseSettings;

import java.util.prefs.Preferences;

public class GUISettings extends BaseSettings {

    public final static String COPYRIGHT = "Copyright (c) Northwind Software Ltd 2000-2006";
    /**
     * Starts false and only seal() changes it, to true; no method here sets it back.
     */
    private static boolean seal = false;
    // Group names

    public static final String CONTRACT_GROUP = "Contract";
    public static final String DISPLAY_GROUP = "Display";
    public static final String GENERAL_GROUP = "General";
    public static final String TRADING_GROUP = "Trading";
    public static final String DOME_GROUP = "DOME";
    public static final String DEF_ACCOUNT_GROUP = "DefaultAccount";
    private static Preferences settingsNode;
    private static Preferences defaultsNode;
    private static GUISettings settings = null;
    private static GUIDisplaySettings displaySettings = null;
    private static GUIGeneralSettings generalSettings = null;
    private static GUIContractSettings contractSettings = null;
    private static GUITradingSettings tradingSettings = null;
    private static GUISystemSettings systemSettings = null;

    /**
     * Methods to return individual settings for each group
     */
    public static GUISettings getInstance() {
        // Creation needs settingsNode, which only setNode assigns, so the private constructor
        // always receives the nodes setNode stored.
        if (settings == null) {
            if (settingsNode != null) {
                settings = new GUISettings();
            } else {
                throw new IllegalStateException("GUISettings: Must call setNode before getSettings");
            }
        }
        return settings;
    }

    /**
     * Each group getter builds its wrapper once, on the first call, and returns the cached one
     * afterwards; building calls getInstance, so these also throw before setNode.
     */
    public static GUIDisplaySettings getDisplaySettings() {
        if (displaySettings == null) {
            displaySettings = new GUIDisplaySettings(getInstance());
        }
        return displaySettings;
    }

    public static GUIGeneralSettings getGeneralSettings() {
        if (generalSettings == null) {
            generalSettings = new GUIGeneralSettings(getInstance());
        }
        return generalSettings;
    }

    public static GUITradingSettings getTradingSettings() {
        if (tradingSettings == null) {
            tradingSettings = new GUITradingSettings(getInstance());
        }
        return tradingSettings;
    }

    public static GUIContractSettings getContractSettings() {
        if (contractSettings == null) {
            contractSettings = new GUIContractSettings(getInstance());
        }
        return contractSettings;
    }

    public static GUISystemSettings getSystemSettings() {
        if (systemSettings == null) {
            systemSettings = new GUISystemSettings(getInstance());
        }
        return systemSettings;
    }

    /**
     * Sets the preference nodes holding the settings and their defaults.
     * @param node the settings node
     * @param defaults the defaults node
     */
    public static void setNode(Preferences node, Preferences defaults) {
        if (seal == true) {
            throw new IllegalStateException("setNode method not be called once settings are sealed.");
        }

        // Both nodes are stored before getInstance below, because the private constructor reads
        // them from these static fields.
        settingsNode = node;
        defaultsNode = defaults;

        if (settings == null) {
            settings = GUISettings.getInstance();
        }
        // On a later call, when the object already exists, these calls repoint it at the new
        // nodes; cached group wrappers still hold that same object.
        settings.setSettingsNode(settingsNode);
        settings.setDefaultsNode(defaultsNode);
    }

    /**
     * Seals the GUISettings so that they cannot be changed by assignment of the settingsNode
     * value.
     */
    public static void seal() {
        seal = true;
    }

    public static boolean isSealed() {
        return seal;
    }

    private GUISettings() {
        super(settingsNode, defaultsNode);
    }
}
