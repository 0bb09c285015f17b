/*
 * Base class for concrete sessions that supplies the shared Session behaviour: listener
 * registration, login state events with the last one kept for getLogonStatus, a lazily started
 * single daemon thread for background tasks, per-owner fill lists that each fill is copied into,
 * order logs by id, client settings parsed from the host, and expired orders held until
 * purgeObjects. Subclasses supply reference data, the gateway and the remaining Session methods,
 * to which most aliases here forward. Shared state sits in concurrent collections and volatile
 * fields so other threads see updates.
 */
package com.peltalor.api.common;

import com.peltalor.api.AuthRequest;
import com.peltalor.api.BrokerInterventionHandler;
import com.peltalor.api.BrokerInterventionManager;
import com.peltalor.api.ExchangeGateway;
import com.peltalor.api.Fill;
import com.peltalor.api.LoginStateEvent;
import com.peltalor.api.Order;
import com.peltalor.api.PriceInjectionModel;
import com.peltalor.api.PriceSource;
import com.peltalor.api.Session;
import com.peltalor.api.SessionInfo;
import com.peltalor.api.SessionListener;
import com.peltalor.api.TickTable;
import com.peltalor.api.common.prices.BasicTickTable;
import com.peltalor.api.japi.JRefDataManager;
import com.peltalor.api.japi.JSessionInfo;
import com.peltalor.api.japi.JTraderAccount;
import com.peltalor.stas.ReportDownloadCompleteMessage;
import com.peltalor.stas.StasTraderAccount;
import com.peltalor.util.Message;
import com.peltalor.util.ObservableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

import org.apache.log4j.Logger;

/**
 * What every session shares: its listeners and the login state events they get, the background
 * task thread, the fills by owner, the order logs, the client settings the host sent, and the
 * objects expired from the session.
 * <p>
 * Login state events: type 0 carries the connection state (1 opened, 2 connecting or downloading,
 * 3 ready, 4 closed) as state and result; type 2 a progress text, 3 a message to show, 4 a login
 * failure, 7 the last-login information.
 */
public abstract class AbstractSession extends ObservableModel implements Session {

	private static final Logger logger = Logger.getLogger(AbstractSession.class);

	/** The version of the host protocol the client speaks. */
	public static final String PROTOCOL_VERSION = "1.0";

	/** What the host's client settings say about this login. */
	public static final class LoginInfo {
		/** 0 when the working orders are cancelled on logout (and by cancel all). */
		public int orderRetention;
	}

	/**
	 * Public and final, so callers share one object; applyClientSettings overwrites its
	 * orderRetention in place, which reads 0 until settings arrive.
	 */
	public final LoginInfo loginInfo = new LoginInfo();

	protected boolean stateLoaded;

	/**
	 * Copy-on-write, so fire can iterate while listeners are added or removed without
	 * ConcurrentModificationException; a listener added during a fire misses that event.
	 */
	private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();
	private final Map<String, DefaultListModel<Fill>> fillsByOwner = new ConcurrentHashMap<String, DefaultListModel<Fill>>();
	private final Map<String, DefaultListModel<String>> orderLogs = new ConcurrentHashMap<String, DefaultListModel<String>>();
	private final List<ExpiryDelegate> expiryDelegates = new CopyOnWriteArrayList<ExpiryDelegate>();
	private final Map<String, String> sessionState = new ConcurrentHashMap<String, String>();
	/**
	 * Replaced whole rather than changed, and volatile, so a reader sees either the old or the new
	 * map, never a half-filled one; it starts empty, so getSenderLocationID returns null before
	 * settings arrive.
	 */
	private volatile Map<String, String> clientSettings = Collections.emptyMap();
	private volatile Map<String, String> userProperties = Collections.emptyMap();
	/**
	 * Starts at 1; written by fireConnectionStatus and read by getState, getStatus,
	 * isHostConnected and getLogonStatus.
	 */
	private volatile int state = 1;
	private volatile LoginStateEvent lastEvent;
	private volatile String negotiatedVersion;
	private ExecutorService executor;

	// ------------------ for the session kinds

	public abstract JRefDataManager getRefDataManager();

	public abstract ExchangeGateway getExchangeGateway();

	public abstract boolean isReportDownloadEnabled();

	public abstract boolean isStateLoaded();

	public abstract void disableSession(String sessionKey);

	public abstract void setSessionValue(int featureId);

	public abstract int getStasPort();

	// ------------------ background tasks

