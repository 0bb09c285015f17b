/*
 * Builds the client's snapshot of an order in one of two ways: by merging a host order report over
 * the order's current data, or by copying that data into a new state with a local reason. register
 * installs a listener for reports on the session's own connection. It finds the order by host id,
 * builds the merged snapshot, translates the host state code with fromHost and hands the result to
 * the order. Prices arrive as text and are parsed with the tradable's price format; a missing or
 * unreadable price keeps the earlier value.
 */
package com.peltalor.api.japi;

import com.peltalor.api.OrderData;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasOrderInfo;

/**
 * The state of an order as the host last reported it (or as refused on the client). Prices are
 * read with the tradable's host price format.
 */
public class JOrderInfo extends OrderData {

	/**
	 * The host's report of an order.
	 */
	public JOrderInfo(StasOrderInfo info, JOrder order) {
		// The order's current data supplies every field the report leaves out. Fields with no host
		// counterpart (account, order type, open/close, start time) always come from it.
		OrderData previous = order.getStrategy();
		PriceFormat format = order.getTradable().getPriceFormatter();
		this.patsId = info.getOrderId();
		this.exchangeOrderId = info.getExchangeOrderId();
		// Client id, user and the two references fall back to the previous value only when the
		// host sends null.
		this.clientOrderId = info.getClientOrderId() != null ? info.getClientOrderId() : previous.getClientOrderId();
		this.user = info.getUser() != null ? info.getUser() : previous.getUser();
		// an order stays with the account it was placed for
		this.traderAccount = previous.getTraderAccount();
		this.orderType = previous.getOrderType();
		this.price = priceOf(format, info.getPrice(), previous.getPrice());
		this.price2 = priceOf(format, info.getPrice2(), previous.getPrice2());
		// Both the ordered and the actual lots take the host's lot count, so a report wipes out
		// any earlier difference between them.
		this.lots = info.getLots();
		this.actualLots = info.getLots();
		this.filledLots = info.getFilledLots();
		this.openClose = previous.getOpenClose();
		this.reference = info.getReference() != null ? info.getReference() : previous.getReference();
		this.bigReference = info.getBigReference() != null ? info.getBigReference() : previous.getBigReference();
		this.reason = info.getReason();
		this.timeInForce = info.getTimeInForce();
		this.gtd = info.getGoodTillDate();
		this.startTime = previous.getStartTime();
		this.timeHostReceived = info.getTimeHostReceived();
		this.timeExchangeReceived = info.getTimeExchangeReceived();
		this.timeExchangeAck = info.getTimeExchangeAck();
		// This is the host's raw state code. register replaces it with fromHost's translation, so
		// any other caller of this constructor must translate it too.
		this.orderState = info.getOrderState();
	}

	/**
	 * The order's data in another state, with a reason (a local refusal).
	 */
	public JOrderInfo(OrderData previous, int state, String aReason) {
		// Copies every field from the previous data except state and reason; the host and exchange
		// timestamps are not copied here.
		this.patsId = previous.getPATSId();
		this.exchangeOrderId = previous.getExchangeOrderId();
		this.clientOrderId = previous.getClientOrderId();
		this.user = previous.getUser();
		this.traderAccount = previous.getTraderAccount();
		this.orderType = previous.getOrderType();
		this.price = previous.getPrice();
		this.price2 = previous.getPrice2();
		this.lots = previous.getLots();
		this.actualLots = previous.getActualLots();
		this.filledLots = previous.getFilledLots();
		this.openClose = previous.getOpenClose();
		this.reference = previous.getReference();
		this.bigReference = previous.getBigReference();
		this.timeInForce = previous.getTimeInForce();
		this.gtd = previous.getGTD();
		this.startTime = previous.getStartTime();
		this.reason = aReason;
		this.orderState = state;
	}

	private static Price priceOf(PriceFormat format, String text, Price previous) {
		// Missing text, or no format to read it with, keeps the previous price. Text the format
		// cannot parse (parse returning null) also keeps it.
		if (text == null || text.isEmpty() || format == null) {
			return previous;
		}
		Price p = format.parse(text);
		return p != null ? p : previous;
	}

	/**
	 * The order state of a host's STAS state code: the host sends states 8 to 14 as 10 to 16.
	 */
	static int fromHost(int stasState) {
		// Example: host 12 becomes 10 and host 16 becomes 14, while 9, 17 and any other value
		// outside 10..16 pass through unchanged.
		return stasState >= 10 && stasState <= 16 ? stasState - 2 : stasState;
	}

	/**
	 * Applies the host's order reports that arrive on the session's connection to the session's
	 * orders (reports of past orders are left to the report download).
	 */
	public static void register(final JSession session) {
		StasOrderInfo.MESSAGE_HANDLER.addListener(new StasMessageListener<StasOrderInfo>() {
			@Override
			public void newObject(StasOrderInfo info, StasConnection connection) {
				// Messages from other connections are ignored, and so are report messages of past
				// orders.
				if (connection != session.getStasConnection() || info.isReport()) {
					return;
				}
				// Orders are found by the host's order id; a report for an order this session does
				// not know is dropped.
				JOrder order = session.getOrderManager().getOrder(info.getOrderId());
				if (order != null) {
					JOrderInfo state = new JOrderInfo(info, order);
					state.orderState = fromHost(info.getOrderState());
					order.applyHostState(state);
				}
			}
		});
	}
}
