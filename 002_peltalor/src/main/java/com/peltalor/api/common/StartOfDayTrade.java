/*
 * Immutable PositionAdjustment holding bought and sold lots at one price for a tradable and trader
 * account, with no order attached. The longer constructor validates its arguments and fills
 * missing dates. The trade date defaults to today at midnight in the default time zone, and the
 * timestamp defaults to the trade date. Accessors return the stored values, with getOrder giving
 * null and getExpiryStatus giving VALID.
 */
package com.peltalor.api.common;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Order;
import com.peltalor.api.PositionAdjustment;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.util.ObservableModel;
import com.peltalor.util.Preconditions;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class StartOfDayTrade extends ObservableModel
		implements
			PositionAdjustment {

	private final Tradable tradable;

	private final TraderAccount traderAccount;

	private final int boughtLots;

	private final int soldLots;

	private final Price price;

	private final Date timestamp;

	private final Date tradeDate;

	private final Timestamp timeHostReceived;

	public StartOfDayTrade(Tradable tradable,
			TraderAccount traderAccount,
			int boughtLots,
			int soldLots,
			Price price,
			Date timestamp,
			Date tradeDate) {
		this(tradable, traderAccount, boughtLots, soldLots, price, timestamp, tradeDate, null);
	}

	public StartOfDayTrade(Tradable tradable,
			TraderAccount traderAccount,
			int boughtLots,
			int soldLots,
			Price price,
			Date timestamp,
			Date tradeDate,
			Timestamp timeHostReceived) {
		// Tradable and account are required; price and timeHostReceived may be null.
		Preconditions.checkNotNull(tradable, "tradable is null");
		Preconditions.checkNotNull(traderAccount, "account is null");
		this.tradable = tradable;
		this.traderAccount = traderAccount;
		this.boughtLots = boughtLots;
		this.soldLots = soldLots;
		this.price = price;
		// The timestamp falls back to the trade date already resolved here, so the order of these
		// two lines matters.
		this.tradeDate = tradeDate != null ? tradeDate : defaultStartOfDay();
		this.timestamp = timestamp != null ? timestamp : this.tradeDate;
		this.timeHostReceived = timeHostReceived;
	}

	@Override
	public String getId() {
		// Built only from display names, so two adjustments for the same account and tradable
		// share an id, which TradeComparator uses as its last tie-break.
		return "OP, " + traderAccount.getFullDisplayName() + "," + tradable.getFullDisplayName();
	}

	@Override
	public Order getOrder() {
		return null;
	}

	@Override
	public int getBoughtLots() {
		return boughtLots;
	}

	@Override
	public int getSoldLots() {
		return soldLots;
	}

	@Override
	public Price getPrice() {
		return price;
	}

	@Override
	public Date getTimestamp() {
		return timestamp;
	}

	@Override
	public Date getTimeHostReceived() {
		return timeHostReceived;
	}

	@Override
	public Date getTradeDate() {
		return tradeDate;
	}

	@Override
	public Tradable getTradable() {
		return tradable;
	}

	@Override
	public TraderAccount getTraderAccount() {
		return traderAccount;
	}

	@Override
	public ExpiryStatus getExpiryStatus() {
		return ExpiryStatus.VALID;
	}

	@Override
	public String toString() {
		return String.format("SOD for %s on %s - %s/%s @ %s", tradable, traderAccount, getBoughtLots(),
				getSoldLots(), getPrice());
	}

	/**
	 * Clears hours, minutes and seconds on the current time; the milliseconds field keeps its
	 * current value.
	 */
	private Date defaultStartOfDay() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTime();
	}

}
