/*
 * Supplies per-symbol news fields (a fresh-story flag, the latest story time, its service and a
 * configured indicator) to active records, fed by one long-lived news collection and by
 * short-lived one-story queries. getField registers the asking listener and queues the key in
 * pendingKeys; the background Runner thread fetches the newest story for stale queued keys, moves
 * them into updatedKeys, and periodically re-fetches and re-announces keys whose story has gone
 * stale. Every news update arrives in onUpdate, which keeps the newest time and service per symbol
 * and notifies that symbol's listeners. The key maps and sets are shared between threads and
 * guarded by lock; stop disposes the collections and ends the thread.
 */
package com.lanvofen.livecharts;

import com.lanvofen.jmaf.news.NewsCollection;
import com.lanvofen.jmaf.news.NewsCollectionObserver;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.NewsUpdate;
import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.news.StandardNewsFilter;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.AdditionalRecordFieldValuesProvider;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAdditionalyProvidedActiveField;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmafkit.marketcenter.McNewsCollection;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NewsDrivenFieldValueProvider implements NewsCollectionObserver, AdditionalRecordFieldValuesProvider {
    static final Logger log = Logger.getLogger(NewsDrivenFieldValueProvider.class);
    /**
     * Fields reported by getAllProvidedFields; providedFieldSet holds these plus
     * StandardActiveFields.reservedAp and is the set every lookup is checked against.
     */
    private StandardAdditionalyProvidedActiveField[] fields;
    private Set providedFieldSet;
    NewsSession session;
    String[] services = null;
    private Map groupsByService;
    private ServiceGroup defaultGroup;
    boolean usesDefaultGroupOnly;
    final long waitMillis;
    final int checkInterval;
    final int staleCheckInterval;
    final int collectionLifetime;
    /**
     * Keys the runner has handled at least once; only these take part in the periodic stale
     * re-fetch and stale notification. A key leaves this set only when its last listener is
     * removed.
     */
    Set updatedKeys;
    /**
     * Keys whose staleness has already been announced, so each stale period triggers one
     * notification; onUpdate clears a key once it is fresh again.
     */
    Set notifiedKeys;
    private Map listenersByKey;
    private Map timesByKey;
    private Map sourcesByKey;
    /**
     * Keys asked for through getField but not yet taken by the runner.
     */
    Set pendingKeys;
    /**
     * Runner loop counter; nextCheck, nextStaleCheck and the expiry values in tempCollections are
     * all measured in these ticks.
     */
    int tick;
    int nextCheck;
    int nextStaleCheck;
    final Object lock;
    final Object waitLock;
    private McNewsCollection collection;
    /**
     * Temporary query collections, each mapped to the tick after which the runner disposes it.
     */
    Map tempCollections;
    private Runner runner;

    public NewsDrivenFieldValueProvider(StandardAdditionalyProvidedActiveField[] fds, LCSessionProperties props, NewsSession session, int maxStoriesPerKey, long waitMillis, int checkInterval, int staleCheckInterval, int collectionLifetime) {
        super();
        this.groupsByService = new HashMap();
        this.usesDefaultGroupOnly = false;
        this.lock = new Object();
        this.waitLock = new Object();
        this.fields = fds;
        this.providedFieldSet = new HashSet();
        StandardAdditionalyProvidedActiveField[] fieldArray = this.fields;
        int count = fieldArray.length;

        for(int i = 0; i < count; ++i) {
            StandardAdditionalyProvidedActiveField f = fieldArray[i];
            this.providedFieldSet.add(f);
        }

        // reservedAp is accepted by getField and hasField and is included in change notifications,
        // but getAllProvidedFields does not return it.
        this.providedFieldSet.add(StandardActiveFields.reservedAp);
        this.session = session;
        this.waitMillis = waitMillis;
        this.checkInterval = checkInterval;
        this.staleCheckInterval = staleCheckInterval;
        this.collectionLifetime = collectionLifetime;
        this.updatedKeys = new HashSet();
        this.notifiedKeys = new HashSet();
        this.listenersByKey = new HashMap();
        this.timesByKey = new HashMap();
        this.sourcesByKey = new HashMap();
        this.pendingKeys = new HashSet();
        this.tick = 0;
        // The first periodic re-fetch and stale notification happen after checkInterval and
        // staleCheckInterval ticks respectively.
        this.nextCheck = this.checkInterval;
        this.nextStaleCheck = this.staleCheckInterval;
        this.loadServices(props);
        StandardNewsFilter newsFilter = new StandardNewsFilter();
        // When any configured item has no services, the main collection is not filtered by service
        // at all.
        if(!this.usesDefaultGroupOnly) {
            newsFilter.setValues(StandardNewsAttributes.serviceAttribute, this.services);
        }

        // Stories from this collection reach onUpdate through the observer registration on the
        // next line.
        this.collection = (McNewsCollection)this.session.createNewsCollectionFor(newsFilter, 10, 4, true);
        this.collection.addObserver(this);
        this.tempCollections = new HashMap();
        // The runner thread starts last, after every structure it reads has been created.
        this.runner = new Runner(this);
        (new Thread(this.runner)).start();
    }

    /**
     * Reads count items (default 1); item i gives a comma-separated service list and an indicator,
     * both defaulting to "DJ". Each named service maps to its item's group, so a service listed by
     * two items keeps the later one. An item with an empty service list becomes the default group
     * and turns on default-only mode, which stays on even if other items list services.
     */
    private void loadServices(LCSessionProperties props) {
        this.usesDefaultGroupOnly = false;
        int max = props.getInt("count", 1);

        for(int i = 0; i < max; ++i) {
            String servicesLine = props.getProperty("item" + i + ".services", "DJ");
            String indicator = props.getProperty("item" + i + ".indicator", "DJ");
            ServiceGroup g = new ServiceGroup(servicesLine, indicator);
            if(!CommonUtils.isEmpty((Object)servicesLine)) {
                String[] serviceNames = CommonUtils.splitByComma(servicesLine);
                int count = serviceNames.length;

                for(int j = 0; j < count; ++j) {
                    String serv = serviceNames[j];
                    this.groupsByService.put(serv, g);
                }
            } else {
                this.usesDefaultGroupOnly = true;
                this.defaultGroup = g;
            }
        }

        // services holds the distinct names across all items; items "A,B" and "B,C" give A, B and
        // C in hash order.
        this.services = (String[])this.groupsByService.keySet().toArray(new String[this.groupsByService.keySet().size()]);
    }

    /**
     * Detaches and disposes the main and temporary collections, then flags the runner; the thread
     * exits when its loop next tests the flag.
     */
    public final void stop() {
        if(this.collection != null) {
            this.collection.removeObserver(this);
            this.collection.dispose();
        }

        for(Object item : this.tempCollections.keySet()) {
            NewsCollection col = (NewsCollection)item;
            col.removeObserver(this);
            col.dispose();
        }

        this.runner.stopped = true;
    }

    public ActiveField[] getAllProvidedFields() {
        return this.fields;
    }

    // A key is stale when it has no story time or its latest story is from an earlier day.
    private boolean isStale(String key) {
        DateTime time;
        if((time = (DateTime)this.timesByKey.get(key)) != null) {
            // Both instants are shifted by the current zone and DST offset and divided into day
            // numbers, so they are compared by local calendar day: a story from yesterday evening
            // is stale this morning.
            long nowMillis = 62135596800000L + System.currentTimeMillis();
            int nowOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
            long nowDaysU = (nowMillis + (long)nowOffset) / 86400000L;
            long timeMillis = time.millis;
            long timeDaysU = (timeMillis + (long)nowOffset) / 86400000L;
            if(timeDaysU >= nowDaysU) {
                return false;
            }
        }

        return true;
    }

    public final int getIntField(String k, ActiveField f, ActiveRecordListener l, boolean isNewListener, boolean startListening) {
        // Numeric lookups are not served; the result is always Integer.MIN_VALUE.
        return -2147483648;
    }

    public final double getDoubleField(String k, ActiveField f, ActiveRecordListener l, boolean isNewListener, boolean startListening) {
        // Always NaN, as with getIntField.
        return Double.NaN;
    }

    /**
     * Returns null for fields outside providedFieldSet. Asking for newsStoryFlag is what
     * subscribes a key: it is queued for the runner unless it is already pending or handled, and
     * the listener joins the key's set, where duplicates are ignored. The other fields only read
     * the cached maps.
     */
    public final Object getField(String key, ActiveField f, ActiveRecordListener l, boolean isNewListener, boolean startListening) {
        if(!this.providedFieldSet.contains(f)) {
            return null;
        } else {
            synchronized(this.lock) {
                Set listeners;
                String s;
                if(f == StandardActiveFields.newsStoryFlag) {
                    if(!this.pendingKeys.contains(key) && !this.updatedKeys.contains(key)) {
                        this.pendingKeys.add(key);
                    }

                    if((listeners = (Set)this.listenersByKey.get(key)) == null) {
                        listeners = new HashSet();
                        this.listenersByKey.put(key, listeners);
                    }

                    if(!listeners.contains(l)) {
                        listeners.add(l);
                    }

                    // TRUE only when the newest known story for the key falls on today; a key with
                    // no story yet reads FALSE until a fetch brings one.
                    return this.isStale(key)?Boolean.FALSE:Boolean.TRUE;
                } else if(f == StandardActiveFields.newsStoryTime) {
                    return this.timesByKey.get(key);
                } else if(f == StandardActiveFields.newsStoryService) {
                    return this.sourcesByKey.get(key);
                } else {
                    // The indicator comes from the group of the key's latest service: with
                    // item0.services "A,B" and indicator "X", a story from B gives "X". Unknown
                    // services fall back to the default group in default-only mode, otherwise to
                    // an empty string.
                    if(f == StandardActiveFields.newsStoryIndicator && (s = (String)this.sourcesByKey.get(key)) != null) {
                        ServiceGroup group;
                        if((group = (ServiceGroup)this.groupsByService.get(s)) != null) {
                            return group.indicator;
                        }

                        if(this.usesDefaultGroupOnly && this.defaultGroup != null) {
                            return this.defaultGroup.indicator;
                        }

                        return "";
                    }

                    // Reached for reservedAp, for any other provided field, and for
                    // newsStoryIndicator when the key has no stored source.
                    return null;
                }
            }
        }
    }

    /**
     * Mirrors getField without registering anything: the flag counts as present only while the key
     * is fresh, service and indicator whenever a source is stored, and any other provided field is
     * reported absent.
     */
    public final boolean hasField(String key, ActiveField f, ActiveRecordListener l, boolean needsOnlyCached) {
        if(!this.providedFieldSet.contains(f)) {
            return false;
        } else {
            synchronized(this.lock) {
                if(f == StandardActiveFields.newsStoryFlag) {
                    return !this.isStale(key);
                } else if(f == StandardActiveFields.newsStoryTime) {
                    return this.timesByKey.containsKey(key);
                } else if(f != StandardActiveFields.newsStoryService && f != StandardActiveFields.newsStoryIndicator) {
                    return false;
                } else {
                    return this.sourcesByKey.containsKey(key);
                }
            }
        }
    }

    public final void unsubscribeField(String k, ActiveField f) {
    }

    /**
     * Removes the listener from the key's set; when the set empties, the key is dropped from
     * listenersByKey, updatedKeys and notifiedKeys, so the runner stops checking it, while its
     * cached time and source stay. Unknown keys are ignored.
     */
    public final void subscribeListener(String key, ActiveRecordListener l, boolean onlyProvided) {
        synchronized(this.lock) {
            Set listeners;
            if((listeners = (Set)this.listenersByKey.get(key)) == null) {
                return;
            } else {
                if(listeners.contains(l)) {
                    listeners.remove(l);
                }

                if(listeners.size() == 0) {
                    this.listenersByKey.remove(key);
                    this.updatedKeys.remove(key);
                    this.notifiedKeys.remove(key);
                }

            }
        }
    }

    /**
     * Runs for stories from both the main and the temporary collections. For each story with a
     * non-blank symbols value, every listed symbol keeps the newer of its stored and incoming
     * story times, and the service is stored together with the time, so both always describe the
     * same story.
     */
    public final void onUpdate(NewsCollection collection, NewsUpdate update) {
        synchronized(this.lock) {
            for(int i = 0; i < update.getStoryCount(); ++i) {
                NewsStory story = update.getStory(i);
                String symbols = (String)story.getValue(StandardNewsFields.symbolsField);
                String service = (String)story.getValue(StandardNewsFields.serviceField);
                ConstDateTime time = (DateTime)story.getValue(StandardNewsFields.timeField);
                if(symbols != null && !"".equals(symbols.trim())) {
                    // Spaces after commas are removed first, so "AB, CD,EF" splits into AB, CD and
                    // EF.
                    String[] symbolArray = CommonUtils.split(CommonUtils.replaceAll(symbols, ", ", ","), ",");
                    int count = symbolArray.length;

                    for(int j = 0; j < count; ++j) {
                        String sym = symbolArray[j];
                        ConstDateTime time1;
                        if((time1 = (DateTime)this.timesByKey.get(sym)) != null) {
                            if(time1.millis < time.millis) {
                                this.timesByKey.put(sym, time);
                                this.sourcesByKey.put(sym, service);
                            }
                        } else {
                            this.timesByKey.put(sym, time);
                            this.sourcesByKey.put(sym, service);
                        }

                        // Listeners are notified for every listed symbol, even when the incoming
                        // story was older than the stored one.
                        this.notifyListeners(sym);
                        // Once the key is fresh, it can be announced again the next time it turns
                        // stale.
                        if(!this.isStale(sym)) {
                            this.notifiedKeys.remove(sym);
                        }
                    }
                }
            }

        }
    }

    public final void onFinished() {
    }

    /**
     * Pulls the periodic re-fetch forward: the runner increments tick before comparing, so its
     * very next iteration finds tick >= nextCheck.
     */
    public final void onLoaded() {
        this.nextCheck = this.tick;
    }

    /**
     * Callers hold lock; each listener gets a null first argument and the whole provided field set
     * as the changed fields.
     */
    final void notifyListeners(String key) {
        Set listeners;
        if((listeners = (Set)this.listenersByKey.get(key)) != null) {
            for(Object item : listeners) {
                ActiveRecordListener listener = (ActiveRecordListener)item;
                listener.onFieldsChanged(null, (ActiveField[])this.providedFieldSet.toArray(new ActiveField[this.providedFieldSet.size()]));
            }
        }

    }

    /**
     * Only the indicator is kept; the services text passed in is not stored.
     */
    final class ServiceGroup {
        public final String indicator;

        public ServiceGroup(String services, String indicator) {
            this.indicator = indicator;
        }
    }

    /**
     * Background loop in which one iteration is one tick: it handles pending keys, may run the
     * periodic re-fetch and stale notification passes, disposes expired temporary collections,
     * then waits waitMillis.
     */
    static final class Runner implements Runnable {
        boolean stopped;
        private NewsDrivenFieldValueProvider provider;

        Runner(NewsDrivenFieldValueProvider provider) {
            this.provider = provider;
            this.stopped = false;
        }

        public final void run() {
            NewsDrivenFieldValueProvider.log.info("NewsDrivenFieldValueProvider.Runner is started.");

            while(!this.stopped) {
                try {
                    Set keysToFetchRec;
                    Set keysToFetchTime;
                    Set requestedKeys;
                    synchronized(this.provider.lock) {
                        // Pending keys are copied under the lock and fetched outside it;
                        // afterwards only the copy is removed, so keys that getField adds during
                        // the fetch stay pending for the next iteration.
                        keysToFetchRec = new HashSet(this.provider.pendingKeys);
                        keysToFetchTime = new HashSet();
                        requestedKeys = new HashSet();
                        Iterator it = this.provider.pendingKeys.iterator();

                        while(it.hasNext()) {
                            String key = (String)it.next();
                            // Fresh pending keys are not fetched; they only move into updatedKeys
                            // below.
                            if(this.provider.isStale(key)) {
                                keysToFetchTime.add(key);
                                requestedKeys.add(key);
                            }
                        }
                    }

                    if(keysToFetchTime.size() > 0) {
                        this.fetchStoriesFor(keysToFetchTime);
                    }

                    synchronized(this.provider.lock) {
                        this.provider.updatedKeys.addAll(keysToFetchRec);
                        Iterator it = keysToFetchRec.iterator();

                        while(it.hasNext()) {
                            String key = (String)it.next();
                            this.provider.pendingKeys.remove(key);
                        }
                    }

                    ++this.provider.tick;
                    if(this.provider.tick >= this.provider.nextCheck) {
                        Set staleKeys;
                        synchronized(this.provider.lock) {
                            staleKeys = new HashSet();
                            Iterator it = this.provider.updatedKeys.iterator();

                            while(it.hasNext()) {
                                String key = (String)it.next();
                                // Keys already requested in this iteration are skipped so they are
                                // not queried twice.
                                if(this.provider.isStale(key) && !requestedKeys.contains(key)) {
                                    staleKeys.add(key);
                                }
                            }
                        }

                        if(staleKeys.size() > 0) {
                            this.fetchStoriesFor(staleKeys);
                        }
                        // The schedule advances in fixed steps: with checkInterval 10 the pass
                        // runs at ticks 10, 20 and 30, and after onLoaded at tick 15 it runs at
                        // 16, then 26.
                        this.provider.nextCheck += this.provider.checkInterval;
                    }

                    if(this.provider.tick >= this.provider.nextStaleCheck) {
                        synchronized(this.provider.lock) {
                            Iterator it = this.provider.updatedKeys.iterator();

                            while(it.hasNext()) {
                                String key = (String)it.next();
                                // Listeners hear about a key going stale only once; notifiedKeys
                                // blocks repeats until onUpdate finds the key fresh again.
                                if(this.provider.isStale(key) && !this.provider.notifiedKeys.contains(key)) {
                                    this.provider.notifiedKeys.add(key);
                                    this.provider.notifyListeners(key);
                                }
                            }
                        }

                        this.provider.nextStaleCheck += this.provider.staleCheckInterval;
                    }

                    HashSet collectionsToDie = new HashSet();
                    Iterator collectionIterator = this.provider.tempCollections.keySet().iterator();

                    while(collectionIterator.hasNext()) {
                        NewsCollection col = (NewsCollection)collectionIterator.next();
                        // A collection is disposed once its expiry is below the current tick:
                        // created at tick 5 with collectionLifetime 3, its expiry is 8, so it goes
                        // in the iteration where tick reaches 9.
                        if(((Integer)this.provider.tempCollections.get(col)).intValue() < this.provider.tick) {
                            collectionsToDie.add(col);
                        }
                    }

                    // Removal happens in a second pass so the map is not changed while its key set
                    // is being iterated.
                    collectionIterator = collectionsToDie.iterator();

                    while(collectionIterator.hasNext()) {
                        NewsCollection col = (NewsCollection)collectionIterator.next();
                        this.provider.tempCollections.remove(col);
                        col.dispose();
                    }

                    synchronized(this.provider.waitLock) {
                        try {
                            // An interrupt ends the loop; any other exception in an iteration is
                            // logged and the loop goes on.
                            this.provider.waitLock.wait(this.provider.waitMillis);
                        } catch (InterruptedException ie) {
                            NewsDrivenFieldValueProvider.log.info("NewsDrivenFieldValueProvider.Runner is interrupted. Stoping...");
                            this.stopped = true;
                        }

                    }
                } catch (Exception e) {
                    NewsDrivenFieldValueProvider.log.error("", e);
                }
            }

            NewsDrivenFieldValueProvider.log.info("NewsDrivenFieldValueProvider.Runner is stoped.");
        }

        /**
         * Opens a temporary collection asking for one story for the given symbols, limited to the
         * configured services unless in default-only mode. The provider observes it, so results
         * arrive through onUpdate, and it is recorded with an expiry of tick plus
         * collectionLifetime.
         */
        private void fetchStoriesFor(Collection keys) {
            StandardNewsFilter filter = new StandardNewsFilter();
            filter.setValues(StandardNewsAttributes.numberOfStoriesAttribute, new Object[]{Long.valueOf(1L)});
            if(!this.provider.usesDefaultGroupOnly) {
                filter.setValues(StandardNewsAttributes.serviceAttribute, this.provider.services);
            }

            filter.setValues(StandardNewsAttributes.symbolAttribute, keys.toArray(new String[0]));
            McNewsCollection col;
            (col = (McNewsCollection)this.provider.session.createNewsCollectionFor(filter, 100, 3, true)).addObserver(this.provider);
            this.provider.tempCollections.put(col, Integer.valueOf(this.provider.tick + this.provider.collectionLifetime));
        }
    }
}
