/*
 * Downloads the option chains for one futures underlier from the configured web server on a
 * background thread and parses the tab-separated reply. Each line becomes an Option; options on
 * consecutive lines with equal strikes are merged into one OptionPair, and the distinct underliers
 * and maturities are collected in first-seen order. Two maps link each maturity to an underlier
 * and each underlier to a maturity, for formatMaturity and parseMaturity. The arrays and maps are
 * only complete once the download has finished. Progress is reported through setState, which
 * updates the status and notifies listeners on the Swing event thread.
 */
package com.lanvofen.livecharts.futopt;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.options.Option;
import com.lanvofen.jmaf.options.OptionChains;
import com.lanvofen.jmaf.options.OptionPair;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * This class implements the OptionChains for a futures underlier, downloaded from the web server as tab separated lines.
 */
public final class FutOpt implements OptionChains
{
    /**
     * Replaced by a new list at the start of each download; it also supplies the previous line's
     * option when grouping strikes into pairs.
     */
    List options;  // a list of Option objects.

    /**
     * These three arrays stay null until a download succeeds, so callers must handle null until
     * status 0 is reported.
     */
    String[] underliers;
    DateTime[] maturities;
    OptionPair[] optionPairs;

    /**
     * underlierByMaturity maps maturity to underlier symbol.
     * maturityByUnderlier maps underlier symbol to maturity.
     */
    Map underlierByMaturity = new HashMap();
    /**
     * Filled only when an option symbol starts with its underlier's symbol, with a fallback built
     * from underlierByMaturity after parsing.
     */
    Map maturityByUnderlier = new HashMap();

    /**
     * Status codes used here: 3 before any download, 1 while downloading, 0 on success, 2 on error
     * or empty data.
     */
    int status = 3;
    SimpleStatusDescription statusDescription = new SimpleStatusDescription("OK");
    List statusListeners = new ArrayList();

    /**
     * Starts downloading the option chains of the given underlier in a background thread.
     */
    public FutOpt(final String underlier)
    {
        // The whole download and parse runs here, so the constructor returns at once with status
        // still 3.
        Runnable rho = new Runnable()
        {
            public final void run()
            {
                try
                {
                    setState(1, "Downloading");

                    options = new ArrayList();  // re-init

                    LiveChartState state = LiveChartState.getInstance();
                    String webServer = state.getParameter("PARAM_WEB_SERVER");
                    String cobrandId = state.getParameter("PARAM_COBRAND_ID");
                    String username = state.getParameter("PARAM_USERNAME");
                    String password = state.getParameter("PARAM_PASSWORD");

                    // Every query value passes through encodeParam, so a null parameter is sent as
                    // an empty value rather than the text "null".
                    String link = webServer + "options?underlier=" + encodeParam(underlier) + "&cbid="+encodeParam(cobrandId)+"&u="+encodeParam(username)+"&p="+encodeParam(password)+"&out=csv&ver=2";
                    List lines = CommonUtils.postForLines(link);

                    List maturities = new ArrayList();
                    List optionPairs = new ArrayList();
                    List underliers = new ArrayList();

                    for (Iterator it = lines.iterator(); it.hasNext();)
                    {
                        String line = (String)it.next();
                        // A line needs at least five tab fields, with field 2 as the underlier
                        // symbol; a shorter line throws out of the index and ends in the Error
                        // status below.
                        String[] optionFields = line.split("\t");

                        // Read before the new option is added, so this is the option from the
                        // previous line, or null for the first line.
                        Option optPrev = options.isEmpty()? null : (Option)options.get(options.size()-1);

                        Option opt = new Option(optionFields[0], optionFields[1], optionFields[2], optionFields[3], optionFields[4]);
                        options.add(opt);    // add to ArrayList

                        if (!underliers.contains(optionFields[2]))
                            underliers.add(optionFields[2]);

                        if (!maturities.contains(opt.expiration))
                            maturities.add(opt.expiration);

                        if (!underlierByMaturity.containsKey(opt.expiration))
                            underlierByMaturity.put(opt.expiration, optionFields[2]);  // only insert when it is not in yet. (use the first one that came by)

                        // Example: for underlier "XY-Z5" and option "XY-H6-P", the option symbol
                        // is cut to "XY-H6" and the future symbol to its prefix "XY". "XY-H6"
                        // starts with "XY", so the maturity is stored. For an underlier without a
                        // dash, such as "XYZ5", the full name must be the option symbol's prefix.
                        if (!maturityByUnderlier.containsKey(optionFields[2]))
                        {
                            String optionSymbol = opt.symbol.contains("-")? opt.symbol.substring(0,opt.symbol.lastIndexOf("-")) : opt.symbol;
                            String futureSymbol = optionFields[2];
                            if (futureSymbol.contains("-") && optionSymbol.startsWith(futureSymbol.substring(0,futureSymbol.lastIndexOf("-"))))
                                futureSymbol = optionSymbol.substring(0,futureSymbol.lastIndexOf("-"));

                            if (optionSymbol.startsWith(futureSymbol))
                                maturityByUnderlier.put(optionFields[2], opt.expiration);
                        }

                        // Only adjacent lines are paired, so a strike's call and put must arrive
                        // next to each other. Type 1 fills the call side and type 2 the put side;
                        // any other type leaves a pair with no symbol on that side.
                        if (optPrev != null && opt.strikePrice == optPrev.strikePrice)
                        {
                            OptionPair existingOptionPair = (OptionPair)optionPairs.get(optionPairs.size()-1);
                            if (opt.type == 1)
                            {
                                existingOptionPair.setCallSymbol(opt.symbol);
                            }
                            else if (opt.type == 2)
                            {
                                existingOptionPair.setPutSymbol(opt.symbol);
                            }
                        }
                        else
                        {
                            OptionPair newOptionPair = new OptionPair(opt.expiration, opt.strikePrice);
                            if (opt.type == 1)
                            {
                                newOptionPair.setCallSymbol(opt.symbol);
                            }
                            else if (opt.type == 2)
                            {
                                newOptionPair.setPutSymbol(opt.symbol);
                            }

                            optionPairs.add(newOptionPair);
                        }
                    }

                    // sort option pairs.
                    Collections.sort(optionPairs);

                    // The parsed arrays are published only after sorting, so getAllOptionPairs
                    // never returns an unsorted result.
                    FutOpt.this.underliers = (String[]) (underliers.toArray(new String[underliers.size()]));
                    FutOpt.this.maturities = (DateTime[]) (maturities.toArray(new DateTime[maturities.size()]));
                    FutOpt.this.optionPairs = (OptionPair[])(optionPairs.toArray(new OptionPair[optionPairs.size()]));

                    // HashMap key order is unspecified, so when one underlier appears under
                    // several maturities, the maturity it keeps depends on iteration order.
                    if (FutOpt.this.maturityByUnderlier.isEmpty())  // no underlier matched its option symbols, so fall back to the reverse of underlierByMaturity
                        for (Iterator it = FutOpt.this.underlierByMaturity.keySet().iterator(); it.hasNext();)
                        {
                            DateTime maturity = (DateTime)it.next();
                            String symb = (String)FutOpt.this.underlierByMaturity.get(maturity);
                            if (!FutOpt.this.maturityByUnderlier.containsKey(symb))
                                FutOpt.this.maturityByUnderlier.put(symb, maturity);
                        }

                    // An empty reply reaches this point without error; it gets status 2 with a
                    // localized no-data message naming the requested underlier.
                    if (FutOpt.this.underliers.length == 0)
                    {
                        FutOpt.this.setState(2, LanguageManager.getInstance().format3("comp.newoptions.nodatatforsym", new Object[] { underlier } ));

                    }
                    else
                    {
                        FutOpt.this.setState(0, "OK");
                    }
                }
                catch (Exception e)
                {
                    // Any failure, including network errors and malformed lines, is logged and
                    // reported as status 2. Fields already built stay as they are.
                    Debug.logUnwrapped(e);
                    setState(2, "Error");
                }
            }
        };
        (new Thread(rho)).start();
    }

