/*
 * Represents one Time & Sales row: a bid (typeId 0), ask (1), trade (2) or combined bid/ask (3),
 * built from BarData, from a bid/ask pair, or by read from a stream. Display values are derived
 * lazily and cached: getDateTime shifts the timestamp by the zone chosen by timeMode,
 * getQualifiers turns the leading raw bytes and flag bits into text through a shared static broker
 * map, and the buyer and seller getters resolve IDs and names through BrokerUtils. adjustTimeZone
 * and the ID setters clear the matching caches; write and read carry only the core market fields.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.mapping.MappingProvider;
import com.lanvofen.jmaf.mapping.MappingSession;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoProvider;
import com.lanvofen.jmaf.timesales.TimeSalesInfo;
import com.lanvofen.jmaf.timesales.TimeSalesUtil;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.BrokerUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * Object representing Time&Sales record in Market Center.
 *
 */
public final class TimeSalesData implements TimeSalesInfo
{
    private static final LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Indexed by typeId; a typeId outside 0 to 3 makes getLongType and getShortType throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[]  typeLongNames  = {"BID","ASK","TRADE","" };
    private static final String[]  typeShortNames = {"B"  ,"A"  ,"T"    ,"" };

    private static final DecimalFormat countFormat;

    static
    {
        new DateTimeFormat("MM/DD/YY", "HH:MM:SS");
        // Groups thousands, e.g. 12345 prints as "12,345"; used for sizes in getFormattedDateTime.
        countFormat = new DecimalFormat("#,##0");
    }

    private byte trend = 0;
    private byte rangeType = -10;

    private long timestamp;
    private int size;
    private double price;
    private int sequenceNumber;
    private byte typeId;
    private int flags;
    private int timeMode;
    /**
     * Integer.MIN_VALUE marks that no offset is known; getDateTime then skips this fallback.
     */
    private int gmtOffsetMinutes = Integer.MIN_VALUE;

    /**
     * getQualifiers and isExtHours scan its first four bytes; read always fills six.
     */
    private byte[] rawData;

    private SymbolInfoProvider symbolInfo;

    private String symbol;
    private String exchange;

    /**
     * Null until getDateTime computes it.
     */
    private DateTime dateTime;  // holds adjusted time

    private TimeSalesInfo bid;
    private TimeSalesInfo ask;

    private FormatDefinition format;
    private String qualifiers;

    private String buyerId;
    private String sellerId;
    private String buyerName;
    private String sellerName;


    public TimeSalesData()
    {
    }

    /**
     * Copies the market fields from barData and ends in adjustTimeZone, which clears the dateTime
     * just taken from sessionDate so getDateTime recomputes it under timeMode. A volume of
     * Integer.MIN_VALUE is stored as size 0.
     */
    public TimeSalesData(String symbol, BarData barData, int timeMode, TimeZoneOffset tzOffset, FormatDefinition format, SymbolInfoProvider symbolInfo)
    {
        this.size = barData.intVolume != Integer.MIN_VALUE ? barData.intVolume : 0;
        this.timestamp = barData.sessionDate.millis;
        this.dateTime = barData.sessionDate;
        this.price =  barData.lastPrice;
        this.exchange = barData.exchange;
        this.typeId = barData.type;
        this.sequenceNumber = barData.sequenceNumber;
        this.flags = barData.sourceId;
        this.rawData = barData.qualifiers;

        this.symbol = symbol;
        this.format = format;
        this.symbolInfo = symbolInfo;
        adjustTimeZone(timeMode, tzOffset);
    }

