/*
 * Shared helpers of the conditional order types: a process-wide id counter, the choice of the
 * exchange order types their legs are sent as, and a bridge from an order's fill list to a
 * callback. limitType and stopType let a type decide in onExchangeAdded whether an exchange can
 * carry its legs. The orders call them again when they place legs.
 */
package com.peltalor.tools.conditional.orderManager;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import com.peltalor.api.Exchange;
import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderType;

/**
 * Helpers of the conditional orders: ids, the exchange order types their legs use, and watching a
 * leg's fills.
 */
public final class ConditionalOrders {

	/** Order type id of a limit order. */
	public static final int LIMIT_ORDER_TYPE = 2;

	/**
	 * One counter for all prefixes, so the numbers are unique across types and start at 1.
	 */
	private static final AtomicInteger ids = new AtomicInteger();

	private ConditionalOrders() {
	}

	/**
	 * A new id for a conditional order, e.g. "PROT-3".
	 */
	public static String nextId(String prefix) {
		return prefix + "-" + ids.incrementAndGet();
	}

	/**
	 * The exchange's limit order type (id 2), else its first one-price type that is not a stop;
	 * null when there is none.
	 */
	public static OrderType limitType(Exchange exchange) {
		OrderType t = exchange.getOrderType(LIMIT_ORDER_TYPE);
		if (t != null && !t.isStop())
			return t;
		return find(exchange, false);
	}

	/**
	 * The exchange's first one-price stop order type; null when there is none.
	 */
	public static OrderType stopType(Exchange exchange) {
		return find(exchange, true);
	}

	private static OrderType find(Exchange exchange, boolean stop) {
		ListModel types = exchange.getOrderTypes();
		if (types != null)
			for (int i = 0; i < types.getSize(); i++) {
				Object o = types.getElementAt(i);
				// Conditional types are skipped, so a bracket or protection type added to the
				// exchange is never chosen as a leg's type. The first match in list order wins.
				if (o instanceof OrderType && !(o instanceof ConditionalOrderType) && ((OrderType) o).isStop() == stop
						&& ((OrderType) o).getNumPricesReqd() == 1)
					return (OrderType) o;
			}
		return null;
	}

	/**
	 * Hears each fill of an order.
	 */
	public interface FillListener {
		void filled(Order order, Fill fill);
	}

	/**
	 * Calls the listener for every fill added to the order's fills (its price model) from now on.
	 */
	public static void watchFills(final Order order, final FillListener listener) {
		// Each call adds another listener, so watching the same order twice reports each fill
		// twice. Fills already in the model are never reported.
		order.getPriceModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				ListModel src = (ListModel) e.getSource();
				// Index0 to index1 is inclusive, and elements in the model that are not Fill
				// objects are passed over.
				for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
					Object o = src.getElementAt(i);
					if (o instanceof Fill)
						listener.filled(order, (Fill) o);
				}
			}

			// Removals and changes are ignored; only added fills count.
			public void intervalRemoved(ListDataEvent e) {
			}

			public void contentsChanged(ListDataEvent e) {
			}
		});
	}
}
