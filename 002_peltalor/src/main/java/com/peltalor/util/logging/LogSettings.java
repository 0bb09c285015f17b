/*
 * Reports the log directory and registers message logs in the map that MessageLogger shares,
 * adding an entry only for ids that have none.
 */
package com.peltalor.util.logging;

import com.peltalor.util.dingo.LogConfig;
import com.peltalor.util.dingo.MessageLogger;

/**
 * Which message logs are written, and where.
 */
public class LogSettings {

	private static final LogSettings INSTANCE = new LogSettings();

	public static LogSettings getInstance() {
		return INSTANCE;
	}

	public String getLogDirectory() {
		return LogFiles.getInstance().getLogDirectory();
	}

	/**
	 * Makes the message log of this id written at level 1, unless a level is already configured
	 * for it.
	 */
	public void registerLog(String logId) {
		// The check and the put run under the map's own lock, so a registration of the same id
		// that takes that lock cannot slip in between; an existing level is never changed.
		synchronized (MessageLogger.getLogs()) {
			if (!MessageLogger.getLogs().containsKey(logId)) {
				MessageLogger.getLogs().put(logId, new LogConfig(logId, 1));
			}
		}
	}
}
