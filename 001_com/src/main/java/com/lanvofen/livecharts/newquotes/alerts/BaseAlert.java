/*
 * Base class for alerts, holding a lifecycle state code, set and trigger times, a comment and a
 * list of AlertListeners, and formatting those times for display. activate, fire and dismiss set
 * the state code and then notify the listeners. activate and dismiss notify them synchronously on
 * the caller's thread. fire can first append the log message to a local file, then notifies them
 * later on the event dispatch thread. Subclasses supply the update logic, descriptions, log text
 * and HTML.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LocalFileManager;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

public abstract class BaseAlert {
	protected static final LanguageManager languageManager = LanguageManager.getInstance();

	/**
	 * Prints up to eight decimals and drops trailing zeros, so 1.50 becomes "1.5"; the grouped
	 * form adds thousands separators, so 12345.5 becomes "12,345.5" under the default locale
	 * symbols.
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat("#.########");
	public static final DecimalFormat groupedPriceFormat = new DecimalFormat("#,###.########");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static SimpleDateFormat timestampFormat =
			new SimpleDateFormat("HH:mm:ss MM/dd/yy");

	// 0 = new, 1 = active, 2 = fired, 3 = dismissed
	protected int state = 0;
	private boolean editing = false;
	protected Date setTime = null;
	protected Date triggerTime = null;
	protected String comment = null;

	protected List listeners = new ArrayList();

	/**
	 * Code 1 maps to the above-alert color, 2 to the below-alert color, and any other value to the
	 * news color; the color is read from LCProperties on each call.
	 */
	public static Color getAlertColor(int t) {
		Color clr;
		LCProperties props;

		props = LCProperties.getInstance();

		switch (t) {
			case 1:
				clr = props.getColor("ALERT_COLOR_ABOVE");
				break;

			case 2:
				clr = props.getColor("ALERT_COLOR_BELOW");
				break;

			default:
				clr = props.getColor("ALERT_COLOR_NEWS");
		}

		return clr;
	}

	/**
	 * Null and already-registered listeners are ignored, so a listener that is equal to one in the
	 * list is never added twice.
	 */
	public final void addListener(AlertListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public final void removeListener(AlertListener listener) {
		listeners.remove(listener);
	}

	public int getState() {
		return state;
	}

	public boolean isEditing() {
		return editing;
	}

	public boolean isActive() {
		if (state == 1) {
			return true;
		}
		return false;
	}

	public boolean isDismissed() {
		if (state == 3) {
			return true;
		}
		return false;
	}

	public boolean isFired() {
		if (state == 2) {
			return true;
		}
		return false;
	}

	void setEditing(boolean editing) {
		this.editing = editing;
	}

	public String getTriggerTime() {
		return (timeFormat.format(triggerTime));
	}

	public String getTriggerTimestamp() {
		// Returns an empty string when no trigger time is set, instead of formatting a null date.
		if (triggerTime == null) return "";
		return (timestampFormat.format(triggerTime));
	}

	public Date getSetTime() {
		return setTime;
	}

	public String getSetTimestamp() {
		if (setTime == null) return "";

		return timestampFormat.format(setTime);
	}

	public Date getTriggerDateTime() {
		return triggerTime;
	}

	public String getTriggerDate() {
		return (dateFormat.format(triggerTime));
	}

	public abstract void update();

	public abstract String getFiredAlertDesc();

	public abstract String getAlertMessageTitle();

	public abstract String getLogMessage();

	public abstract String getActiveAlertString();

	public String getComment() {
		return comment;
	}

	public void setComment(String addtlInfo) {
		comment = addtlInfo;
	}

	/**
	 * Records the set time before notifying, so listeners receiving onAlertAdded already see state
	 * 1 and a non-null set time.
	 */
	public void activate() {
		state = 1;
		setTime = new Date();
		CommonUtils.getCurrentTime();

		for (AlertListener listener : (List<AlertListener>) listeners) listener.onAlertAdded(this);
	}

	public abstract String getHtml();

	/**
	 * Listeners are notified synchronously on the caller's thread through onAlertFired, after the
	 * state is already 3.
	 */
	public void dismiss() {
		state = 3;
		CommonUtils.getCurrentTime();

		for (AlertListener listener : (List<AlertListener>) listeners) listener.onAlertFired(this);
	}

	public void fire() {
		state = 2;
		LCProperties props = LCProperties.getInstance();

		// The log line is written on the caller's thread before any listener runs.
		if (props.getBoolean("ALERT_SAVE_LOGS_LOCALLY"))
			LocalFileManager.appendToAlertLog(getLogMessage());

		// listeners are notified on the event dispatch thread
		SwingUtilities.invokeLater(
				new java.lang.Runnable() {
					@Override
					public final void run() {
						for (AlertListener listener : (List<AlertListener>) listeners)
							listener.onAlertUpdated(BaseAlert.this);
					}
				});
	}

	public abstract String getMultilineStringDesc();
}