    /**
     * At least one of bid and ask must be non-null and a TimeSalesData, or the cast or the field
     * reads throw. Price, size, exchange and rawData stay at their defaults; the qualifier text
     * comes from the two sides.
     */
    public TimeSalesData(TimeSalesInfo bid, TimeSalesInfo ask)
    {
        // time data is taken from bid, or from ask if there is no bid
        TimeSalesData it = (TimeSalesData) (bid != null ? bid : ask);
        this.timestamp = it.timestamp;
        this.dateTime = it.dateTime;
        this.sequenceNumber = it.sequenceNumber;
        this.flags = it.flags;

        this.typeId = (byte) 3;

        this.symbol = it.symbol;
        this.timeMode = it.timeMode;
        this.gmtOffsetMinutes = it.gmtOffsetMinutes;
        this.symbolInfo = it.symbolInfo;

        this.bid = bid;
        this.ask = ask;
    }

    /**
     * A null tzOffset keeps the previous gmtOffsetMinutes; nulling dateTime makes the next
     * getDateTime apply the new mode.
     */
    public void adjustTimeZone(int timeMode, TimeZoneOffset tzOffset)
    {
        if (tzOffset != null)
        {
            this.gmtOffsetMinutes = tzOffset.getOffsetFromUTCInMinutes();
        }
        this.timeMode = timeMode;
        this.dateTime = null;   // it will be got lazily
    }

    public void setSymbolInfo(SymbolInfoProvider symbolInfo)
    {
        this.symbolInfo = symbolInfo;
    }

