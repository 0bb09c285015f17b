/*
 * Buffers timestamped action lines in a static list and appends them all at once to audit.log on
 * flush. Both methods lock the class, so a record made during a flush waits and goes out with the
 * next flush.
 */
package com.peltalor.util.audit;

import com.peltalor.util.logging.LogFiles;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Record of user actions. Entries are kept in memory and appended to "audit.log" in the log
 * directory when flushed.
 */
public final class AuditTrail {

	private static final Logger logger = Logger.getLogger(AuditTrail.class);
	private static final List<String> pending = new ArrayList<String>();

	private AuditTrail() {
	}

	public static synchronized void record(String action) {
		// A new SimpleDateFormat is made per call, since that class is not thread-safe; the time
		// is in the default zone.
		pending.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + action);
	}

	/**
	 * Writes the pending entries. On failure they stay pending and the error is logged.
	 */
	public static synchronized void flush() {
		if (pending.isEmpty()) {
			return;
		}
		File file = new File(LogFiles.getInstance().getLogDirectory(), "audit.log");
		// Append mode keeps earlier entries, and try-with-resources closes the writer even when a
		// write fails. FileWriter uses the platform default charset.
		try (Writer out = new FileWriter(file, true)) {
			for (String line : pending) {
				out.write(line);
				out.write(System.lineSeparator());
			}
			// The list is cleared only after every line was written without an exception.
			pending.clear();
		} catch (IOException e) {
			logger.error("Could not write audit trail to " + file, e);
		}
	}
}