    private static String encodeParam(String value) throws UnsupportedEncodingException
    {
        return value == null? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Before the download completes this returns an empty array, unlike getAllOptionPairs and
     * getUnderliers, which return null.
     */
    public final DateTime[] getMaturities()
    {
        return maturities != null? maturities : new DateTime[0];
    }

    public final OptionPair[] getAllOptionPairs()
    {
        return optionPairs;
    }

    public final String[] getUnderliers()
    {
        return underliers;
    }

    /**
     * Returns the first underlier seen for this maturity, or null if the maturity is unknown.
     */
    public final String formatMaturity(DateTime maturity)
    {
        return (String)underlierByMaturity.get(maturity);
    }

    /**
     * Returns the maturity for this underlier, or null if it is unknown or the download has not
     * finished.
     */
    public final DateTime parseMaturity(String underlier)
    {
        return (DateTime)maturityByUnderlier.get(underlier);
    }

    public final int getStatus()
    {
        return status;
    }

    public final OpinionInfoListener getStatusDescription()
    {
        return statusDescription;
    }

    public final synchronized void addStatusListener(StatusListener listener)
    {
        statusListeners.add(listener);
    }

    public final synchronized void removeStatusListener(StatusListener listener)
    {
        statusListeners.remove(listener);
    }

    /**
     * Only drops the listeners; a download still running will finish, but its status changes reach
     * no one.
     */
    public final synchronized void dispose()
    {
        statusListeners.clear();
    }

    /**
     * The lock only covers posting the task. The status change and listener callbacks run later on
     * the Swing thread, in the order the tasks were posted, with the status in effect just before
     * each change passed as oldStatus.
     */
    synchronized void setState(final int status, final String description)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
                int oldStatus = FutOpt.this.status;
                FutOpt.this.status = status;
                FutOpt.this.statusDescription = new SimpleStatusDescription(description);
                for (Iterator it = FutOpt.this.statusListeners.iterator(); it.hasNext();)
                {
                    StatusListener listener = (StatusListener)it.next();
                    listener.onStatusChanged(FutOpt.this, oldStatus, FutOpt.this.status);
                }
            }
        });
    }
}
