/*
 * Central interface of a trading login: login and unlock, identity strings, feature checks, and
 * access to the order manager, reference data, tick tables, fills, price feed and listeners.
 * Several members are alternative names for one another; in AbstractSession the four PriceSource
 * getters return the same manager and addSessionListener calls addListener.
 */
package com.peltalor.api;

import java.util.HashMap;

import javax.swing.JList;
import javax.swing.ListModel;

import com.peltalor.util.SessionTimer;

/**
 * A logged-in (or logging-in) connection to the trading host, with its reference data, orders,
 * fills and price feed.
 */
public interface Session {

	/**
	 * Logs in with the given parameters; the outcome is also reported to the session listeners.
	 */
	boolean login(AuthRequest loginParams, HashMap serverOptions);

	/**
	 * Checks the user's credentials again (e.g. to unlock a locked screen).
	 */
	boolean authenticate(AuthRequest request);

	boolean unlockUser(AuthRequest request);

	void close();

	/**
	 * AbstractSession keeps this as an int in which 3 is the value isHostConnected tests for.
	 */
	int getState();

	String getUser();

	String getUserName();

	String getLoginName();

	/**
	 * The user name of the last login, to offer it again.
	 */
	String getLastUserName();

	String getDefaultUser();

	String getSessionId();

	String getSessionKey();

	String getLoginLabel();

	boolean isFeatureEnabled(int featureId);

	OrderManager getOrderManager();

	/**
	 * The gateway that builds and prices strategies of the session's tradables.
	 */
	ExchangeGateway getExchangeGateway();

	BrokerInterventionManager getBrokerInterventionManager();

	PriceSource getPriceSource();

	PriceSource getReferenceData();

	PriceSource getTradables();

	PriceSource getTradableManager();

	JList getExchangeList();

	TickTable getTickTables();

	/**
	 * Each owner key gets its own list; in AbstractSession it is created on the first call and
	 * then receives every later fill.
	 */
	ListModel getFills(String owner);

	TradingContext getTradingContext();

	SessionInfo getSessionInfo();

	SessionTimer getSessionTimer();

	PriceInjectionModel getPriceInjectionModel();

	String[] getStasHosts();

	void setPriceFeed(OrderQueue priceFeed);

	OrderQueue getPriceFeed();

	int getPriceFeedStatus();

	boolean isPriceFeedEnabled();

	String[] getPriceFeedNames();

	void addListener(SessionListener listener);

	void addSessionListener(SessionListener listener);

	void removeListener(SessionListener listener);

	/**
	 * Takes an order that expired out of the session's live orders.
	 */
	void expireOrder(Order order);
}
