/*
 * Notified with the new definition after a live format changes.
 */
package com.lanvofen.jmaf;

public interface FormatDefinitionUpdateListener {
	void onFormatDefinitionUpdated(LiveFormatDef newDef);
}
