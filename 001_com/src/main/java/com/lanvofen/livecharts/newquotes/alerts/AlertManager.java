/*
 * Keeps the application's single collection of price alerts and news alerts, saves them to and
 * restores them from session properties, and reacts when they change or fire. Incoming news
 * updates are checked in onUpdate against every active news alert, and a match is handed to that
 * alert through onNewsStoryMatched. Alerts call back through the AlertListener methods, which
 * relay changes to the registered QuoteAlertManagerListener objects and raise sound, tray,
 * message-box and email notices according to properties. Message boxes pass through a static queue
 * that is drained on the Swing event thread and held back while an alert is being edited.
 * getInstance creates both the instance and that queue, and reset discards both, so
 * queueMessageBox needs getInstance to have run since the last reset.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.news.NewsCollection;
import com.lanvofen.jmaf.news.NewsCollectionObserver;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.NewsUpdate;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.news.StandardNewsFilter;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.newnews.NewsCategory;
import com.lanvofen.livecharts.newnews.NewsProperties;
import com.lanvofen.livecharts.newnews.NewsStoryFrameContainer;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.TrayIconManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.MailSender;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.SwingUtilities;

/**
 * Singleton that observes the news collection for story updates and listens to each alert it
 * holds; obtain it through getInstance, never by construction.
 */
public final class AlertManager implements NewsCollectionObserver, AlertListener {
    /**
     * Active fields offered for alerts, built once in the static block; alertFieldSet holds the
     * same fields for membership tests.
     */
    public static final ActiveField[] alertFields;
    public static final Set alertFieldSet;
    /**
     * Created lazily by getInstance and set back to null by reset.
     */
    private static AlertManager instance;

    static {
        alertFields = new ActiveField[]{StandardActiveFields.open, StandardActiveFields.high, StandardActiveFields.low,
                StandardActiveFields.last, StandardActiveFields.lastLs, StandardActiveFields.change, StandardActiveFields.percentChange,
                StandardActiveFields.volume, StandardActiveFields.tradeSize, StandardActiveFields.openInterest, StandardActiveFields.bid, StandardActiveFields.ask,
                StandardActiveFields.bidSize, StandardActiveFields.askSize, StandardActiveFields.fiftyTwoWeekHigh, StandardActiveFields.fiftyTwoWeekLow,
                StandardActiveFields.marketCap, StandardActiveFields.pe, StandardActiveFields.dividendYield, StandardActiveFields.additionalAlertField};
        alertFieldSet = new HashSet<>(Arrays.asList(alertFields));
    }

    /**
     * Price alerts in insertion order; getPriceAlerts, saveAlerts and onAlertFired all walk this
     * list in that order.
     */
    private List priceAlerts = new ArrayList();
    /**
     * QuoteAlertManagerListener objects; addListener keeps each one in the list at most once.
     */
    private List listeners = new ArrayList();
    /**
     * One AlertLogEntry is added for every onAlertUpdated call; the list is replaced by loadAlerts
     * and filtered by day in saveAlerts.
     */
    private List logEntries = new LinkedList();
    /**
     * Stays null unless the news pad existed when the manager was constructed.
     */
    private NewsCollection newsCollection = null;
    /**
     * News alerts, matched against incoming stories in onUpdate rather than monitored
     * individually.
     */
    private List newsAlerts = new ArrayList();
    /**
     * Static and created only in getInstance, so it outlives nothing: reset clears it and sets it
     * to null together with the instance.
     */
    private static Queue pendingAlerts;
    /**
     * Upper bound on open alert message dialogs; starts at 20 and is overwritten in the
     * constructor from the session property "alertmessagelimit", using the current value as the
     * default.
     */
    private static int messageLimit = 20;
    /**
     * True only while editAlert has a dialog open; showNextMessageBox will not show boxes during
     * that time.
     */
    private boolean editing = false;
    /**
     * Created on the first showNewsStory call and reused afterwards.
     */
    private NewsStoryFrameContainer storyFrame;

    /**
     * The queue is created in the same branch as the instance, so after reset the next call
     * rebuilds both and reads the message limit again.
     */
    public static AlertManager getInstance() {
        if (AlertManager.instance == null) {
            AlertManager.instance = new AlertManager();
            AlertManager.pendingAlerts = new ConcurrentLinkedQueue();
        }

        return AlertManager.instance;
    }

    /**
     * Tears the singleton down in an order that matters: alerts are cleared through clearAlerts,
     * which calls update on each, listeners are dropped, and the news collection loses this
     * observer before being disposed. Nulling both static fields afterwards makes the next
     * getInstance start fresh.
     */
    public static void reset() {
        if (AlertManager.instance != null) {
            AlertManager instance = AlertManager.instance;
            instance.clearAlerts();
            instance.listeners.clear();
            if (instance.newsCollection != null) {
                instance.newsCollection.removeObserver(instance);
                instance.newsCollection.dispose();
            }
        }

        if (AlertManager.pendingAlerts != null) {
            AlertManager.pendingAlerts.clear();
        }

        AlertManager.pendingAlerts = null;
        AlertManager.instance = null;
    }

