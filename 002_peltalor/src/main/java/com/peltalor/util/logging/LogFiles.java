/*
 * Places log files in one directory and moves an older file of the same name into numbered backups
 * before a new log starts. getLogDirectory works the path out again on each call, so a changed
 * setting takes effect on the next call. getLogPath rotates the files and returns the path, and
 * shutdown closes the logs.
 */
package com.peltalor.util.logging;

import com.peltalor.util.Settings;
import com.peltalor.util.dingo.MessageLogger;

import java.io.File;

import org.apache.log4j.LogManager;

/**
 * The directory the program writes its log files into, and the backups of earlier runs' logs.
 * The directory is the setting "logDirectory", or "logs" under the working directory.
 */
public class LogFiles {

	public static final String LOG_DIRECTORY_SETTING = "logDirectory";

	private static final LogFiles INSTANCE = new LogFiles();

	/**
	 * The number of backups kept per log name; 0 or less keeps none.
	 */
	private int maxBackups = 5;

	public static LogFiles getInstance() {
		return INSTANCE;
	}

	/**
	 * The absolute path of the log directory, created if missing.
	 */
	public String getLogDirectory() {
		// Settings.get checks jnlp.logDirectory before logDirectory.
		File dir = new File(Settings.get(LOG_DIRECTORY_SETTING, new File(System.getProperty("user.dir"), "logs").getPath()));
		// mkdirs also creates missing parents and does nothing when the directory exists.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public void setMaxBackups(int maxBackups) {
		this.maxBackups = maxBackups;
	}

	/**
	 * The path for a new log file of this name. An existing file of the name becomes backup 1,
	 * and older backups move up one number; at most maxBackups are kept. For example, with
	 * comms.log present, comms.bak1 becomes comms.bak2 and comms.log becomes comms.bak1.
	 */
	public synchronized String getLogPath(String name) {
		File dir = new File(getLogDirectory());
		File file = new File(dir, name);
		if (file.exists()) {
			int dot = name.lastIndexOf('.');
			// "comms.log" gives base "comms"; a name without a dot, or with its only dot at the
			// start, is used whole.
			String base = dot > 0 ? name.substring(0, dot) : name;
			if (maxBackups <= 0) {
				file.delete();
			} else {
				// Deleting the highest backup frees its name for the rename from maxBackups - 1.
				new File(dir, base + ".bak" + maxBackups).delete();
				// Counting down means each backup is moved before anything is renamed onto its
				// name: with 3 backups, bak2 goes to bak3 before bak1 goes to bak2.
				for (int i = maxBackups - 1; i >= 1; i--) {
					new File(dir, base + ".bak" + i).renameTo(new File(dir, base + ".bak" + (i + 1)));
				}
				file.renameTo(new File(dir, base + ".bak1"));
			}
		}
		// The returned path keeps the original name, which is now free for the new log.
		return file.getAbsolutePath();
	}

	/**
	 * Closes the message logs and the log4j appenders, so everything logged is written out.
	 */
	public void shutdown() {
		MessageLogger.closeAll();
		// After this, log4j writes nothing more.
		LogManager.shutdown();
	}
}
