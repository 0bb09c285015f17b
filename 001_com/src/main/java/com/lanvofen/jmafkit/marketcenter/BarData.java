/*
 * Holds one bar or tick of market data: open, high, low and close prices, bid, ask, volume and
 * flags, for a session date and start time. The eleven-argument constructor fills a full bar, and
 * the shorter ones chain into it with a default type and open interest. The single-price
 * constructors set all four prices from one value. merge builds a new bar from two, choosing open
 * and close by time and skipping NaN prices, and changes neither input.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.util.Debug;

/**
 *
 * Intraday bars data
 */

public final class BarData
{
    /**
     * Date of session in which bar was generated
     */
    public final DateTime sessionDate;

    /**
     * Open value of interval
     */
    public double open;

    /**
     * High value of interval
     */
    public double high;

    /**
     * Low value of interval
     */
    public double low;

    /**
     * Close value of interval
     */
    public double close;

    /**
     * Bid
     */
    public double bid;

    /**
     * Ask
     */
    public double ask;

    /**
     * Volume of interval
     */
    public double volume;

    /**
     * Open Interest
     */
    public final int openInterest;

    /**
     * Set to a new DateTime built from the constructor argument, so the bar does not share the
     * caller's instance.
     */
    public final DateTime startTime;

    /**
     * Starts as the same object as startTime, and only merge gives a bar a different end. That end
     * decides which close wins in later merges.
     */
    private DateTime endTime;

    public double lastPrice;
    /**
     * Set by a narrowing cast of the volume or size: 1234.9 becomes 1234, and values beyond the
     * int range saturate at Integer.MIN_VALUE or Integer.MAX_VALUE.
     */
    public int intVolume;

    public final String exchange;

    /**
     * Six zero bytes unless a constructor receives a non-null array, which replaces it whatever
     * its length.
     */
    public byte[] qualifiers = new byte[6];

    /**
     * Is 2 unless the eleven-argument or bid constructor is given another value.
     */
    public byte type;

    public boolean isPreOpen = false;
    public boolean isPostClose = false;
    public boolean isSettlement = false;
    public boolean isEstimated = false;
    public boolean isSpread = false;
    public boolean isCorrected = false;

    public int sequenceNumber;
    public int sourceId;


    /**
     * exchange is always empty here, lastPrice copies close and intVolume truncates volume; the
     * qualifiers array keeps its default.
     */
    public BarData( DateTime sessionDate, DateTime startTime, double open, double high, double low, double close, double bid, double ask, double volume, int openInterest, byte type )
    {
        this.sessionDate = sessionDate;
        this.startTime = new DateTime( startTime );
        this.endTime = this.startTime;
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.bid = bid;
        this.ask = ask;
        this.volume = volume;
        this.openInterest = openInterest;
        this.exchange = "";

        this.lastPrice = close;
        this.intVolume = (int) volume;
        this.type = type;
    }

    public BarData( DateTime sessionDate, DateTime startTime, double open, double high, double low, double close, double bid, double ask, double volume, int openInterest )
    {
        // Defaults the type to 2.
        this( sessionDate, startTime, open, high, low, close, bid, ask, volume, openInterest, (byte) 2 );
    }

    public BarData( DateTime sessionDate, DateTime startTime, double open, double high, double low, double close, double bid, double ask, double volume )
    {
        // Open interest is Integer.MIN_VALUE when not given; merge tests open interest with
        // Price.isUndefined.
        this( sessionDate, startTime, open, high, low, close, bid, ask, volume, Integer.MIN_VALUE );
    }

    public BarData( DateTime sessionDate, DateTime startTime, double price, double size )
    {
        // Takes a price and size with no exchange, sequence number 0, source id 1 and no
        // qualifiers.
        this( sessionDate, startTime, price, size, "", 0, 1, null );
    }

    /**
     * Builds a single-price bar: open, high, low, close and lastPrice all equal price, bid and ask
     * are NaN, and open interest is Integer.MIN_VALUE.
     */
    public BarData( DateTime sessionDate, DateTime startTime, double price, double size, String exchange, int sequenceNumber, int sourceId, byte[] qualifiers )
    {
        this.sessionDate = sessionDate;
        this.startTime = new DateTime( startTime );
        this.endTime = this.startTime;
        this.open = price;
        this.high = price;
        this.low = price;
        this.close = price;
        this.bid = Double.NaN;
        this.ask = Double.NaN;
        this.volume = size;
        this.openInterest = Integer.MIN_VALUE;
        this.exchange = exchange;

        this.lastPrice = price;
        this.intVolume = (int) size;
        this.type = 2;
        this.sequenceNumber = sequenceNumber;
        this.sourceId = sourceId;

        if ( qualifiers != null )
        {
            // A wrong length is only logged and the array is still stored, so readers cannot
            // assume six bytes.
            if ( qualifiers.length != 6 )
                Debug.logInfo( "Invalid qualifiers length (TRADE). SequenceNumber = " + sequenceNumber );
            this.qualifiers = qualifiers;
        }
    }

