/*
 * Answers symbol autocomplete requests by forwarding each non-empty query to the BAML market data
 * session that the shared chart state's session provides, using one lazily created instance. Each
 * lookup returns a request id. The calling command and the typed text are recorded under that id
 * in two insertion-ordered maps, and cancelling removes both entries. Both maps are changed only
 * while holding the instance lock. The manager reports itself as disabled, offers no instrument
 * types and ignores feedback.
 */
package com.lanvofen.livecharts.cobrand.baml.autocomplete;

import com.lanvofen.jmaf.baml.marketdata.BamlMarketDataSession;
import com.lanvofen.jmaf.baml.marketdata.BamlSymbolLookupData;
import com.lanvofen.jmaf.baml.marketdata.BamlSymbolLookupFilter;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteCommand;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteInfo;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteManager;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BamlSymbolAutocompleteManager
        extends SymbolAutocompleteManager
        implements OpinionInfoListener
{

    private static final Logger _log = Logger.getLogger(BamlSymbolAutocompleteManager.class);
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    private static final String instrumentTypes[] = new String[]{};

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static BamlSymbolAutocompleteManager instance;

    private BamlMarketDataSession marketDataSession;
    /**
     * Maps a boxed Integer request id to the command that asked for it. It uses the same keys as
     * symbolsByRequest, and the two maps are always changed together.
     */
    private Map commandsByRequest = new LinkedHashMap();
    private Map symbolsByRequest = new LinkedHashMap();


    public static BamlSymbolAutocompleteManager getInstance()
    {
        if (instance == null)
        {
            instance = new BamlSymbolAutocompleteManager();
        }
        return instance;
    }


    protected BamlSymbolAutocompleteManager()
    {
        // The chart state's session must already hold a BamlMarketDataSession facet; a null result
        // would make the addListener call below throw NullPointerException.
        marketDataSession = (BamlMarketDataSession) LiveChartState.getInstance().getSession().getFacet(BamlMarketDataSession.class);
        marketDataSession.addListener(this, BamlSymbolLookupData.class);
        initColumns();
    }


    @Override
    public final void autocomplete(String symbol, String instrument, SymbolAutocompleteCommand command)
    {
        // Empty input short-circuits: the command gets an empty result array at once, with the
        // original text, and no lookup is requested, so no request id is stored.
        if (CommonUtils.isEmpty(symbol))
        {
            command.onSymbolsFound(new SymbolAutocompleteInfo[]{}, symbol);
            return;
        }

        // GLOBAL is used when instrument is null or names no known filter. For example, an
        // unrecognised instrument name keeps the search global.
        BamlSymbolLookupFilter lookupFilter = BamlSymbolLookupFilter.GLOBAL;
        if ((instrument != null) && (BamlSymbolLookupFilter.fromLookupName(instrument)) != null)
            lookupFilter = BamlSymbolLookupFilter.fromLookupName(instrument);
        // The request and both puts share one lock, so cancelAutocomplete never sees a request id
        // in one map but not in the other.
        synchronized (this)
        {
            int requestId = marketDataSession.requestSymbolLookup(symbol, lookupFilter, false);
            commandsByRequest.put(requestId, command);
            symbolsByRequest.put(requestId, symbol);
        }
    }


    @Override
    public final void cancelAutocomplete(SymbolAutocompleteCommand command)
    {
        synchronized (this)
        {
            Integer foundReq = null;
            // Matching is by identity, not equals. Only the first request found for the command is
            // removed, so a command with two pending requests keeps the later one.
            for (Iterator iterator = commandsByRequest.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (entry.getValue() == command)
                {
                    foundReq = (Integer) entry.getKey();
                    break;
                }
            }

            if (foundReq != null)
            {
                commandsByRequest.remove(foundReq);
                symbolsByRequest.remove(foundReq);
            }
        }
    }


    @Override
    public final void sendFeedback(String name, String type)
    {
    }


    @Override
    public String[] getInstrumentTypes()
    {
        return instrumentTypes;
    }


    @Override
    public final boolean isEnabled()
    {
        return false;
    }


    @Override
    public final String getInstrumentTypeName(String type)
    {
        BamlSymbolLookupFilter lookupFilter = BamlSymbolLookupFilter.fromLookupName(type);
        // The key is symlookupinstr. followed by the type. The second argument is the filter's
        // instrument name, or null when type names no filter.
        return languageManager.lookup("symlookupinstr." + type, (lookupFilter != null ? lookupFilter.getInstrumentName() : null));
    }
}
