/*
 * Represents one host-reported fill of a session order, built from a host fill message and the
 * order it belongs to. register listens on the shared fill handler: fills on this session's
 * connection are matched to orders by PATS id, fills of unknown orders are parked with the order
 * manager, and a fill id already known is not added again. Missing fields fall back to values from
 * the order or to timestamps.
 */
package com.peltalor.api.japi;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Fill;
import com.peltalor.api.FillType;
import com.peltalor.api.Order;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasSide;

import java.util.Date;

/**
 * A fill of one of the session's orders, as the host reports it: lots bought or sold at a price.
 */
public class JFill implements Fill {

	private final String id;
	private final JOrder order;
	private final Side side;
	private final int lots;
	private final Price price;
	private final FillType fillType;
	private final String userName;
	private final Date timestamp;
	private final Date timeHostReceived;

	public JFill(StasFill fill, JOrder order) {
		this.id = fill.getFillId();
		this.order = order;
		// Any side other than SELL, including null, is read as BUY.
		this.side = fill.getSide() == StasSide.SELL ? Side.SELL : Side.BUY;
		this.lots = fill.getLots();
		PriceFormat format = order.getTradable().getPriceFormatter();
		// The price is null when the host sent none or when the tradable has no price formatter.
		this.price = fill.getPrice() == null || format == null ? null : format.parse(fill.getPrice());
		this.fillType = fillTypeOf(fill.getFillType());
		// With no user name from the host, the fill takes the user of the order's current state.
		this.userName = fill.getUserName() != null ? fill.getUserName() : order.getStrategy().getUser();
		// With no fill date, the time this object is built stands in.
		this.timestamp = fill.getFillDate() != null ? fill.getFillDate() : new Date();
		// With no received date, the fill's timestamp is used, so the two can be equal.
		this.timeHostReceived = fill.getReceivedDate() != null ? fill.getReceivedDate() : timestamp;
	}

	/**
	 * "EXTERNAL" and "RETAINED" fills are of those types; any other is a normal fill.
	 */
	static FillType fillTypeOf(String text) {
		if (text != null) {
			for (FillType t : FillType.values()) {
				// The match ignores case, so "retained" gives RETAINED; null or an unmatched text
				// gives NORMAL.
				if (t.name().equalsIgnoreCase(text)) {
					return t;
				}
			}
		}
		return FillType.NORMAL;
	}

	/**
	 * Takes the host's fills of the session's orders on the session's connection to the order
	 * manager; a fill of an order not known yet waits for the end of the download.
	 */
	public static void register(final JSession session) {
		StasFill.MESSAGE_HANDLER.addListener(new StasMessageListener<StasFill>() {
			@Override
			public void newObject(StasFill fill, StasConnection connection) {
				// This filter is needed because the fill handler is shared by all sessions.
				if (connection != session.getStasConnection()) {
					return;
				}
				JOrderManager manager = session.getOrderManager();
				// The order is looked up by the PATS id the fill names.
				JOrder order = manager.getOrder(fill.getOrderPatsId());
				if (order == null) {
					// the order may come later in the download
					manager.addPendingFill(fill);
				} else if (manager.getFill(fill.getFillId()) == null) {
					manager.addFill(new JFill(fill, order));
				}
			}
		});
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Order getOrder() {
		return order;
	}

	@Override
	public Tradable getTradable() {
		return order.getTradable();
	}

	@Override
	public TraderAccount getTraderAccount() {
		return order.getStrategy().getTraderAccount();
	}

	@Override
	public Side getBuySell() {
		return side;
	}

	@Override
	public int getLots() {
		return lots;
	}

	@Override
	public int getBoughtLots() {
		// The lots are split by side, so for any one fill either the bought or the sold count is
		// 0.
		return side == Side.BUY ? lots : 0;
	}

	@Override
	public int getSoldLots() {
		return side == Side.SELL ? lots : 0;
	}

	@Override
	public Price getPrice() {
		return price;
	}

	@Override
	public FillType getFillType() {
		return fillType;
	}

	@Override
	public String getUserName() {
		return userName;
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
		// The trade date is the fill timestamp.
		return timestamp;
	}

	@Override
	public ExpiryStatus getExpiryStatus() {
		return ExpiryStatus.VALID;
	}

	@Override
	public String toString() {
		return "Fill " + id + " " + side + " " + lots + " @ " + price;
	}
}
