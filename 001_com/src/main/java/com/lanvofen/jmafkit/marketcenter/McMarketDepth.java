/*
 * Keeps a live bid and ask book for one symbol and request id carried over an McSession. It
 * subscribes by sending a request packet and receives depth messages through the session's
 * communication callbacks. Each side is held twice: in a sorted FastVector and in a Hashtable
 * whose key depends on type, the Canadian flag and the per-message price-key bit. Every message is
 * applied as a remove, add, change or close according to its flag bits, and listeners hear about
 * each entry or get onReset. A SymbolRecord supplies the format definition and time zone offset
 * used to format entries, and a change in either re-formats the whole book. One instance is shared
 * by reference counting: clone increments the count and dispose unsubscribes when it reaches zero.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.marketdepth.MarketDepthData;
import com.lanvofen.jmaf.marketdepth.MarketDepthListener;
import com.lanvofen.jmaf.marketdepth.MarketDepthProvider;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.PackagedException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class McMarketDepth extends CommunicationEventsAdapter
        implements FormatDefinitionUpdateListener, TimeZoneOffsetListener, MarketDepthProvider
{
    private static final Logger logger = Logger.getLogger(McMarketDepth.class);
    private McSession session;
    private String symbol;
    /**
     * Paired with symbol to match incoming session messages, and written after the symbol in both
     * the request and done packets.
     */
    private byte id;
    /**
     * Type 0 selects MMID-plus-price keys; the constructor also derives the canadian flag from it.
     */
    private int type;
    private int view;
    private int grouping;
    /**
     * When set, non-"CDN" entries are keyed by MMID and order id, and sorting always passes
     * cdn=true to compareOrder.
     */
    private boolean canadian = false;
    private SymbolRecord symbolRecord;
    private TimeZoneOffset timeZoneOffset;
    private LiveFormatDef liveFormatDef;
    /**
     * Iterated directly on each notification, so a listener must not add or remove listeners from
     * inside a callback, or LinkedList's iterator throws ConcurrentModificationException.
     */
    private Collection listeners;
    /**
     * Starts at 1 for the creator; each clone adds one and each dispose removes one.
     */
    private int refCount = 1;
    private FastVector statusListeners = new FastVector();
    /**
     * Set to 1 while downloading, 0 after any matching depth message, 2 after an error for this
     * symbol and id, and 3 on disconnect.
     */
    private int status = 0;
    private SimpleStatusDescription statusDescription = new SimpleStatusDescription("OK");
    private int timeDisplayType;
    /**
     * Every stored entry is meant to sit both in its side's sorted list and in the matching key
     * table, so add, change and remove update the two together.
     */
    private FastVector bids = new FastVector();
    private FastVector asks = new FastVector();
    private Hashtable bidsByKey = new Hashtable();
    private Hashtable asksByKey = new Hashtable();
    /**
     * Shared scratch buffer for building keys; indexEntry, findEntry and unindexEntry each reset
     * its length before appending.
     */
    private StringBuffer keyBuilder = new StringBuffer();
    /**
     * Recomputed from bit 0x10 on every matching message, so keys for non-type-0,
     * non-Canadian-order entries follow the latest message's flag.
     */
    private boolean keyByPrice = false;

    public McMarketDepth(McSession session, String symbol, byte id, int type, int view, int grouping)
    {
        this.session = session;
        this.type = type;
        this.canadian = MarketDepthCode.isCanadianMarketDepth(this.type);
        this.view = view;
        this.grouping = grouping;
        this.id = id;
        // Runs before the request so the packet carries the symbol and liveFormatDef exists when
        // the first entries are formatted.
        setSymbol(symbol);

        listeners = new LinkedList();

        // Registered before any request so the snapshot reply reaches onMarketDepth; if not yet
        // connected, onConnected sends the request later.
        this.session.addCommunicationListener(this);

        if (this.session.isConnected())
            requestSnapshot();
        else
            setState(1, "Downloading");
    }

    /**
     * Duplicate listeners are ignored; a newly added listener gets onReset only when the book
     * already holds entries, signalling it to read the current state through getEntries.
     */
    public final void addListener(MarketDepthListener l)
    {
        if (!listeners.contains(l))
        {
            listeners.add(l);

            if (bids.size() > 0 || asks.size() > 0)
                l.onReset();
        }
    }

    public final void removeListener(MarketDepthListener l)
    {
        listeners.remove(l);
    }

    /**
     * Returns this same instance rather than a copy; every clone must be matched by one dispose.
     */
    @Override
    public Object clone()
    {
        if (Debug.enabled)
            Debug.assertTrue(refCount > 0);
        refCount++;
        return this;
    }

    /**
     * When the count reaches zero, stops the symbol record, sends the done packet, deregisters
     * from the session and drops the format and offset listeners; a debug build asserts that no
     * depth listeners remain.
     */
    public void dispose()
    {
        if (Debug.enabled)
            Debug.assertTrue(refCount > 0);

        // symbolRecord.stop(), the subscription and session registration end only when the count
        // reaches zero.
        refCount--;

        if (refCount == 0 && symbolRecord != null)
            symbolRecord.stop();

        if (refCount == 0)
        {
            if (Debug.enabled)
                Debug.assertTrue(listeners.isEmpty());

            sendUnsubscribe();

            session.removeMarketDepth(symbol, id);
            session.removeCommunicationListener(this);
            detachListeners();
        }
    }

    /**
     * Symbols compare case-insensitively, so the same symbol in another case does nothing;
     * switching symbols sends the done packet for the old one before the new SymbolRecord is
     * built, and neither branch requests a snapshot.
     */
    private void setSymbol(String symbol)
    {
        if (symbol == null && this.symbol != null)
        {
            sendUnsubscribe();
            detachListeners();
            notifyReset();

            if (symbolRecord != null)
            {
                symbolRecord.stop();
                symbolRecord = null;
            }
        }
        else if (symbol != null && !symbol.equalsIgnoreCase(this.symbol))
        {
            if (this.symbol != null)
            {
                sendUnsubscribe();
                detachListeners();
            }

            // supplies the live format definitions and time zone offset, and reports trades to the listeners
            symbolRecord = new SymbolRecord(symbol)
            {
                @Override
                public final void onFieldsChanged(final ActiveRecord ar, final ActiveField fields[])
                {
                    // Example: status6 = 0 and status1 = 2 makes hasTrade true with bid false, so
                    // the trade is read from last; status1 = 3 gives no trade.
                    int status1 = ar.readIntField(StandardActiveFields.status1);
                    int status6 = ar.readIntField(StandardActiveFields.status6);
                    boolean bid = (status6 & 2) != 0;
                    boolean ask = ((status6 & 8) != 0)
                                  || ((status6 & 1) != 0);

                    boolean hasTrade = bid || ask;

                    if (!hasTrade)
                        hasTrade = (status1 & 2) != 0 && (status1 & 1) == 0;

                    if (hasTrade)
                    {
                        // Values come from the record's current active record rather than ar; if
                        // it is null, listeners still get time null, trade NaN and size -1
                        // together with the formatted strings.
                        ActiveRecord activeRecord = symbolRecord.getActiveRecord();
                        DateTime time = null;
                        double trade = Double.NaN;
                        int size = -1;

                        if (activeRecord != null)
                        {
                            time = (DateTime) activeRecord.readField(StandardActiveFields.time);
                            trade = activeRecord.readDoubleField(bid ? StandardActiveFields.extHours :
                                        StandardActiveFields.last);
                            size = activeRecord.readIntField(StandardActiveFields.tradeSize);
                        }

                        String timeStr = symbolRecord.getFormattedValue(StandardActiveFields.time);
                        // The same bid flag that picked extHours for the raw trade also picks it
                        // for the formatted string, so both describe the same field.
                        String tradeStr = symbolRecord.getFormattedValue(bid ? StandardActiveFields.extHours :
                            StandardActiveFields.last);
                        String sizeStr = symbolRecord.getFormattedValue(StandardActiveFields.tradeSize);

                        for (Iterator i = listeners.iterator(); i.hasNext();)
                        {
                            MarketDepthListener l = (MarketDepthListener) i.next();
                            l.onTrade(time, trade, size, timeStr, tradeStr, sizeStr);
                        }
                    }
                }
            };
            symbolRecord.start();
            // The format definition and time zone offset are taken from the record after start,
            // and this object listens on both so their changes re-format the book.
            liveFormatDef = symbolRecord.getLiveFormatDef();
            liveFormatDef.addFormatDefinitionUpdateListener(this);
            timeZoneOffset = symbolRecord.getTimeZoneOffset();
            timeZoneOffset.addTimeZoneOffsetListener(this);
            // Assigned last so that the earlier sendUnsubscribe still carried the old symbol.
            this.symbol = symbol;
        }
    }

    public String getSymbol()
    {
        return symbol;
    }

    public int getType()
    {
        return type;
    }

    public int getID()
    {
        return id;
    }

    /**
     * Synchronized with the entry mutators, so a count never reflects a half-applied update.
     */
    public final synchronized int getCount(final boolean bid)
    {
        return (bid ? bids : asks).size();
    }

    /**
     * An out-of-range index returns null rather than throwing.
     */
    public final synchronized MarketDepthData getEntry(final int index, final boolean bid)
    {
        FastVector entries = bid ? bids : asks;
        return (index < 0 || index >= entries.size()) ? null : (MarketDepthData) entries.get(index);
    }

    /**
     * The array is new, but its elements are the stored objects, which refreshEntries may
     * re-format later.
     */
    public final synchronized MarketDepthData[] getEntries(final boolean bid)
    {
        FastVector entries = bid ? bids : asks;
        MarketDepthData[] entriesCopy = new MarketDepthData[entries.size()];
        entries.copyTo(entriesCopy);
        return entriesCopy;
    }

    /**
     * Only a different value triggers re-formatting and onReset.
     */
    public void setTimeDisplayType(final int timeDisplayType)
    {
        if (this.timeDisplayType != timeDisplayType)
        {
            this.timeDisplayType = timeDisplayType;
            refreshEntries();
        }
    }

    /**
     * Called even when the state does not change, so listeners can receive equal previous and new
     * values; an exception from one listener is logged and the rest are still notified.
     */
    private void setState(int state, String description)
    {
        int prevStatus = status;
        status = state;
        statusDescription = new SimpleStatusDescription(description);

        for (int i = 0; i < statusListeners.size(); i++)
        {
            try
            {
                ((StatusListener) statusListeners.get(i)).onStatusChanged(this, prevStatus, status);
            }
            catch (Exception e)
            {
                logger.error("", e);
            }
        }
    }

    /**
     * Re-formats price and time of every entry on both sides with the current definition and
     * offset, then sends onReset while still holding the lock.
     */
    private synchronized void refreshEntries()
    {
        for (int i = 0; i < bids.size(); i++)
        {
            MarketDepthData entry = (MarketDepthData) bids.elementAt(i);
            entry.formatPrice(liveFormatDef.getFormatDefinition());
            entry.applyOffset(timeDisplayType, timeZoneOffset);
        }

        for (int i = 0; i < asks.size(); i++)
        {
            MarketDepthData entry = (MarketDepthData) asks.elementAt(i);
            entry.formatPrice(liveFormatDef.getFormatDefinition());
            entry.applyOffset(timeDisplayType, timeZoneOffset);
        }

        notifyReset();
    }

    public TimeZoneOffset getTimeZoneOffset()
    {
        return timeZoneOffset;
    }

    public LiveFormatDef getLiveFormatDef()
    {
        return liveFormatDef;
    }

    private void detachListeners()
    {
        // Null checks cover the case where no symbol has ever been set.
        if (liveFormatDef != null)
            liveFormatDef.removeFormatDefinitionUpdateListener(this);
        if (timeZoneOffset != null)
            timeZoneOffset.removeTimeZoneOffsetListener(this);
    }

    /**
     * Clears both sides and both key tables so the reply rebuilds the book from empty; listeners
     * are not reset here, only the status is set to 1.
     */
    private synchronized void requestSnapshot()
    {
        bids.clear();
        asks.clear();
        bidsByKey.clear();
        asksByKey.clear();

        setState(1, "Downloading");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);

        try
        {
            // market depth request packet
            os.writeByte(72);
            IOHelpers.writeString(os, symbol);
            os.writeByte(id);
            os.flush();
        }
        catch (Exception e)
        {
            // Any write failure is rethrown wrapped in PackagedException, and no packet is sent.
            throw new PackagedException(e);
        }

        session.sendPacket(baos.toByteArray());
    }

    private void sendUnsubscribe()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);

        try
        {
            // market depth done packet
            os.writeByte(73);
            // Same layout as the request packet: a leading byte, the symbol, then the id byte.
            IOHelpers.writeString(os, symbol);
            os.writeByte(id);
            os.flush();
        }
        catch (Exception e)
        {
            throw new PackagedException(e);
        }

        session.sendPacket(baos.toByteArray());
    }

    private void notifyReset()
    {
        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            MarketDepthListener l = (MarketDepthListener) i.next();
            l.onReset();
        }
    }

    /**
     * When the notification carries another LiveFormatDef object, the held one is disposed and
     * replaced by a clone, which this instance then owns; the book is re-formatted either way.
     */
    public final void onFormatDefinitionUpdated(LiveFormatDef liveFormatDef)
    {
        if (this.liveFormatDef != liveFormatDef)
        {
            this.liveFormatDef.dispose();
            this.liveFormatDef = (LiveFormatDef) liveFormatDef.clone();
        }

        refreshEntries();
    }

    /**
     * Same ownership rule as the format definition: a different offset object replaces the held
     * one with a clone before the book is re-formatted.
     */
    public void onTimeZoneOffsetChanged(TimeZoneOffset timeZoneOffset)
    {
        if (this.timeZoneOffset != timeZoneOffset)
        {
            this.timeZoneOffset.dispose();
            this.timeZoneOffset = (TimeZoneOffset) timeZoneOffset.clone();
        }

        refreshEntries();
    }

    @Override
    public void onConnected()
    {
        // Each (re)connect clears the book and requests a fresh snapshot.
        requestSnapshot();
    }

    @Override
    public void onDisconnected()
    {
        // Entries are kept, so listeners still see the last book while disconnected.
        setState(3, "OK");
    }

    @Override
    public void onMarketDepth(String symbol, byte id, MarketDepthData md, byte update)
    {
        // Symbol matching here is case-sensitive, while the error and reset callbacks compare
        // ignoring case; each matching message first sets status 0.
        if (symbol.equals(this.symbol) && id == this.id)
        {
            setState(0, "OK");

            // price grouping: entries are keyed by price under a single "CDN" marker
            if (grouping == 201)
            {
                update |= 0x10;
                md.setMMID("CDN");
            }

            // Read after the grouping override, so grouping 201 always keys non-Canadian-order
            // entries by price.
            keyByPrice = (update & 0x10) != 0;

            // A zero price together with a zero size removes the entry whatever the flags;
            // otherwise bits are tested in the order 1, 2, 4, 8, so update 0x06 is handled as an
            // add.
            if (md.getPrice() == 0 && md.getSize() == 0)
                removeEntry(md);
            else if ((update & 1) != 0)
                removeEntry(md);
            else if ((update & 2) != 0)
                addEntry(md);
            else if ((update & 4) != 0)
                changeEntry(md);
            else if ((update & 8) != 0)
            {
                // For bit 8 the stored entry is marked not open and keeps its place; without a
                // stored entry the message is added instead, and listeners get onUpdated with the
                // incoming object.
                MarketDepthData entry = findEntry(md.isBid() ? bidsByKey : asksByKey,
                    md.getMMID(), md.getPrice(), md.getOrderId());
                if (entry != null)
                    entry.setIsOpen(false);
                else
                    this.addEntry(md);

                for (Iterator i = listeners.iterator(); i.hasNext();)
                {
                    MarketDepthListener l = (MarketDepthListener) i.next();
                    l.onUpdated(md);
                }
            }
            else
                notifyReset();
        }
    }

    @Override
    public void onMarketDepthError(String symbol, byte id, String reason)
    {
        if (symbol.equalsIgnoreCase(this.symbol) && this.id == id)
        {
            // The reason becomes the status description; the book is left untouched.
            setState(2, reason);
        }
    }

    @Override
    public void onMarketDepthReset(String symbol, byte id)
    {
        // Clears both sides and key tables and sends onReset, but leaves the status unchanged.
        if (symbol.equalsIgnoreCase(this.symbol) && this.id == id)
        {
            bids.clear();
            asks.clear();
            bidsByKey.clear();
            asksByKey.clear();
            notifyReset();
        }
    }

    /**
     * The entry is formatted before lookup; a new entry with zero size or zero price is dropped
     * with no notification, while an existing key has its old object replaced by md and listeners
     * hear onAdded.
     */
    private synchronized void addEntry(MarketDepthData md)
    {
        FastVector entries = md.isBid() ? bids : asks;
        Hashtable entriesByKey = md.isBid() ? bidsByKey : asksByKey;
        md.formatPrice(liveFormatDef.getFormatDefinition());
        md.applyOffset(timeDisplayType, timeZoneOffset);

        MarketDepthData existingEntry = findEntry(entriesByKey, md.getMMID(), md.getPrice(), md.getOrderId());

        if (existingEntry == null)
        {
            //bad size, so nothing
            if (md.getSize()==0 || md.getPrice()==0.0d) {
            	
            } else {
            	insertSorted(entries, md);
                indexEntry(entriesByKey, md);

                for (Iterator i = listeners.iterator(); i.hasNext();)
                {
                    MarketDepthListener l = (MarketDepthListener) i.next();
                    l.onAdded(md);
                }
            	
            }
            
        }
        else
        {
            // Finds the old object by identity; if it is not found, the miss is only logged and
            // the index and list are still rebuilt with md.
            int index = binarySearch(entries, existingEntry, 0, entries.size());

            if (index != -1)
                entries.removeAt(index);
            else
            {
            	logger.info( "Unable to find: " + existingEntry.toString());  
            	logger.info("To Match: " + md.getMMID() + ", " + md.getSize() + ", " + md.getPrice());
            }

            unindexEntry(entriesByKey, md.getMMID(), md.getPrice(), md.getOrderId());
            insertSorted(entries, md);
            indexEntry(entriesByKey, md);

            for (Iterator i = listeners.iterator(); i.hasNext();)
            {
                MarketDepthListener l = (MarketDepthListener) i.next();
                l.onAdded(md);
            }
        }
    }

    /**
     * Replaces the stored object with md in its sorted place; an unknown key falls back to
     * addEntry, so listeners get onAdded from there and then onChanged here.
     */
    private synchronized void changeEntry(MarketDepthData md)
    {
        Hashtable entriesByKey = md.isBid() ? bidsByKey : asksByKey;
        MarketDepthData existingEntry = findEntry(entriesByKey, md.getMMID(), md.getPrice(), md.getOrderId());

        if (existingEntry != null)
        {
            FastVector entries = md.isBid() ? bids : asks;

            md.formatPrice(liveFormatDef.getFormatDefinition());
            md.applyOffset(timeDisplayType, timeZoneOffset);

            int index = binarySearch(entries, existingEntry, 0, entries.size());

            if (index != -1)
                entries.removeAt(index);
            else
            {
            	logger.info( "Unable to find: " + existingEntry.toString());  
            	logger.info( "To Match: " + md.getMMID() + ", " + md.getSize() + ", " + md.getPrice());
            }

	        // Example: size 0 at price 12.5 keeps the entry listed but closed; a nonzero size and
	        // price reopen it.
	        md.setIsOpen(md.getSize()==0 || md.getPrice()==0.0d ? false : true);
            unindexEntry(entriesByKey, md.getMMID(), md.getPrice(), md.getOrderId());

            insertSorted(entries, md);
            indexEntry(entriesByKey, md);

        }
        else
        {
        	logger.debug( "Assert error in market depth update: " + md.getMMID() + ", " + md.getPrice());

            addEntry(md);
        }

        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            MarketDepthListener l = (MarketDepthListener) i.next();
            l.onChanged(md);
        }
    }

    /**
     * The key is removed before the list search, and a list miss returns without onRemoved;
     * listeners receive the incoming md, not the stored object.
     */
    private synchronized void removeEntry(MarketDepthData md)
    {
        Hashtable entriesByKey = md.isBid() ? bidsByKey : asksByKey;
        MarketDepthData existingEntry = findEntry(entriesByKey, md.getMMID(), md.getPrice(), md.getOrderId());

        if (existingEntry != null)
        {
            FastVector entries = md.isBid() ? bids : asks;

            unindexEntry(entriesByKey, md.getMMID(), md.getPrice(), md.getOrderId());

            int index = binarySearch(entries, existingEntry, 0, entries.size());

            if (index != -1)
                entries.removeAt(index);
            else
            {
            	logger.info( "Unable to find: " + existingEntry.toString());
            	logger.info( "To Match: " + md.getMMID() + ", " + md.getSize() + ", " + md.getPrice() + ", " + md.getOrderId());
                return;
            }

            for (Iterator i = listeners.iterator(); i.hasNext();)
            {
                MarketDepthListener l = (MarketDepthListener) i.next();
                l.onRemoved(md);
            }
        }
        else
        {
        	logger.debug( "Assert error in market depth delete: " + md.getMMID() + ", " + md.getPrice() + ", " + md.getOrderId());
        }
    }

    // key: MMID + price for type 0, MMID|orderId for Canadian non-"CDN" entries, otherwise price or MMID
    private void indexEntry(Hashtable entriesByKey, MarketDepthData md)
    {
        // Example: MMID "MM1" at price 10.5 gives key "MM1" followed by the text of the double; a
        // Canadian order "42" from "MM1" gives "MM1|42".
        if (type == 0)
        {
            keyBuilder.setLength(0);

            keyBuilder.append(md.getMMID()).append(md.getPrice());
            entriesByKey.put(keyBuilder.toString(), md);
        }
        else
        {
            if (canadian && !"CDN".equals(md.getMMID()))
            {
                keyBuilder.setLength(0);
                keyBuilder.append(md.getMMID()).append("|").append(md.getOrderId());
                entriesByKey.put(keyBuilder.toString(), md);
            }
            else
            {
                entriesByKey.put(keyByPrice ? String.valueOf(md.getPrice()) : md.getMMID(), md);
            }
        }
    }

    /**
     * Must build exactly the same key as indexEntry, so an entry indexed under MMID cannot be
     * found once keyByPrice has flipped to price.
     */
    private MarketDepthData findEntry(Hashtable entriesByKey, String mmid, double price, String orderId)
    {
        if (type == 0)
        {
            keyBuilder.setLength(0);

            keyBuilder.append(mmid).append(price);
            return (MarketDepthData) entriesByKey.get(keyBuilder.toString());
        }
        else
        {
            if (canadian && !"CDN".equals(mmid))
            {
                keyBuilder.setLength(0);
                keyBuilder.append(mmid).append("|").append(orderId);
                return (MarketDepthData) entriesByKey.get(keyBuilder.toString());
            }
            else
            {
                return (MarketDepthData) entriesByKey.get(keyByPrice ? String.valueOf(price) : mmid);
            }
        }
    }

    /**
     * Key rules must stay identical to indexEntry and findEntry, or a removed entry would remain
     * in the table.
     */
    private void unindexEntry(Hashtable entriesByKey, String mmid, double price, String orderId)
    {
        if (type == 0)
        {
            keyBuilder.setLength(0);

            keyBuilder.append(mmid).append(price);
            entriesByKey.remove(keyBuilder.toString());
        }
        else
        {
            if (canadian && !"CDN".equals(mmid))
            {
                keyBuilder.setLength(0);
                keyBuilder.append(mmid).append("|").append(orderId);
                entriesByKey.remove(keyBuilder.toString());
            }
            else
            {
                entriesByKey.remove(keyByPrice ? String.valueOf(price) : mmid);
            }
        }
    }

    /**
     * Returns the index of this exact instance, compared by identity, halving the range with
     * compareOrder, or -1 if md is not in entries; the list must be sorted with the same cdn
     * flag used when it was inserted.
     */
    private int binarySearch(FastVector entries, MarketDepthData md, int first, int last)
    {
        // The same rule as insertSorted, so the search order matches the order used at insertion.
        boolean cdn = canadian || "CDN".equals(md.getMMID());
        while (first < last)
        {
            // Lower-bound bisection: the loop ends at the first index whose entry is not ordered
            // before md; for example first 0 and last 5 probe index 2 first.
            int i = (first + last) / 2;
            MarketDepthData candidate = (MarketDepthData) entries.elementAt(i);
            if (md.compareOrder(candidate, cdn) > 0)
                first = i + 1;
            else
                last = i;
        }
        // Walks the run of entries that compare equal to md, returning only the one that is the
        // identical object.
        for (; first < entries.size() && md.compareOrder((MarketDepthData) entries.elementAt(first), cdn) == 0; first++)
            if (md == entries.elementAt(first))
                return first;
        // A closed entry keeps its place but no longer compares by price, so it is looked up in
        // order.
        return entries.indexOf(md);
    }

    /**
     * Returns the insertion index, or 0 for an empty list; an entry that compares equal to
     * existing ones goes after them.
     */
    private int insertSorted(FastVector entries, MarketDepthData md)
    {
        int n = entries.size();
        int i = 0;

        if (n > 0)
        {
            boolean cdn = canadian || "CDN".equals(md.getMMID());
            int upper = 0;
            int lower = entries.size() - 1;

            // Here upper is the smaller index; for example, with md ordered between b and c in [a,
            // b, c], mid 1 moves upper to 1, the gap becomes 1, and the checks below choose index
            // 2.
            while ((lower - upper) > 1)
            {
                int mid = (upper + lower) >> 1;
                if (md.compareOrder((MarketDepthData) entries.elementAt(mid), cdn) < 0)
                    lower = mid;
                else
                    upper = mid;
            }

            MarketDepthData candidateUpper = (MarketDepthData) entries.elementAt(upper);
            MarketDepthData candidateLower = (MarketDepthData) entries.elementAt(lower);

            i = (md.compareOrder(candidateUpper, cdn) < 0)
                ? upper
                : ((md.compareOrder(candidateLower, cdn) < 0)
                    ? lower
                    : lower + 1);

            entries.insert(md, i);
        }
        else
            entries.add(md);

        return i;
    }

    public void addStatusListener(StatusListener l)
    {
        // Adding does not check for duplicates, so a listener added twice is notified twice; it
        // immediately receives the current status through onStatusSet.
        Debug.assertTrue(l != null);
        statusListeners.addElement(l);
        l.onStatusSet(this, status);
    }

    public void removeStatusListener(StatusListener l)
    {
        Debug.assertTrue(statusListeners.contains(l));
        statusListeners.removeElement(l);
        // The removed listener is told the status current at removal through onStatusCleared.
        l.onStatusCleared(this, status);
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Replaced on every setState, so it always describes the latest status.
     */
    public OpinionInfoListener getStatusDescription()
    {
        return statusDescription;
    }

    public int getView()
    {
        return view;
    }

    /**
     * Value 201 makes onMarketDepth force price keys and the "CDN" MMID on every message.
     */
    public int getGrouping()
    {
        return grouping;
    }
}
