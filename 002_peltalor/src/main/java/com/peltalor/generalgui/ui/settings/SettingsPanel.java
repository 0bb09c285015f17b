/*
 * Base JPanel for configurable settings views, serving as its own Configurable component and
 * sharing the GUI settings objects.
 */
package com.peltalor.generalgui.ui.settings;

import com.peltalor.api.Configurable;
import com.peltalor.util.font.FontUtils;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Common functionality for all configurable components
 */

public abstract class SettingsPanel extends JPanel implements Configurable {

    /**
     * Initialised when the class loads, so GUISettings.setNode must already have run; otherwise
     * getInstance throws and class initialisation fails.
     */
    protected static final GUISettings settings = GUISettings.getInstance();
    protected static final GUIDisplaySettings displaySettings = GUISettings.getDisplaySettings();
    protected static final GUIGeneralSettings generalSettings = GUISettings.getGeneralSettings();
    protected static final boolean IS_4K_DISPLAY = FontUtils.is4kDisplay();

    public SettingsPanel() {
        super();
    }

    public SettingsPanel(LayoutManager manager) {
        super(manager);
    }

    @Override
    public Component getComponent() {
        return this;
    }
}
