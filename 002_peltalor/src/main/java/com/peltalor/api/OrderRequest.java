/*
 * Holds two unrelated sets of state. One is the price-entry side: fixed keys plus the latest Point
 * per price index. The other is the MiFID II decision fields, which order requests copy from one
 * another. The point map is guarded by the object's lock. The MiFID II fields are plain
 * unsynchronized fields; they are set through the setters or through the populate overloads, and
 * the overloads all end in setPTATradeTicketMiFID2Data.
 */
package com.peltalor.api;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import com.peltalor.util.BooleanFlag;

/**
 * A request sent to a host: the base of the order requests (which carry the MiFID II decision
 * data), and the entry by which a price feed delivers the price points of one subscription.
 * <p>
 * As a price entry, a request is known to the feed by its keys (key 0 is
 * "exchange/commodity/contract date") and holds the latest point per price index (see
 * {@link Tradable} for the indexes).
 */
public class OrderRequest {

	/**
	 * One price point: the price text, its volume and when it was set.
	 */
	public static final class Point {
		private final String price;
		private final int volume;
		private final Date time;

		/**
		 * The constructor is package-private, so only code in this package builds points; other
		 * code reads them through getPoint.
		 */
		Point(String price, int volume, Date time) {
			this.price = price;
			this.volume = volume;
			this.time = time;
		}

		public String getPrice() {
			return price;
		}

		public int getVolume() {
			return volume;
		}

		public Date getTime() {
			return time;
		}
	}

	private final String[] keys;
	/**
	 * Holds one Point per price index. setPoint replaces the point and close empties the map, and
	 * every access holds the object's lock.
	 */
	private final Map<Integer, Point> points = new TreeMap<Integer, Point>();

	private String investmentDecision;
	private BooleanFlag commodityDerInd;
	private BooleanFlag ancillaryTrading;

	public OrderRequest() {
		// An entry with no keys: getKey returns null for every index.
		this(new String[0]);
	}

	/**
	 * A price entry known to the feed by the given keys.
	 */
	public OrderRequest(String... keys) {
		// The array is cloned, so later changes to the caller's array do not alter the keys. A
		// null array makes clone throw NullPointerException.
		this.keys = keys.clone();
	}

	/**
	 * The key with the given number, or null if the entry has fewer keys.
	 */
	public String getKey(int index) {
		// Example: with keys {"a","b"}, getKey(1) is "b", while getKey(2) and getKey(-1) return
		// null rather than throwing.
		return (index >= 0 && index < keys.length) ? keys[index] : null;
	}

	/**
	 * Stores the latest price point at a price index.
	 */
	public synchronized void setPoint(String price, int volume, int index, Date time) {
		// The Point is built new from the arguments, so a later point at the same index replaces
		// the earlier one whole instead of merging price or volume.
		points.put(Integer.valueOf(index), new Point(price, volume, time));
	}

	/**
	 * The latest point at the price index, or null if none was set since the entry was opened.
	 */
	public synchronized Point getPoint(int index) {
		return points.get(Integer.valueOf(index));
	}

	/**
	 * The feed stopped delivering: the points are dropped until new ones arrive.
	 */
	public synchronized void close() {
		// Only the points are dropped. Keys and MiFID II fields stay, and setPoint works again
		// afterwards.
		points.clear();
	}

	public String getInvestmentDecision() {
		return investmentDecision;
	}

	public void setInvestmentDecision(String investmentDecision) {
		this.investmentDecision = investmentDecision;
	}

	public BooleanFlag getCommodityDerInd() {
		return commodityDerInd;
	}

	public void setCommodityDerInd(BooleanFlag commodityDerInd) {
		this.commodityDerInd = commodityDerInd;
	}

	public BooleanFlag getAncillaryTrading() {
		return ancillaryTrading;
	}

	public void setAncillaryTrading(BooleanFlag ancillaryTrading) {
		this.ancillaryTrading = ancillaryTrading;
	}

	/**
	 * The decision data entered on a trade ticket.
	 */
	public void setPTATradeTicketMiFID2Data(String investmentDecision, BooleanFlag commodityDerInd,
			BooleanFlag ancillaryTrading) {
		// The other setters and all the populateMiFID2Data overloads end here. The flags are
		// stored as given, null included, and the same objects are shared with the source rather
		// than copied.
		this.investmentDecision = investmentDecision;
		this.commodityDerInd = commodityDerInd;
		this.ancillaryTrading = ancillaryTrading;
	}

	/**
	 * Takes the MiFID II data of another request (e.g. the second leg of an OCO takes the first's).
	 */
	public void populateMiFID2Data(OrderRequest other) {
		// Reads the other request's getters, so a null argument makes this throw
		// NullPointerException.
		setPTATradeTicketMiFID2Data(other.getInvestmentDecision(), other.getCommodityDerInd(),
				other.getAncillaryTrading());
	}

	/**
	 * Takes the MiFID II data of the order as it stands.
	 */
	public void populateMiFID2Data(OrderData data) {
		setPTATradeTicketMiFID2Data(data.getInvestmentDecision(), data.getCommodityDerInd(),
				data.getAncillaryTrading());
	}

	/**
	 * Takes the MiFID II data of the action that caused this request.
	 */
	public void populateMiFID2Data(OrderActionReason reason) {
		setPTATradeTicketMiFID2Data(reason.getInvestmentDecision(), reason.getCommodityDerInd(),
				reason.getAncillaryTrading());
	}
}
