/*
 * Holds one eagerly created shared instance through which screens reach the session, help manager,
 * message logger and a list of recently used tradables. Every accessor except isJTrader is
 * synchronized on that instance, so lazy session creation and list updates are not interleaved
 * between threads.
 */
package com.peltalor.generalgui.ui.context;

import java.util.LinkedList;

import com.peltalor.api.Session;
import com.peltalor.api.SessionFactory;
import com.peltalor.util.ApplicationType;
import com.peltalor.util.config.Config;
import com.peltalor.util.dingo.MessageLogger;
import com.peltalor.util.help.HelpManager;

/**
 * What the screens of the application share: the trading session, the help manager, the message
 * log of the front end and the tradables used last.
 */
public class SessionContext {

	private static final SessionContext INSTANCE = new SessionContext();
	/**
	 * Cap on the recent-tradables list; older entries are dropped past it.
	 */
	private static final int MAX_REMEMBERED = 20;

	private Session session;
	private HelpManager helpManager;
	private MessageLogger messageLogger;
	/**
	 * Each entry is a two-element array of exchange name then contract name, newest first.
	 */
	private final LinkedList<String[]> rememberedTradables = new LinkedList<String[]>();

	public static SessionContext getInstance() {
		return INSTANCE;
	}

	/**
	 * The application's session; created through the SessionFactory on first use.
	 */
	public synchronized Session getSession() {
		if (session == null)
			session = SessionFactory.getInstance().createSession();
		return session;
	}

	public synchronized void setSession(Session session) {
		this.session = session;
	}

	public synchronized HelpManager getHelpManager() {
		return helpManager;
	}

	public synchronized void setHelpManager(HelpManager helpManager) {
		this.helpManager = helpManager;
	}

	public synchronized MessageLogger getMessageLogger() {
		return messageLogger;
	}

	public synchronized void setMessageLogger(MessageLogger messageLogger) {
		this.messageLogger = messageLogger;
	}

	public boolean isJTrader() {
		return Config.getApplication() == ApplicationType.JTRADER;
	}

	/**
	 * Puts the tradable first in the list of tradables used last (most recent first, at most 20).
	 */
	public synchronized void rememberTradable(String exchangeName, String contractName) {
		// Removes any earlier entry for the same pair, so remembering it again moves it to the
		// front instead of duplicating it.
		for (java.util.Iterator<String[]> it = rememberedTradables.iterator(); it.hasNext();) {
			String[] t = it.next();
			if (t[0].equals(exchangeName) && t[1].equals(contractName))
				it.remove();
		}
		rememberedTradables.addFirst(new String[] { exchangeName, contractName });
		// With 20 entries, adding a new pair makes 21 and the oldest one is dropped.
		while (rememberedTradables.size() > MAX_REMEMBERED)
			rememberedTradables.removeLast();
	}

	public synchronized java.util.List<String[]> getRememberedTradables() {
		// Returns a copy of the list, so callers can iterate without the lock; the arrays inside
		// are shared, not copied.
		return new java.util.ArrayList<String[]>(rememberedTradables);
	}
}
