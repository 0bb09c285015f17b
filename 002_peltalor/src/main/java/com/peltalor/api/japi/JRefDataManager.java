/*
 * Collects the session's reference data from host messages and serves it through the PriceSource
 * lookups. The static register methods install listeners that act only on messages from the
 * session's own connection; they build exchanges, commodities and futures and pass them to the
 * session's manager. Commodities and contract dates find their exchange by name, so exchanges must
 * arrive first, and contract dates only share currencies added earlier. Tradables added during the
 * download wait in a list until linkReferenceData attaches them to their commodity and exchange.
 * Each list model that backs a view is kept in step with its lookup map under the object's lock.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Exchange;
import com.peltalor.api.LoginStateEvent;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.PriceSource;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.Commodity;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.Tradable.Type;
import com.peltalor.api.common.prices.PriceModelFactory;
import com.peltalor.api.exchange.SyntheticExchange;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasContract;
import com.peltalor.stas.StasExchange;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasOrderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * The reference data of a session: exchanges (with their commodities, order types and
 * tradables), trader accounts, and the reports of past orders, as the host downloads them.
 */
public class JRefDataManager implements PriceSource {

	private final JSession session;
	private final DefaultListModel<Exchange> exchanges = new DefaultListModel<Exchange>();
	private final Map<String, JExchange> exchangesByName = new ConcurrentHashMap<String, JExchange>();
	private final DefaultListModel<TraderAccount> traderAccounts = new DefaultListModel<TraderAccount>();
	private final Map<String, JTraderAccount> accountsById = new ConcurrentHashMap<String, JTraderAccount>();
	private final Map<String, JTradable> tradablesById = new ConcurrentHashMap<String, JTradable>();
	private final List<JTradable> unlinked = new ArrayList<JTradable>();
	private final DefaultListModel<StasOrderInfo> reports = new DefaultListModel<StasOrderInfo>();
	private volatile String accountNumber;
	private final Map<String, JCurrency> currencies = new ConcurrentHashMap<String, JCurrency>();

	public JRefDataManager(JSession session) {
		this.session = session;
	}

	/**
	 * Adds the exchanges the host sends on the session's connection to its reference data.
	 */
	public static void registerExchanges(final JSession session) {
		StasExchange.MESSAGE_HANDLER.addListener(new StasMessageListener<StasExchange>() {
			@Override
			public void newObject(StasExchange exchange, StasConnection connection) {
				if (connection == session.getStasConnection()) {
					session.getRefDataManager().addExchange(new JExchange(exchange));
				}
			}
		});
	}

	/**
	 * Adds the commodities the host sends on the session's connection to their exchanges, with
	 * the price format the host names, on the commodity's tick size.
	 */
	public static void registerCommodities(final JSession session) {
		StasContract.MESSAGE_HANDLER.addListener(new StasMessageListener<StasContract>() {
			@Override
			public void newObject(StasContract c, StasConnection connection) {
				if (connection != session.getStasConnection()) {
					return;
				}
				JExchange exchange = session.getRefDataManager().getExchange(c.getExchangeName());
				if (exchange != null) {
					// A commodity on an exchange not yet received is dropped. Its price format is
					// chosen by the host's format name and built on the commodity's tick size.
					PriceFormat format = PriceModelFactory.forName(c.getPriceFormat(), c.getTickSize(), null);
					exchange.addCommodity(new JCommodity(c.getCommodityId(), c.getName(), c.getDescription(), exchange,
							format, c.getTickSize(), c.getTickValue()));
				}
			}
		});
	}

