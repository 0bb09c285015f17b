/*
 * Builds the folders and file paths that hold the rolled parts of a log. prepareFolder creates a
 * folder under the log directory, and resolvePath names a new part inside the folder that carries
 * the log's base name. Both read the directory from LogFiles on every call, so the next path uses
 * whatever directory is current.
 */
package com.peltalor.util.logging;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Folders in the log directory that take the parts of a log rolled over at its size limit. The
 * folder of "comms.log" is "comms".
 */
public class LogFolders {

	private static final LogFolders INSTANCE = new LogFolders();

	public static LogFolders getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates the folder if it does not exist yet.
	 */
	public void prepareFolder(String folderName) {
		new File(LogFiles.getInstance().getLogDirectory(), folderName).mkdirs();
	}

	/**
	 * A new path for the next part of the log: in the log's folder, named after the log with the
	 * current time added, e.g. "comms/comms-20260114-093005-123.log".
	 */
	public String resolvePath(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// For "comms.log" the last dot is at 5, giving base "comms" and extension ".log". A name
		// with no dot, or whose last dot is its first character, keeps the whole name as base and
		// gets no extension.
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String extension = dot > 0 ? fileName.substring(dot) : "";
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		// The folder is not created here; prepareFolder with the same base name creates it.
		File folder = new File(LogFiles.getInstance().getLogDirectory(), base);
		return new File(folder, base + "-" + stamp + extension).getAbsolutePath();
	}
}