    public void setFormat(FormatDefinition format)
    {
        this.format = format;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public byte getTypeId()
    {
        return typeId;
    }

    public String getLongType()
    {
        return typeLongNames[typeId];
    }

    public String getShortType()
    {
        return typeShortNames[typeId];
    }

    public int getSize()
    {
        return size;
    }

    /**
     * Creates and keeps a two-decimal FormatDefinition when none was set; getFormattedSize shares
     * it.
     */
    public String getFormattedPrice(boolean formatVeryLargeOrSmallNumbers)
    {
        if (format == null)
        {
            format = new FormatDefinition(2, 1, 1);
        }

        return format.formatValue(price, true, formatVeryLargeOrSmallNumbers);
    }

    public String getFormattedSize(boolean formatVeryLargeOrSmallNumbers)
    {
        if (format == null)
        {
            format = new FormatDefinition(2, 1, 1);
        }

        // The size column shows traded value, e.g. price 10.5 times size 200 gives 2100.0,
        // abbreviated unless the flag asks for the set format.
        double sizeMoney = price * size;
        if (formatVeryLargeOrSmallNumbers)
        {
            // just format with the set format regardless of the number
            return format.formatValue(sizeMoney, true, formatVeryLargeOrSmallNumbers);
        }

        return FormatDefinition.formatAbbreviated(sizeMoney);
    }

    /**
     * Formats the trade size, not a date: with the flag 12345 becomes "12,345", otherwise the
     * abbreviated form; a size of 0 or less gives "".
     */
    public String getFormattedDateTime(boolean formatVeryLargeOrSmallNumbers)
    {
       if (size > 0)
       {
            if (formatVeryLargeOrSmallNumbers)
            {
                return countFormat.format(size);
            }

            return FormatDefinition.formatAbbreviated(size);
       }

       return "";
    }

    public String getExchange()
    {
        return exchange;
    }

    public double getPrice()
    {
        return price;
    }

    /**
     * Computed once and cached until adjustTimeZone. Mode 0 adds TimeSalesUtil's zone offset in
     * milliseconds; mode 1 adds the symbol's GMT offset plus getSessionIndexAt, taken as minutes,
     * or the stored gmtOffsetMinutes when there is no symbolInfo, e.g. -300 subtracts 18,000,000
     * ms. Other modes, and mode 1 with neither source, keep the raw timestamp.
     */
    public DateTime getDateTime()
    {
        if (dateTime == null)
        {
            dateTime = new DateTime(timestamp);
            if (timeMode == 0)
            {
                dateTime.setTo(timestamp + TimeSalesUtil.getZoneOffset(dateTime));
            }
            else if (timeMode == 1) // symbol local time
            {
                if (symbolInfo != null)
                {
                    dateTime.setTo(timestamp + (symbolInfo.getGMTOffset()+ symbolInfo.getSessionIndexAt(dateTime)) * 60 * 1000);
                }
                else if (gmtOffsetMinutes != Integer.MIN_VALUE)
                {
                    dateTime.setTo(timestamp + gmtOffsetMinutes * 60 * 1000);
                }
            }
        }
        return dateTime;
    }

    public TimeSalesInfo getBid()
    {
        return bid;
    }

    public TimeSalesInfo getAsk()
    {
        return ask;
    }

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    public byte getRangeType()
    {
        return rangeType;
    }

    public byte getTrend()
    {
        return trend;
    }

    public void setTrend(byte trend)
    {
        this.trend = trend;
    }

    public void setRangeType(byte rangeType)
    {
        this.rangeType = rangeType;
    }

    /**
     * The result is cached in qualifiers, an empty string included, so later calls return it
     * unchanged.
     */
    public String getQualifiers()
    {
        if (qualifiers != null)
        {
            return qualifiers;
        }

        // A combined row joins the bid and ask texts, with a space only when both are non-empty.
        // The join is cached only once the static broker map exists, so text built before the map
        // loaded is rebuilt on the next call.
        if (typeId == 3)
        {
            StringBuilder b = new StringBuilder();
            if (bid != null)
            {
                b.append(bid.getQualifiers());
            }
            if (ask != null)
            {
                String qualifiers = ask.getQualifiers();
                if (b.length() > 0 && qualifiers.length() > 0)
                {
                    b.append(" ");
                }
                b.append(qualifiers);
            }
            String qualifiers =  b.toString();
            if (brokerNameMap != null)
            {
                this.qualifiers = qualifiers;
            }
            return qualifiers;
        }

        // If the map cannot be loaded, "" is returned without caching, so a later call tries
        // again.
        if (brokerNameMap == null && !ensureBrokerMap())
        {
            return "";
        }

        StringBuilder b = new StringBuilder();
        if (rawData != null)
        {
            // Reads at most four bytes and stops at 0 or -2. Negative bytes get 256 added to form
            // keys from 0 to 255; a "value:symbol" key is tried before the plain value, and values
            // with no name are skipped.
            for (int i = 0; i < 4; ++i)
            {
                if (rawData[i] == 0 || rawData[i] == -2)
                {
                    break;
                }
                int value = rawData[i];
                if (value < 0)
                {
                    value += 256;
                }

                Object ss = brokerNameMap.get("" + value + ":" + symbol);
                if (ss == null)
                {
                    ss = brokerNameMap.get("" + value);
                }
                if (ss != null)
                {
                    b.append(ss).append(", ");
                }
            }
        }

        // Each set bit appends its localized text; every entry, name or flag, ends in ", ".
        appendFlag(b, 4,     "comp.timesales.flags.correct");
        appendFlag(b, 65536, "comp.timesales.flags.delete");
        appendFlag(b, 16384, "comp.timesales.flags.insert");
        appendFlag(b, 32,    "comp.timesales.flags.manual");
        appendFlag(b, 64,    "comp.timesales.flags.notfount");
        appendFlag(b, 256,   "comp.timesales.flags.bidunpriced");
        appendFlag(b, 512,   "comp.timesales.flags.askunpriced");

        // Drops the trailing ", " left by the last entry.
        if (b.length() > 0)
        {
            b.delete(b.length() - 2, b.length());
        }
        qualifiers = b.toString();
        // Non-empty text on a bid or ask is wrapped, e.g. "B(...)" for typeId 0; trades keep the
        // bare text.
        if (qualifiers.length() > 0)
        {
            if (typeId == 0)
            {
                qualifiers = "B(" + qualifiers + ")";
            }
            else if (typeId == 1)
            {
                qualifiers = "A(" + qualifiers + ")";
            }
        }
        return qualifiers;
    }

    /**
     * Scans the same first four bytes as getQualifiers, stopping at 0 or -2, and reports whether
     * -74 comes before that; rawData must be non-null.
     */
    public boolean isExtHours()
    {
        for (int i = 0; i < 4; ++i)
        {
            if (rawData[i] == 0 || rawData[i] == -2)
            {
                break;
            }
            if (rawData[i] == -74)
            {
                return true;
            }
        }
        return false;
    }

    private void appendFlag(StringBuilder b, int flag, String key)
    {
        if (isFlagSet(flag))
        {
            b.append(languageManager.getText(key)).append(", ");
        }
    }

    private static Map brokerNameMap = null;

    /**
     * Loads the map at most once under the class lock; if the mapping returns null the field stays
     * null and the next call tries again.
     */
    private static synchronized boolean ensureBrokerMap()
    {
        if (brokerNameMap == null)
        {
            MappingSession service = (MappingSession) LiveChartState.getInstance().getSession().getFacet(MappingSession.class);
            MappingProvider mapping = service.getMappingProviderFor(1);
            brokerNameMap = mapping.getMappingFor(0);
        }
        return brokerNameMap != null;
    }

    /**
     * The field order must match read. Symbol, format, timeMode, offsets and the bid/ask pair are
     * not written, so a read instance lacks them until set.
     */
    public void write(DataOutput out) throws IOException
    {
        out.writeLong(timestamp);
        out.writeDouble(price);
        out.writeInt(size);
        IOHelpers.writeString(out, exchange);
        out.writeByte(typeId);
        out.writeInt(sequenceNumber);
        out.writeInt(flags);
        out.write(rawData);
    }

    public void read(DataInput in) throws IOException
    {
        timestamp = in.readLong();
        price = in.readDouble();
        size = in.readInt();
        exchange = IOHelpers.readString(in);
        typeId = in.readByte();
        sequenceNumber = in.readInt();
        flags = in.readInt();
        // Always reads exactly six bytes, while write emits rawData at whatever length it has, so
        // a round trip needs a six-byte rawData.
        rawData = new byte[6];
        in.readFully(rawData);
    }

    /**
     * Returns true if specified flag is set on this record, false otherwise.
     *
     * @param flagValue flag (bitmask) to check
     * @return true if flag is set, false otherwise
     */
    public boolean isFlagSet(int flagValue)
    {
        // For example, flags 36 (4 plus 32) gives true for 4 and 32 and false for 64.
        return (flags & flagValue) != 0;
    }

    public boolean isDeleted()
    {
        // 0x10000 equals 65536, the bit getQualifiers reports with the delete text.
        return (flags & 0x10000) != 0;
    }

    public String getBuyerID() 
    {
        // Computed from rawData by BrokerUtils on first need and kept once non-null; setBuyerID
        // replaces it.
        if (buyerId == null)
        {
            buyerId = BrokerUtils.getBrokerIdFromFirstPair(rawData);
        }
        return buyerId;
    }

    public void setBuyerID(String id)
    {
        this.buyerId = id;
        // Clearing the cached name makes getBuyerName map the new ID.
        this.buyerName = null;
    }

    public String getSellerID() 
    {
        if (sellerId == null)
        {
            sellerId = BrokerUtils.getBrokerIdFromSecondPair(rawData);
        }
        return sellerId;
    }

    public void setSellerID(String id)
    {
        this.sellerId = id;
        this.sellerName = null;
    }

    public String getBuyerName() 
    {
        if (buyerName == null)
        {
            // Goes through getBuyerID, so the name follows the current ID.
            buyerName = BrokerUtils.getMappedValue(getBuyerID());
        }
        return buyerName;
    }

    public String getSellerName() 
    {
        if (sellerName == null)
        {
            sellerName = BrokerUtils.getMappedValue(getSellerID());
        }
        return sellerName;
    }

    /**
     * Only symbol changes; it forms part of the qualifier lookup key, but a qualifier text already
     * cached is not rebuilt.
     */
    public void setSymbolExchange(String symbol)
    {
        this.symbol = symbol;
    }
}
