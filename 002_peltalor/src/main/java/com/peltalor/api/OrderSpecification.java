/*
 * Extends an amendment into a full new-order request: side, tradable and an optional second
 * tradable, order type, activity flags and a local order state. Each constructor forwards account,
 * prices, lots, openClose and reference to OrderAmendment, then stores the fields only a new order
 * has. flipSide derives the opposite-side order by cloning. The counterpart, oco specification,
 * order listener and preallocated id are links a caller attaches after construction.
 */
package com.peltalor.api;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Cloneable lets flipSide use Object.clone, which copies fields shallowly, so the flipped copy
 * shares every referenced object, including the prices, the extra field map and the counterpart.
 */
public class OrderSpecification extends OrderAmendment implements Cloneable {

	private String note;
	private String tag = null;
	private static final Logger logger = Logger.getLogger(OrderSpecification.class);

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	private Tradable tradable;
	private Tradable secondTradable;

	/**
	 * Separate from the orderType held by OrderAmendment. The overriding getOrderType returns this
	 * one, which only the constructors set, while the inherited setOrderType writes the parent's
	 * field.
	 */
	private OrderType orderType;
	private boolean inactive;

	private boolean halted;
	private boolean hedged;

	/**
	 * A new specification starts LOCAL_INACTIVE until setState changes it.
	 */
	private OrderState state = OrderState.LOCAL_INACTIVE;

	private Pricing pricing;

	private Side side;

	private OrderSpecification counterpart;

	private boolean confirmed;
	private boolean locked = false;

	/**
	 * The first three equal the stas field names that OrderAmendment's fallback getters search.
	 */
	public final static String EXCHANGE_FIELDS = "exchangeFields";
	public final static String BACK_OFFICE_ID = "backOfficeID";
	public final static String BADGE_NUMBER = "badgeNumber";
	public final static String BIG_REF_NUMBER = "bigRefNumber";

