/*
 * Holds a snapshot of one order's last reported data. From the state code it derives whether the
 * order is final, pending or inactive, and which actions it allows. Fields are protected and
 * nothing here sets them beyond the state, so subclasses or package classes fill them in. State
 * descriptions come from one static resource bundle that getStateDescription reads and
 * reloadBundle replaces, both synchronized on the class.
 */
package com.peltalor.api;

import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.peltalor.util.BooleanFlag;

/**
 * The data of an order as last reported: its state code, lots, prices, references and times.
 * <p>
 * State codes: 1 queued, 2 sent, 3 working, 4 rejected, 5 cancelled, 6 cancelled after a part
 * fill, 7 part filled, 8 filled, 9 cancel pending, 10 amend pending, 13 held inactive by the host,
 * 41 inactive on this client only. 4, 5, 6 and 8 are final.
 */
public class OrderData implements OrderState, Cloneable {

	public static final int QUEUED_STATE = 1;
	public static final int SENT_STATE = 2;
	public static final int WORKING_STATE = 3;
	public static final int REJECTED_STATE = 4;
	public static final int CANCELLED_STATE = 5;
	public static final int BALANCE_CANCELLED_STATE = 6;
	public static final int PART_FILLED_STATE = 7;
	public static final int FILLED_STATE = 8;
	public static final int CANCEL_PENDING_STATE = 9;
	public static final int AMEND_PENDING_STATE = 10;
	public static final int REMOTE_INACTIVE_STATE = 13;
	public static final int LOCAL_INACTIVE_STATE = 41;

	/** Bundle of the state descriptions, keys "orderState." + code. */
	private static final String BUNDLE_NAME = "com.peltalor.api.api_resources";
	/**
	 * Loaded once when the class initializes; null if the bundle is missing, and then descriptions
	 * fall back to the bare code.
	 */
	private static ResourceBundle bundle = loadBundle();

	protected int orderState;
	protected String patsId;
	protected String exchangeOrderId;
	protected String clientOrderId;
	protected String user;
	protected TraderAccount traderAccount;
	protected OrderType orderType;
	protected Price price;
	protected Price price2;
	protected int lots;
	protected int actualLots;
	protected int filledLots;
	protected int openClose;
	protected String reference;
	protected String bigReference;
	protected String reason;
	protected String timeInForce;
	protected long sequence;
	protected Date startTime;
	protected Date gtd;
	protected Date timeExchangeAck;
	protected Date timeExchangeReceived;
	protected Date timeHostReceived;
	protected int syomsPriority = OrderAmendment.PRIORITY_UNCHANGED;
	protected Date syomsTriggerTime;
	protected boolean triggered;
	/** Bit set of the fields that may be amended; all by default. */
	protected int amendableFields = -1;
	protected List<AlgoValue> algoValues;
	protected List<ExtraOrderField> extraOrderFields;
	protected IcebergAttributes icebergAttributes;
	protected String investmentDecision;
	protected BooleanFlag commodityDerInd;
	protected BooleanFlag ancillaryTrading;

	/**
	 * Leaves the state at 0, which is none of the listed codes, so isCompleted, isPending and
	 * isInactive all report false until a subclass sets it.
	 */
	protected OrderData() {
	}

	OrderData(int orderState) {
		this.orderState = orderState;
	}

