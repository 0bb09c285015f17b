package com.peltalor.api;

import java.util.AbstractList;
import java.util.Date;

import javax.swing.ListModel;

import com.peltalor.util.PropertyChangeSource;
import com.peltalor.util.compound.CompoundElement;

public interface Order extends ApiObject, PropertyChangeSource, CompoundElement<Order> {

	/**
	 * Int side codes, kept separate from the Side value that getSide returns.
	 */
	public final static int BUY_ORDER = 0;

	public final static int SELL_ORDER = 1;
	public final static int BUY_OR_SELL_ORDER = 2;

	/**
	 * Names of property-change events; a listener registered for a name gets only events fired
	 * under that exact string, so edit these values with care.
	 */
	public static final String LOTS_PROPERTY = "lots";
	public static final String FILLED_LOTS_PROPERTY = "filledLots";
	public static final String FILLS_PROPERTY = "fills";
	public static final String STATE_PROPERTY = "state";
	public static final String PATSID_PROPERTY = "patsID";
	public static final String TRADER_ACCOUNT_PROPERTY = "traderAccount";
	public static final String USER_PROPERTY = "user";
	public static final String TIMES_PROPERTY = "times";
	public static final String ORDERINFO_PROPERTY = "orderInfo";

	public static final String ORDER_AMENDMENT_FAILURES = "amendmentFailed";
	public static final String PRICES_PROPERTY = "prices";

	public static final String USER_REFERENCE_PROPERTY = "user_reference";

	public static final String USER_BIG_REFERENCE_PROPERTY = "big_user_reference";

	public static final String CHECKED_PROPERTY = "checked";
	public static final String AMENDABLE_FIELDS_PROPERTY = "amendable_fields";

	OrderType getType();

	Tradable getTradable();

	Order getParentOrder();

	OrderData getStrategy();

	/**
	 *
	 * @return The side of the book this order is on.
	 */
	Side getSide();

	/**
	 * The fill, amendment and price histories are exposed as Swing ListModels rather than plain
	 * lists.
	 */
	ListModel getFillModel();

	ListModel getAmendmentsModel();

	boolean isAmendable();

	boolean isCancellable();

	boolean isLive();

	/**
	 *
	 * @return The time the Order was created.
	 */
	Date getCreatedTime();

	ListModel getPricesModel();

	boolean isPending();

	boolean isComplete();

	char getStateCode();

	ListModel getPriceModel();

	/**
	 * The orders this order is made of (the legs or children), empty for a single order.
	 */
	AbstractList<Order> getSubObjects();

	int getSubObjectCount();

	ExpiryStatus getExpiryStatus();

	boolean affectsPosition();

	boolean canSendToMarket();

	/**
	 * The order itself; a wrapper of an order returns the order it wraps.
	 */
	default Order getOrder() {
		return this;
	}

}
