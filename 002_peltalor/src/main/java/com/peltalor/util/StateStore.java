/*
 * Declares how an object writes its state to a Preferences node and reads it back.
 */
package com.peltalor.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * An object that saves its state into a preference node and restores it from one.
 */
public interface StateStore {

	void saveState(Preferences node) throws BackingStoreException;

	void loadState(Preferences node) throws BackingStoreException;
}
