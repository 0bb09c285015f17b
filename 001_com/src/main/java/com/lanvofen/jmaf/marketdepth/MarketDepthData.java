/*
 * Holds one bid or ask depth entry: price, size, market maker id, order id, order count text,
 * exchange and time, with cached text for size and price. The full constructor keeps the raw time,
 * derives a display-only localTime through applyOffset, and formats the price with a default
 * FormatDefinition. Every time and date string is built from localTime, never from time.
 * getFieldValue maps a MarketDepthFields constant to display text, and compareOrder ranks entries
 * so that in an ascending sort the best price on each side comes first.
 */
package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.Calendar;

public class MarketDepthData
{
	private static final LanguageManager languageManager = LanguageManager.getInstance();

	private String mmid;

	private DateTime time;

	private DateTime localTime;

	private String orderId;

	private int size;

	/**
	 * Text form of size, refreshed only by the constructor and setSize.
	 */
	private String sizeString;

	private double price;

	/**
	 * Text form of price, rebuilt only by formatPrice.
	 */
	private String priceString;

	private boolean bid;

	/**
	 * Starts true; when false, compareOrder stops comparing prices and ranks the entry by its side
	 * alone.
	 */
	private boolean open;

	private String numOfOrders;

	private String exchangeId;

	/**
	 * Both formats are static and shared by every instance: timeFormat gives month/day dates and
	 * the time part of getDateTimeString, while dateTimeFormat adds the year to the date part.
	 */
	private static DateTimeFormat timeFormat = new DateTimeFormat("MM/DD", "HH:MM:SS");

	private static DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM:SS");

	public MarketDepthData(String mmid, DateTime time, boolean bid, int size, double price, String exchangeId)
	{
		// The shorter constructors pass timeMode 0 and no offset, so their localTime is shifted by
		// the JVM default zone and DST offsets.
		this(mmid, "", "", time, bid, size, price, exchangeId, 0, null);
	}

	public MarketDepthData(String mmid, long orderId, DateTime time, boolean bid, int size, double price, String exchangeId)
	{
		// The numeric order id is stored as its decimal string, so compareOrder compares it as
		// text.
		this(mmid, "" + orderId, "", time, bid, size, price, exchangeId, 0, null);
	}

	public MarketDepthData(String mmid, String orderId, String numOfOrders, DateTime time, boolean bid, int size, double price, String exchangeId)
	{
		this(mmid, orderId, numOfOrders, time, bid, size, price, exchangeId, 0, null);
	}

	public MarketDepthData(String mmid, String orderId, String numOfOrders, DateTime time, boolean bid, int size, double price,
	                       String exchangeId, int timeMode, TimeZoneOffset tzOffset)
	{
		this.size = size;
		this.sizeString = Integer.toString(size);
		this.time = time;
		// This assignment is replaced at once by applyOffset, which builds its own copy of the
		// time or sets null.
		this.localTime = time;
		this.price = price;
		this.mmid = mmid;
		this.bid = bid;
		this.open = true;
		this.orderId = orderId;
		this.numOfOrders = numOfOrders;
		this.exchangeId = exchangeId;
		applyOffset(timeMode, tzOffset);
		formatPrice(null);
	}

	/**
	 * Builds a new DateTime so the shifted value never alters the shared time object. Mode 0 adds
	 * the default zone and DST offsets read from a new Calendar at call time. Mode 1 adds the
	 * given offset: -300 minutes becomes -300 * 60 * 1000 = -18,000,000 ms. Any other mode, or
	 * mode 1 with a null offset, leaves the copy unshifted. setTime does not call this, so after
	 * setTime localTime keeps its old value until applyOffset runs again.
	 */
	public final void applyOffset(int timeMode, TimeZoneOffset tzOffset)
	{
		if (time == null)
			localTime = null;
		else
		{
			localTime = new DateTime(time.getTotalMilliseconds());
			if (timeMode == 0)
				localTime.setTo(localTime.getTotalMilliseconds() + Calendar.getInstance().get(Calendar.ZONE_OFFSET)
					+ Calendar.getInstance().get(Calendar.DST_OFFSET));
			else if ((timeMode == 1) && (tzOffset != null))
				localTime.setTo(localTime.getTotalMilliseconds() + tzOffset.getOffsetFromUTCInMinutes() * 60 * 1000);
		}
	}

	/**
	 * A null format falls back to FormatDefinition(2, 1, 1), the same default the constructor
	 * uses.
	 */
	public final void formatPrice(FormatDefinition format)
	{
		if (format == null)
			format = new FormatDefinition(2, 1, 1);
		priceString = format.format(price);
	}

	public String getMMID()
	{
		return mmid;
	}

