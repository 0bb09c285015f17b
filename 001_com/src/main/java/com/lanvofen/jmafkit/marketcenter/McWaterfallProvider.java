/*
 * Exposes a subscribed list of trade ticks to waterfall views, optionally through a filter, and
 * reduces per-symbol download states into one status code with a readable description. The
 * constructor subscribes to TradeTickCache, which then calls back onListTicksReceived when ticks
 * are appended and onSymbolTicksReceived when a symbol's state changes. With a filter set,
 * filteredIndexes maps each visible row to a position in tradeTicks, and getCount and getTradeTick
 * read through that mapping. Listeners get onCountChanged for newly visible rows and onReset for
 * status changes.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.jmaf.waterfall.TradeTick;
import com.lanvofen.jmaf.waterfall.TradeTickFilter;
import com.lanvofen.jmaf.waterfall.WaterfallProvider;
import com.lanvofen.jmaf.waterfall.WaterfallProviderListener;
import com.lanvofen.livecharts.runtime.SymbolInfoRecord;
import com.lanvofen.util.SmallIntegerArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class McWaterfallProvider implements WaterfallProvider, TradeTickCacheListener
{
    /**
     * List returned by TradeTickCache.subscribe; read by index here and handed back to the cache
     * in refresh.
     */
    private List tradeTicks;
    /**
     * Ascending positions in tradeTicks of the ticks the current filter accepts; only consulted
     * while filter is non-null.
     */
    private List filteredIndexes = new SmallIntegerArray();
    private TradeTickFilter filter;
    private Set listeners = new HashSet();
    /**
     * Maps each SymbolInfoRecord to its last known status. Insertion order decides which symbols
     * are listed first in descriptions and which status 3 or 4 recomputeStatus meets first.
     */
    private Map symbolStatuses = new LinkedHashMap();
    /**
     * Either a symbol status of 3 or 4 taken directly, or a code looked up in statusCodeMap; see
     * recomputeStatus.
     */
    private int status = 0;

    // indexed by a bit mask of the symbol statuses: 1 = status 0, 2 = downloading, 4 = error
    private static final int[] statusCodeMap =
    {
        0,      //0
        0,      //1
        1,      //2
        103,    //3
        2,      //4
        101,    //5
        100,    //6
        102,    //7
    };

    public McWaterfallProvider(Collection symbols)
    {
        this.tradeTicks = TradeTickCache.subscribe(this, symbols);
        TradeTickCache tickCache = TradeTickCache.getInstance();
        for (Iterator it = symbols.iterator(); it.hasNext();)
        {
            String symbol = (String) it.next();
            SymbolInfoRecord context;
            
            // Symbols without a context get no entry and do not affect the status until
            // onSymbolTicksReceived adds them.
            if ((context = tickCache.getSymbolContext(symbol)) != null)
            {
                symbolStatuses.put(context, context.getRecordStatus());
            }
        }
        // With no entries the mask stays 0, so status starts at 0.
        recomputeStatus();
    }

    public int getCount()
    {
        if (filter == null)
        {
            return tradeTicks.size();
        }
        return filteredIndexes.size();
    }

    public TradeTick getTradeTick(int index)
    {
        // The index is a visible row; with a filter it is translated, e.g. filteredIndexes [2, 5]
        // makes row 1 read tradeTicks[5].
        return (TradeTick) tradeTicks.get(filter == null ? index : ((Integer) filteredIndexes.get(index)).intValue());
    }

    public void addListener(WaterfallProviderListener listener)
    {
        this.listeners.add(listener);
    }
    
    /**
     * Rebuilds the index list from scratch over all current ticks. A non-null filter whose
     * isPossible is false leaves the list empty, so getCount reports 0, while null shows every
     * tick. No listener is notified here.
     */
    public void setFilter(TradeTickFilter filter)
    {
        this.filter = filter;
        filteredIndexes.clear();
        if (filter != null && filter.isPossible())
        {
            for (int i = 0, il = tradeTicks.size(); i < il; i++)
            {
                TradeTick tick = (TradeTick) tradeTicks.get(i);
                if (filter.matches(tick))
                {
                    filteredIndexes.add(i);
                }
            }
        }
    }

    public void refresh()
    {
        // Only hands the tick list to the cache; no listener is called from this method.
        TradeTickCache.scheduleListRemoval(tradeTicks);
    }

    /**
     * The parameter shadows the field; only its last appendedCount entries are new.
     */
    public void onListTicksReceived(List tradeTicks, int appendedCount)
    {
        int visibleAppens = appendedCount;
        if (filter != null)
        {
            visibleAppens = 0;
            // Example: size 10 and appendedCount 3 tests positions 7, 8 and 9; index follows along
            // so matches are stored as absolute positions.
            Iterator it = tradeTicks.subList(tradeTicks.size() - appendedCount, tradeTicks.size()).iterator();
            int index = tradeTicks.size() - appendedCount;
            while (it.hasNext())
            {
                TradeTick tick = (TradeTick) it.next();
                if (filter.matches(tick))
                {
                    filteredIndexes.add(index);
                    ++visibleAppens;
                }
                ++index;
            }
        }
        // Listeners hear only about visible rows, so an append the filter rejects entirely, or an
        // appendedCount of 0, sends nothing.
        if (visibleAppens > 0)
        {
            for (Iterator it = listeners.iterator(); it.hasNext();)
            {
                ((WaterfallProviderListener) it.next()).onCountChanged(visibleAppens);
            }
        }
    }

    public void onSymbolTicksReceived(SymbolInfoRecord symbolContext, int symbolContextStatus)
    {
        symbolStatuses.put(symbolContext, symbolContextStatus);
        int oldStatus = status;
        recomputeStatus();
        // A change of code triggers a reset; codes of 100 and up, whose descriptions list symbol
        // names, reset on every update even when unchanged.
        if (oldStatus != status || status >= 100)
        {
            for (Iterator it = listeners.iterator(); it.hasNext();)
            {
                ((WaterfallProviderListener) it.next()).onReset();
            }
        }
    }

    /**
     * Sets one bit per status seen (0 gives 1, 1 gives 2, 2 gives 4) and maps the mask through
     * statusCodeMap. Example: symbols at 0 and 1 give mask 3 and status 103; symbols at 1 and 2
     * give 6 and status 100. A symbol at 3 or 4 ends the scan at once with that status; other
     * values add no bit.
     */
    private void recomputeStatus()
    {
        int statusCode = 0;
        for (Iterator it = symbolStatuses.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            int value = (Integer) e.getValue();
            switch (value)
            {
                case 0:
                    statusCode |= 1;
                    break;
                case 1:
                    statusCode |= 2;
                    break;
                case 2:
                    statusCode |= 4;
                    break;

                case 3:
                    status = 3;
                    return;
                case 4:
                    status = 4;
                    return;
            }
        }
        // The mask is at most 7 and the table has eight entries, so the lookup stays in range.
        status = statusCodeMap[statusCode];
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Builds a new description on each call from the current status and symbol entries; any code
     * not listed gives an empty text.
     */
    public OpinionInfoListener getStatusDescription()
    {
        switch (status)
        {
            case 0:
                return new SimpleStatusDescription("OK");
            case 4:
                return new SimpleStatusDescription("Hibernated");
            case 3:
                return new SimpleStatusDescription("Disconnected");
            case 1:
                return new SimpleStatusDescription("Downloading");
            case 2:
            case 101:
                return new SimpleStatusDescription(getErrorString());
            case 103:
                return new SimpleStatusDescription("Downloading: " + getDownloadingSymbols());
            case 100:
            case 102:
                return new SimpleStatusDescription("Downloading: " + getDownloadingSymbols() + ", " + getErrorString());
            default:
                return new SimpleStatusDescription("");
        }
    }

    /**
     * Up to five symbols are listed in full, joined by commas without spaces; beyond five only the
     * first three are shown, e.g. seven symbols A to G give "A,B,C and 4 more...". An empty list
     * gives "".
     */
    private static String summarizeSymbols(List symbols)
    {
        int skippedSymbols = 0;
        int symbolCount = symbols.size();
        if (symbolCount > 5)
        {
            skippedSymbols = symbols.size() - 3;
            symbolCount = 3;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < symbolCount; ++i)
        {
            if (b.length() > 0)
            {
                b.append(",");
            }
            b.append(symbols.get(i));
        }
        if (skippedSymbols > 0)
        {
            b.append(" and " + skippedSymbols + " more...");
        }
        return b.toString();
    }

    /**
     * Collects the symbols whose status is 1, in map order.
     */
    private String getDownloadingSymbols()
    {
        List downloadingSymbols = new ArrayList();
        for (Iterator it = symbolStatuses.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            if ((Integer) e.getValue() == 1)
            {
                SymbolInfoRecord record = (SymbolInfoRecord) e.getKey();
                downloadingSymbols.add(record.getSymbol());
            }
        }
        return summarizeSymbols(downloadingSymbols);
    }

    /**
     * Examines symbols with status 2. Any whose active record's description is "symbol limit
     * reached" (case ignored) sets a single prefix instead of being listed, e.g. one such symbol
     * plus X gives "Symbol Limit Reached; No Data for: X". With neither a limit hit nor a listed
     * symbol the text is "No Data".
     */
    private String getErrorString()
    {
        List errorSymbols = new ArrayList();
        boolean symbolLimitReached = false;
        for (Iterator it = symbolStatuses.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            if ((Integer) e.getValue() == 2)
            {
                SymbolInfoRecord record = (SymbolInfoRecord) e.getKey();
                String description = record.getActiveRecord().getStatusDescription().toString();
                if ("symbol limit reached".equalsIgnoreCase(description))
                {
                    symbolLimitReached = true;
                }
                else
                {
                    errorSymbols.add(record.getSymbol());
                }
            }
        }
        if (symbolLimitReached)
        {
            return "Symbol Limit Reached" + (errorSymbols.size() > 0 ? "; No Data for: " + summarizeSymbols(errorSymbols) : "");
        }
        else if (errorSymbols.size() > 0)
        {
            return "No Data for: " + summarizeSymbols(errorSymbols);

        }
        return "No Data";
    }

    /**
     * The first tick in the list gives the start; an empty list returns null.
     */
    public DateTime getStartDateTime()
    {
        if (tradeTicks.size() > 0)
        {
            return ((TradeTick) tradeTicks.get(0)).getDateTime();
        }
        return null;
    }
}
