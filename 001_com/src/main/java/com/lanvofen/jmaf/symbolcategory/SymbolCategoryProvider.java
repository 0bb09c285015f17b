/*
 * Caches the instrument category per symbol. The cache is filled either by a one-off read of the
 * symbol's record or by a Request that listens to the record until its category field holds an
 * Integer other than Integer.MIN_VALUE. The categories map holds known values and pending holds at
 * most one Request per symbol; both are guarded by the provider's monitor. Record access and
 * listener callbacks happen outside that lock, and callbacks are always posted to the event queue.
 * dispose closes every pending record and empties both maps.
 */
package com.lanvofen.jmaf.symbolcategory;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.util.Disposable;
import com.lanvofen.util.EventPoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Knows the instrument category of symbols. A category is learnt from the symbol's quote record:
 * requestCategory opens the record, and once its category field holds a value the category is
 * kept and the waiting listeners are told the symbol. Integer.MIN_VALUE means unknown.
 */
public class SymbolCategoryProvider implements Disposable
{
    private final ActiveRecordSession session;
    /**
     * Maps a symbol to its Integer category; both places that store here first reject a
     * non-Integer or Integer.MIN_VALUE.
     */
    private final Map categories = new HashMap();
    /**
     * Maps a symbol to the single Request waiting on that symbol's record.
     */
    private final Map pending = new HashMap();

    public SymbolCategoryProvider(ActiveRecordSession session)
    {
        this.session = session;
    }

    /**
     * True when the category is known, either already or from the symbol's snapshot record.
     */
    public boolean hasCategory(String symbol)
    {
        return getCategory(symbol, null, true) != Integer.MIN_VALUE;
    }

    /**
     * Returns the category of the symbol, or Integer.MIN_VALUE while it is unknown. An unknown
     * symbol's record is looked at (as a snapshot when useSnapshot is set); when it holds no
     * category yet and a listener is given, the listener hears of the symbol once it is known.
     */
    public int getCategory(String symbol, SymbolCategoryListener listener, boolean useSnapshot)
    {
        // The cache check holds the lock only briefly; the record below is opened and read with
        // the lock released.
        synchronized (this)
        {
            Integer category = (Integer) categories.get(symbol);
            if (category != null)
                return category.intValue();
        }
        if (listener != null)
        {
            // With a listener the lookup is asynchronous. The value returned below stays MIN_VALUE
            // unless the record already held the category, because requestCategory runs one check
            // right away.
            requestCategory(symbol, listener, useSnapshot);
        }
        else
        {
            ActiveRecord record = session.getActiveRecordFor(new RawSymbolName(symbol), false, useSnapshot);
            if (record != null)
            {
                Object value = record.readField(StandardActiveFields.CATEGORY);
                // The record is disposed right after one read, so a call without a listener never
                // waits for a later update.
                record.dispose();
                if (value instanceof Integer && ((Integer) value).intValue() != Integer.MIN_VALUE)
                {
                    synchronized (this)
                    {
                        categories.put(symbol, value);
                    }
                }
            }
        }
        // Read again because either branch above may have stored the category.
        synchronized (this)
        {
            Integer category = (Integer) categories.get(symbol);
            return category != null ? category.intValue() : Integer.MIN_VALUE;
        }
    }

    /**
     * A symbol whose category is known is reported to the listener at once. Otherwise its record
     * is opened (as a snapshot when snapshot is set) and the listener waits for the category.
     */
    public void requestCategory(final String symbol, SymbolCategoryListener listener, boolean snapshot)
    {
        Request request;
        boolean known;
        synchronized (this)
        {
            known = categories.containsKey(symbol);
            request = (Request) pending.get(symbol);
            // A second request for a symbol already being fetched only joins the existing listener
            // list; no second record is opened.
            if (!known && request != null)
            {
                if (listener != null)
                    request.listeners.add(listener);
                return;
            }
            if (!known)
            {
                request = new Request(symbol);
                if (listener != null)
                    request.listeners.add(listener);
                pending.put(symbol, request);
            }
        }
        if (known)
        {
            if (listener != null)
            {
                final SymbolCategoryListener waiting = listener;
                // Even a known category is reported through the event queue, so the listener is
                // never called from inside requestCategory.
                EventPoster.postToEventQueue(new Runnable()
                {
                    public void run()
                    {
                        waiting.onSymbol(symbol);
                    }
                });
            }
            return;
        }
        ActiveRecord record = session.getActiveRecordFor(new RawSymbolName(symbol), false, snapshot);
        if (record == null)
        {
            // With no record, the request and its listeners are dropped and no listener is ever
            // called.
            synchronized (this)
            {
                pending.remove(symbol);
            }
            return;
        }
        request.record = record;
        // The listener is attached before the first check, so a change that lands between the two
        // is still seen; the check covers a value that is already present.
        record.addActiveRecordListener(request);
        request.check();
    }

    public synchronized void dispose()
    {
        // Closing detaches each Request from its record, and listeners still waiting are never
        // called.
        for (Iterator it = pending.values().iterator(); it.hasNext();)
            ((Request) it.next()).close();
        pending.clear();
        categories.clear();
    }

    private final class Request implements ActiveRecordListener
    {
        final String symbol;
        final List listeners = new ArrayList();
        ActiveRecord record;

        Request(String symbol)
        {
            this.symbol = symbol;
        }

        public void onFieldsChanged(ActiveRecord ar, ActiveField[] fields)
        {
            // Every field change triggers a full check; changes that leave no valid category
            // return early.
            check();
        }

        void check()
        {
            if (record == null)
                return;
            Object value = record.readField(StandardActiveFields.CATEGORY);
            if (!(value instanceof Integer) || ((Integer) value).intValue() == Integer.MIN_VALUE)
                return;
            SymbolCategoryListener[] waiting;
            synchronized (SymbolCategoryProvider.this)
            {
                // A Request that is no longer in pending, because it finished or was disposed,
                // must not store or notify again; this also stops two overlapping checks from both
                // notifying.
                if (pending.get(symbol) != this)
                    return;
                categories.put(symbol, value);
                pending.remove(symbol);
                waiting = (SymbolCategoryListener[]) listeners.toArray(new SymbolCategoryListener[listeners.size()]);
            }
            // close runs outside the provider lock and sets record to null, so later field events
            // hit the early return in check.
            close();
            // Posted, so a caller that requested the category finishes its own work first.
            for (int i = 0; i < waiting.length; i++)
            {
                final SymbolCategoryListener listener = waiting[i];
                EventPoster.postToEventQueue(new Runnable()
                {
                    public void run()
                    {
                        listener.onSymbol(symbol);
                    }
                });
            }
        }

        void close()
        {
            // Calling close again once record is null does nothing.
            if (record != null)
            {
                record.removeActiveRecordListener(this);
                record.dispose();
                record = null;
            }
        }
    }
}
