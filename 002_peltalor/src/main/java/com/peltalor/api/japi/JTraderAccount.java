/*
 * Wraps a host account record as a TraderAccount. Its names, type and enabled flag are copied once
 * at construction, so later host changes to the record do not show here. register listens to the
 * host's account messages, keeps only those arriving on this session's connection, and adds each
 * to the session's reference data. Positions are made lazily, one per tradable, and
 * positionsChanged recomputes them all. Active orders are found by filtering the order manager's
 * list.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Order;
import com.peltalor.api.OrderManager;
import com.peltalor.api.Position;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasTraderAccount;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * A trader account of the session, known by its account name, with a position per tradable.
 * Accounts the host marks disabled are view only. The host sends no margin or currency settings
 * for accounts: they have no margin settings and report in their own currency (exchange rate 1).
 */
public class JTraderAccount implements TraderAccount {

	private final String accountName;
	private final String traderName;
	private final String accountType;
	private final boolean enabled;
	private final OrderManager orderManager;
	private final Map<Tradable, JTraderPosition> positions = new ConcurrentHashMap<Tradable, JTraderPosition>();

	public JTraderAccount(StasTraderAccount account, OrderManager orderManager) {
		this.accountName = account.getAccountName();
		this.traderName = account.getTraderName();
		this.accountType = account.getAccountType();
		this.enabled = account.isEnabled();
		this.orderManager = orderManager;
	}

	/**
	 * Adds the accounts the host sends on the session's connection to its reference data.
	 */
	public static void register(final JSession session) {
		// The handler is shared across connections, hence the connection check; accounts arriving
		// on any other connection are ignored.
		StasTraderAccount.MESSAGE_HANDLER.addListener(new StasMessageListener<StasTraderAccount>() {
			@Override
			public void newObject(StasTraderAccount account, StasConnection connection) {
				if (connection == session.getStasConnection()) {
					session.getRefDataManager().addTraderAccount(new JTraderAccount(account, session.getOrderManager()));
				}
			}
		});
	}

	/**
	 * Returns the live map, not a copy, so new positions show up in it.
	 */
	public Map<Tradable, JTraderPosition> getPositions() {
		return positions;
	}

	/**
	 * The account's position in a tradable, made on first use.
	 */
	@Override
	public Position getPosition(Tradable tradable) {
		// computeIfAbsent makes exactly one position per tradable even when two threads ask at
		// once, so fills and tradable lookups share the same object.
		return positions.computeIfAbsent(tradable, t -> new JTraderPosition(t, this));
	}

	/**
	 * The account's working orders.
	 */
	public ListModel getActiveOrdersModel() {
		DefaultListModel<Order> model = new DefaultListModel<Order>();
		// Without an order manager the model is empty.
		if (orderManager != null) {
			ListModel active = orderManager.getActiveOrders();
			for (int i = 0; i < active.getSize(); i++) {
				Order o = (Order) active.getElementAt(i);
				// Compared by identity: only orders whose strategy holds this very account object
				// are kept, even if another account object has the same name.
				if (o.getStrategy().getTraderAccount() == this) {
					model.addElement(o);
				}
			}
		}
		return model;
	}

	/**
	 * None: the host sends no margin settings.
	 */
	public Map<String, Double> getMarginSettings() {
		return null;
	}

	public double getFreeMargin() {
		return 0;
	}

	/**
	 * The currencies the account trades in without a rate to its reporting currency: none, as
	 * accounts report in the currency they trade in.
	 */
	public Set<String> getNonReportingCurrencies() {
		return Collections.emptySet();
	}

	public Double getExchangeRate() {
		return Double.valueOf(1.0);
	}

	@Override
	public Double getMarginPerLot(Tradable tradable) {
		return null;
	}

	@Override
	public String getName() {
		return accountName;
	}

	@Override
	public String getAccountId() {
		return accountName;
	}

	@Override
	public String getAccountName() {
		return accountName;
	}

	@Override
	public String getAccountType() {
		return accountType;
	}

	@Override
	public String getTraderName() {
		return traderName;
	}

	@Override
	public String getFullDisplayName() {
		// Account "A1" with trader "T" shows as "A1 (T)"; without a trader name, only the account
		// name.
		return traderName == null ? accountName : accountName + " (" + traderName + ")";
	}

	@Override
	public String getShortDisplayName() {
		return accountName;
	}

	@Override
	public boolean canTrade() {
		// Fixed from the host's enabled flag at construction.
		return enabled;
	}

	@Override
	public boolean requiresAccountReference() {
		return false;
	}

	/**
	 * Recomputes the values of every position of the account.
	 */
	@Override
	public void positionsChanged() {
		// Each position's notifyValuesChanged is called in the map's iteration order, which is
		// unspecified.
		for (JTraderPosition p : positions.values()) {
			p.notifyValuesChanged();
		}
	}

	@Override
	public String toString() {
		return getFullDisplayName();
	}
}
