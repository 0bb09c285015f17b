/*
 * Runs the chart applet on a PATS session, feeds it prices from an external provider, keeps a
 * cache of symbols that is saved with the session, and passes server status listeners through.
 * Nothing is connected until onSessionCreated pulls the external-update, server-status and
 * active-record facets from the new session. Before then, price updates and reconnect requests are
 * dropped, listener changes wait in two pending lists, and a price provider is only stored. The
 * symbol cache holds one ActiveRecord per cached symbol, taken from activeRecordSession, so it can
 * only be filled once that facet exists. Symbol lookups open a PATS dialog that uses the
 * translator fetched from the session after a provider is set.
 */
package com.lanvofen.livecharts.pats;

import com.lanvofen.imaf.widget.extintegration.ExtPriceProvider;
import com.lanvofen.imaf.widget.extintegration.ExtPriceSubscriber;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.extintegration.ExternallyUpdateableSession;
import com.lanvofen.jmaf.serverstatus.ServerStatusListener;
import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmafkit.pats.SymbolTranslator;
import com.lanvofen.livecharts.MonsoonAppletListener;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.util.Command;
import com.lanvofen.util.Pair;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class PatsMonsoonApplet extends MonsoonApplet implements ExtPriceSubscriber
{
    public static final int MAX_SYMBOLS = 20;
    private MonsoonAppletListener appletListener;
    private ArrayList pendingAddedListeners = new ArrayList();
    private ArrayList pendingRemovedListeners = new ArrayList();
    private ExternallyUpdateableSession externalSession;
    private ServerStatusSession serverStatusSession;
    ActiveRecordSession activeRecordSession;
    /**
     * Shared with PatsCachedSymbolsDialog through getCommand, so edits made in that dialog change
     * the same cache that saveSession writes out.
     */
    SymbolCache symbolCache = new SymbolCache();
    private ExtPriceProvider extPriceProvider;
    private SymbolTranslator symbolTranslator;

    /**
     * Keeps the cached symbols in order as Pair(symbol name, ActiveRecord); each record stays live
     * until the next setSymbols call disposes it.
     */
    final class SymbolCache
    {
        private ArrayList symbols;
        private PatsMonsoonApplet owner;

        SymbolCache()
        {
            // Captures the enclosing applet so setSymbols can reach its activeRecordSession field
            // at call time, not at construction.
            owner = PatsMonsoonApplet.this;
            symbols = new ArrayList();
        }

        /**
         * Returns only the names, copied into a new array in cache order; an empty cache gives a
         * zero-length array.
         */
        public final String[] getSymbols()
        {
            String aSymbol[] = new String[symbols.size()];
            for(int i = 0; i < aSymbol.length; i++)
                aSymbol[i] = (String)((Pair)symbols.get(i)).getA();

            return aSymbol;
        }

        /**
         * Replaces the whole set: a record is requested for every new name first, and only then
         * are the old records disposed, so a name present in both sets is acquired again before
         * its earlier record is released. Needs owner.activeRecordSession, which is set in
         * onSessionCreated; a duplicate name gets its own record each time.
         */
        public final void setSymbols(String aSymbol[])
        {
            ArrayList oldSymbols = symbols;
            symbols = new ArrayList();
            for(int j = 0; j < aSymbol.length; j++)
            {
                String sSym;
                symbols.add(new Pair(sSym = aSymbol[j], owner.activeRecordSession.getActiveRecordFor(new RawSymbolName(sSym))));
            }

            // release the records of the previous symbol set
            Pair pair;
            for(Iterator iterator = oldSymbols.iterator(); iterator.hasNext(); ((ActiveRecord)(pair = (Pair)iterator.next()).getB()).dispose());
            oldSymbols.clear();
        }

        /**
         * Reads numSymbols and then keys sym-0 to sym-(n-1); with no numSymbols the count defaults
         * to 0, so the cache is emptied and its old records disposed.
         */
        public final void setProperties(LCSessionProperties lcsessionproperties)
        {
            String aSymbol[] = new String[lcsessionproperties.getInt("numSymbols", 0)];
            for(int i = 0; i < aSymbol.length; i++)
                aSymbol[i] = lcsessionproperties.getProperty((new StringBuilder()).append("sym-").append(i).toString());

            setSymbols(aSymbol);
        }

        /**
         * Writes the layout that setProperties reads; for example, two cached symbols give
         * numSymbols=2, sym-0 and sym-1, which saveSession stores under the symbol-cache. prefix.
         */
        public final LCSessionProperties getProperties()
        {
            LCSessionProperties lcsessionproperties = new LCSessionProperties();
            lcsessionproperties.setInt("numSymbols", symbols.size());
            for(int i = 0; i < symbols.size(); i++)
                lcsessionproperties.setProperty((new StringBuilder()).append("sym-").append(i).toString(), (String)((Pair)symbols.get(i)).getA());

            return lcsessionproperties;
        }
    }


    /**
     * A listener attached after the applet has started is told at once, so it does not miss
     * appletStarted; start() covers the case where the listener comes first.
     */
    public void setAppletListener(MonsoonAppletListener monsoonappletlistener)
    {
        appletListener = monsoonappletlistener;
        if(appletListener != null && isStarted())
            appletListener.appletStarted();
    }

    @Override
    public void start()
    {
        super.start();
        if(appletListener != null && isStarted())
            appletListener.appletStarted();
    }

    @Override
    protected String getSessionClassName()
    {
        return "com.lanvofen.jmafkit.pats.PatsSession";
    }

    @Override
    protected final void selectFactory(String s)
    {
        // The argument is ignored; this applet always uses the PATS market factory.
        factory = new PatsMarketQFactory();
    }

    /**
     * Called once the session exists. A provider stored by an earlier setExtPriceProvider is
     * handed over here and symbolTranslator is fetched; without a provider, symbolTranslator stays
     * unset. Queued adds are applied before queued removes, and a listener sits in at most one
     * list because add and remove cancel each other while queued.
     */
    @Override
    protected final void onSessionCreated(Session session)
    {
        externalSession = (ExternallyUpdateableSession)session.getFacet(com.lanvofen.jmaf.extintegration.ExternallyUpdateableSession.class);
        serverStatusSession = (ServerStatusSession)session.getFacet(com.lanvofen.jmaf.serverstatus.ServerStatusSession.class);
        activeRecordSession = (ActiveRecordSession)session.getFacet(com.lanvofen.jmaf.tuple.ActiveRecordSession.class);
        if(extPriceProvider != null)
        {
            externalSession.setExtPriceProvider(extPriceProvider);
            symbolTranslator = externalSession.getSymbolTranslator();
        }
        // apply listener changes queued before the session existed
        for(Iterator iterator = pendingAddedListeners.iterator(); iterator.hasNext(); serverStatusSession.addServerStatusListener((ServerStatusListener)iterator.next()));
        for(Iterator iterator1 = pendingRemovedListeners.iterator(); iterator1.hasNext(); serverStatusSession.removeServerStatusListener((ServerStatusListener)iterator1.next()));
        pendingAddedListeners.clear();
        pendingRemovedListeners.clear();
    }

    @Override
    public Command getCommand(ActionInfo actioninfo)
    {
        // Only GENERAL_CACHING is handled here; its command opens the cached-symbols dialog on
        // this applet's live symbolCache, and every other action goes to the base class.
        switch(actioninfo)
        {
        default:
            return super.getCommand(actioninfo);

        case GENERAL_CACHING:
            return new Command() {

                public final void execute()
                {
                    (new PatsCachedSymbolsDialog(symbolCache)).open(PatsMonsoonApplet.this);
                }

            };
        }
    }

    @Override
    public void loadSession(LCSessionProperties lcsessionproperties)
    {
        // The base session loads first; the cache then reads only the keys under symbol-cache.,
        // the same prefix that saveSession uses.
        super.loadSession(lcsessionproperties);
        LCSessionProperties lcsessionproperties1 = lcsessionproperties.getSubProperties("symbol-cache.");
        symbolCache.setProperties(lcsessionproperties1);
    }

    @Override
    public LCSessionProperties saveSession()
    {
        LCSessionProperties lcsessionproperties = super.saveSession();
        lcsessionproperties.addAllWithPrefix(symbolCache.getProperties(), "symbol-cache.");
        return lcsessionproperties;
    }

    /**
     * Stored so that a session created later still receives it in onSessionCreated; if the session
     * already exists, the provider is applied now and the translator is fetched again.
     */
    public void setExtPriceProvider(ExtPriceProvider extpriceprovider)
    {
        extPriceProvider = extpriceprovider;
        if(null != externalSession)
        {
            externalSession.setExtPriceProvider(extPriceProvider);
            symbolTranslator = externalSession.getSymbolTranslator();
        }
    }

    public void updatePrice(InstrumentExpiry instrumentexpiry, Map map)
    {
        // Prices that arrive before the session exists are discarded, not buffered.
        if(externalSession != null)
            externalSession.updatePrice(instrumentexpiry, map);
    }

    @Override
    public void showMessage(String s, int i)
    {
        // Messages of level 2 are dropped here; any other level goes to the base implementation.
        if(i == 2)
        {
            return;
        } else
        {
            super.showMessage(s, i);
            return;
        }
    }

    /**
     * Both overloads pass only the component, the initial symbol text and flag1 to the dialog,
     * where flag1 sets its modality.
     */
    @Override
    public void symbolLookup(Component component, String s, int i, boolean flag, boolean flag1)
    {
        (new PatsSymbolLookupDialog(symbolTranslator)).lookup(component, s, flag1);
    }

    @Override
    public void symbolLookup(Component component, String s, int i, String s1, String s2, String s3, boolean flag, boolean flag1, boolean flag2)
    {
        (new PatsSymbolLookupDialog(symbolTranslator)).lookup(component, s, flag1);
    }

    public void reconnect()
    {
        if(null != serverStatusSession)
            serverStatusSession.reconnect();
    }

    /**
     * Before the session exists, a queued removal of the same listener is cancelled instead of
     * queuing an add. For example, remove(L) then add(L) leaves both lists empty, so nothing is
     * applied for L later.
     */
    public void addServerStatusListener(ServerStatusListener serverstatuslistener)
    {
        if(null != serverStatusSession)
        {
            serverStatusSession.addServerStatusListener(serverstatuslistener);
        } else
        {
            if(pendingRemovedListeners.contains(serverstatuslistener))
            {
                pendingRemovedListeners.remove(serverstatuslistener);
                return;
            }
            pendingAddedListeners.add(serverstatuslistener);
        }
    }

    /**
     * Mirrors addServerStatusListener: add(L) then remove(L) before the session exists cancels
     * out, and L never reaches the session.
     */
    public void removeServerStatusListener(ServerStatusListener serverstatuslistener)
    {
        if(null != serverStatusSession)
        {
            serverStatusSession.removeServerStatusListener(serverstatuslistener);
        } else
        {
            if(pendingAddedListeners.contains(serverstatuslistener))
            {
                pendingAddedListeners.remove(serverstatuslistener);
                return;
            }
            pendingRemovedListeners.add(serverstatuslistener);
        }
    }

}
