/*
 * Fetches the option data of one underlying symbol through the session and indexes it by maturity,
 * symbol slot and strike into call/put pairs. The constructor registers for session callbacks and
 * sends the request at once if connected; otherwise onConnected sends it later. Replies come one
 * of two ways. One is chain blocks, buffered in onOptionChain until the last one arrives. The
 * other is an info list that fans out into one option-list request per option symbol, which
 * pendingRequests counts down in onOptionList. Each state change is pushed to the status
 * listeners, and clone/dispose keep a reference count whose last release unregisters from the
 * session.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.options.OptionChains;
import com.lanvofen.jmaf.options.OptionPair;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Orchestrates option requests for one symbol.
 */
public final class McOptionChains extends CommunicationEventsAdapter
                                    implements OptionChains {
    /**
     * clone returns this same instance after incrementing; dispose decrements and tears down only
     * when the count reaches zero.
     */
    private int refCount = 1;
    private McSession session;
    private String symbol;
    /**
     * Holds OptionData from chain blocks whose moreAvailable flag was true; emptied after the
     * final block is processed.
     */
    private Vector pendingChains = new Vector(); //to store received chain blocks until the last block arrives
    private FastVector statusListeners = new FastVector();

    /**
     * Values set in this class: 1 while downloading, 0 when options arrived, 2 when none exist, 3
     * after a disconnect.
     */
    private int state = 0;
    private SimpleStatusDescription statusDescription = new SimpleStatusDescription("OK");

    /**
     * Number of option-list requests sent from onOptionInfo that have not yet been answered.
     */
    private int pendingRequests = 0;
    /**
     * Maps DateTime maturity to a Hashtable keyed by symbol slot, which maps a Double strike to a
     * TwoOptions holding the call (firstOption) and put (secondOption).
     */
    private Hashtable optionsByMaturity = new Hashtable();
    /**
     * Symbols requested in the info/list path; onOptionList ignores any other symbol, and a size
     * above one changes how insertOption treats repeated strikes.
     */
    private FastVector requestedSymbols = new FastVector();

    /**
     * Creates option chains for given underlier and requests their data.
     * @param session Session used for the requests.
     * @param underlier Underlying symbol.
     */
    public McOptionChains(McSession session, RawSymbolName underlier) {
        this.session = session;
        this.symbol = underlier.toString();
        // Normalized so the equals checks against callback symbols match; Locale.US keeps
        // upper-casing independent of the default locale.
        this.symbol = symbol.trim().toUpperCase(Locale.US);

        // Registered before any request is sent so the replies reach this object.
        this.session.addCommunicationListener(this);

        if (this.session.isConnected()) {
            requestOptions();
        } else {
            // With no connection, the object reports Downloading until onConnected issues the
            // request.
            setState(1, "Downloading");
        }
    }

    /**
     * Returns sorted maturity dates for which are available options.
     * @return sorted maturity dates for which are available options.
     */
    public final DateTime[] getMaturities() {
        //create vector from all keys
        FastVector keys = new FastVector();

        Enumeration avaiableMaturities = optionsByMaturity.keys();
        while(avaiableMaturities.hasMoreElements()) {
            keys.append((DateTime)avaiableMaturities.nextElement());
        }

        // Maturities arrive in hashtable order, so they are copied into an array for sorting.
        DateTime[] toSort = (DateTime[])keys.toArray(new DateTime[0]);

        //insertion sort - small number of elements
        for (int i = 1; i < toSort.length; i++) {
            // Ascending insertion sort by millis; for example millis 300, 100, 200 become 100,
            // 200, 300.
            for(int j = i; j != 0 && toSort[j -1].millis > toSort[j].millis; j--) {
                DateTime tmp = toSort[j - 1];

                toSort[j -1] = toSort[j];
                toSort[j] = tmp;
            }
        }

        return toSort;
    }

    /**
     * Clones this object.
     * @return Clone of this object.
     */
    @Override
    public final Object clone() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(refCount > 0);
        }

        refCount++;

        return this;
    }

    /**
     * Disposes this object.
     */
    public final void dispose() {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(refCount > 0);
        }

        refCount--;

        // Only the last holder's release removes this object from the session and drops its data.
        if ( refCount == 0 ) {
            session.removeOptionChains( symbol );
            session.removeCommunicationListener(this);

            optionsByMaturity.clear();
        }
    }

    private void setState(int newState, String description) {
        Debug.logInfo("*****SetState - " + description + "; " + newState);
        int oldState = state;

        state = newState;

        statusDescription = new SimpleStatusDescription(description);

        // A listener that throws is logged and skipped, so the remaining listeners are still
        // notified.
        for (int i = 0; i < statusListeners.size(); i++) {
            try {
                StatusListener statusListener = (StatusListener) statusListeners.get(i);
                statusListener.onStatusChanged(this, oldState, state);
            } catch (Exception e) {
                Debug.logInfo(e.toString());
            }
        }
    }

    private void requestOptions() {
        Debug.logInfo("*****Send Request ["+symbol+"]");

        setState(1, "Downloading");

        // Every request starts from empty buffers, so data from an earlier connection does not mix
        // with the new reply.
        pendingRequests = 0;
        optionsByMaturity.clear();
        requestedSymbols.removeAllElements();
        pendingChains.clear();

        // This is a string comparison: "250" is at or above "249" and selects the chain request,
        // while a lower protocol number uses the info/list path.
        if (McSession.getProtocolNum().compareTo("249") >= 0)
            session.sendRequestOptionChain(symbol, (byte) 0);
        else
            session.sendRequestOptionInfo(symbol);
    }

    public final void addStatusListener(StatusListener listener) {
        Debug.requireTrue(listener != null);

        statusListeners.addElement(listener);
        // A new listener is told the current state at once instead of waiting for the next change.
        listener.onStatusSet( this, state );
    }

    public final void removeStatusListener(StatusListener listener) {
        Debug.requireTrue( statusListeners.contains( listener ) );

        statusListeners.removeElement( listener );
        listener.onStatusCleared( this, state );
    }

    public final int getStatus() {
        return state;
    }

    public final OpinionInfoListener getStatusDescription() {
        return statusDescription;
    }


    //------------------------------------------------------------------------------------------
    //-- CommunicationEventsAdapter METHODS
    //------------------------------------------------------------------------------------------

    @Override
    public final void onConnected() {
        requestOptions();
    }

    @Override
    public final void onDisconnected() {
        // Disconnecting sets state 3 and keeps the collected data; the next onConnected clears it
        // and requests again.
        setState(3, "OK");
    }

    @Override
    public final void onOptionInfo(String underlyingSymbol, OptionInfo[] optionInfos) {
        if(!underlyingSymbol.equals(symbol))
            return;

        Debug.logInfo("*****OptionInfo: "+optionInfos.length );

        // An empty info list ends the download with the localized no-data message and sends no
        // list requests.
        if (optionInfos.length == 0) {
            setState(2, LanguageManager.getInstance().format3(
                "comp.newoptions.nodatatforsym", new Object[] {underlyingSymbol} ));
            return;
        }

        for (int i = 0; i < optionInfos.length; i++) {
            OptionInfo optionInfo = optionInfos[i];

            // Each listed option symbol gets its own list request, and the reply to it is counted
            // in pendingRequests.
            requestedSymbols.addElement(optionInfo.symbol);
            session.sendRequestOptionList(optionInfo.symbol);
            pendingRequests++;
        }
    }

    @Override
    public final void onOptionList(String optionUnderlierSymbol, OptionData[] optionData) {
        if(!requestedSymbols.contains(optionUnderlierSymbol))
            return;

        Debug.logInfo("*****OptionList: ["+optionUnderlierSymbol+"] "+optionData.length );

        for (int i = 0; i < optionData.length; i++) {
            insertOption(optionUnderlierSymbol, optionData[i]);
        }

        // The final state is chosen only after every outstanding list reply has arrived.
        pendingRequests--;

        if (pendingRequests == 0) {
            if (optionsByMaturity.size() == 0)
                setState(2, LanguageManager.getInstance().format3(
                    "comp.newoptions.nodatatforsym", new Object[] {symbol} ));
            else
                setState(0, "OK.");
        } // else nothing to do, we are waiting for other option data
    }

    @Override
    public final void onOptionChain(String optionUnderlierSymbol, int side, OptionData[] optionData, boolean moreAvailable) {
        if(!optionUnderlierSymbol.equals(symbol))
            return;

        Debug.logInfo("*****OptionChain: ["+optionUnderlierSymbol+"] "+optionData.length );

        // Blocks are only collected here; indexing and the state change wait for the block with
        // moreAvailable false.
        pendingChains.addAll(Arrays.asList(optionData));

        if (moreAvailable) {
            return;
        }

        Iterator iter = pendingChains.iterator();

        while(iter.hasNext()) {
            insertOption(optionUnderlierSymbol, (OptionData)iter.next());
        }

        // This checks the buffered count before clearing, so any non-empty final set of blocks
        // gives state 0.
        if (pendingChains.size() == 0)
            setState(2, LanguageManager.getInstance().format3(
                "comp.newoptions.nodatatforsym", new Object[] {symbol} ));
        else
            setState(0, "OK.");

        pendingChains.clear();
    }

    private void insertOption(String underlierSymbol, OptionData optionData) {
        // Every entry is expected to be a call or a put; if it is neither, the loop below would
        // never exit.
        if ((!optionData.isCall()) && (!optionData.isPut()) && (Debug.assertsEnabled))
            Debug.assertTrue(false);

        int optionNum = 0;

        while (true) {
            // If the slot is already taken, the same maturity and strike get a new key. For
            // example, a second call for "ABC" is stored under "ABC@duplicate@1", and a third
            // under "ABC@duplicate@2".
            String uniqueSymbol = underlierSymbol + ((optionNum > 0) ? ("@duplicate@" + optionNum) : "");

            TwoOptions options = null;
            DateTime maturity = optionData.date;
            Double strike = new Double(optionData.strikePrice);

            Hashtable skHash = (Hashtable)optionsByMaturity.get(maturity);
            if (skHash == null) {
                skHash = new Hashtable();
                optionsByMaturity.put(maturity, skHash);
            }

            Hashtable strikeHash = (Hashtable)skHash.get(uniqueSymbol);
            if (strikeHash == null) {
                strikeHash = new Hashtable();
                skHash.put(uniqueSymbol, strikeHash);
            }

            options = (TwoOptions)strikeHash.get(strike);
            if (options == null) {
                options = new TwoOptions();
                strikeHash.put(strike, options);
            }

            // When more than one symbol was requested, the entry overwrites the existing side
            // instead of taking a new duplicate slot, so the loop ends on its first pass.
            if ((optionData.isCall()) && ((options.firstOption == null) || (requestedSymbols.size() > 1))) {
                options.firstOption = optionData;
                return;
            } else if ((optionData.isPut()) && ((options.secondOption == null) || (requestedSymbols.size() > 1))) {
                options.secondOption = optionData;
                return;
            }

            // This side of the slot is taken, so the next pass tries the next duplicate suffix.
            optionNum++;
        }
    }

    public final OptionPair[] getAllOptionPairs() {
        TreeSet allOptionPairs = new TreeSet();

        // The three nested levels follow the maturity/slot/strike index, and the instanceof checks
        // skip any entry of an unexpected type.
        Iterator iter1 = optionsByMaturity.values().iterator();
        while (iter1.hasNext()) {
            Object hch = iter1.next();
            if (!(hch instanceof Map))
                continue;

            Iterator iter2 = ((Map)hch).values().iterator();
            while (iter2.hasNext()) {
                Object hhch = iter2.next();
                if (!(hhch instanceof Map))
                    continue;

                Iterator iter3 = ((Map)hhch).values().iterator();
                while (iter3.hasNext()) {
                    Object twoObject = iter3.next();
                    if (!(twoObject instanceof TwoOptions))
                        continue;

                    TwoOptions twoOptions = (TwoOptions)twoObject;
                    // Only strikes that have both a call and a put yield a pair; a strike with one
                    // side is left out.
                    if ((twoOptions.secondOption == null) || (twoOptions.firstOption == null))
                        continue;

                    // Date and strike come from the put, then the call's symbol, then the put's
                    // symbol; the TreeSet orders pairs and drops any that compare equal.
                    OptionPair op = new OptionPair(
                        twoOptions.secondOption.date,
                        twoOptions.secondOption.strikePrice,
                        twoOptions.firstOption.symbol, twoOptions.secondOption.symbol);

                    allOptionPairs.add(op);
                }
            }
        }

        OptionPair[] arrayToReturn = new OptionPair[allOptionPairs.size()];

        arrayToReturn = (OptionPair[])allOptionPairs.toArray(arrayToReturn);

        return arrayToReturn;
    }

    public final String[] getUnderliers() {
        return new String[] { symbol };
    }

    /**
     * Returns the underlier symbol whatever maturity is passed.
     */
    public final String formatMaturity(DateTime maturity) {
        return symbol;
    }

    /**
     * Ignores its argument and returns whichever maturity the hashtable enumerates first, or null
     * before any data has arrived.
     */
    public final DateTime parseMaturity(String underlyingSymbol) {
        Enumeration it = optionsByMaturity.keys();
        if (it.hasMoreElements())
            return (DateTime)it.nextElement();

        return null;
    }
}