	/**
	 * Adds the contract dates the host sends on the session's connection, as futures of their
	 * commodities (options and strategies, with one or more legs, are left to their own
	 * receivers); one whose commodity is unknown is discarded.
	 */
	public static void registerContractDates(final JSession session) {
		STASContractDate.MESSAGE_HANDLER.addListener(new StasMessageListener<STASContractDate>() {
			@Override
			public void newObject(STASContractDate d, StasConnection connection) {
				// Options are skipped here. So is any date with more than one external leg, which
				// JStrategyCreator treats as a strategy answer.
				if (connection != session.getStasConnection() || JOption.isOption(d)
						|| (d.getExternals() != null && d.getExternals().size() > 1)) {
					return;
				}
				JExchange exchange = session.getRefDataManager().getExchange(d.getExchangeName());
				Commodity commodity = exchange == null ? null : exchange.getCommodity(d.getCommodityName());
				if (commodity == null) {
					session.onTradableDiscarded();
					return;
				}
				// Tick size and tick value fall back to the commodity's future tick whenever the
				// host leaves them null.
				double tick = d.getTickSize() != null ? d.getTickSize() : commodity.getTickSize(Type.FUTURE);
				double value = d.getTickValue() != null ? d.getTickValue() : commodity.getTickValue(Type.FUTURE);
				PriceFormat own = commodity.getPriceFormat();
				// Only a date with its own tick gets a new format: one of the same class name as
				// the commodity's, built on the new tick. Otherwise the commodity's format object
				// is shared.
				PriceFormat format = d.getTickSize() == null ? own
						: PriceModelFactory.forName(own == null ? null : own.getClass().getSimpleName(), tick, null);
				// Without a host id the tradable is keyed as exchange/commodity/contract date, the
				// same form getTradable falls back to searching by.
				String id = d.getTradableId() != null ? d.getTradableId()
						: d.getExchangeName() + "/" + d.getCommodityName() + "/" + d.getContractDate();
				JTradable t = new JTradable(id, d.getCommodityName(), commodity, d.getContractDate(), Type.FUTURE, format, value);
				t.setExpiryDate(d.getExpiryDate());
				t.setLastTradeDate(d.getLastTradeDate());
				if (d.getCurrency() != null) {
					// A currency code not added through addCurrency gets a fresh JCurrency(code,
					// 1) for this tradable alone, shared with no other tradable.
					JCurrency registered = session.getRefDataManager().currencies.get(d.getCurrency());
					t.setCurrency(registered != null ? registered : new JCurrency(d.getCurrency(), 1));
				}
				session.getRefDataManager().addTradable(t);
			}
		});
	}

	// ------------------ filling

	public synchronized void addExchange(JExchange exchange) {
		// putIfAbsent makes the first exchange with a given name win. A later one of the same name
		// is neither mapped nor listed, so the list and the map never disagree.
		if (exchangesByName.putIfAbsent(exchange.getName(), exchange) == null) {
			exchanges.addElement(exchange);
		}
	}

	public void addCurrency(JCurrency currency) {
		currencies.put(currency.getCode(), currency);
	}

	public synchronized void addTraderAccount(JTraderAccount account) {
		// An account with a known id replaces the old one in both the map and the list, and its
		// list entry moves to the end.
		JTraderAccount old = accountsById.put(account.getAccountId(), account);
		if (old != null) {
			traderAccounts.removeElement(old);
		}
		traderAccounts.addElement(account);
	}

	public synchronized void removeTraderAccount(String accountId) {
		JTraderAccount old = accountsById.remove(accountId);
		if (old != null) {
			traderAccounts.removeElement(old);
		}
	}

	/**
	 * Adds a tradable; during the download it is listed with its commodity and exchange only when
	 * the download is linked, afterwards at once.
	 */
	public synchronized void addTradable(JTradable tradable) {
		tradable.setSession(session);
		// The map keeps the latest tradable for an id, so getTradable finds it at once, even
		// before it is linked.
		tradablesById.put(tradable.getTradableId(), tradable);
		if (session.isDownloadComplete()) {
			link(tradable);
		} else {
			unlinked.add(tradable);
		}
	}

	/**
	 * Only JCommodity and JExchange owners are told. A tradable whose commodity or exchange is of
	 * another kind is found by id but not listed with them.
	 */
	private static void link(JTradable tradable) {
		if (tradable.getCommodity() instanceof JCommodity) {
			((JCommodity) tradable.getCommodity()).addTradable(tradable);
		}
		if (tradable.getExchange() instanceof JExchange) {
			((JExchange) tradable.getExchange()).addTradable(tradable);
		}
	}

