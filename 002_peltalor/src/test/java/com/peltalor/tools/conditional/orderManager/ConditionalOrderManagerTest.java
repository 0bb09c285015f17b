/*
 * Tests ConditionalOrderManager against a session made only of dynamic proxies, installed in
 * SessionContext by setUp before each test. The proxied OrderManager records each placed
 * specification in placed and the matching fake order in orders, so index i of both lists is the
 * same order. It also applies amendments to the fake order's FakeData and can refuse cancels. Each
 * test drives fills through fill(), which raises the order's filled lots and then adds a Fill
 * proxy to its price model. The assertions then read placed, orders and amendments.
 */
package com.peltalor.tools.conditional.orderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import com.peltalor.api.Exchange;
import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderField;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Position;
import com.peltalor.api.Price;
import com.peltalor.api.ProtectionListener;
import com.peltalor.api.ProtectionOrderSpecification;
import com.peltalor.api.Session;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.prices.BasicPrice;
import com.peltalor.api.common.prices.DecimalPriceFormat;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.tools.conditional.OrderEvents;
import com.peltalor.tools.conditional.bracket.BracketOrderType;
import com.peltalor.tools.conditional.protection.ProtectionOrderType;
import com.peltalor.util.interconnect.Bus;

/**
 * A protected order sends its entry at once and its protection legs only as the entry fills: a
 * stop on the other side stopDistance ticks away from the fill and the profit target once the
 * filled lots cover it; a further fill enlarges the stop.
 */
public class ConditionalOrderManagerTest {