	/**
	 * Main constructor: the good-till date goes into the protected field inherited from
	 * OrderAmendment.
	 */
	public OrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType, Price price,
			Price price2, int lots, boolean inactive, int openClose, Date gtd, String userReference, Price ticksOffMarket) {
		super(traderAccount, price, price2, lots, openClose, ticksOffMarket, userReference);
		this.side = side;
		this.tradable = tradable;
		this.orderType = orderType;
		this.inactive = inactive;
		this.gtd = gtd;
	}

	public OrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType, Price price,
			Price price2, int lots, boolean inactive, int openClose, Date gtd, String userReference) {
		this(side, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose, gtd, userReference, null);

	}

	/**
	 * Takes up to three prices from the array into price, price2 and price3, and missing positions
	 * become null. E.g. a two-element array leaves price3 null. A null array throws
	 * NullPointerException at prices.length, and ticksOffMarket stays null.
	 */
	public OrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType, Price[] prices,
			int lots, boolean inactive, int openClose, Date gtd, String userReferencd) {
		super(traderAccount, (prices.length >= 1) ? prices[0] : null, (prices.length >= 2) ? prices[1] : null,
				(prices.length >= 3) ? prices[2] : null, lots, openClose);
		this.side = side;
		this.tradable = tradable;
		this.orderType = orderType;
		this.inactive = inactive;
		this.gtd = gtd;
		this.setReference(userReferencd);
	}

	public OrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType, Price[] prices,
			int lots, boolean inactive, int openClose, Date gtd) {
		this(side, tradable, traderAccount, orderType, prices, lots, inactive, openClose, gtd, null);
	}

	/**
	 * Two-tradable form: no good-till date is taken, so gtd stays null, and ticksOffMarket is
	 * null.
	 */
	public OrderSpecification(Side side, Tradable tradable, Tradable secondTradable, TraderAccount traderAccount,
			OrderType orderType, Price price, Price price2, int lots, boolean inactive, int openClose, String ref) {
		super(traderAccount, price, price2, lots, openClose);
		this.side = side;
		this.tradable = tradable;
		this.secondTradable = secondTradable;
		this.orderType = orderType;
		this.inactive = inactive;
		this.setReference(ref);
	}

	public OrderSpecification(Side side, Tradable tradable, Tradable secondTradable, TraderAccount traderAccount,
			OrderType orderType, Price price, Price price2, int lots, boolean inactive, int openClose) {
		this(side, tradable, secondTradable, traderAccount, orderType, price, price2, lots, inactive, openClose, null);

	}

	public Side getSide() {
		return this.side;
	}

	public Tradable getTradable() {
		return this.tradable;
	}

	@Override
	public OrderType getOrderType() {
		return orderType;
	}

	public boolean isInactive() {
		return inactive;
	}

	public void setInactive(boolean inactive) {
		this.inactive = inactive;
	}

	public boolean isHalted() {
		return halted;
	}

	public void setHalted(boolean halted) {
		this.halted = halted;
	}

	public boolean isHedged() {
		return hedged;
	}

	public void setHedged(boolean hedged) {
		this.hedged = hedged;
	}

	public OrderState getState() {
		return state;
	}

	public void setState(OrderState state) {
		this.state = state;
	}

	public void setPricing(Pricing pricing) {
		this.pricing = pricing;

	}

	public Pricing getPricing() {
		return this.pricing;
	}

	public Date getGtd() {
		return gtd;
	}

	/**
	 * Returns a shallow clone whose side is SELL when this one is BUY, and BUY for any other side,
	 * null included. On CloneNotSupportedException it logs the error and returns null.
	 */
	public OrderSpecification flipSide() {
		try {
			OrderSpecification flipped = (OrderSpecification) clone();
			flipped.side = (getSide() == Side.BUY) ? Side.SELL : Side.BUY;
			return flipped;
		} catch (CloneNotSupportedException e) {
			logger.error("Error cloning order specification. " + this.toString(), e);
		}

		return null;
	}

	public OrderSpecification getCounterpart() {
		return counterpart;
	}

	public void setCounterpart(OrderSpecification orderSpecification) {
		this.counterpart = orderSpecification;
	}

	public void setTag(String tag) {
		this.tag = tag;

	}

	public String getTag() {
		return this.tag;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public boolean isConfirmed() {
		return this.confirmed;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public String toString() {
		// tradable, side and the trader account must be set, or this throws NullPointerException;
		// a null order type prints as a dash.
		return "ORDER SPECIFICATION: tradable = " + tradable.getFullDisplayName() + "\nOrder type = "
				+ ((orderType != null) ? orderType.getOrderType() : "-") + ", " + side.toString() + ", inactive = "
				+ inactive + "\nAccount = " + getTraderAccount().getFullDisplayName() + "\nPrice1 = " + getPrice()
				+ ", price2 = " + getPrice2() + "\nLots = " + getLots();
	}

	private OrderSpecification ocoSpecification;
	private java.beans.PropertyChangeListener orderListener;
	private String preallocatedId;

	/**
	 * Same value as getGtd.
	 */
	public Date getGtdDate() {
		return getGtd();
	}

	/**
	 * The second order of a one-cancels-other pair, or null.
	 */
	public OrderSpecification getOcoSpecification() {
		return ocoSpecification;
	}

	public void setOcoSpecification(OrderSpecification ocoSpecification) {
		this.ocoSpecification = ocoSpecification;
	}

	/**
	 * Told about the changes of the placed order, or null.
	 */
	public java.beans.PropertyChangeListener getOrderListener() {
		return orderListener;
	}

	public void setOrderListener(java.beans.PropertyChangeListener orderListener) {
		this.orderListener = orderListener;
	}

	/**
	 * An order id reserved for this order beforehand, or null to take the next one.
	 */
	public String getPreallocatedId() {
		return preallocatedId;
	}

	public void setPreallocatedId(String preallocatedId) {
		this.preallocatedId = preallocatedId;
	}

}
