/*
 * Keeps an int status code from 0 to 3, its description and a list of StatusListeners, and reports
 * each change with a configurable source object. getDescriptionFor maps each code to a fresh
 * description. The listener handling is inherited by the other status-bearing classes in this
 * package.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.util.Debug;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @see {@link StatusSource}
 * 
 */
public class SimpleStatusSource implements StatusSource {

	private static final LanguageManager languageManager = LanguageManager.getInstance();
	
	/**
	 * Code 0 yields the fixed text "OK"; codes 1 to 3 look up the common texts for downloading,
	 * error and disconnected. Other codes fail the assertion when assertions are enabled and fall
	 * back to the error text.
	 */
	public static OpinionInfoListener getDescriptionFor(final int status) {
		switch (status) {
			case 0:
				return new SimpleStatusDescription("OK");
			case 1:
				return new SimpleStatusDescription(languageManager.getCommonText("downloading"));
			case 2:
				return new SimpleStatusDescription(languageManager.getCommonText("error"));
			case 3:
				return new SimpleStatusDescription(languageManager.getCommonText("disconnected"));
			default:
				if (Debug.assertsEnabled) {
					Debug.ifAssertsEnabled(false);
				}
				return new SimpleStatusDescription(languageManager.getCommonText("error"));
		}
	}

	private int status;
	/**
	 * Can be replaced without a status change through setStatusDescription.
	 */
	private OpinionInfoListener description;
	/** The source reported in {@link StatusListener}. */
	private StatusSource source;
	/** A list of {@link StatusListener} objects to notify. */
	private List statusListeners = new ArrayList();

	public SimpleStatusSource(int status) {
		this(status, getDescriptionFor(status));
	}

	/**
	 * Reports itself as the source; the constructors that take a source let a wrapper name a
	 * different one.
	 */
	public SimpleStatusSource(int status, final OpinionInfoListener description) {
		if (Debug.parametersChecked) {
			Debug.ifParametersChecked(status == 0
					|| status == 2
					|| status == 1
					|| status == 3);

			Debug.ifParametersChecked(description != null);
		}

		source = this;
		this.status = status;
		this.description = description;
	}

	public SimpleStatusSource(final StatusSource source, int status) {
		this(source, status, getDescriptionFor(status));
	}

	public SimpleStatusSource(final StatusSource source, int status, OpinionInfoListener description) {
		if (Debug.parametersChecked) {
			Debug.ifParametersChecked(source != null);

			Debug.ifParametersChecked(status == 0
					|| status == 2
					|| status == 1
					|| status == 3);

			Debug.ifParametersChecked(description != null);
		}

		this.source = source;
		this.status = status;
		this.description = description;
	}

	/**
	 * Add a status listener. If such listener is already added, it's ignored. Returns immediately notifying the current
	 * status.
	 * 
	 * @param l listener
	 */
	public void addStatusListener(final StatusListener l) {
		if (Debug.parametersChecked) {
			Debug.ifParametersChecked(l != null);
		}

		if (!statusListeners.contains(l)) {
			statusListeners.add(l);
		}
		// The listener receives the current status at once, even when it was already registered
		// and not added again.
		l.onStatusSet(source, status);
	}

	public void removeStatusListener(final StatusListener l) {
		statusListeners.remove(l);
		// onStatusCleared is sent even if the listener was not registered.
		l.onStatusCleared(source, status);
	}

	public void setStatus(int newStatus) {
		setStatusWithDescription(newStatus, getDescriptionFor(newStatus));
	}

	/**
	 * setStatus(int, OpinionInfoListener) is another name callers use for
	 * setStatusWithDescription.
	 */
	public void setStatus(int newStatus, OpinionInfoListener description) {
		setStatusWithDescription(newStatus, description);
	}

	public void setStatusWithDescription(int newStatus, OpinionInfoListener description) {
		if (Debug.parametersChecked) {
			Debug.ifParametersChecked(newStatus == 0
					|| newStatus == 2
					|| newStatus == 1
					|| newStatus == 3);

			Debug.ifParametersChecked(description != null);
		}

		// If the status is unchanged, nothing happens and the new description is dropped too;
		// setStatusDescription changes the text alone.
		if (status == newStatus) {
			return;
		}

		final int oldStatus = status;
		status = newStatus;
		this.description = description;

		// A listener that throws is logged, and the remaining listeners are still notified.
		for (Iterator i = statusListeners.iterator(); i.hasNext();) {
			StatusListener l = (StatusListener) i.next();
			try {
				l.onStatusChanged(source, oldStatus, status);
			} catch (Exception e) {
				Debug.logUnwrapped(e);
			}
		}
	}

	public int getStatus() {
		return status;
	}

	public OpinionInfoListener getStatusDescription() {
		return description;
	}

	public void setStatusDescription(OpinionInfoListener description) {
		this.description = description;
	}
}
