/*
 * A settings page whose edits are loaded, then committed or aborted, and can be reset to defaults.
 */
package com.peltalor.api;

import java.awt.Component;

/**
 * A page of settings: shown by its component, loaded from and committed to the stored settings.
 */
public interface Configurable {

	Component getComponent();

	void load();

	void commit();

	void abort();

	void resetToDefaults(boolean isGlobalReset);
}
