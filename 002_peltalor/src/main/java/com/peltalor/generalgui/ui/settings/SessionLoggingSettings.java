/*
 * Edits which session message logs are written and their size limit, moving values between the
 * check boxes and spinner and MessageLogger's shared tables. load fills the controls from
 * MessageLogger, and commit writes them back and saves the whole log configuration into the
 * preferences node. abort simply reloads, so unsaved edits are dropped.
 */
package com.peltalor.generalgui.ui.settings;

import com.peltalor.util.config.Config;
import com.peltalor.util.dingo.LogConfig;
import com.peltalor.util.dingo.MessageLogger;

import java.awt.GridLayout;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.apache.log4j.Logger;

/**
 * The session's message logs: which are written and their size limit in MB. Kept in the user's
 * "session_preload/logging" node, which the login reads.
 */
public class SessionLoggingSettings extends SettingsPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(SessionLoggingSettings.class);

	/**
	 * Parallel to DEFAULT_LEVELS and boxes: index i of each array refers to the same log.
	 */
	private static final String[] LOGS = { MessageLogger.LOGTAG_PROMARK, MessageLogger.LOGTAG_JAPI,
			MessageLogger.LOGTAG_STAS, MessageLogger.LOGTAG_PRICEFEED };
	/** The levels the login starts a user with. */
	private static final int[] DEFAULT_LEVELS = { 1, 1, 1, 0 };

	private final JCheckBox[] boxes = new JCheckBox[LOGS.length];
	private final SpinnerNumberModel logSize = new SpinnerNumberModel(MessageLogger.DEFAULT_LOG_SIZE, 1, MessageLogger.MAX_LOG_SIZE, 1);

	public SessionLoggingSettings() {
		super(new GridLayout(0, 1));
		for (int i = 0; i < LOGS.length; i++) {
			boxes[i] = new JCheckBox("Log " + LOGS[i] + " messages");
			add(boxes[i]);
		}
		add(new JLabel("Log size limit (MB)"));
		add(new JSpinner(logSize));
	}

	public void load() {
		for (int i = 0; i < LOGS.length; i++) {
			LogConfig config = MessageLogger.getLogs().get(LOGS[i]);
			// A log with no entry yet falls back to its default level, and any level above 0 shows
			// as checked.
			boxes[i].setSelected((config == null ? DEFAULT_LEVELS[i] : config.level) > 0);
		}
		// Clamps the stored size into 1..MAX_LOG_SIZE, the spinner's range, before showing it.
		logSize.setValue(Math.max(1, Math.min(MessageLogger.MAX_LOG_SIZE, MessageLogger.getMaxLogSizeMb())));
	}

	public void commit() {
		for (int i = 0; i < LOGS.length; i++)
			MessageLogger.getLogs().put(LOGS[i], new LogConfig(LOGS[i], boxes[i].isSelected() ? 1 : 0));
		MessageLogger.setMaxLogSize(logSize.getNumber().intValue());
		try {
			// Saved after the in-memory tables are updated, so the node receives the new values;
			// flush writes them to the backing store now.
			Preferences node = Config.getUserNode().node("session_preload").node("logging");
			MessageLogger.saveLogConfig(node);
			node.flush();
		} catch (BackingStoreException e) {
			// A failed store is only logged; the in-memory settings stay changed.
			logger.error("Cannot store the log settings", e);
		}
	}

	public void abort() {
		load();
	}

	public void resetToDefaults(boolean isGlobalReset) {
		// Only the controls change; nothing reaches MessageLogger until commit.
		for (int i = 0; i < LOGS.length; i++)
			boxes[i].setSelected(DEFAULT_LEVELS[i] > 0);
		logSize.setValue(MessageLogger.DEFAULT_LOG_SIZE);
	}
}
