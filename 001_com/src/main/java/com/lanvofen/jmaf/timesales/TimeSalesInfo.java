package com.lanvofen.jmaf.timesales;

import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.util.DateTime;

/******************************************************************************
 * Bid Time &amp; Sales:                                          bid, ask, type
 * Normal/Dividend/Extended/Unknown Trade:          price, size, time, type, conditions, sequence #
 * Bid/Ask Quote:                                   bid price/size, ask price/size, time, type
 * Fair &amp; Advance/Decline/Neutral/Subpoenaed/Crossing Message:     time, type
 ******************************************************************************/
public interface TimeSalesInfo {

    long getTimestamp();

    /**
     * SortedTimeSales gives ticks with id 2 a sizes key of 0.
     */
    byte getTypeId();

    String getLongType();
    String getShortType();

    int getSize();

    String getFormattedDateTime(boolean concise);
    String getFormattedPrice(boolean concise);
    String getFormattedSize(boolean concise);

    String getExchange();

    /**
     * Value sorting and the block-trade filter multiply this by getSize.
     */
    double getPrice();

    DateTime getDateTime();

    /**
     * SortedTimeSales sorts zero and negative values as 0.
     */
    int getSequenceNumber();

    String getQualifiers();

    String getBuyerID();
    String getSellerID();

    String getBuyerName();
    String getSellerName();
    
    boolean isFlagSet(int flag);
    
    boolean isDeleted();

    void adjustTimeZone(int ticker, TimeZoneOffset tzOffset);

    /**
     * May be null. SortedTimeSales then sorts a missing bid or ask as price 0, size 0 and exchange
     * "".
     */
    TimeSalesInfo getBid();
    TimeSalesInfo getAsk();

    byte getRangeType();

    void setRangeType(byte rangeType);

    byte getTrend();
    void setTrend(byte trend);

    /**
     * @return true if this is extended hours data, false otherwise.
     */
    boolean isExtHours();
}