	private static ResourceBundle loadBundle() {
		try {
			// Resolved for the default locale at the time of the call.
			return ResourceBundle.getBundle(BUNDLE_NAME);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Reads the state descriptions again, e.g. after the locale changed.
	 */
	public static synchronized void reloadBundle() {
		// Clears the cache for the caller's class loader before loading; otherwise getBundle would
		// return the cached bundle of the old locale.
		ResourceBundle.clearCache();
		bundle = loadBundle();
	}

	/**
	 * The description of a state code from the resource bundle, or the code itself when the bundle
	 * has none.
	 */
	public static synchronized String getStateDescription(int state) {
		// E.g. state 8 looks up the key orderState.8; with no bundle or no such key, the result is
		// the text 8.
		String key = "orderState." + state;
		if (bundle != null && bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		return String.valueOf(state);
	}

	public int getOrderState() {
		return orderState;
	}

	public String getPATSId() {
		return patsId;
	}

	public String getExchangeOrderId() {
		return exchangeOrderId;
	}

	public String getClientOrderId() {
		return clientOrderId;
	}

	public String getUser() {
		return user;
	}

	@Override
	public TraderAccount getTraderAccount() {
		return traderAccount;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public Price getPrice() {
		return price;
	}

	public Price getPrice2() {
		return price2;
	}

	public int getLots() {
		return lots;
	}

	/**
	 * The lots the order holds in the market now; differs from {@link #getLots()} while a change
	 * of lots is on its way.
	 */
	public int getActualLots() {
		return actualLots;
	}

	@Override
	public int getFilledLots() {
		return filledLots;
	}

	/**
	 * Lots still in the market: none once the order is final or inactive.
	 */
	@Override
	public int getWorkingLots() {
		// Checked first, so a final or inactive order reports zero even when filledLots is below
		// lots.
		if (isCompleted() || isInactive()) {
			return 0;
		}
		// Clamped at zero, so overfilled data never gives a negative count; e.g. lots 10 filled 3
		// gives 7, and filled 12 gives 0.
		return Math.max(0, lots - filledLots);
	}

	public int getOpenClose() {
		return openClose;
	}

	public String getReference() {
		return reference;
	}

	public String getBigReference() {
		return bigReference;
	}

	/**
	 * The host's text for the last state change (e.g. why the order was rejected).
	 */
	public String getReason() {
		return reason;
	}

	public String getTimeInForce() {
		return timeInForce;
	}

	public long getSequence() {
		return sequence;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getGTD() {
		return gtd;
	}

	public Date getTimeExchangeAck() {
		return timeExchangeAck;
	}

	public Date getTimeExchangeReceived() {
		return timeExchangeReceived;
	}

	public Date getTimeHostReceived() {
		return timeHostReceived;
	}

	public int getSyomsPriority() {
		return syomsPriority;
	}

	public Date getSyomsTriggerTime() {
		return syomsTriggerTime;
	}

	public List<AlgoValue> getAlgoValues() {
		return algoValues;
	}

	public List<ExtraOrderField> getExtraOrderFields() {
		return extraOrderFields;
	}

	public IcebergAttributes getIcebergAttributes() {
		return icebergAttributes;
	}

	public String getInvestmentDecision() {
		return investmentDecision;
	}

	public BooleanFlag getCommodityDerInd() {
		return commodityDerInd;
	}

	public BooleanFlag getAncillaryTrading() {
		return ancillaryTrading;
	}

	/**
	 * Rejected, cancelled (with or without a part fill) or filled.
	 */
	@Override
	public boolean isCompleted() {
		// Only the four final codes count; 6 counts as final even though part of the order filled.
		switch (orderState) {
		case REJECTED_STATE:
		case CANCELLED_STATE:
		case BALANCE_CANCELLED_STATE:
		case FILLED_STATE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Covers both cancel codes, so a part-filled order that was then cancelled also reports true.
	 */
	public boolean isCancelled() {
		return orderState == CANCELLED_STATE || orderState == BALANCE_CANCELLED_STATE;
	}

	/**
	 * A request on the order awaits the host's answer.
	 */
	public boolean isPending() {
		// Queued and sent count as pending alongside cancel pending and amend pending; working,
		// part-filled and inactive states do not.
		switch (orderState) {
		case QUEUED_STATE:
		case SENT_STATE:
		case CANCEL_PENDING_STATE:
		case AMEND_PENDING_STATE:
			return true;
		default:
			return false;
		}
	}

	public boolean isLocalInactive() {
		return orderState == LOCAL_INACTIVE_STATE;
	}

	public boolean isRemoteInactive() {
		return orderState == REMOTE_INACTIVE_STATE;
	}

	@Override
	public boolean isInactive() {
		return isLocalInactive() || isRemoteInactive();
	}

	/**
	 * A synthetic order whose trigger condition was met.
	 */
	@Override
	public boolean isTriggered() {
		return triggered;
	}

	public boolean canAmend() {
		// All three must hold: some field amendable (any set bit in amendableFields), not final,
		// and no request pending. E.g. a working order with the default -1 can be amended; one in
		// state 10 cannot.
		return amendableFields != 0 && !isCompleted() && !isPending();
	}

	public boolean canCancel() {
		// Unlike canAmend, other pending states do not block a cancel. Only a final order or one
		// already cancel pending is refused, so an order in state 10 can still be cancelled.
		return !isCompleted() && orderState != CANCEL_PENDING_STATE;
	}

	public boolean canActivate() {
		// Any inactive order, local or remote, may be activated.
		return isInactive();
	}

	/**
	 * A live order with no request pending can be made inactive; null asks for any kind.
	 */
	public boolean canDeactivate(DeactivationType type) {
		// Refused for final, inactive or pending orders; e.g. a working or part-filled order
		// qualifies, a queued one does not.
		return !isCompleted() && !isInactive() && !isPending();
	}

	@Override
	public Object clone() {
		try {
			// Shallow: the clone shares lists, dates, prices and accounts with the original, so
			// change those only by replacing them.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen because the class implements Cloneable; it is wrapped so callers need
			// not catch a checked exception.
			throw new IllegalStateException(e);
		}
	}
}