	public void setMMID(String mmid)
	{
		this.mmid = mmid;
	}

	public int getSize()
	{
		return size;
	}

	public String getSizeString()
	{
		return sizeString;
	}

	/**
	 * Updates sizeString together with size so getSizeString and getFieldValue stay in step.
	 */
	public void setSize(int size)
	{
		this.size = size;
		sizeString = Integer.toString(size);
	}

	public String getOrderId()
	{
		return orderId;
	}

	public DateTime getTime()
	{
		return time;
	}

	public void setTime(DateTime time)
	{
		this.time = time;
	}

	public String getTimeString()
	{
		if (localTime != null)
			return timeFormat.formatTime(localTime);
		else
			return "";
	}

	public String getDateString()
	{
		if (localTime != null)
			return timeFormat.formatDate(localTime);
		else
			return "";
	}

	public String getDateTimeString()
	{
		// Combines the dateTimeFormat date, which has a year, with the timeFormat time.
		if (localTime != null)
			return dateTimeFormat.formatDate(localTime) + " " + getTimeString();
		else
			return "";
	}

	public final String formatDate(DateTimeFormat format)
	{
		if (localTime != null)
			return format.formatDate(localTime);
		else
			return "";
	}

	public final String formatTime(DateTimeFormat format)
	{
		if (localTime != null)
			return format.formatTime(localTime);
		else
			return "";
	}

	public double getPrice()
	{
		return price;
	}

	public String getPriceString()
	{
		return priceString;
	}

	public boolean isBid()
	{
		return bid;
	}

	public String getNumOfOrders()
	{
		return numOfOrders;
	}

	public String getExchangeId()
	{
		return exchangeId;
	}

	public void setIsOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isOpen()
	{
		return open;
	}

	/**
	 * Fields are matched by identity against the MarketDepthFields constants. bidField and
	 * askField both return the price text. priceField, ordersField and any unknown field return
	 * null. The time and date cells use the caller's format, not the static ones.
	 */
	public String getFieldValue(MarketDepthField field, DateTimeFormat dateTimeFormat)
	{
		if (field == MarketDepthFields.mmidField)
			return mmid;
		else if ((field == MarketDepthFields.bidField) || (field == MarketDepthFields.askField))
			return priceString;
		else if (field == MarketDepthFields.sizeField)
			return sizeString;
		else if (field == MarketDepthFields.timeField)
			return formatTime(dateTimeFormat);
		else if (field == MarketDepthFields.dateField)
			return formatDate(dateTimeFormat);
		else if (field == MarketDepthFields.orderIdField)
			return orderId;
		else if (field == MarketDepthFields.exchangeIdField)
			return exchangeId;
		else if (field == MarketDepthFields.typeField)
			return languageManager.getText(isBid() ? "comp.mardep.bidletter" : "comp.mardep.askletter");
		else
			return null;
	}

	/**
	 * For open entries price decides first: for bids a higher price returns -1, so with bids 10.5
	 * and 10.0, comparing 10.0 to 10.5 returns 1 and 10.5 sorts first. For asks a lower price
	 * sorts first. At equal price, fullCompare puts the earlier time first (both times must be
	 * non-null), then the larger size comes first, then mmid decides, and with fullCompare orderId
	 * breaks the last tie.
	 */
	public final int compareOrder(MarketDepthData data, boolean fullCompare)
	{
		if (open)
		{
			if (this.price < data.getPrice())
			{
				if (this.bid)
					return 1;
				else
					return -1;
			}
			else if (this.price > data.getPrice())
			{
				if (this.bid)
					return -1;
				else
					return 1;
			}
			else
			{
				if (fullCompare)
				{
					if (this.time.millis < data.time.millis)
						return -1;
					else if (this.time.millis > data.time.millis)
						return 1;
				}

				if (this.size < data.getSize())
					return 1;
				else if (this.size > data.getSize())
					return -1;

				if (fullCompare)
				{
					int value;
					if ((value = this.mmid.compareTo(data.getMMID())) != 0)
						return value;
					else
						return this.orderId.compareTo(data.orderId);
				}
				else
					return this.mmid.compareTo(data.getMMID());
			}
		}
		else
		{
			// A closed entry ignores the other entry: bids always return -1 and asks always return
			// 1.
			if (this.bid)
				return -1;
			else
				return 1;
		}
	}

	public String toString()
	{
		return "MMID: " + mmid + "; " +
			"Date: " + getDateString() + "; " +
			"Time: " + getTimeString() + "; " +
			"Size: " + sizeString + "; " +
			"Price: " + priceString + "; " +
			"OrderId: " + orderId + "; " +
			"Bid: " + bid;
	}
}