    /**
     * Open, high, low, close, lastPrice and bid all take the bid value, and intVolume takes
     * bidSize truncated to int.
     */
    public BarData( DateTime sessionDate, DateTime startTime, double bid, long bidSize, double ask, String exchange, byte type, int sequenceNumber, int sourceId, byte[] qualifiers )
    {
        this.sessionDate = sessionDate;
        this.startTime = new DateTime( startTime );
        this.endTime = this.startTime;
        this.open = bid;
        this.high = bid;
        this.low = bid;
        this.close = bid;
        this.bid = bid;
        this.ask = bid;
        this.volume = ask;
        this.openInterest = Integer.MIN_VALUE;
        this.exchange = exchange;

        this.lastPrice = bid;
        this.intVolume = (int) bidSize;
        this.type = type;
        this.sequenceNumber = sequenceNumber;
        this.sourceId = sourceId;

        if ( qualifiers != null )
        {
            if ( qualifiers.length != 6 )
                Debug.logInfo( "Invalid qualifiers length (BID/ASK). SequenceNumber = " + sequenceNumber );
            this.qualifiers = qualifiers;
        }
    }

    /**
     * Shows only the session date and the close, e.g. the session date followed by " : 101.5".
     */
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( this.sessionDate.toString() );
        sb.append( " : " );
        sb.append( this.close );
        return sb.toString();
    }

    /**
     * Merges this bar data with the supplied another bar.
     * If the <b>newerDataReplaceOlder</b> is true the volume of the other bar
     * is taken instead of the sum of both volumes.
     *
     * @param another                   adds with this bar data
     * @param newerDataReplaceOlder     if true takes the volume of another
     *                                  instead of adding it.
     *
     *
     * @return a reference to the result bar data of the merge, this instance is
     *         not changed.
     *
     */
    public final BarData merge( final BarData another, final boolean newerDataReplaceOlder )
    {
        // NaN on one side is replaced by the other side before max or min, so NaN against 10 gives
        // 10. The result is NaN only when both sides are NaN.
        final double newHigh = Math.max( Double.isNaN( this.high ) ? another.high : this.high,
                                         Double.isNaN( another.high ) ? this.high : another.high );
        final double newLow = Math.min( Double.isNaN( this.low ) ? another.low : this.low,
                                         Double.isNaN( another.low ) ? this.low : another.low );
        // Example: volumes 300 and 200 merge to 500, or to 200 when newerDataReplaceOlder is true.
        final double newVolume = newerDataReplaceOlder ? another.volume : this.volume + another.volume;
        // Keeps this bar's open interest unless Price.isUndefined reports it, and then takes
        // another's.
        final int newOpenInter = Price.isUndefined( this.openInterest ) ? another.openInterest : this.openInterest;

        DateTime newOpenTime;
        double newOpen;
        // The earlier start supplies the open, and on equal start times this bar wins. A NaN open
        // falls back to the other bar's open.
        if ( another.startTime.millis >= this.startTime.millis )
        {
            newOpenTime = this.startTime;
            newOpen = Double.isNaN( this.open ) ? another.open : this.open;
        }
        else
        {
            newOpenTime = another.startTime;
            newOpen = Double.isNaN( another.open ) ? this.open : another.open;
        }

        DateTime newCloseTime;
        double newClose;
        // The later end supplies the close, and on equal end times another wins. A merge with a
        // tick of the same time therefore takes that tick's close.
        if ( another.endTime.millis < this.endTime.millis )
        {
            newCloseTime = this.endTime;
            newClose = Double.isNaN( this.close ) ? another.close : this.close;
        }
        else
        {
            newCloseTime = another.endTime;
            newClose = Double.isNaN( another.close ) ? this.close : another.close;
        }

        // Bid and ask come from this bar. The ten-argument constructor sets type 2, an empty
        // exchange and sequence number 0, so those fields are not carried over from either input.
        BarData newBar = new BarData( this.sessionDate, newOpenTime, newOpen, newHigh, newLow,
                                      newClose, this.bid, this.ask, newVolume, newOpenInter );
        // Set after construction because the constructor makes endTime equal the start.
        newBar.endTime = new DateTime( newCloseTime );
        // Each flag is true if either input had it.
        newBar.isPreOpen = this.isPreOpen || another.isPreOpen;
        newBar.isPostClose = this.isPostClose || another.isPostClose;
        newBar.isSettlement = this.isSettlement || another.isSettlement;
        newBar.isEstimated = this.isEstimated || another.isEstimated;
        newBar.isSpread = this.isSpread || another.isSpread;
        newBar.isCorrected = this.isCorrected || another.isCorrected;

        return newBar;
    }
}
