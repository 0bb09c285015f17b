/*
 * Formats order events as id, then the group in brackets, then the text, and writes them through
 * one log4j logger. log writes at info level and record at debug level.
 */
package com.peltalor.api.prism.log;

import org.apache.log4j.Logger;

/**
 * The event log of the orders prism works: each entry names the order (its PATS id), the kind
 * (group) of event and its text.
 */
public final class OrderLog {

	private static final Logger logger = Logger.getLogger(OrderLog.class);

	private OrderLog() {
	}

	/**
	 * Logs an event the user follows (placing, fills, state changes).
	 */
	public static void log(String orderId, String group, String text) {
		logger.info(entry(orderId, group, text));
	}

	/**
	 * Records an event of the execution algorithm, for tracing.
	 */
	public static void record(String orderId, String group, String text) {
		// The guard skips building the entry string when debug output is off.
		if (logger.isDebugEnabled()) {
			logger.debug(entry(orderId, group, text));
		}
	}

	static String entry(String orderId, String group, String text) {
		// Null arguments print as "null" through string concatenation.
		return orderId + " [" + group + "] " + text;
	}
}
