/*
 * Holds one trade for a symbol with its formatting helpers, and can store itself as a fixed
 * 47-byte record in a ByteBuffer and be rebuilt from one. Exchange codes and broker ids are
 * written as short codes interned in static process-wide tables, so a buffer can only be decoded
 * while those tables hold the same entries. Date, qualifier text and broker names are computed on
 * first use and cached. Missing size and volume are Integer.MIN_VALUE, and missing net change is
 * NaN. For these, getValue, formatValue, formatVolume and formatNetChange return NaN or null.
 */
package com.lanvofen.jmaf.waterfall;

import com.lanvofen.jmaf.mapping.MappingProvider;
import com.lanvofen.jmaf.mapping.MappingSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.SymbolInfoRecord;
import com.lanvofen.livecharts.utils.BrokerUtils;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TradeTick
{
    /**
     * Loaded on demand by loadQualifierMappings. Keys are a qualifier code, either alone or
     * followed by a colon and the symbol's exchange.
     */
    private static Map qualifierMappings = null;

    private static DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM:SS");
    private static DecimalFormat volumeFormat = new DecimalFormat("#,##0");

    /**
     * Maps an exchange code to its short code, with the reverse list beside it. A short code is
     * the name's position in the list, so the two grow together under a lock on the map.
     */
    private static Map exchangeIndex = new HashMap();
    private static List exchangeNames = new ArrayList();

    /**
     * Same scheme for buyer and seller ids.
     */
    private static Map brokerIndex = new HashMap();
    private static List brokerNames = new ArrayList();

    private String symbol;
    private long timestamp;
    private double price;
    private int size; // may be Integer.MIN_VALUE to indicate nonexistence
    private String exchange; // exchange code
    private byte trend;

    private byte[] qualifierBytes;
    private String qualifiers; // cached from qualifierBytes

    private DateTime dateTime;
    private SymbolInfoRecord symbolInfo;

    private int volume; // may be Integer.MIN_VALUE to indicate nonexistence
    private double netChange; // may be NaN to indicate nonexistence
    private int sequenceNumber;
    private String buyerId; // may be null to indicate nonexistence
    private String sellerId; // may be null to indicate nonexistence
    private String buyerName; // lazily generated from buyerId
    private String sellerName; // lazily generated from sellerId

    public TradeTick(SymbolInfoRecord rec, long _timestamp, double _price, int _size, String exchange,
                     byte _trend, int _volume, double _netChange, int _sequenceNumber,
                     String _buyerId, String _sellerId, byte[] _qualifierBytes)
    {
        symbolInfo = rec;
        symbol = rec.getSymbol();
        timestamp = _timestamp;
        price = _price;
        size = _size;
        this.exchange = exchange;
        trend = _trend;
        volume = _volume;
        netChange = _netChange;
        sequenceNumber = _sequenceNumber;
        buyerId = _buyerId;
        sellerId = _sellerId;
        qualifierBytes = _qualifierBytes;
    }

    /**
     * Reads record number index from a buffer filled by write; for example, index 3 starts at byte
     * 141. The lock on buf stops another thread from moving the shared position between the seek
     * and the reads.
     */
    public TradeTick(SymbolInfoRecord rec, ByteBuffer buf, int index)
    {
        symbolInfo = rec;
        symbol = rec.getSymbol();
        synchronized (buf)
        {
            short code;

            buf.position(index * 47);
            timestamp = buf.getLong();
            price = buf.getDouble();
            size = buf.getInt();
            // A negative short stands for a null exchange, matching the -1 that internCode writes
            // for null.
            if ((code = buf.getShort()) < 0)
                exchange = null;
            else
                exchange = (String)exchangeNames.get(code);
            trend = buf.get();
            volume = buf.getInt();
            netChange = buf.getDouble();
            sequenceNumber = buf.getInt();
            buyerId = brokerName(buf.getShort());
            sellerId = brokerName(buf.getShort());
            qualifierBytes = new byte[4];
            buf.get(qualifierBytes);
        }
    }

    /**
     * Appends one 47-byte record at the buffer's current position, in the same field order the
     * buffer constructor reads. qualifierBytes must hold exactly four bytes for the record to keep
     * that size.
     */
    public final void write(ByteBuffer buffer)
    {
        buffer.putLong(timestamp);                 // bytes 0-7
        buffer.putDouble(price);                    // bytes 8-15
        buffer.putInt(size);                        // bytes 16-19
        buffer.putShort(getExchangeMapping());      // bytes 20-21
        buffer.put(trend);                          // byte 22
        buffer.putInt(volume);                      // bytes 23-26
        buffer.putDouble(netChange);                // bytes 27-34
        buffer.putInt(sequenceNumber);           //bytes 35-38
        buffer.putShort(brokerCode(buyerId));       //bytes 39-40
        buffer.putShort(brokerCode(sellerId));      //bytes 41-42
        buffer.put(qualifierBytes);             // bytes 43-46
    }

    public final String getSymbol()
    { return symbol; }

    public final long getTimestamp()
    { return timestamp; }

    public final int getSize()
    { return size; }

    public final String getExchange()
    { return exchange; }

    public final byte getTrend()
    { return trend; }

    public final DateTime getDateTime()
    {
        // The exchange-local time is converted once and cached. getTime and getDate share this
        // cache, and clearDateTime drops it so the next call converts again.
        if (dateTime == null)
        {
            dateTime = symbolInfo.toExchangeTime(timestamp);
        }
        return dateTime;
    }

    public final String getTime()
    {
        if (dateTime == null)
        {
            dateTime = symbolInfo.toExchangeTime(timestamp);
        }
        return dateTimeFormat.formatTime(dateTime);
    }

    public final String getDate()
    {
        if (dateTime == null)
        {
            dateTime = symbolInfo.toExchangeTime(timestamp);
        }
        return dateTimeFormat.formatDate(dateTime);
    }

    public final void clearDateTime()
    { dateTime = null; }

    public final String formatPrice(boolean grouped)
    { return symbolInfo.formatPrice(price, grouped); }

    public final double getPrice()
    { return price; }

    public final String formatValue(boolean grouped, boolean abbreviated)
    {
        if (size == Integer.MIN_VALUE)
            return null;
        // Trade value is price times size, for example 12.5 × 200 = 2500.0.
        double value = price * size;
        return symbolInfo.formatPrice(value, abbreviated);
    }

    public final double getValue()
    {
        if (size == Integer.MIN_VALUE)
            return Double.NaN;
        else
            return price * size;
    }

    private short brokerCode(String brokerId)
    { return internCode(brokerIndex, brokerNames, brokerId); }


    private short getExchangeMapping()
    {
        return internCode(exchangeIndex, exchangeNames, exchange);
    }

    /**
     * Maps a code read from a record back to its id; negative codes mean no broker.
     */
    private static String brokerName(short code)
    {
        if (code < 0)
            return null;
        else
            return (String)brokerNames.get(code);
    }

    /**
     * Returns the existing short code for a name, or appends the name and returns its new code.
     * For example, with empty tables 'A' gets 0, 'B' gets 1, and 'A' again gets 0. Null yields -1
     * without touching the tables.
     */
    private static short internCode(Map index, List names, String code)
    {
        if (code == null)
        {
            return -1;
        }
        else
        {
            synchronized (index)
            {
                if (index.containsKey(code))
                    return (Short)index.get(code);
                else
                {
                    short newIndex = (short)names.size();
                    index.put(code, new Short(newIndex));
                    names.add(code);
                    return newIndex;
                }
            }
        }
    }

    public final int getSequenceNumber()
    { return sequenceNumber; }

    public final String getBuyerId()
    { return buyerId; }

    public final String getBuyerName()
    {
        // Looked up through BrokerUtils and cached; if the lookup returns null, the next call
        // looks up again.
        if (buyerName == null)
            buyerName = BrokerUtils.getMappedValue(buyerId);
        return buyerName;
    }

    public final String getSellerId()
    { return sellerId; }

    public final String getSellerName()
    {
        if (sellerName == null)
            sellerName = BrokerUtils.getMappedValue(sellerId);
        return sellerName;
    }

    public final int getVolume()
    { return volume; }

    public final String formatVolume(boolean grouped)
    {
        if (volume == Integer.MIN_VALUE)
            return null;
        if (grouped)
            return volumeFormat.format(volume);
        else
            return FormatDefinition.formatAbbreviated(volume);
    }

    public final double getNetChange()
    { return netChange; }

    /**
     * Prefixes '+' only for positive changes. Zero and negative changes are formatted as they are,
     * and NaN gives null.
     */
    public final String formatNetChange(boolean grouped)
    { return Double.isNaN(netChange) ? null : (netChange > 0 ? "+" : "") + symbolInfo.formatPrice(netChange, grouped); }

    public final String getSymbolExchange()
    { return symbolInfo.getExchange(); }

    public final String getQualifiers()
    {
        // The joined text is cached after the first successful build.
        if (qualifiers != null)
            return qualifiers;

        if (qualifierMappings == null)
        {
            // Returns an empty string without caching it when no mappings are available, so a
            // later call tries loading again.
            if (!loadQualifierMappings())
                return "";
        }

        StringBuilder buf = new StringBuilder();
        if (qualifierBytes != null)
        {
            int w;
            Object qualifier;

            // Scans at most four bytes and stops at the first 0 or -2. Each byte is read as
            // unsigned, so -3 becomes 253. It is looked up first as '253:' plus the symbol's
            // exchange, then as plain '253', and codes with no mapping are skipped.
            for (int i = 0; i < 4; i++)
            {
                if (qualifierBytes[i] == 0 || qualifierBytes[i] == -2)
                    break;
                w = qualifierBytes[i];
                if (w < 0)
                    w += 256;
                if ((qualifier = qualifierMappings.get("" + w + ":" + symbolInfo.getExchange())) == null)
                    qualifier = qualifierMappings.get("" + w); //if qualifier for specific exchange not found use general
                if (qualifier != null)
                    buf.append(qualifier).append(", ");
            }
        }

        // Drops the trailing ', ' separator, so mappings 'A' and 'B' give 'A, B'.
        if (buf.length() > 0)
            buf.delete(buf.length() - 2, buf.length());
        qualifiers = buf.toString();
        return qualifiers;
    }

    /**
     * Static and synchronized, so only one thread loads at a time. The table comes from the
     * current session's MappingSession, and the method returns whether a table is now available.
     */
    private static synchronized boolean loadQualifierMappings()
    {
        if (qualifierMappings == null)
        {
            MappingSession ms = (MappingSession)LiveChartState.getInstance().getSession().getFacet(MappingSession.class);
            MappingProvider provider;
            provider = ms.getMappingProviderFor(1);
            qualifierMappings = provider.getMappingFor(0);
        }

        if (qualifierMappings != null)
            return true;
        else
            return false;
    }

    public final String getSymbolDescription()
    {
        return (String) symbolInfo.getRawValue(StandardActiveFields.description); 
    }

}