	/**
	 * Limit type with id 2, the only id the exchange proxy resolves through getOrderType; the
	 * manager places entries, targets and bracket legs on it.
	 */
	private final OrderType limit = new OrderType("Limit", "LMT", 2, new OrderField[] { OrderField.PRICE, OrderField.VOLUME }, 0) {
	};
	/**
	 * Stop type with id 3; getOrderType(3) yields null, so a stop leg that ends up on this type
	 * was found through the exchange's getOrderTypes list.
	 */
	private final OrderType stop = new OrderType("Stop", "STP", 3, new OrderField[] { OrderField.PRICE, OrderField.VOLUME }, 0) {
		{
			this.stop = true;
		}
	};
	/**
	 * Every specification sent to the proxied placeOrder, in order; for a protected order, index 0
	 * is the entry, then the stop and the profit target as fills arrive.
	 */
	private final List<OrderSpecification> placed = new ArrayList<OrderSpecification>();
	private final List<Order> orders = new ArrayList<Order>();
	private final List<OrderAmendment> amendments = new ArrayList<OrderAmendment>();
	private Tradable tradable;
	/**
	 * When set, the proxied cancelOrder throws OrderException instead of returning.
	 */
	private boolean refuseCancels;

	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h));
	}

	/**
	 * Default answer for proxy methods the handlers do not cover: false, 0 or 0L for those
	 * primitive returns, null for anything else. A proxy returning null for a primitive return
	 * type would fail on unboxing.
	 */
	private static Object none(java.lang.reflect.Method m) {
		Class<?> r = m.getReturnType();
		if (r == boolean.class)
			return Boolean.FALSE;
		if (r == int.class)
			return Integer.valueOf(0);
		if (r == long.class)
			return Long.valueOf(0);
		return null;
	}

	@Before
	public void setUp() {
		DefaultListModel<OrderType> types = new DefaultListModel<OrderType>();
		types.addElement(limit);
		types.addElement(stop);
		// getOrderType answers only an Integer 2, with limit; any other id or argument type gives
		// null.
		Exchange exchange = proxy(Exchange.class, (p, m, a) -> m.getName().equals("getOrderTypes") ? types
				: m.getName().equals("getOrderType") && a[0] instanceof Integer ? (((Integer) a[0]) == 2 ? limit : null) : none(m));
		tradable = proxy(Tradable.class, (p, m, a) -> m.getName().equals("getExchange") ? exchange : none(m));
		// Each call with a named case runs synchronously on the caller's thread, so the lists are
		// complete as soon as the manager call or fill() returns.
		OrderManager manager = proxy(OrderManager.class, (p, m, a) -> {
			switch (m.getName()) {
			case "placeOrder":
				placed.add((OrderSpecification) a[0]);
				Order o = fakeOrder((OrderSpecification) a[0]);
				orders.add(o);
				return o;
			case "amendOrder":
				// The second argument is the amendment; its lots are applied to the order's
				// FakeData so later reads of getLots follow it.
				amendments.add((OrderAmendment) a[1]);
				((FakeData) ((Order) a[0]).getStrategy()).amend(((OrderAmendment) a[1]).getLots());
				return null;
			case "cancelOrder":
				if (refuseCancels)
					throw new OrderException("refused");
				return null;
			default:
				return none(m);
			}
		});
		DefaultListModel<Exchange> exchanges = new DefaultListModel<Exchange>();
		exchanges.addElement(exchange);
		JList<Exchange> exchangeList = new JList<Exchange>(exchanges);
		// getUser answers "TRADER1"; other Session methods fall to none(), so the manager must
		// reach orders and order types only through getOrderManager and getExchangeList.
		SessionContext.getInstance().setSession(proxy(Session.class, (p, m, a) -> m.getName().equals("getOrderManager") ? manager
				: m.getName().equals("getExchangeList") ? exchangeList : m.getName().equals("getUser") ? "TRADER1" : none(m)));
	}

	/** A working order's data whose lots follow its amendments and fills. */
	private static class FakeData extends OrderData {
		/**
		 * Starts working with the specification's lots and no filled lots; nothing here ever moves
		 * the state, so any FILLED_STATE seen on an order comes from the manager's own data.
		 */
		FakeData(int lots) {
			this.lots = lots;
			orderState = WORKING_STATE;
		}

		void amend(int newLots) {
			// An amendment that leaves lots unchanged keeps the old count.
			if (newLots != OrderAmendment.LOTS_UNCHANGED)
				lots = newLots;
		}

		void fill(int more) {
			filledLots += more;
		}
	}

	/**
	 * The price model is a plain list of fills. The tests expect the manager's placements to
	 * follow synchronously from addElement on it, as the asserts right after fill() show.
	 */
	private Order fakeOrder(OrderSpecification spec) {
		DefaultListModel<Fill> fills = new DefaultListModel<Fill>();
		OrderData data = new FakeData(spec.getLots());
		return proxy(Order.class, (p, m, a) -> m.getName().equals("getPriceModel") ? fills
				: m.getName().equals("getStrategy") ? data : m.getName().equals("getTradable") ? tradable
						: m.getName().equals("getSide") ? spec.getSide() : none(m));
	}

	/**
	 * Two decimals and a 0.25 tick, as the assertions show: a stop 4 ticks below 100 is 99.0, and
	 * a target 6 ticks above is 101.5.
	 */
	private Price price(double value) {
		return new BasicPrice(DecimalPriceFormat.create(2, 0.25), value, 2, -1);
	}

	/**
	 * Filled lots are raised before the Fill is added, so whatever reacts to the new list element
	 * already sees the total including it.
	 */
	@SuppressWarnings("unchecked")
	private void fill(Order order, int lots, Price at) {
		((FakeData) order.getStrategy()).fill(lots);
		((DefaultListModel<Fill>) order.getPriceModel()).addElement(proxy(Fill.class,
				(p, m, a) -> m.getName().equals("getLots") ? Integer.valueOf(lots) : m.getName().equals("getPrice") ? at : none(m)));
	}

	@Test
	public void protectionLegsArePlacedWhenTheEntryFills() throws Exception {
		ConditionalOrderManager conditional = new ConditionalOrderManager();
		ProtectionOrderSpecification spec = new ProtectionOrderSpecification(Side.BUY, tradable, null, new ProtectionOrderType(),
				price(100), 3, false, -1, "ref", ProtectionOrderSpecification.StopType.STOP, 4);
		// Target of 6 ticks for 2 lots: it is placed only once at least 2 lots have filled.
		spec.setProfitTarget1(new int[] { 6, 2 });

		conditional.placeOrder(spec);
		assertEquals("only the entry before any fill", 1, placed.size());
		OrderSpecification entry = placed.get(0);
		assertEquals(Side.BUY, entry.getSide());
		assertEquals(limit, entry.getOrderType());
		assertEquals(3, entry.getLots());

		// After 2 of 3 lots fill at 100, two legs go out together. The sell stop is for the 2
		// filled lots at 100 - 4 x 0.25 = 99. The sell limit target is 2 lots at 100 + 6 x 0.25 =
		// 101.5.
		fill(orders.get(0), 2, price(100));
		assertEquals(3, placed.size());
		OrderSpecification stopLeg = placed.get(1);
		assertEquals(Side.SELL, stopLeg.getSide());
		assertEquals(stop, stopLeg.getOrderType());
		assertEquals(2, stopLeg.getLots());
		assertEquals(99.0, stopLeg.getPrice().getValue(), 1e-9);
		OrderSpecification target = placed.get(2);
		assertEquals(Side.SELL, target.getSide());
		assertEquals(limit, target.getOrderType());
		assertEquals(2, target.getLots());
		assertEquals(101.5, target.getPrice().getValue(), 1e-9);

		// The third lot places nothing new; the existing stop is amended from 2 to 3 lots instead.
		fill(orders.get(0), 1, price(100));
		assertEquals("no new leg for the last lot", 3, placed.size());
		assertEquals(1, amendments.size());
		assertEquals("the stop covers all 3 lots", 3, amendments.get(0).getLots());
	}

	/**
	 * An entry amended to 5 lots keeps working when its first 3 filled lots are closed.
	 */
	@Test
	public void amendedEntryKeepsWorkingWhenItsFilledLotsAreClosed() throws Exception {
		ConditionalOrderManager conditional = new ConditionalOrderManager();
		Order protection = conditional.placeOrder(new ProtectionOrderSpecification(Side.BUY, tradable, null, new ProtectionOrderType(),
				price(100), 3, false, -1, "ref", ProtectionOrderSpecification.StopType.STOP, 4));
		// Raises the entry to 5 lots through the proxied amendOrder.
		conditional.amend(protection, new OrderAmendment(5));
		fill(orders.get(0), 3, price(100));
		// orders.get(1) is the stop placed after the first fill. Filling its 3 lots closes all
		// filled lots while 2 entry lots remain, so the protection must stay working.
		fill(orders.get(1), 3, price(99));
		assertEquals(OrderData.WORKING_STATE, protection.getStrategy().getOrderState());
	}

	/**
	 * A bracket of 10 with 4 filled, amended to 6: the other leg is left 2 lots, and 2 more filled
	 * complete it.
	 */
	@Test
	public void bracketAmendedAfterAFillLeavesOnlyTheRest() throws Exception {
		ConditionalOrderManager conditional = new ConditionalOrderManager();
		BracketOrderType type = new BracketOrderType();
		type.onExchangeAdded(tradable.getExchange());
		// Sell bracket of 10 lots between 102 and 98; orders.get(0) is the first placed leg, which
		// the fills below go to.
		Order bracket = conditional.placeOrder(new OrderSpecification(Side.SELL, tradable, null, type, price(102), price(98), 10, false, -1,
				null, "ref"));
		fill(orders.get(0), 4, price(102));
		conditional.amend(bracket, new OrderAmendment(6));
		// With 4 of 10 filled and the total cut to 6, the other leg is amended to 6 - 4 = 2 lots.
		assertEquals("the stop leg", 2, amendments.get(amendments.size() - 1).getLots());
		fill(orders.get(0), 2, price(102));
		// 4 + 2 = 6 filled of 6 completes the bracket.
		assertEquals(OrderData.FILLED_STATE, bracket.getStrategy().getOrderState());
	}

	/**
	 * A protected order whose entry cannot be cancelled is not announced as cancelled.
	 */
	@Test
	public void aRefusedCancelIsNotAnnounced() throws Exception {
		ConditionalOrderManager conditional = new ConditionalOrderManager();
		Order protection = conditional.placeOrder(new ProtectionOrderSpecification(Side.BUY, tradable, null, new ProtectionOrderType(),
				price(100), 3, false, -1, "ref", ProtectionOrderSpecification.StopType.STOP, 4));
		refuseCancels = true;
		List<Object> cancelled = new ArrayList<Object>();
		Bus.Listener listener = (id, value) -> cancelled.add(value);
		// Bus is a single shared instance, so the listener is removed in finally to keep it from
		// outliving this test.
		Bus.getInstance().addListener(OrderEvents.ORDER_CANCELLED, listener);
		try {
			// The refused cancel of the entry must reach the caller as OrderException, with
			// nothing posted on ORDER_CANCELLED.
			conditional.cancel(protection, null);
			fail("the cancel was refused");
		} catch (OrderException expected) {
		} finally {
			Bus.getInstance().removeListener(listener);
		}
		assertEquals(0, cancelled.size());
	}

	/**
	 * A protection listener hears the stop placed for a filled entry.
	 */
	@Test
	public void protectionListenersHearTheStop() throws Exception {
		ConditionalOrderManager conditional = new ConditionalOrderManager();
		List<Order> heard = new ArrayList<Order>();
		conditional.addProtectionListener(new ProtectionListener() {
			public void orderProtected(Order parent, Order protection) {
				heard.add(parent);
				heard.add(protection);
			}

			public void orderChanged(Order order) {
			}

			public void positionProtected(Position position, Order protection) {
			}

			public void positionChanged(Position position) {
			}
		});
		Order protection = conditional.placeOrder(new ProtectionOrderSpecification(Side.BUY, tradable, null, new ProtectionOrderType(),
				price(100), 3, false, -1, "ref", ProtectionOrderSpecification.StopType.STOP, 4));
		fill(orders.get(0), 3, price(100));
		// Runs an empty task on the event thread and waits, so work queued there before it,
		// including any listener notification, has run before the asserts.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(2, heard.size());
		assertSame(protection, heard.get(0));
		// The parent heard is the protected order the manager returned, not its entry; the
		// protection heard is the stop, the second order placed.
		assertSame(orders.get(1), heard.get(1));
	}
}
