/*
 * Turns the host's order-type messages into order types. The constructor copies the host's name,
 * id and flags and derives the fields an order of that type needs from the host's required counts.
 * register adds each type to the exchange it names. A type whose exchange is not yet in the
 * session's reference data is dropped, so exchanges must arrive first.
 */
package com.peltalor.api.japi;

import com.peltalor.api.OrderField;
import com.peltalor.api.OrderType;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasOrderType;

import java.util.ArrayList;
import java.util.List;

/**
 * An order type an exchange of the session accepts, as the host describes it.
 */
public class JOrderType extends OrderType {

	private final String description;

	/**
	 * All fields of a host order type may be amended unless the host says otherwise.
	 */
	public JOrderType(StasOrderType type) {
		super(type.getOrderTypeName(), type.getOrderTypeName(), type.getOrderTypeId(), fields(type), -1);
		this.description = type.getDescription();
		this.ticketTypeId = type.getTicketTypeId();
		this.synthetic = type.isSynthetic();
		this.timeTriggered = type.isTimeTriggered();
		this.multiDayOrder = type.isMultiDayOrder();
		this.stop = type.isStop();
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Adds one field per required value, in the order prices, dates, volumes. Example: 2 prices, 1
	 * date and 0 volumes give PRICE, PRICE2, DATE. A third required price adds nothing beyond
	 * PRICE2, while dates and volumes repeat once per count.
	 */
	private static OrderField[] fields(StasOrderType type) {
		List<OrderField> fields = new ArrayList<OrderField>();
		if (type.getNumPricesRequired() > 0) {
			fields.add(OrderField.PRICE);
		}
		if (type.getNumPricesRequired() > 1) {
			fields.add(OrderField.PRICE2);
		}
		for (int i = 0; i < type.getNumDatesRequired(); i++) {
			fields.add(OrderField.DATE);
		}
		for (int i = 0; i < type.getNumVolumesRequired(); i++) {
			fields.add(OrderField.VOLUME);
		}
		return fields.toArray(new OrderField[fields.size()]);
	}

	/**
	 * Adds the order types the host sends on the session's connection to their exchanges.
	 */
	public static void register(final JSession session) {
		StasOrderType.MESSAGE_HANDLER.addListener(new StasMessageListener<StasOrderType>() {
			@Override
			public void newObject(StasOrderType type, StasConnection connection) {
				if (connection != session.getStasConnection()) {
					return;
				}
				JExchange exchange = session.getRefDataManager().getExchange(type.getExchangeName());
				if (exchange != null) {
					exchange.addOrderType(new JOrderType(type));
				}
			}
		});
	}
}