	/**
	 * Runs the task on the session's task thread, after the tasks before it.
	 */
	public synchronized void runTask(final Task task) {
		// Made on the first task and again after stopBackgroundTasks cleared it; one thread runs
		// the tasks in submission order.
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "Session tasks");
				t.setDaemon(true);
				return t;
			});
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A RuntimeException is logged here, so the task thread moves on to the next task.
				try {
					task.runInBackground();
				} catch (RuntimeException e) {
					logger.error("Session task failed", e);
				}
			}
		});
	}

	public void execute(Task task) {
		runTask(task);
	}

	/**
	 * Drops the tasks not started yet; a later task starts a new thread.
	 */
	protected synchronized void stopBackgroundTasks() {
		if (executor != null) {
			// shutdownNow drops the queued tasks and interrupts the running one, which stops only
			// if it heeds interrupts.
			executor.shutdownNow();
			// Clearing the field makes the next runTask build a new executor instead of submitting
			// to the shut-down one, which would reject it.
			executor = null;
		}
	}

	// ------------------ listeners and login state

	@Override
	public void addListener(SessionListener listener) {
		// The contains check keeps a listener from being registered twice, so it gets each event
		// once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void addSessionListener(SessionListener listener) {
		addListener(listener);
	}

	@Override
	public void removeListener(SessionListener listener) {
		listeners.remove(listener);
	}

	protected void fire(LoginStateEvent evt) {
		// Stored before notifying, so a listener calling getLogonStatus inside stateChanged
		// already sees this event.
		lastEvent = evt;
		// Listeners run on the caller's thread in registration order; an exception from one skips
		// the rest.
		for (SessionListener l : listeners) {
			l.stateChanged(evt);
		}
	}

	/**
	 * The connection state changed (or is told again): the listeners get it with the message and
	 * error code.
	 */
	protected void fireConnectionStatus(int newState, int[] priceFeedIds, String message, int errorCode) {
		// Set before firing, so getState inside a listener already returns the new value; the
		// event carries the state as both state and result, e.g. newState 3 gives type 0, state 3,
		// result 3.
		state = newState;
		fire(new LoginStateEvent(this, 0, newState, newState, message, errorCode));
	}

	protected void setProgressText(String text) {
		fire(new LoginStateEvent(this, 2, state, 0, text, 0));
	}

	protected void showLoginMessage(String text) {
		fire(new LoginStateEvent(this, 3, state, 0, text, 0));
	}

	protected void showLoginError(String text) {
		fire(new LoginStateEvent(this, 4, state, 4, text, 0));
	}

	protected void showLastLoginInfo(String text) {
		fire(new LoginStateEvent(this, 7, state, 0, text, 0));
	}

	/**
	 * The host ended the login: the listeners are told why.
	 */
	protected void forceLogout(String reason) {
		for (SessionListener l : listeners) {
			l.forcedLogout(reason);
		}
	}

	/**
	 * The latest login state event (for the host's logon status).
	 */
	public LoginStateEvent getLogonStatus() {
		LoginStateEvent e = lastEvent;
		// Before any event a fresh type 0 event is built from the current state; at startup state
		// 1 gives state and result 1 and no message.
		return e != null ? e : new LoginStateEvent(this, 0, state, state, null, 0);
	}

	protected void fireSessionEvent(String name) {
		firePropertyChange(name, null, this);
	}

	/**
	 * A message for the user (e.g. an alert from the order handling).
	 */
	public void postMessage(Message message) {
		logger.info(message);
		firePropertyChange("message", null, message);
	}

	@Override
	public int getState() {
		return state;
	}

	public int getStatus() {
		return state;
	}

	public boolean isHostConnected() {
		return state == 3;
	}

	@Override
	public boolean authenticate(AuthRequest request) {
		return unlockUser(request);
	}

	// ------------------ who and what

	@Override
	public String getUser() {
		return getUserName();
	}

	@Override
	public String getDefaultUser() {
		String user = getUserName();
		return user != null ? user : getLoginName();
	}

	@Override
	public String getLastUserName() {
		return getLoginName();
	}

	public String getLoginUser() {
		return getLoginName();
	}

	/**
	 * Who is logged in.
	 */
	public JSessionInfo getCredentials() {
		// Casts without a check, so a session info that is no JSessionInfo throws
		// ClassCastException here.
		return (JSessionInfo) getSessionInfo();
	}

	/**
	 * The id that marks this login's requests to the host.
	 */
	public String getClientId() {
		return getSessionId();
	}

	public SessionInfo findSessionInfo(String sessionKey) {
		return sessionKey != null && sessionKey.equals(getSessionKey()) ? getSessionInfo() : null;
	}

	public boolean hasEntitlement(int featureId) {
		return isFeatureEnabled(featureId);
	}

	/**
	 * The session's own entitlements decide, for its user (or a user it acts for).
	 */
	public boolean hasPermission(String user, int permission) {
		// The user argument is not read; the permission id is checked as a feature of this
		// session.
		return isFeatureEnabled(permission);
	}

	public String getVersion() {
		String v = negotiatedVersion;
		return v != null ? v : PROTOCOL_VERSION;
	}

	protected void setNegotiatedVersion(String version) {
		this.negotiatedVersion = version;
	}

	// ------------------ settings from the host

	/**
	 * Takes the host's client settings; "orderRetention" gives the order retention (0 if absent).
	 */
	protected void applyClientSettings(Map<String, String> settings) {
		// The map is copied, so later changes by the caller do not reach the session; null gives
		// an empty map.
		clientSettings = settings == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(settings);
		String retention = clientSettings.get("orderRetention");
		try {
			// Whitespace is trimmed, so " 1 " gives 1; a missing key gives 0, so working orders
			// count as cancelled on logout.
			loginInfo.orderRetention = retention == null ? 0 : Integer.parseInt(retention.trim());
		} catch (NumberFormatException e) {
			logger.warn("Bad order retention " + retention);
			// A value that does not parse, such as "yes", is logged and treated as 0.
			loginInfo.orderRetention = 0;
		}
	}

	protected void setUserProperties(Map<String, String> properties) {
		userProperties = properties == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(properties);
	}

	public String getSenderLocationID() {
		return clientSettings.get("senderLocationID");
	}

	public PriceInjectionModel getApim() {
		return getPriceInjectionModel();
	}

	public BrokerInterventionHandler getBrokerInterventionHandler() {
		BrokerInterventionManager m = getBrokerInterventionManager();
		return m instanceof BrokerInterventionHandler ? (BrokerInterventionHandler) m : null;
	}

	/**
	 * Reads the session's stored state (its keys and values).
	 */
	public void loadState(Preferences node) throws BackingStoreException {
		// Adds to the stored state without clearing it, so keys the node lacks keep their old
		// values; a BackingStoreException from keys() is passed on.
		for (String key : node.keys()) {
			String value = node.get(key, null);
			// ConcurrentHashMap rejects null values, so a key removed between keys() and get() is
			// skipped.
			if (value != null) {
				sessionState.put(key, value);
			}
		}
	}

	// ------------------ reference data

	@Override
	public PriceSource getReferenceData() {
		return getRefDataManager();
	}

	@Override
	public PriceSource getPriceSource() {
		return getRefDataManager();
	}

	@Override
	public PriceSource getTradables() {
		return getRefDataManager();
	}

	@Override
	public PriceSource getTradableManager() {
		return getRefDataManager();
	}

	@Override
	public JList getExchangeList() {
		return new JList(getRefDataManager().getExchanges());
	}

	/**
	 * The family of tick tables, which lookup searches (tradables here tick by fixed sizes); as a
	 * table itself, whole units.
	 */
	@Override
	public TickTable getTickTables() {
		return BasicTickTable.of(1, 0);
	}

	protected void addAccount(StasTraderAccount account) {
		// The JTraderAccount is bound to whatever getOrderManager returns at the moment the
		// account arrives.
		getRefDataManager().addTraderAccount(new JTraderAccount(account, getOrderManager()));
	}

	protected void removeAccount(String accountId) {
		getRefDataManager().removeTraderAccount(accountId);
	}

	protected void handleReportDownloadComplete(ReportDownloadCompleteMessage message) {
		fireSessionEvent("REPORTS_DOWNLOADED");
	}

	// ------------------ fills and order logs

	/**
	 * The fills of the session as one owner (a view or a router) sees them: every fill since the
	 * owner first asked.
	 */
	@Override
	public ListModel getFills(String owner) {
		// computeIfAbsent creates the list atomically, so two first calls for one owner get the
		// same list; a null owner throws NullPointerException, as ConcurrentHashMap rejects null
		// keys.
		return fillsByOwner.computeIfAbsent(owner, k -> new DefaultListModel<Fill>());
	}

	public void fireFill(Fill fill) {
		for (DefaultListModel<Fill> fills : fillsByOwner.values()) {
			fills.addElement(fill);
		}
	}

	public DefaultListModel getOrderLog(String patsId) {
		return orderLogs.computeIfAbsent(patsId, k -> new DefaultListModel<String>());
	}

	public void removeOrderLog(String patsId) {
		orderLogs.remove(patsId);
	}

	// ------------------ expiry

	/**
	 * An order of an expired contract: it is purged with the next purge.
	 */
	@Override
	public void expireOrder(Order order) {
		if (order instanceof ExpiryDelegate) {
			expiryDelegates.add((ExpiryDelegate) order);
		}
	}

	public List<ExpiryDelegate> getExpiryDelegates() {
		return expiryDelegates;
	}

	/**
	 * Removes the expired objects from the session: expired orders leave the order lists.
	 */
	public void purgeObjects() {
		// A snapshot is taken first so only the orders seen here are removed at the end; orders
		// expired during the purge wait for the next one.
		List<ExpiryDelegate> purged = new ArrayList<ExpiryDelegate>(expiryDelegates);
		for (ExpiryDelegate d : purged) {
			// Without an order manager nothing leaves the order lists, yet the delegates are still
			// dropped below.
			if (d instanceof Order && getOrderManager() != null) {
				getOrderManager().removeOrder((Order) d);
			}
		}
		expiryDelegates.removeAll(purged);
	}

	/**
	 * The host closed an exchange for the day.
	 */
	public void onExchangeClosed(String exchange) {
		firePropertyChange("exchangeClosed", null, exchange);
	}
}
