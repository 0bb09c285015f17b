/*
 * One lazily created instance owns the session log file. init opens a timestamped session-*.log
 * file in the log folder and adds its FileHandler to the root logger; dispose removes and closes
 * that handler and may delete the file. reconfigure sets the root level and the deleteLogs flag,
 * which closeLogFile reads at shutdown. Static methods synchronize on the class and instance
 * methods on the object.
 */
package com.lanvofen.livecharts.apptools.logging;

import com.lanvofen.util.struct.LCSessionProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Writes the log of a session to its own file in the log folder (java.io.tmpdir/applogs). A clean
 * shutdown (dispose) deletes that file unless the settings keep logs, so log files found at start
 * come from a session that ended abnormally; they can be sent with an error report or deleted.
 * <p>
 * Settings (the "logging." properties): "level" is the level of the root logger (a
 * java.util.logging name such as FINE, or ERROR, WARN, DEBUG, TRACE), "deletelogs" (default true)
 * whether old and finished logs are deleted.
 */
public final class LoggingManager
{
	static final String LOG_FILE_PREFIX = "session-";
	static final String LOG_FILE_SUFFIX = ".log";

	private static LoggingManager instance = null;

	private final File logFolder;
	private File currentLogFile = null;
	private FileHandler fileHandler = null;
	private boolean deleteLogs = true;

	private LoggingManager(File logFolder)
	{
		this.logFolder = logFolder;
	}

	public static synchronized LoggingManager getInstance()
	{
		if (instance == null)
		{
			instance = new LoggingManager(new File(System.getProperty("java.io.tmpdir"), "applogs"));
		}
		return instance;
	}

	/** Starts the log file of this session; a second call does nothing. */
	public static synchronized void init()
	{
		getInstance().openLogFile();
	}

	/** Ends the log file of this session and deletes it unless logs are kept. */
	public static synchronized void dispose()
	{
		if (instance != null)
		{
			instance.closeLogFile();
		}
	}

	private void openLogFile()
	{
		if (fileHandler != null)
		{
			return;
		}
		logFolder.mkdirs();
		// Example: a start at time 1000 ms gives session-1000.log, which matches the prefix and
		// suffix that listLogFiles looks for.
		currentLogFile = new File(logFolder, LOG_FILE_PREFIX + System.currentTimeMillis() + LOG_FILE_SUFFIX);
		try
		{
			fileHandler = new FileHandler(currentLogFile.getPath());
			fileHandler.setFormatter(new SimpleFormatter());
			// Level ALL on the handler leaves filtering to the root logger's level, which
			// reconfigure sets.
			fileHandler.setLevel(Level.ALL);
			Logger.getLogger("").addHandler(fileHandler);
		}
		catch (IOException e)
		{
			Logger.getLogger(LoggingManager.class.getName()).log(Level.WARNING, "Cannot write the log file " + currentLogFile, e);
			// Both fields are reset, so a failed start looks like no log file and a later init
			// tries again.
			fileHandler = null;
			currentLogFile = null;
		}
	}

	private void closeLogFile()
	{
		if (fileHandler == null)
		{
			return;
		}
		Logger.getLogger("").removeHandler(fileHandler);
		fileHandler.close();
		// fileHandler is cleared before the deletion, so a repeated dispose returns at once.
		fileHandler = null;
		if (deleteLogs)
		{
			deleteFile(currentLogFile);
		}
		currentLogFile = null;
	}

	/** Applies the "logging." settings. */
	public synchronized void reconfigure(LCSessionProperties properties)
	{
		String level = properties.getTrimmedProperty("level");
		if (level != null && level.length() > 0)
		{
			Logger.getLogger("").setLevel(parseLevel(level));
		}
		// A missing deletelogs entry keeps the current value, which starts as true.
		deleteLogs = properties.getBoolean("deletelogs", deleteLogs);
	}

	/** A java.util.logging level name, or one of ERROR, WARN, DEBUG, TRACE; INFO when unknown. */
	static Level parseLevel(String name)
	{
		String upper = name.trim().toUpperCase();
		// FATAL is accepted too and maps to SEVERE like ERROR. Example: " debug " is trimmed and
		// uppercased to DEBUG and gives FINE.
		if (upper.equals("ERROR") || upper.equals("FATAL")) return Level.SEVERE;
		if (upper.equals("WARN")) return Level.WARNING;
		if (upper.equals("DEBUG")) return Level.FINE;
		if (upper.equals("TRACE")) return Level.FINEST;
		try
		{
			// Level.parse also accepts integer values and standard names such as FINER; anything
			// else falls back to INFO.
			return Level.parse(upper);
		}
		catch (IllegalArgumentException e)
		{
			return Level.INFO;
		}
	}

	public synchronized boolean isDeleteLogs()
	{
		return deleteLogs;
	}

	/** The log file this session writes, or null when none is open. */
	public synchronized File getCurrentLogFile()
	{
		return currentLogFile;
	}

	/** True when log files of earlier sessions are in the log folder. */
	public synchronized boolean hasLogFiles()
	{
		return getOldLogFiles().length > 0;
	}

	/** All log files in the log folder, this session's included. */
	public synchronized File[] getLogFiles()
	{
		return listLogFiles(null);
	}

	/** Deletes the log files of earlier sessions; this session's file stays. */
	public synchronized void deleteOldLogs()
	{
		File[] oldFiles = getOldLogFiles();
		for (int i = 0; i < oldFiles.length; i++)
		{
			deleteFile(oldFiles[i]);
		}
	}

	private File[] getOldLogFiles()
	{
		return listLogFiles(currentLogFile);
	}

	private File[] listLogFiles(File except)
	{
		List result = new ArrayList();
		File[] files = logFolder.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				String name = files[i].getName();
				// An except of null matches no file, so getLogFiles includes the current session's
				// file.
				if (name.startsWith(LOG_FILE_PREFIX) && name.endsWith(LOG_FILE_SUFFIX) && !files[i].equals(except))
				{
					result.add(files[i]);
				}
			}
		}
		// A missing or unreadable folder gives an empty array, never null, so hasLogFiles can read
		// length directly.
		return (File[]) result.toArray(new File[result.size()]);
	}

	private static void deleteFile(File file)
	{
		if (file != null && !file.delete())
		{
			// A file that cannot be deleted now is scheduled for deletion when the JVM exits.
			file.deleteOnExit();
		}
	}
}
