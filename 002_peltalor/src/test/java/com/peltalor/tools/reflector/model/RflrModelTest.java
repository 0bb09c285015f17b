package com.peltalor.tools.reflector.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.peltalor.api.Exchange;
import com.peltalor.api.OrderField;
import com.peltalor.api.OrderNode;
import com.peltalor.api.OrderState;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.Session;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.PositionView;
import com.peltalor.api.common.prices.BasicPrice;
import com.peltalor.api.common.prices.DecimalPriceFormat;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.orders.DefaultOrderHandler;
import com.peltalor.generalgui.ui.settings.GUISettings;
import com.peltalor.tools.reflector.InsideMarketStyle;
import com.peltalor.tools.reflector.RflrTool;

/**
 * The ladder's price cells around the market: the best bid and offer cells are marked, the cell
 * of the last trade shows its volume and the cells next to it show none.
 */
public class RflrModelTest {

	private static final DecimalPriceFormat FORMAT = DecimalPriceFormat.create(2, 0.25);
	/** Market by price index: 0 best bid, 1 best offer, 5 last, 30.. bid depth, 50.. offer depth. */
	private final Map<Integer, Price> market = new HashMap<Integer, Price>();
	private RflrModel model;
	private DefaultOrderHandler handler;

	private static Price price(double value, int volume) {
		return new BasicPrice(FORMAT, value, 2, -1).step(0, volume);
	}

	private static Object none(java.lang.reflect.Method m) {
		Class<?> r = m.getReturnType();
		if (r == boolean.class)
			return Boolean.FALSE;
		if (r == int.class)
			return Integer.valueOf(0);
		if (r == double.class)
			return Double.valueOf(0);
		if (r == long.class)
			return Long.valueOf(0);
		return null;
	}

	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h));
	}

	@Before
	public void setUp() throws Exception {
		Preferences node = Preferences.userRoot().node("com/peltalor/test/rflr");
		node.removeNode();
		GUISettings.setNode(Preferences.userRoot().node("com/peltalor/test/rflr"), null);
		SessionContext.getInstance().setSession(proxy(Session.class, (p, m, a) -> none(m)));
		Exchange exchange = proxy(Exchange.class, (p, m, a) -> none(m));
		Tradable tradable = proxy(Tradable.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getId":
				return "FUT-1";
			case "getExchange":
				return exchange;
			case "getTickSize":
				return Double.valueOf(0.25);
			case "getPrice":
				return market.get(a[0]);
			default:
				return none(m);
			}
		});
		market.put(0, price(100.0, 5));
		market.put(30, price(100.0, 5));
		market.put(1, price(100.25, 7));
		market.put(50, price(100.25, 7));
		market.put(5, price(99.75, 3));

		handler = new DefaultOrderHandler();
		handler.setSelectedTradable(tradable);
		model = new RflrModel(handler, new RflrTool(InsideMarketStyle.IN_POPUPS, RflrTool.AMEND_LIFO, 10));
		model.init();
	}

	@After
	public void tearDown() {
		model.dispose();
	}

	/**
	 * The cells of the first rows, rebuilt and read on the event thread, where the model's timer
	 * rebuilds them too.
	 */
	private PriceCell[] rebuiltCells() throws Exception {
		DomeTableModel ladder = model.getLadderTableModel();
		PriceCell[] cells = new PriceCell[3];
		SwingUtilities.invokeAndWait(() -> {
			ladder.rebuildRows();
			for (int row = 0; row < cells.length; row++)
				cells[row] = (PriceCell) ladder.getValueAt(row, AbstractOrderLadderModel.PRICE_COLUMN);
		});
		return cells;
	}

	@Test
	public void priceCellsAroundTheLastPrice() throws Exception {
		PriceCell[] cells = rebuiltCells();
		PriceCell bid = cells[0];
		PriceCell last = cells[1];
		PriceCell below = cells[2];

		assertEquals(100.0, bid.getPrice().getValue(), 1e-9);
		assertTrue(bid.isBidPrice());
		assertEquals(0, bid.getLastVolume());
		assertEquals(99.75, last.getPrice().getValue(), 1e-9);
		assertEquals(3, last.getLastVolume());
		assertFalse(last.isBidPrice());
		assertEquals(99.5, below.getPrice().getValue(), 1e-9);
		assertEquals(0, below.getLastVolume());
	}

	/**
	 * With netted positions, an account that has no position in the contract yet still gets a
	 * full ladder.
	 */
	@Test
	public void nettedAccountWithoutPosition() throws Exception {
		Preferences.userRoot().node("com/peltalor/test/rflr").node(GUISettings.DISPLAY_GROUP).put("positionNetted", "true");
		handler.setSelectedAccount(proxy(TraderAccount.class, (p, m, a) -> none(m)));

		assertTrue(rebuiltCells()[0].isBidPrice());
	}

	/** A position view holding one own working buy order of the given lots. */
	private static PositionView ownBuy(TraderAccount account, int lots) {
		OrderType limit = new OrderType("Limit", "LMT", 2, new OrderField[] { OrderField.PRICE }, 0) {
		};
		OrderState state = proxy(OrderState.class, (p, m, a) -> m.getName().equals("getWorkingLots") ? Integer.valueOf(lots)
				: m.getName().equals("getTraderAccount") ? account : none(m));
		OrderNode node = proxy(OrderNode.class, (p, m, a) -> m.getName().equals("getState") ? state
				: m.getName().equals("getSide") ? Side.BUY : m.getName().equals("getOrderType") ? limit : none(m));
		DefaultListModel<OrderNode> list = new DefaultListModel<OrderNode>();
		list.addElement(node);
		return proxy(PositionView.class, (p, m, a) -> m.getName().equals("getOrderList") ? list
				: m.getName().equals("isOwnOrder") ? Boolean.TRUE : none(m));
	}

	/**
	 * The own lots of a price are those of every position view there.
	 */
	@Test
	public void ownLotsOfEveryViewAreCounted() {
		TraderAccount account = proxy(TraderAccount.class, (p, m, a) -> m.getName().equals("getShortDisplayName") ? "DEMO1" : none(m));
		handler.setSelectedAccount(account);
		OrderSummary summary = new OrderSummary(price(100.0, 0), "100", true, ownBuy(account, 2), model);
		summary.addOrders(ownBuy(account, 3));
		summary.refresh();
		assertEquals(5, summary.getOwnLots());
	}

	/**
	 * The pending lots of a price are the pending lots of its position views, not the working
	 * lots of its other orders.
	 */
	@Test
	public void pendingLotsAreThoseOfThePositionViews() throws Exception {
		TraderAccount account = proxy(TraderAccount.class, (p, m, a) -> m.getName().equals("getShortDisplayName") ? "DEMO1" : none(m));
		handler.setSelectedAccount(account);
		PositionView working = ownBuy(account, 2);
		PositionView view = proxy(PositionView.class, (p, m, a) -> m.getName().equals("getBuyPendingLots") ? Integer.valueOf(4)
				: m.getName().equals("isOwnOrder") ? Boolean.FALSE : m.getName().equals("getOrderList") ? working.getOrderList() : none(m));
		OrderSummary summary = new OrderSummary(price(100.0, 0), "100", true, view, model);
		summary.refresh();
		assertEquals(4, summary.getPendingLots());
	}
}
