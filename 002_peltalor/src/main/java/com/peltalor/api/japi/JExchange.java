/*
 * Represents one exchange in the session's reference data. It holds the exchange's commodities (a
 * list for display and a map for lookup by name), its tradables, and its order types keyed by id.
 * It also holds the host-set limits: an order throttle that is rebuilt whenever the limit changes,
 * a price collar in ticks, and a flag that disables synthetic orders. The limits are volatile
 * fields because one thread sets them and others read them.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.NoOrderThrottle;
import com.peltalor.api.OrderThrottle;
import com.peltalor.api.OrderType;
import com.peltalor.api.TimedOrderThrottle;
import com.peltalor.api.Tradable;
import com.peltalor.stas.StasExchange;
import com.peltalor.util.TradableCollection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * An exchange of the session's reference data, with the trading limits the host sets for it: an
 * order throttle (at most the limit of orders in any one second; 0 means none) and a price collar
 * (orders more than the collar ticks from the reference price are refused; 0 means none), and
 * whether synthetic (client-managed) orders are disabled on it.
 */
public class JExchange implements Exchange {

	private final String name;
	private final String isoCode;
	private final ExchangeBehaviour behaviour;

	/**
	 * The list and the map below hold the same commodities; addCommodity is the only method that
	 * adds to them, and it keeps the two in step.
	 */
	private final DefaultListModel<Commodity> commodities = new DefaultListModel<Commodity>();
	private final Map<String, Commodity> commoditiesByName = new ConcurrentHashMap<String, Commodity>();
	private final TradableCollection tradables = new TradableCollection();
	private final DefaultListModel<OrderType> orderTypes = new DefaultListModel<OrderType>();

	private volatile int throttleLimit;
	/**
	 * Until a limit is set, nothing is throttled.
	 */
	private volatile OrderThrottle orderThrottle = new NoOrderThrottle();
	private volatile int priceCollarTicks;
	private volatile boolean syntheticDisabled;

	public JExchange(String name, String isoCode, ExchangeBehaviour behaviour) {
		this.name = name;
		this.isoCode = isoCode;
		this.behaviour = behaviour;
	}

	/**
	 * An exchange as the host describes it; its behaviour code is one letter (E CME, L LME, F FX,
	 * T TGE, X TDEXPLUS, Y CTP), other codes give none.
	 */
	public JExchange(StasExchange exchange) {
		this(exchange.getName(), exchange.getIsoCode(), behaviourOf(exchange.getBehaviourCode()));
	}

	static ExchangeBehaviour behaviourOf(String code) {
		// A null or empty code gives no behaviour and does not fall through to charAt.
		if (code == null || code.isEmpty()) {
			return null;
		}
		// Only the first character is read, so a code such as "EX" maps like "E".
		switch (code.charAt(0)) {
		case 'E':
			return ExchangeBehaviour.CME;
		case 'L':
			return ExchangeBehaviour.LME;
		case 'F':
			return ExchangeBehaviour.FX;
		case 'T':
			return ExchangeBehaviour.TGE;
		case 'X':
			return ExchangeBehaviour.TDEXPLUS;
		case 'Y':
			return ExchangeBehaviour.CTP;
		default:
			return null;
		}
	}

	// ------------------ limits

	/**
	 * Sets the most orders allowed in one second; 0 or less lifts the throttle. The count starts
	 * afresh.
	 */
	public void setThrottleLimit(int limit) {
		// A negative limit becomes 0; for example -5 gives 0, which installs the no-op throttle.
		this.throttleLimit = Math.max(0, limit);
		// Any positive limit gets a new throttle object, so anything holding the previous throttle
		// keeps counting against it and not against the new one.
		this.orderThrottle = throttleLimit > 0 ? new TimedOrderThrottle(throttleLimit) : new NoOrderThrottle();
	}

	public int getThrottleLimit() {
		return throttleLimit;
	}

	/**
	 * The throttle every order, amendment, cancel and (de)activation on the exchange is counted
	 * against.
	 */
	public OrderThrottle getOrderThrottle() {
		return orderThrottle;
	}