	/**
	 * Lists the tradables downloaded so far with their commodities and exchanges.
	 */
	public synchronized void linkReferenceData() {
		// Must run once the download completes. Tradables added after that point are linked
		// directly by addTradable, because isDownloadComplete then answers true.
		for (JTradable t : unlinked) {
			link(t);
		}
		unlinked.clear();
	}

	/**
	 * A new download begins: tradables waiting from an earlier one are dropped.
	 */
	public synchronized void resetDownload() {
		// The dropped tradables stay in tradablesById, so they can still be found by id but are
		// never listed with a commodity or exchange.
		unlinked.clear();
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	/**
	 * A report of a past order.
	 */
	public void addReport(StasOrderInfo report) {
		reports.addElement(report);
	}

	/**
	 * Forgets all reference data (after logout).
	 */
	public synchronized void clear() {
		// Runs under the lock so no synchronized add can interleave and leave a list entry without
		// its map entry.
		exchanges.clear();
		exchangesByName.clear();
		traderAccounts.clear();
		accountsById.clear();
		tradablesById.clear();
		unlinked.clear();
		reports.clear();
		currencies.clear();
		accountNumber = null;
	}

	// ------------------ PriceSource

	@Override
	public ListModel getExchanges() {
		// Returns the live model, so views see exchanges added or cleared later without asking
		// again.
		return exchanges;
	}

	@Override
	public JExchange getExchange(String name) {
		return name == null ? null : exchangesByName.get(name);
	}

	@Override
	public ListModel getTraderAccounts() {
		return traderAccounts;
	}

	/**
	 * The account with this id or name.
	 */
	@Override
	public TraderAccount getTraderAccount(String name) {
		// Looks up by id first. Failing that, a linear scan by name returns the first match in the
		// map's unordered iteration, so duplicate names have no fixed winner.
		JTraderAccount a = accountsById.get(name);
		if (a != null) {
			return a;
		}
		for (JTraderAccount account : accountsById.values()) {
			if (account.getName().equals(name)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * The tradable with this id, or with this "exchange/commodity/contract date" key.
	 */
	@Override
	public Tradable getTradable(String id) {
		Tradable t = tradablesById.get(id);
		if (t != null) {
			return t;
		}
		// Falls back to a linear scan that matches either the exchange/contract/date key or the
		// tradable's code, so a future stored under a host id is still found by its key.
		for (JTradable tradable : tradablesById.values()) {
			String key = tradable.getExchangeName() + "/" + tradable.getContractName() + "/" + tradable.getContractDate();
			if (key.equals(id) || tradable.getCode().equals(id)) {
				return tradable;
			}
		}
		return null;
	}

	@Override
	public Tradable findTradable(String id) {
		return getTradable(id);
	}

	/**
	 * The host sends order types per exchange and no instrument types, so every instrument type
	 * offers the order types of all exchanges: for an id, the first exchange's that has one.
	 */
	@Override
	public Exchange getInstrumentType(int type) {
		// The type argument plays no part. Each call builds a new exchange that reads the live
		// list, so exchanges added later count, and the earlier-listed exchange wins for an id two
		// of them share.
		return new SyntheticExchange() {
			@Override
			public OrderType getOrderType(int id) {
				for (int i = 0; i < exchanges.size(); i++) {
					OrderType t = exchanges.get(i).getOrderType(id);
					if (t != null) {
						return t;
					}
				}
				return null;
			}
		};
	}

	@Override
	public LoginStateEvent getLogonStatus() {
		return session.getLogonStatus();
	}

	@Override
	public Price createPrice(Tradable tradable, int volume, double value, boolean implied, int priceType, int origin,
			RoundingMode2 rounding) {
		// The price is built with the tradable's own format, using the given rounding and price
		// type.
		return tradable.getPriceFormat().createPrice(value, rounding).withPriceType(priceType).step(0, volume);
	}
}