    /**
     * Requires LiveChartState to already hold a pad container and a session. The news collection
     * is created and observed only when isNewsAlertEnabled is true at this moment, so a news pad
     * opened later does not start news matching for this instance.
     */
    private AlertManager() {
        LiveChartState instance = LiveChartState.getInstance();
        LCSessionProperties defaultSessionProperties = instance.getLcPadContainer().getDefaultSessionProperties();
        AlertManager.messageLimit = defaultSessionProperties.getInt("alertmessagelimit", AlertManager.messageLimit);
        if (isNewsAlertEnabled()) {
            NewsSession facet = (NewsSession) instance.getSession().getFacet(NewsSession.class);
            this.newsCollection = facet.createNewsCollectionFor(new StandardNewsFilter(), 1, 1, true);
            this.newsCollection.addObserver(this);
        }
    }

    /**
     * For update types 0, 1 and 2, each updated story is tested against every active news alert in
     * list order. A story passes only if it lacks category "p/asu", matches the alert's service if
     * one is set, shares a category when the alert is limited to categories, contains the keyword,
     * and shares a symbol when the alert has symbols. For example, keyword "merger" matches
     * headline "Bank Merger Talks" because both sides are lower-cased before the substring search.
     */
    public final void onUpdate(NewsCollection newsStoryCollection, NewsUpdate newsStoryUpdate) {
        if (newsStoryUpdate != null) {
            int updateCount = newsStoryUpdate.getUpdateCount();
            for (int i = 0; i < updateCount; ++i) {
                int updateType = newsStoryUpdate.getUpdateType(i);
                if (updateType == 0 || updateType == 1 || updateType == 2) {
                    final NewsStory story = newsStoryUpdate.getStory(i);

                    final Iterator iterator = this.newsAlerts.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        } else {
                            NewsAlert newsAlert = (NewsAlert) iterator.next();
                            if (newsAlert.isActive()) {
                                final NewsStory checkedStory = story;
                                final NewsAlert checkedAlert = newsAlert;

                                boolean matches = true;
                                final String categories = (String) checkedStory.getValue(StandardNewsFields.categoryField);
                                // The story's categories are a space-separated string, turned into
                                // a set so each alert's category ids can be looked up directly.
                                final String[] categoryIds = CommonUtils.splitWithDelimiters(categories, " ", true, false);
                                final HashSet<String> set = new HashSet<>(Arrays.asList(categoryIds));
                                // A story carrying this category id is excluded from every news
                                // alert, whatever the alert's other settings are.
                                if (set.contains("p/asu")) {
                                    matches = false;
                                }
                                else if (!CommonUtils.isEmpty(checkedAlert.service) && !checkedAlert.service.equals(checkedStory.getValue(StandardNewsFields.serviceField)))
                                    matches = false;
                                else if (checkedAlert.categoryInfo != null && !checkedAlert.categoryInfo.isAllCategories()) {
                                    // When the alert is restricted to specific categories, the
                                    // story starts as non-matching and becomes a match if any one
                                    // of the alert's category ids is present; the loop keeps
                                    // running after a hit, which leaves the result unchanged.
                                    matches = false;
                                    final Iterator<NewsCategory> categoryIterator = checkedAlert.categoryInfo.getNewsCategories().iterator();
                                    while (categoryIterator.hasNext()) {
                                        if (set.contains(categoryIterator.next().getId())) {
                                            matches = true;
                                        }
                                    }
                                }
                                // The keyword check only runs when earlier tests passed and the
                                // alert has a keyword, so an empty keyword never excludes a story.
                                if (matches && !CommonUtils.isEmpty(checkedAlert.keyword)) {
                                    final String headline = checkedStory.getValue(StandardNewsFields.headlineField).toString();
                                    matches = (headline != null && headline.toLowerCase().indexOf(checkedAlert.keyword.toLowerCase()) >= 0);
                                }
                                // The symbol test applies only when the alert has both a symbol
                                // string and a non-empty symbolSet; otherwise it is skipped and
                                // the earlier result stands.
                                if (matches && !CommonUtils.isEmpty(checkedAlert.symbols) && checkedAlert.symbolSet != null && !checkedAlert.symbolSet.isEmpty()) {
                                    final String storySymbols = (String) checkedStory.getValue(StandardNewsFields.symbolsField);
                                    if (CommonUtils.isEmpty(storySymbols))
                                        matches = false;
                                    else {
                                        // A story that has symbols fails unless one of its
                                        // comma-separated symbols is an exact string member of the
                                        // alert's symbolSet, so the comparison is case-sensitive.
                                        matches = false;

                                        final String[] symbolParts;
                                        for (int length = (symbolParts = CommonUtils.splitWithDelimiters(storySymbols, ",", true, false)).length, k = 0; k < length; ++k) {
                                            if (checkedAlert.symbolSet.contains(symbolParts[k])) {
                                                matches = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (matches)
                                    newsAlert.onNewsStoryMatched(story);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Empty because the NewsCollectionObserver callbacks for load and finish need no action; only
     * onUpdate does any matching.
     */
    public final void onLoaded() {
    }

    public final void onFinished() {
    }

    /**
     * Quote alerts count as enabled exactly when the pad container holds pad info for the quotes
     * pad type.
     */
    public final boolean isQuoteAlertEnabled() {
        return LiveChartState.getInstance().getLcPadContainer().getPadInfo(LCPadType.quotes.getType()) != null;
    }

    /**
     * Same test for the news pad type; the constructor, loadAlerts and this check decide whether
     * news alerts exist at all.
     */
    public final boolean isNewsAlertEnabled() {
        return LiveChartState.getInstance().getLcPadContainer().getPadInfo(LCPadType.news.getType()) != null;
    }

    /** Alerts are off when the user can have neither quote nor news alerts. */
    public final boolean isAlertsDisabled() {
        return !this.isQuoteAlertEnabled() && !this.isNewsAlertEnabled();
    }

    /**
     * Shows the quote alert dialog for the given symbol and field; a null result means the dialog
     * produced no alert, and in that case nothing is added.
     */
    public final void promptQuoteAlert(final String s, final ActiveField activeField) {
        final PriceAlert alertAndGet = new QuoteAlertDialog(s, activeField).showAndGetAlert();
        if (alertAndGet != null)
            this.addPriceAlert(alertAndGet);
    }

    /**
     * Adds the news alert only when the dialog returns one, so a null result leaves the list
     * untouched.
     */
    public final void promptNewsAlert(final String s) {
        final NewsAlert showForResult = new NewsAlertDialog(s).showForResult();
        if (showForResult != null)
            this.addNewsAlert(showForResult);
    }

    /**
     * Returns false when there is no pad container yet, instead of failing.
     */
    public static boolean isAlertPadOpen() {
        final LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
        if (lcPadContainer != null)
            return lcPadContainer.getPadInfo(LCPadType.alert.getType()) != null;
        return false;
    }

    /**
     * When the alert pad type has pad info, the pad container is asked to create that pad and the
     * component argument is ignored; otherwise the standalone organize frame is shown relative to
     * the component.
     */
    public final void showAlertsWindow(final Component component) {
        if (isAlertPadOpen()) {
            final LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
            lcPadContainer.createPad(LCPadType.alert.getType(), null, -1, null);
            return;
        } else {
            OrganizeAlertsFrame.showFrame(component);
        }
    }

    /**
     * Registers the listener and the list entry and tells listeners before monitoring starts, so
     * the alert is already in priceAlerts, which onAlertFired scans, by the time monitoring
     * begins.
     */
    public final void addPriceAlert(final PriceAlert priceAlert) {
        priceAlert.addListener(this);
        this.priceAlerts.add(priceAlert);
        this.notifyListeners(PriceAlert.class);
        priceAlert.startMonitoring();
    }

    /**
     * No monitoring is started here; news alerts only react when onUpdate hands them a matching
     * story.
     */
    public final void addNewsAlert(final NewsAlert newsAlert) {
        newsAlert.addListener(this);
        this.newsAlerts.add(newsAlert);
        this.notifyListeners(NewsAlert.class);
    }

    /**
     * Each alert is detached, removed from whichever list matches its type, and then update is
     * called on it. Listeners are notified once per removed alert using its runtime class, so
     * removing three price alerts sends three full price-alert snapshots.
     */
    public final void removeAlerts(final BaseAlert[] array) {
        final Collection<Class> collection = new ArrayList<>();
        for (int length = array.length, i = 0; i < length; ++i) {
            final BaseAlert baseAlert = array[i];
            baseAlert.removeListener(this);
            if (baseAlert instanceof PriceAlert) {
                this.priceAlerts.remove(baseAlert);
            } else if (baseAlert instanceof NewsAlert) {
                this.newsAlerts.remove(baseAlert);
            }
            baseAlert.update();
            collection.add(baseAlert.getClass());
        }
        final Iterator<Class> classIterator = collection.iterator();
        while (classIterator.hasNext()) {
            this.notifyListeners(classIterator.next());
        }
    }

    /**
     * Returns a new array holding the list's current contents, so resizing the array never alters
     * the list.
     */
    public final PriceAlert[] getPriceAlerts() {
        return (PriceAlert[]) this.priceAlerts.toArray(new PriceAlert[this.priceAlerts.size()]);
    }

    public final NewsAlert[] getNewsAlerts() {
        return (NewsAlert[]) this.newsAlerts.toArray(new NewsAlert[this.newsAlerts.size()]);
    }

    /**
     * Collects non-dismissed alerts for the trimmed symbol, or returns null (not an empty
     * collection) when the symbol is empty or nothing matches. Price alerts must use the requested
     * field, with last and lastChange treated as interchangeable; news alerts qualify only when no
     * field is given or the field is newsField. Example: (" IBM ", lastChange) returns an IBM
     * price alert set on last.
     */
    public final Collection findAlerts(String upperCase, final ActiveField activeField) {
        Collection collection = null;

        if (!CommonUtils.isEmpty(upperCase)) {

            for (PriceAlert priceAlert : (List<PriceAlert>) priceAlerts) {
                final ActiveField field = priceAlert.getField();
                // The symbol is trimmed but not case-converted, so it must equal getSymbol
                // exactly.
                if (!priceAlert.isDismissed() && upperCase.trim().equals(priceAlert.getSymbol())) {
                    boolean include = true;

                    if (activeField != null) {
                        boolean fieldMatches = false;
                        if (activeField != null && field != null) {
                            if (activeField == field) {
                                fieldMatches = true;
                            } else if ((activeField == StandardActiveFields.last || activeField == StandardActiveFields.lastChange) && (field == StandardActiveFields.last || field == StandardActiveFields.lastChange)) {
                                fieldMatches = true;
                            }
                        }
                        if (!fieldMatches) {
                            include = false;
                        }
                    }
                    if (include) {
                        if (collection == null) {
                            collection = new ArrayList();
                        }
                        collection.add(priceAlert);
                    }
                }
            }

            // A news alert qualifies when one of its comma-separated symbols equals the trimmed
            // symbol; price-alert matches come first in the result.
            for (NewsAlert newsAlert : (List<NewsAlert>) newsAlerts) {
                if (!newsAlert.isDismissed() && (activeField == null || activeField == StandardActiveFields.newsField)) {
                    for (String symbol : CommonUtils.split(newsAlert.getSymbols(), ",")) {
                        if (symbol.equals(upperCase.trim())) {
                            if (collection == null) {
                                collection = new ArrayList();
                            }
                            collection.add(newsAlert);

                        }
                    }
                }
            }
        }

        return collection;
    }

    /**
     * Passing a null field applies no field filter, so every non-dismissed price and news alert
     * for the symbol is returned, or null if there are none.
     */
    public final Collection getAlertsForSymbol(final String s) {
        return this.findAlerts(s, null);
    }

    /**
     * Returns at once the first fired price alert whose trigger condition equals condition, but
     * only when condition equals triggerType. Otherwise later qualifying alerts overwrite earlier
     * ones: price alerts with a high price for triggerType 1 or a low price for triggerType 2, and
     * any news alert. Example: triggerType 2 over [high-only alert, low-only alert, news alert]
     * picks the low-only alert first, then the news alert replaces it.
     */
    public final BaseAlert findMatchingAlert(final String s, final int condition, final int triggerType) {
        BaseAlert baseAlert = null;
        final Collection found = this.findAlerts(s, null);
        if (found == null) {
            return null;
        }
        for (BaseAlert candidate : (Collection<BaseAlert>) found) {
            if (candidate instanceof PriceAlert) {
                final PriceAlert priceAlert = (PriceAlert) candidate;
                if (priceAlert.isFired() && priceAlert.getTriggerCondition() == condition && condition == triggerType) {
                    baseAlert = candidate;
                    break;
                }
                if (priceAlert.hasHighPrice() && triggerType == 1) {
                    baseAlert = candidate;
                } else {
                    if (!priceAlert.hasLowPrice() || triggerType != 2) {
                        continue;
                    }
                    baseAlert = candidate;
                }
            } else {
                if (!(candidate instanceof NewsAlert)) {
                    continue;
                }
                baseAlert = candidate;
            }
        }
        return baseAlert;
    }

    /**
     * Alert-added callbacks are passed straight to the listeners' onAlertAdded through
     * notifyAlertChanged.
     */
    public final void onAlertAdded(BaseAlert priceAlert) {
        this.notifyAlertChanged(priceAlert);
    }

    /**
     * Each update is logged, and listeners then receive onAlertRemoved for the alert. Every notice
     * channel depends on its own LCProperties flag. Email also needs the session property
     * "emailalerts", which defaults to false. Fired news alerts are reactivated when
     * ALERT_AUTOREACTIVATE_NEWS is set, so they can match later stories.
     */
    public final void onAlertUpdated(final BaseAlert isFiredOrDismissed) {
        this.logEntries.add(new AlertLogEntry(isFiredOrDismissed));
        for (QuoteAlertManagerListener quoteAlertManagerListener : (List<QuoteAlertManagerListener>) listeners) {
            quoteAlertManagerListener.onAlertRemoved(isFiredOrDismissed);
        }
        final LiveChartState instance = LiveChartState.getInstance();
        final LCProperties properties = instance.getProperties();
        if (properties.getBoolean("ALERT_SOUND")) {
            final AudioClip audioClip = ResourceManager.getAudioClip(properties.getString("ALERT_SOUND_NAME"));
            if (audioClip != null) {
                // Stopping before playing makes the clip start again from the beginning when the
                // previous alert's sound is still playing.
                audioClip.stop();
                audioClip.play();
            }
        }
        if (properties.getBoolean("ALERT_TRAY_ICON")) {
            final TrayIconManager trayIconManager = TrayIconManager.getInstance();
            if (trayIconManager != null) {
                trayIconManager.showAlert(isFiredOrDismissed);
            }
        }
        if (properties.getBoolean("ALERT_MESSAGE_BOX")) {
            this.queueMessageBox(isFiredOrDismissed);
        }
        if (instance.getLcPadContainer().getDefaultSessionProperties().getBoolean("emailalerts", false) && properties.getBoolean("ALERT_EMAIL")) {
            final MailSender mailSender = new MailSender("New Alert", new AlertMailSender(isFiredOrDismissed).bodyLines);
            mailSender.start();
        }
        if (isFiredOrDismissed instanceof NewsAlert && isFiredOrDismissed.isFired() && LCProperties.getInstance().getBoolean("ALERT_AUTOREACTIVATE_NEWS")) {
            isFiredOrDismissed.activate();
        }
    }

    /**
     * The queue is a ConcurrentLinkedQueue, so alerts can be added from any thread; display itself
     * is deferred to the event thread by showNextMessageBox.
     */
    public final void queueMessageBox(final BaseAlert baseAlert) {
        AlertManager.pendingAlerts.add(baseAlert);
        this.showNextMessageBox();
    }

    /**
     * Another attempt to drain the queue, for example once dialogs have closed and the count is
     * back under the limit.
     */
    public final void showPendingMessages() {
        this.showNextMessageBox();
    }

    private void showNextMessageBox() {
        // Shows queued alerts on the event thread while no alert is being edited and the dialog limit allows it
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                // The three conditions are checked again before each poll, so the loop stops while
                // an edit is in progress, when the queue is empty, or when the dialog count
                // reaches messageLimit; any remaining alerts stay queued for the next call.
                while (!AlertManager.this.editing && AlertManager.pendingAlerts.size() > 0
                        && AlertNotifyMsgBox.getMessageDialogCount() < AlertManager.messageLimit) {
                    final BaseAlert baseAlert = (BaseAlert) AlertManager.pendingAlerts.poll();
                    // poll can still return null if another drain emptied the queue after the size
                    // check.
                    if (baseAlert != null) {
                        new AlertNotifyMsgBox(baseAlert).positionAndShow();
                    }
                }
            }
        });
    }

    /**
     * After notifying listeners, this decides whether the tray icon should keep flashing. With no
     * tray manager, or a start time of zero or below, it stops early. Otherwise flashing stops
     * unless some fired price alert triggered after flashing began. Example: flashing since 1000
     * ms, only fired alert triggered at 900 ms, so stopFlashing is called; a trigger at 1500 ms
     * keeps it flashing. News alerts are not part of this scan.
     */
    public final void onAlertFired(BaseAlert baseAlert) {
        this.notifyAlertChanged(baseAlert);
        boolean noLaterFiring = true;
        final TrayIconManager instance;
        if ((instance = TrayIconManager.getInstance()) != null) {
            long startFlashingTime;
            if ((startFlashingTime = instance.getStartFlashingTime()) <= 0L) {
                return;
            }
            final Iterator iterator = this.priceAlerts.iterator();
            while (iterator.hasNext()) {
                final PriceAlert priceAlert = (PriceAlert) iterator.next();
                Date triggerDateTime;
                if (priceAlert.isFired() && (triggerDateTime = priceAlert.getTriggerDateTime()) != null && triggerDateTime.getTime() > startFlashingTime) {
                    noLaterFiring = false;
                    break;
                }
            }
            if (noLaterFiring) {
                instance.stopFlashing();
            }
        }

    }

    /**
     * update is called on every alert before the lists are emptied; listeners are not notified
     * here, and callers such as reset and loadAlerts take care of what follows.
     */
    private synchronized void clearAlerts() {
        final Iterator iterator = this.priceAlerts.iterator();
        while (iterator.hasNext()) {
            ((PriceAlert) iterator.next()).update();
        }
        this.priceAlerts.clear();
        final Iterator newsIterator = this.newsAlerts.iterator();
        while (newsIterator.hasNext()) {
            ((NewsAlert) newsIterator.next()).update();
        }
        this.newsAlerts.clear();
    }

    /**
     * A new listener is immediately given the current price-alert and news-alert arrays, in that
     * order, so it starts in step with the manager; adding the same listener again does nothing.
     */
    public final void addListener(final QuoteAlertManagerListener quoteAlertManagerListener) {
        if (!this.listeners.contains(quoteAlertManagerListener)) {
            this.listeners.add(quoteAlertManagerListener);
            quoteAlertManagerListener.onAlertsChanged(this.getPriceAlerts(), PriceAlert.class);
            quoteAlertManagerListener.onAlertsChanged(this.getNewsAlerts(), NewsAlert.class);
        }
    }

    public final void removeListener(final QuoteAlertManagerListener quoteAlertManagerListener) {
        this.listeners.remove(quoteAlertManagerListener);
    }

    /**
     * Any class other than PriceAlert.class sends the news-alert array, and every listener
     * receives the whole current array rather than a change set.
     */
    private void notifyListeners(final Class clazz) {
        final BaseAlert[] alerts = (clazz == PriceAlert.class) ? this.getPriceAlerts() : this.getNewsAlerts();
        for (final QuoteAlertManagerListener quoteAlertManagerListener : (List<QuoteAlertManagerListener>) this.listeners) {
            quoteAlertManagerListener.onAlertsChanged(alerts, clazz);
        }
    }

    public final void notifyAlertChanged(final BaseAlert baseAlert) {
        for (final QuoteAlertManagerListener quoteAlertManagerListener : (List<QuoteAlertManagerListener>) this.listeners) {
            quoteAlertManagerListener.onAlertAdded(baseAlert);
        }
    }

    /**
     * Writes format version "2", the price alerts and the news alerts, each entry followed by ";".
     * Log entries are kept only when not transient and fired at or after midnight UTC of the
     * current day, calculated by removing the remainder modulo one day. Example: 172,900,000 ms
     * minus (172,900,000 mod 86,400,000 = 100,000) gives 172,800,000.
     */
    public final void saveAlerts(final Properties properties) {
        properties.setProperty("alertsversion", "2");
        final StringBuffer sb = new StringBuffer();
        final Iterator iterator = this.priceAlerts.iterator();
        while (iterator.hasNext()) {
            sb.append(((PriceAlert) iterator.next()).toPropertyString()).append(";");
        }
        properties.setProperty("alerts", sb.toString());
        final StringBuffer newsBuffer = new StringBuffer();
        final Iterator newsIterator = this.newsAlerts.iterator();
        while (newsIterator.hasNext()) {
            newsBuffer.append(((NewsAlert) newsIterator.next()).toStorageString()).append(";");
        }
        properties.setProperty("newsalerts", newsBuffer.toString());
        final long currentTimeMillis = System.currentTimeMillis();
        final long startOfDay = currentTimeMillis - currentTimeMillis % 86400000L;
        final StringBuffer logBuffer = new StringBuffer();
        final Iterator logIterator = this.logEntries.iterator();
        while (logIterator.hasNext()) {
            final AlertLogEntry alertLogEntry = (AlertLogEntry) logIterator.next();
            if (alertLogEntry.getTimeMillis("firetime") >= startOfDay && !alertLogEntry.isTransient()) {
                logBuffer.append(alertLogEntry.toLogLine());
            }
        }
        properties.setProperty("alertwslogs", logBuffer.toString());
    }

    /**
     * Replaces all alerts and log entries from session properties. A missing "alertsversion"
     * counts as version 1. Entries with the wrong number of fields or invalid values are skipped
     * without error. Price entries on newsField become NewsAlert objects when news alerts are
     * enabled and are dropped when they are not. Stored news alerts are read only when news is
     * enabled.
     */
    public final void loadAlerts(final LCSessionProperties lcSessionProperties) {
        this.clearAlerts();
        final String alertsProperty = lcSessionProperties.getProperty("alerts", "");
        final String newsAlertsProperty = lcSessionProperties.getProperty("newsalerts", "");
        final int version = lcSessionProperties.getInt("alertsversion", 1);
        final int alertsVersion = version;
        final String alertsString = alertsProperty;
        final String newsAlertsString = newsAlertsProperty;
        final AlertManager alertManager = this;
        alertManager.clearAlerts();
        final String[] split = CommonUtils.split(alertsString, ";");
        for (int length = split.length, i = 0; i < length; ++i) {
            final String entry = split[i];
            PriceAlert priceAlert = null;
            final int entryVersion = alertsVersion;
            final String entryText = entry;
            if (entryVersion == 1) {
                // Version 1 entries hold five comma-separated parts: symbol, field name,
                // condition, price and note, with commas in the note escaped as "@__COMMA__@".
                final String[] parts = CommonUtils.splitWithDelimiters(entryText, ",", true, true);
                if (parts.length == 5) {
                    final String symbol = parts[0];
                    final ActiveField field = StandardActiveFields.findField(parts[1]);
                    final int condition = CommonUtils.toInt(parts[2], -1);
                    final String note = parts[4].replaceAll("@__COMMA__@", ",");
                    // Condition 1 stores the price as the high price and condition 2 as the low
                    // price, with the other side NaN and id -1; for example
                    // "<symbol>,<field>,2,95.5,<note>" gives a low price of 95.5.
                    if (!CommonUtils.isEmpty(symbol) && field != null && (condition == 1 || condition == 2) && CommonUtils.isDouble(parts[3])) {
                        priceAlert = (condition == 1) ? new PriceAlert(-1L, symbol, field, CommonUtils.toDouble(parts[3], 0.0), Double.NaN, note, 1) : new PriceAlert(-1L, symbol, field, Double.NaN, CommonUtils.toDouble(parts[3], 0.0), note, 1);
                    }
                }
            } else if (entryVersion == 2) {
                final String[] parts = CommonUtils.splitWithDelimiters(entryText, ",", true, true);
                // Version 2 entries hold eleven parts: condition, id, symbol, field, high, low,
                // trigger condition, trigger price, trigger text, trigger time and note.
                if (parts.length == 11) {
                    final int condition = CommonUtils.toInt(parts[0], 0);
                    final long id = CommonUtils.toLong(parts[1], -1L);
                    final String symbol = parts[2];
                    final ActiveField field = StandardActiveFields.findField(parts[3]);
                    final double highPrice = CommonUtils.isEmpty(parts[4]) ? Double.NaN : CommonUtils.toDouble(parts[4], 0.0);
                    final double lowPrice = CommonUtils.isEmpty(parts[5]) ? Double.NaN : CommonUtils.toDouble(parts[5], 0.0);
                    final int triggerCondition = CommonUtils.toInt(parts[6], 0);
                    final double triggerPrice = CommonUtils.isEmpty(parts[7]) ? Double.NaN : CommonUtils.toDouble(parts[7], 0.0);
                    final String triggerText = parts[8].replaceAll("@__COMMA__@", ",");
                    final long triggerTime = CommonUtils.toLong(parts[9], -1L);
                    final String note = parts[10].replaceAll("@__COMMA__@", ",").replaceAll("@__SCOLON__@", ";");
                    if (!CommonUtils.isEmpty(symbol) && field != null) {
                        final PriceAlert restored = new PriceAlert(id, symbol, field, highPrice, lowPrice, note, condition);
                        // A trigger is restored only when the price, a positive time and non-empty
                        // text are all present, so partly saved trigger data leaves the alert
                        // unfired.
                        if (!Double.isNaN(triggerPrice) && triggerTime > 0L && !CommonUtils.isEmpty(triggerText)) {
                            restored.restoreTrigger(triggerCondition, triggerPrice, triggerText, new Date(triggerTime));
                        }
                        priceAlert = restored;
                    }
                }
            }
            final PriceAlert loaded = priceAlert;
            if (loaded != null) {
                // Price-format entries on the news field become NewsAlert objects, and are dropped
                // when news alerts are disabled.
                if (loaded.getField() == StandardActiveFields.newsField) {
                    if (alertManager.isNewsAlertEnabled()) {
                        alertManager.addNewsAlert(new NewsAlert(loaded));
                    }
                } else {
                    alertManager.addPriceAlert(loaded);
                }
            }
        }
        final String newsString = newsAlertsString;
        final AlertManager manager = this;
        if (manager.isNewsAlertEnabled()) {
            final String[] newsEntries;
            for (int newsCount = (newsEntries = CommonUtils.split(newsString, ";")).length, j = 0; j < newsCount; ++j) {
                final NewsAlert newsAlert = NewsAlert.fromString(newsEntries[j]);
                if (newsAlert != null) {
                    manager.addNewsAlert(newsAlert);
                }
            }
        }
        // Log entries are cleared even when the properties hold no "alertwslogs" key; lines that
        // AlertLogEntry.parse rejects are skipped.
        this.logEntries.clear();
        if (lcSessionProperties.containsKey("alertwslogs")) {
            final String[] logLines = CommonUtils.split(lcSessionProperties.getProperty("alertwslogs"), "\n");
            final String[] lines = logLines;
            final int lineCount = logLines.length;
            for (int k = 0; k < lineCount; ++k) {
                final AlertLogEntry logEntry = AlertLogEntry.parse(lines[k]);
                if (logEntry != null) {
                    this.logEntries.add(logEntry);
                }
            }
        }
    }

    /**
     * Returns the live list itself, so changes made by callers also change what saveAlerts writes.
     */
    public final List getWorkspaceLogEntries() {
        return this.logEntries;
    }

    /**
     * Returns null when both alert lists are empty, but an empty list when alerts exist and all
     * are dismissed. Symbols are unique and come in order, price-alert symbols first and then
     * news-alert symbols; the contains check is a linear scan.
     */
    public final Collection getSymbolsWithAlerts() {
        Collection collection = null;
        if (this.priceAlerts.size() != 0 || this.newsAlerts.size() != 0) {
            collection = new ArrayList();
            for (PriceAlert priceAlert : (List<PriceAlert>) priceAlerts) {
                if (!priceAlert.isDismissed() && !collection.contains(priceAlert.getSymbol())) {
                    collection.add(priceAlert.getSymbol());
                }
            }

            for (NewsAlert newsAlert : (List<NewsAlert>) newsAlerts) {
                if (!newsAlert.isDismissed()) {
                    for (String s : CommonUtils.split(newsAlert.getSymbols(), ",")) {
                        if (!collection.contains(s)) {
                            collection.add(s);
                        }
                    }
                }
            }
        }
        return collection;
    }

    /**
     * Flags the alert and the manager as editing and tells listeners before the dialog opens and
     * again afterwards. The finally block clears the manager flag and drains queued message boxes
     * even if the dialog throws. The result is true when the quote dialog produced an alert or the
     * news dialog was confirmed.
     */
    public final boolean editAlert(final BaseAlert baseAlert) {
        baseAlert.setEditing(true);
        for (final QuoteAlertManagerListener quoteAlertManagerListener : (List<QuoteAlertManagerListener>) this.listeners) {
            quoteAlertManagerListener.onAlertAdded(baseAlert);
        }
        boolean b = false;
        this.editing = true;
        try {
            if (baseAlert instanceof PriceAlert) {
                final QuoteAlertDialog quoteAlertDialog = new QuoteAlertDialog((PriceAlert) baseAlert);
                // Fills the "currentvalue" field with the dialog's current value before it is
                // shown.
                quoteAlertDialog.getTextField("currentvalue").setText(quoteAlertDialog.getCurrentValue());
                quoteAlertDialog.setVisible(true);
                b = (quoteAlertDialog.createdAlert != null);
            } else if (baseAlert instanceof NewsAlert) {
                b = new NewsAlertDialog((NewsAlert) baseAlert).showAndConfirm();
            }
        } finally {
            this.editing = false;
            this.showNextMessageBox();
        }
        baseAlert.setEditing(false);
        for (final QuoteAlertManagerListener quoteAlertManagerListener : (List<QuoteAlertManagerListener>) this.listeners) {
            quoteAlertManagerListener.onAlertAdded(baseAlert);
        }
        return b;
    }

    /**
     * The frame is created once on the main component; news properties are reapplied on every
     * call, so changes to the news pad settings appear on the next story shown.
     */
    public final void showNewsStory(final String s) {
        if (this.storyFrame == null) {
            this.storyFrame = new NewsStoryFrameContainer(GuiUtil.getMainComponent());
        }
        final NewsSession facet = (NewsSession) LiveChartState.getInstance().getSession().getFacet(NewsSession.class);
        this.updateNewsProperties();
        this.storyFrame.showStory(facet.getStory(s));
    }

    /**
     * Does nothing until showNewsStory has created the frame; otherwise it copies the default
     * session sub-properties under the news pad type followed by "." into the frame.
     */
    public final void updateNewsProperties() {
        if (this.storyFrame != null) {
            final NewsProperties newsProperties = new NewsProperties();
            newsProperties.setProperties(LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties().getSubProperties(new StringBuilder(String.valueOf(LCPadType.news.getType())).append(".").toString()));
            this.storyFrame.applyProperties(newsProperties);
        }
    }

    /**
     * Picks the owner for new dialogs: the focused window if it is a Frame, the parent frame of a
     * focused alert message box, and otherwise the main frame, which also covers a null active
     * window.
     */
    public final Frame getActiveFrame() {
        final Window currentWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (currentWindow instanceof Frame) {
            return (Frame) currentWindow;
        }
        if (currentWindow instanceof AlertNotifyMsgBox) {
            final Container parent = ((AlertNotifyMsgBox) currentWindow).getParent();
            if (parent instanceof Frame) {
                return (Frame) parent;
            }
        }
        return GuiUtil.getMainFrame();
    }

}