	/**
	 * The throttle as the request handlers use it.
	 */
	public Throttle getThrottle() {
		// The wrapper is built around the throttle current at this call, so a later
		// setThrottleLimit does not reach a Throttle already handed out.
		return new Throttle(orderThrottle);
	}

	/** A view of the order throttle counting requests. */
	public static final class Throttle {
		private final OrderThrottle throttle;

		Throttle(OrderThrottle throttle) {
			this.throttle = throttle;
		}

		public boolean isLimitReached() {
			return throttle.isLimitReached();
		}

		public void registerRequest() {
			// Registering a request counts as recording one order against the throttle.
			throttle.recordOrder();
		}
	}

	public int getPriceCollarTicks() {
		return priceCollarTicks;
	}

	public int getPriceCollarLimit() {
		// This returns the same number as getPriceCollarTicks.
		return priceCollarTicks;
	}

	public boolean isPriceCollarEnabled() {
		return priceCollarTicks > 0;
	}

	public boolean isSyntheticDisabled() {
		return syntheticDisabled;
	}

	// ------------------ reference data

	public void addCommodity(Commodity commodity) {
		// The first commodity with a given name wins; a later one with that name is ignored by
		// both the map and the list.
		if (commoditiesByName.putIfAbsent(commodity.getName(), commodity) == null) {
			commodities.addElement(commodity);
		}
	}

	public void addTradable(Tradable tradable) {
		tradables.add(tradable);
	}

	public void addOrderType(OrderType type) {
		// An order type with the same id replaces the old one; the new entry goes to the end of
		// the list, not into the old position.
		OrderType old = getOrderType(type.getOrderTypeId());
		if (old != null) {
			orderTypes.removeElement(old);
		}
		orderTypes.addElement(type);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFullDisplayName() {
		return name;
	}

	@Override
	public String getISOCode() {
		return isoCode;
	}

	@Override
	public ExchangeBehaviour getExchangeBehaviour() {
		return behaviour;
	}

	@Override
	public ListModel getCommodities() {
		return commodities;
	}

	@Override
	public Commodity getCommodity(String commodityName) {
		return commoditiesByName.get(commodityName);
	}

	@Override
	public TradableCollection getTradables() {
		return tradables;
	}

	@Override
	public ListModel getOrderTypes() {
		return orderTypes;
	}

	@Override
	public OrderType getOrderType(int id) {
		// This is a linear scan that returns the first type with the id, or null if there is none.
		for (int i = 0; i < orderTypes.getSize(); i++) {
			OrderType t = orderTypes.getElementAt(i);
			if (t.getOrderTypeId() == id) {
				return t;
			}
		}
		return null;
	}

	@Override
	public OrderType getOrderType(String typeName) {
		for (int i = 0; i < orderTypes.getSize(); i++) {
			OrderType t = orderTypes.getElementAt(i);
			// A type matches on either its full name or its short name; typeName must not be null.
			if (typeName.equals(t.getOrderType()) || typeName.equals(t.getShortName())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Enough decimals for the finest tick of the exchange's commodities.
	 */
	@Override
	public int getMinimumNumberOfDecimalsForAveragePrice() {
		int decimals = 0;
		for (int i = 0; i < commodities.getSize(); i++) {
			Commodity c = commodities.getElementAt(i);
			// Commodities with no price format are skipped; with none left, 0 is returned.
			if (c.getPriceFormat() != null) {
				decimals = Math.max(decimals, decimalsOf(c.getPriceFormat().getTickSize()));
			}
		}
		return decimals;
	}

	private static int decimalsOf(double tick) {
		int d = 0;
		double scaled = tick;
		// The tick is multiplied by 10 until it is a whole number within 1e-9, stopping at 10
		// decimals. For example, 0.25 becomes 2.5 and then 25, giving 2; 0.005 gives 3; a tick of
		// 1 gives 0.
		while (d < 10 && Math.abs(scaled - Math.rint(scaled)) > 1e-9) {
			scaled *= 10;
			d++;
		}
		return d;
	}

	@Override
	public String toString() {
		return name;
	}
}
