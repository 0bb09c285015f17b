/*
 * Mirrors the session's order list into the front end's message logger. install hooks one listener
 * onto the order manager's list of all orders. Each added or changed entry is written as a
 * user-tagged line with the prefix "order" or "update", and removed entries are ignored.
 */
package com.peltalor.generalgui.dingostuff;

import java.io.IOException;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.util.dingo.MessageLogger;
import com.peltalor.util.dingo.MessageLogger.LogMessageTag;

/**
 * Records the orders of the session in the front end's message log (the "promark" log), one
 * "user" line per order as it appears and one per change of it.
 */
public final class ProMarkDingoLogger implements ListDataListener {

	private static final Logger logger = Logger.getLogger(ProMarkDingoLogger.class);
	/**
	 * The one installed listener, read and written only under the class lock by install and
	 * uninstall.
	 */
	private static ProMarkDingoLogger installed;

	private final ListModel orders;

	private ProMarkDingoLogger(ListModel orders) {
		this.orders = orders;
	}

	/**
	 * Starts recording the session's orders; a second call does nothing.
	 */
	public static synchronized void install() {
		if (installed != null)
			return;
		ListModel orders = SessionContext.getInstance().getSession().getOrderManager().getAllOrders();
		installed = new ProMarkDingoLogger(orders);
		orders.addListDataListener(installed);
	}

	public static synchronized void uninstall() {
		if (installed != null) {
			installed.orders.removeListDataListener(installed);
			installed = null;
		}
	}

	private void log(String what, ListDataEvent e) {
		MessageLogger log = SessionContext.getInstance().getMessageLogger();
		// When the context has no message logger, the event is dropped.
		if (log == null)
			return;
		int from = Math.max(0, e.getIndex0());
		// The event's range is clamped to the list. For example, an event for rows 0 to 5 on a
		// list of 3 orders logs rows 0 to 2, and a negative first index starts at 0.
		int to = Math.min(orders.getSize() - 1, e.getIndex1());
		for (int i = from; i <= to; i++) {
			// Each line is the prefix, a space and the order's toString, encoded in the platform's
			// default charset.
			byte[] line = (what + " " + orders.getElementAt(i)).getBytes();
			try {
				log.writeMessage(line, 0, line.length, LogMessageTag.USER);
			} catch (IOException ex) {
				// A failed write is logged and the remaining rows are still written.
				logger.warn("Cannot write the order log", ex);
			}
		}
	}

	public void intervalAdded(ListDataEvent e) {
		log("order", e);
	}

	public void contentsChanged(ListDataEvent e) {
		log("update", e);
	}

	public void intervalRemoved(ListDataEvent e) {
	}
}
