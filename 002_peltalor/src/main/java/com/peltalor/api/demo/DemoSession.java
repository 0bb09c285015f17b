/*
 * Builds a session with no host from a properties resource and routes its orders through a demo
 * MarketManager. The constructor loads accounts, permissions, exchanges, order types, commodities,
 * futures and strategies, then preallocates order ids and reports itself connected. sendOrder and
 * sendMessage hand work to runTask, where place and handle drive the engine. Each engine Order
 * calls report through its owner callback, which turns the order's state and new fills into
 * host-style order info and fills for the order manager. engineOrders finds engine orders by order
 * id, and sessionOrders maps them back to the session's JOrder.
 */
package com.peltalor.api.demo;

import com.peltalor.util.demo.DemoContext;
import com.peltalor.api.AuthRequest;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderQueue;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.prices.BasePriceFormat;
import com.peltalor.api.common.prices.PriceModelFactory;
import com.peltalor.api.demo.matching.MarketManager;
import com.peltalor.api.japi.JCommodity;
import com.peltalor.api.japi.JExchange;
import com.peltalor.api.japi.JFill;
import com.peltalor.api.japi.JOrder;
import com.peltalor.api.japi.JOrderInfo;
import com.peltalor.api.japi.JOrderManager;
import com.peltalor.api.japi.JOrderType;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.JSessionInfo;
import com.peltalor.api.japi.JTradable;
import com.peltalor.api.japi.JTraderAccount;
import com.peltalor.api.japi.server.Permissions;
import com.peltalor.stas.ContractCategoryContractMapping;
import com.peltalor.stas.ContractCategoryTraderAccountMapping;
import com.peltalor.stas.OrderMessage;
import com.peltalor.stas.StasCancelOrder;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasOrderAmendment;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasOrderType;
import com.peltalor.stas.StasPreAllocatedOrderIDs;
import com.peltalor.stas.StasSide;
import com.peltalor.stas.StasTraderAccount;
import com.peltalor.stas.receivers.session.StrategyReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The session of the demo: it needs no host. Its reference data (exchanges, commodities,
 * contracts, order types, accounts and users) comes from the resource {@value #MARKETS}; it is
 * ready as soon as it is made. Its orders trade in the demo matching engine: placed, amended and
 * cancelled orders go to the engine instead of a host, and the engine's updates and fills come
 * back as the host's would. Given a {@link DemoPriceFeed}, it trades in that feed's engine, whose
 * prices it quotes.
 */
public class DemoSession extends JSession {

	private static final Logger logger = Logger.getLogger(DemoSession.class);

	public static final String MARKETS = "com/peltalor/api/demo/demo_markets.properties";

	/** Order ids kept allocated ahead. */
	static final int ID_POOL = 100;

	/**
	 * setPriceFeed replaces this with the feed's engine; the field is volatile so readers on other
	 * threads see the replacement.
	 */
	private volatile MarketManager markets = new MarketManager();
	private final Map<String, Order> engineOrders = new ConcurrentHashMap<String, Order>();
	private final Map<Order, JOrder> sessionOrders = new ConcurrentHashMap<Order, JOrder>();
	/**
	 * Both counters start at 1, giving order ids DEMO1, DEMO2 and so on, and fill ids DF1, DF2 and
	 * so on.
	 */
	private int nextOrderId = 1;
	private int nextFillId = 1;

	public DemoSession() {
		this(MARKETS);
	}

	DemoSession(String markets) {
		super(false);
		// Marked complete at once, since all reference data is loaded here rather than downloaded.
		downloadComplete = true;
		Properties p = load(markets);
		List<String> users = list(p, "users");
		sessionInfo = new JSessionInfo();
		// The first listed user becomes both the login name and the user name; with no users
		// listed, both stay null.
		sessionInfo.setLoginName(users.isEmpty() ? null : users.get(0));
		sessionInfo.setUserName(users.isEmpty() ? null : users.get(0));
		sessionInfo.setActive(true);
		// placing and amending orders (0) and amending done orders (25)
		sessionInfo.addEntitlement(0);
		sessionInfo.addEntitlement(25);
		loadMarkets(p, users);
		// Ids are allocated only after the markets load, and state 3, which isConnected treats as
		// connected, is set and fired last.
		allocateIds(ID_POOL);
		connectionState = 3;
		fireConnectionStatus(3, getPriceFeedIds(), null, 0);
	}

	private static Properties load(String resource) {
		Properties p = new Properties();
		// The resource is read through the class loader, so the name is a classpath path. A
		// missing resource or a read failure throws IllegalStateException, and no session is made.
		try (InputStream in = DemoSession.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException("Missing demo markets " + resource);
			}
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read demo markets " + resource, e);
		}
		return p;
	}

	private static List<String> list(Properties p, String key) {
		List<String> values = new ArrayList<String>();
		// A missing key gives an empty list; values are trimmed and blanks dropped, so "a, ,b"
		// gives [a, b].
		for (String v : p.getProperty(key, "").split(",")) {
			if (!v.trim().isEmpty()) {
				values.add(v.trim());
			}
		}
		return values;
	}

	private void loadMarkets(Properties p, List<String> users) {
		JOrderManager manager = getOrderManager();
		Permissions permissions = Permissions.getInstance();
		// Every account is enabled, belongs to the first user and joins the DEMO permission group.
		for (String accountName : list(p, "accounts")) {
			StasTraderAccount a = new StasTraderAccount();
			a.setAccountName(accountName);
			a.setTraderName(users.isEmpty() ? null : users.get(0));
			a.setEnabled(true);
			getRefDataManager().addTraderAccount(new JTraderAccount(a, manager));
			permissions.addAccountToGroup("DEMO", accountName);
		}
		for (String user : users) {
			permissions.addUserToGroup("DEMO", user);
		}
		ContractCategoryTraderAccountMapping categoryAccounts = new ContractCategoryTraderAccountMapping();
		categoryAccounts.setKey("DEMO");
		categoryAccounts.setValues(list(p, "accounts"));
		permissions.addCategoryAccountMapping(categoryAccounts);
		List<String> contracts = new ArrayList<String>();
		// Commodity ids keep counting across exchanges, from 1, in the order the file lists them.
		int commodityId = 1;
		Date now = new Date();
		for (String exchangeName : list(p, "exchanges")) {
			String prefix = "exchange." + exchangeName + ".";
			JExchange exchange = new JExchange(exchangeName, exchangeName, behaviourOf(p.getProperty(prefix + "behaviour")));
			for (String typeId : list(p, prefix + "orderTypes")) {
				StasOrderType t = new StasOrderType();
				t.setOrderTypeId(Integer.parseInt(typeId));
				t.setExchangeName(exchangeName);
				t.setOrderTypeName(p.getProperty("orderType." + typeId + ".name"));
				// A type without a prices entry needs no prices, and every type needs one volume.
				// A missing stop entry parses as false, and a non-numeric id or prices value
				// throws NumberFormatException.
				t.setNumPricesRequired(Integer.parseInt(p.getProperty("orderType." + typeId + ".prices", "0")));
				t.setNumVolumesRequired(1);
				t.setStop(Boolean.parseBoolean(p.getProperty("orderType." + typeId + ".stop")));
				exchange.addOrderType(new JOrderType(t));
			}
			getRefDataManager().addExchange(exchange);
			for (String name : list(p, prefix + "commodities")) {
				String c = "commodity." + exchangeName + "." + name + ".";
				// tickSize and tickValue are required: a missing one makes parseDouble throw, and
				// the constructor fails.
				double tick = Double.parseDouble(p.getProperty(c + "tickSize"));
				double value = Double.parseDouble(p.getProperty(c + "tickValue"));
				// The same format object serves the commodity and all of its tradables.
				BasePriceFormat format = PriceModelFactory.forName(p.getProperty(c + "priceFormat"), tick, null);
				JCommodity commodity = new JCommodity(commodityId++, name, p.getProperty(c + "description"), exchange,
						format, tick, value);
				exchange.addCommodity(commodity);
				contracts.add(exchangeName + "|" + name);
				for (String date : list(p, c + "dates")) {
					JTradable t = new JTradable(exchangeName + "/" + name + "/" + date, name, commodity, date,
							Tradable.Type.FUTURE, format, value);
					String settlement = p.getProperty(c + "settlement");
					if (settlement != null) {
						t.publishField(settlement, 0, 4, now);
					}
					if (p.getProperty(c + "currency") != null) {
						t.setCurrency(new com.peltalor.api.japi.JCurrency(p.getProperty(c + "currency"), 1));
					}
					getRefDataManager().addTradable(t);
				}
				// a strategy buys its first leg and sells the others, one lot each
				for (String strategy : list(p, c + "strategies")) {
					List<StrategyReceiver.Leg> legs = new ArrayList<StrategyReceiver.Leg>();
					// Legs are looked up by key among tradables already added, which is why
					// futures are added before strategies. The first leg also serves as the
					// strategy's leading tradable, so an empty leg list makes legs.get(0) throw
					// IndexOutOfBoundsException.
					for (String date : list(p, c + "strategy." + strategy + ".legs")) {
						legs.add(new StrategyReceiver.Leg(getRefDataManager().getTradable(exchangeName + "/" + name + "/" + date),
								legs.isEmpty() ? Side.BUY : Side.SELL, 1));
					}
					getRefDataManager().addTradable(new StrategyReceiver.HostStrategy(exchangeName + "/" + name + "/" + strategy,
							name, commodity, strategy, legs.get(0).getTradable(), value, legs));
				}
			}
		}
		// every demo account trades every demo contract
		ContractCategoryContractMapping categoryContracts = new ContractCategoryContractMapping();
		categoryContracts.setKey("DEMO");
		categoryContracts.setValues(contracts);
		permissions.addCategoryContractMapping(categoryContracts);
	}

	private static com.peltalor.api.Exchange.ExchangeBehaviour behaviourOf(String code) {
		// E and L select the two known behaviours; any other code, including null, gives a null
		// behaviour.
		if ("E".equals(code)) {
			return com.peltalor.api.Exchange.ExchangeBehaviour.CME;
		}
		if ("L".equals(code)) {
			return com.peltalor.api.Exchange.ExchangeBehaviour.LME;
		}
		return null;
	}

	/**
	 * Gives the order manager order ids, as the host allocates them ahead.
	 */
	private synchronized void allocateIds(int count) {
		// Synchronized so concurrent calls never hand out the same id. Each call sends one batch:
		// count 3 starting from 1 gives DEMO1, DEMO2 and DEMO3.
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			ids.add("DEMO" + nextOrderId++);
		}
		getOrderManager().getOrderQueue().newObject(new StasPreAllocatedOrderIDs(ids), getStasConnection());
	}

	/**
	 * The demo needs no host: the session is ready, logged in as the request's user, once the demo
	 * licence allows it (an expired demo licence refuses, as the login window does).
	 */
	@Override
	public boolean login(AuthRequest request, HashMap serverOptions) {
		// Checked first, so an expired licence leaves the session state untouched.
		if (DemoContext.INSTANCE.isExpired()) {
			return false;
		}
		loginParams = request;
		// Without a user name in the request, the login and user names loaded from the resource
		// stay.
		if (request.userName != null) {
			sessionInfo.setLoginName(request.userName);
			sessionInfo.setUserName(request.userName);
			Permissions.getInstance().addUserToGroup("DEMO", request.userName);
		}
		connectionState = 3;
		fireConnectionStatus(3, getPriceFeedIds(), null, 0);
		return true;
	}

	@Override
	public boolean isConnected() {
		return connectionState == 3;
	}

	/**
	 * A demo feed quotes the session's exchanges in its engine, which the session then trades in.
	 */
	@Override
	public void setPriceFeed(OrderQueue feed) {
		// The super call runs first. The feed's engine then replaces the session's own, and every
		// exchange known at this moment is added to the feed, so the feed quotes the book the
		// session trades in.
		super.setPriceFeed(feed);
		if (feed instanceof DemoPriceFeed) {
			markets = ((DemoPriceFeed) feed).getMarketManager();
			for (int i = 0; i < getRefDataManager().getExchanges().getSize(); i++) {
				feed.addExchange((com.peltalor.api.Exchange) getRefDataManager().getExchanges().getElementAt(i));
			}
		}
	}

	public MarketManager getMarketManager() {
		return markets;
	}

	/**
	 * A new order goes into the engine.
	 */
	@Override
	public void sendOrder(final OrderMessage m, final JOrder order) {
		// The message m is not used; the engine order is built from the JOrder's own data.
		runTask(() -> place(order));
	}

	/**
	 * Amendments and cancels go to the engine; nothing else has a demo host to go to.
	 */
	@Override
	public void sendMessage(final StasMessage m) {
		runTask(() -> handle(m));
	}

	private void place(JOrder order) {
		OrderData data = order.getStrategy();
		Order engineOrder = new Order(order.getTradable(), order.getSide(), order.getType(), data.getPrice(),
				data.getLots(), data.getUser(), data.getPATSId(), this::report);
		// The order is registered in both maps before the engine sees it; sendUpdate then reports
		// whatever state addOrder left, including any fills.
		engineOrders.put(data.getPATSId(), engineOrder);
		sessionOrders.put(engineOrder, order);
		markets.addOrder(engineOrder);
		engineOrder.sendUpdate();
		// Tops up the preallocated pool by one id for each placed order.
		allocateIds(1);
	}

	private void handle(StasMessage m) {
		if (m instanceof StasOrderAmendment) {
			StasOrderAmendment a = (StasOrderAmendment) m;
			Order e = engineOrders.get(a.getPatsId());
			if (e == null) {
				logger.warn("Amendment of unknown order " + a.getPatsId());
				return;
			}
			try {
				// A completed order is not changed, but sendUpdate still runs so the session hears
				// its current state. A failed amendment is logged and still reported.
				if (!e.getOrderData().isCompleted()) {
					e.applyUpdate(new OrderUpdate(e.getOrderData(), a.getAmendment()));
					markets.modifyOrder(e);
				}
			} catch (OrderException | IllegalArgumentException ex) {
				logger.warn("Amendment of " + a.getPatsId() + " failed: " + ex.getMessage());
			}
			e.sendUpdate();
		} else if (m instanceof StasCancelOrder) {
			Order e = engineOrders.get(((StasCancelOrder) m).getPatsId());
			if (e == null) {
				logger.warn("Cancel of unknown order " + ((StasCancelOrder) m).getPatsId());
				return;
			}
			// An engine failure to cancel is only logged. The order is cancelled here regardless,
			// and is balance cancelled if part filled.
			if (!e.getOrderData().isCompleted()) {
				try {
					markets.cancelOrder(e);
				} catch (OrderException | IllegalArgumentException ex) {
					logger.warn("Cancel of " + e + " in the engine: " + ex.getMessage());
				}
				e.cancel();
			}
			e.sendUpdate();
		} else {
			logger.debug("Not sent to the demo exchange: " + m.getClass().getSimpleName());
		}
	}

	/**
	 * A fill made outside the engine (sent in over the hub's control port) for the order with the
	 * given id: the order takes the lots at the price, and leaves the engine's book once filled.
	 */
	public void fill(String orderId, int lots, String price) {
		runTask(() -> {
			Order e = orderId == null ? null : engineOrders.get(orderId);
			if (e == null || e.getOrderData().isCompleted()) {
				logger.warn("Fill for no working order " + orderId);
				return;
			}
			try {
				// The price text is parsed by the tradable's price format. More lots than are open
				// throws IllegalArgumentException, which is logged, and the order is reported
				// either way.
				e.fill(lots, e.getTradable().getPriceFormat().parse(price));
				// A filled order is taken out of the engine's book; a part-filled one is updated
				// there with its smaller open lots.
				if (e.getOrderData().isCompleted()) {
					markets.cancelOrder(e);
				} else {
					markets.modifyOrder(e);
				}
			} catch (OrderException | IllegalArgumentException ex) {
				logger.warn("Fill of " + orderId + ": " + ex.getMessage());
			}
			e.sendUpdate();
		});
	}

	/**
	 * Tells the session's order what the engine did with it: its state, then its new fills.
	 */
	private void report(Order engineOrder) {
		// Market volume orders have no owner, so only orders made in place reach this method; the
		// null check covers any engine order without a session order.
		JOrder order = sessionOrders.get(engineOrder);
		if (order == null) {
			return;
		}
		OrderData data = engineOrder.getOrderData();
		PriceFormat format = order.getTradable().getPriceFormatter();
		StasOrderInfo info = new StasOrderInfo();
		info.setOrderId(data.getPATSId());
		info.setExchangeOrderId(data.getExchangeOrderId());
		info.setOrderState(data.getOrderState());
		info.setLots(data.getLots());
		info.setOriginalLots(data.getLots());
		info.setFilledLots(data.getFilledLots());
		info.setReason(data.getReason());
		info.setUser(data.getUser());
		// Prices are sent as text from the tradable's formatter; an order with no price sends
		// none.
		if (data.getPrice() != null) {
			info.setPrice(format.format(data.getPrice()));
		}
		info.setTimeHostReceived(new Date());
		order.applyHostState(new JOrderInfo(info, order));
		// The fills must be read here, because sendUpdate clears them once this callback returns.
		// Each fill gets a DF id under the session lock.
		for (Order.Fill f : engineOrder.getNewFills()) {
			StasFill fill = new StasFill();
			synchronized (this) {
				fill.setFillId("DF" + nextFillId++);
			}
			fill.setOrderPatsId(data.getPATSId());
			fill.setSide(order.getSide() == Side.SELL ? StasSide.SELL : StasSide.BUY);
			fill.setLots(f.getLots());
			fill.setPrice(format.format(f.getPrice()));
			fill.setFillDate(new Date());
			fill.setUserName(data.getUser());
			getOrderManager().addFill(new JFill(fill, order));
		}
		// The order lists are refreshed once, after the state and all fills are in.
		getOrderManager().refreshOrderLists(order);
	}
}
