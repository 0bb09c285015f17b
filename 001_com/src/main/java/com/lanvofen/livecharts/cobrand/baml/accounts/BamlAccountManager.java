/*
 * Keeps one shared account state per session. On creation it registers for common-element and
 * portfolio-account answers on two session facets and, on the Swing event thread, sends both
 * requests, keeping their ids. opinionInfoReceived matches answers by those ids and stores the
 * trade indicators and portfolio data. Once both are present it picks the active account and
 * pushes it to every BamlAccountManagerListener. Panels then read the active item, per-item
 * records and account indexes filtered by group index from the stored data. release detaches the
 * listeners, clears the caches and drops the instance, so the next getInstance starts over.
 */
package com.lanvofen.livecharts.cobrand.baml.accounts;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.baml.common.BamlCommonElementsData;
import com.lanvofen.jmaf.baml.common.BamlCommonSession;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountActiveRecord;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAccountData;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAndAccountSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.SwingUtilities;

public class BamlAccountManager implements OpinionInfoListener {
    
    private static final Logger logger = Logger.getLogger(BamlAccountManager.class);
    /**
     * Created lazily by getInstance and reset to null by release.
     */
    private static BamlAccountManager instance = null;
    private BamlCommonSession commonSession;
    private BamlPortfolioAndAccountSession portfolioAccountSession;
    private Collection listeners = new LinkedList();
    private TradeIndicators commonElements = null;
    /**
     * Id of the pending common-elements request; -1 before the deferred request runs and again
     * once its answer has been handled.
     */
    private int commonElementsRequest = -1;
    private int portfolioAccountsRequest = -1;
    private BamlPortfolioAccountData portfolioAccountData;
    /**
     * Records cached by account item, filled by getAccountRecord and emptied by release; lookups
     * rely on the item's equals and hashCode.
     */
    private Map activeAccountRecords = new HashMap();
    /**
     * Id given through setActiveAccountItemFromId, read only while no active item is set.
     */
    private String activeAccountItemId = null;
    private BamlAccountBaseItem activeAccountBaseItem = null;
    /**
     * Set true after each notifying setActiveAccount; callers reset it through
     * setActiveAccountChanged.
     */
    private boolean activeAccountChanged = false;

    
    public static BamlAccountManager getInstance() {
        if (instance == null) {
            instance = new BamlAccountManager();
        }
        return instance;
    }
    
    private BamlAccountManager() {
        Session session = LiveChartState.getInstance().getSession();
        
        commonSession = (BamlCommonSession) session.getFacet(BamlCommonSession.class);
        commonSession.addListener(this, BamlCommonElementsData.class);
        
        portfolioAccountSession = (BamlPortfolioAndAccountSession) session.getFacet(BamlPortfolioAndAccountSession.class);
        portfolioAccountSession.addListener(this, BamlPortfolioAccountData.class);
        
        // Listeners are registered first, then both requests are sent later on the Swing event
        // thread; the returned values become the ids that opinionInfoReceived matches answers
        // against.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                commonElementsRequest = commonSession.getStatusCode(false);
                logger.debug("BAM request commonelements: " + commonElementsRequest);
                portfolioAccountsRequest = portfolioAccountSession.requestPortfolio(true);
                logger.debug("BAM request portfolioaccounts: " + portfolioAccountsRequest);
            }
        });
    }
    
    /**
     * Takes the answers to the two requests of the constructor (and of requestPortfolioAccounts).
     * When both are first in, the active account (the one named by setActiveAccountItemFromId, else
     * the first group) is set with notify, so the pads load their data.
     */
    public final void opinionInfoReceived(OpinionInfoEvent event) {
        Object reply = event.getSource();
        // Captured before this answer is stored, so the default account is picked only on the call
        // that completes the pair, not on later answers such as a refreshed portfolio.
        boolean collected = isRequiredDataCollected();
        if (event.getRequestId() == commonElementsRequest && reply instanceof BamlCommonElementsData) {
            // Cleared so repeated events for this id are ignored; an error answer leaves
            // commonElements null and the required data incomplete.
            commonElementsRequest = -1;
            if (!((BamlCommonElementsData) reply).isErrorResponse()) {
                commonElements = ((BamlCommonElementsData) reply).getTradeIndicators();
            }
        } else if (event.getRequestId() == portfolioAccountsRequest && reply instanceof BamlPortfolioAccountData) {
            portfolioAccountsRequest = -1;
            if (((BamlPortfolioAccountData) reply).isErrorResponse()) {
                logger.error("BAM portfolio accounts: " + ((BamlPortfolioAccountData) reply).getErrorMessage());
                // An error answer keeps any earlier portfolio data and returns without selecting
                // an account.
                return;
            }
            portfolioAccountData = (BamlPortfolioAccountData) reply;
        } else {
            return;
        }
        if (!collected && isRequiredDataCollected()) {
            String id = getActiveAccountItemId();
            BamlAccountBaseItem item = null;
            // The id is a one-letter kind followed by a number: for "A12" the index is 12 and an
            // account is looked up, and for "G3" group 3 is looked up. Null or one-character ids
            // give index -1, and -1 is also the fallback passed to toInt.
            int index = id != null && id.length() > 1 ? CommonUtils.toInt((Object) id.substring(1), -1) : -1;
            if (id != null && id.startsWith("A")) {
                item = portfolioAccountData.getAccount(index);
            } else if (id != null && id.startsWith("G")) {
                item = portfolioAccountData.getAccountGroup(index);
            }
            // When the id is missing or matches nothing, the first account group is used; with no
            // groups item stays null, and null is still sent to listeners.
            if (item == null && portfolioAccountData.getAccountGroups() != null && portfolioAccountData.getAccountGroups().length > 0) {
                item = portfolioAccountData.getAccountGroups()[0];
            }
            setActiveAccount(item, true);
        }
    }

    /**
     * Stores the item and, with notify, calls every listener and then sets activeAccountChanged;
     * without notify only the stored item changes.
     */
    public final void setActiveAccount(BamlAccountBaseItem accountItem, boolean notify) {
        activeAccountBaseItem = accountItem;
        if (notify) {
            BamlAccountManagerListener listener;
            // Iterates over a copy so a listener may add or remove listeners during its callback
            // without disturbing the loop.
            for (Iterator iterator = new ArrayList(listeners).iterator(); iterator.hasNext(); (listener = (BamlAccountManagerListener) iterator.next()).onActiveAccountChanged(accountItem)) {}
            activeAccountChanged = true;
        }
    }
    public boolean isActiveAccountChanged() {
        return activeAccountChanged;
    }
    
    public void setActiveAccountChanged(boolean activeAccountChanged) {
        this.activeAccountChanged = activeAccountChanged;
    }
    
   
    public BamlAccountBaseItem getActiveAccountBaseItem() {
        return activeAccountBaseItem;
    }
    
    public boolean isActiveAccountBaseItemSet() {
        return activeAccountBaseItem != null;
    }
    
    public void setActiveAccountItemFromId(String activeAccountItemId) {
        this.activeAccountItemId = activeAccountItemId;
    }
    
    /**
     * The current item's id wins. The stored id is returned only while no item is active, which is
     * how opinionInfoReceived reads the requested id before any account is set.
     */
    public String getActiveAccountItemId() {
        BamlAccountBaseItem activeAccountBaseItem = getActiveAccountBaseItem();
        if (activeAccountBaseItem != null) {
            return activeAccountBaseItem.getId();
        }
        return activeAccountItemId;
    }

    /**
     * True once both answers have arrived without error, or once getCommonElements has filled the
     * indicators and the portfolio is in.
     */
    public boolean isRequiredDataCollected() {
        return commonElements != null && portfolioAccountData != null;
    }
    public final void addListener(BamlAccountManagerListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // change.
        if ((listener != null) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    public final void removeListener(BamlAccountManagerListener listener) {
        if ((listener != null) && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
    public BamlPortfolioAccountData getBamlPortfolioAccountData() {
        return portfolioAccountData;
    }
    /**
     * Fetched from the common session on first use; stays null while that answer is an error.
     */
    public TradeIndicators getCommonElements() {
        if (commonElements == null) {
            BamlSoapResponseBean response = commonSession.fetchCommonElements(false);
            if (response instanceof BamlCommonElementsData && !response.isErrorResponse()) {
                commonElements = ((BamlCommonElementsData) response).getTradeIndicators();
            }
        }
        return commonElements;
    }
    
    public final void release() {
        commonSession.removeListener(this, BamlCommonElementsData.class);
        portfolioAccountSession.removeListener(this, BamlPortfolioAccountData.class);
        activeAccountRecords.clear();
        listeners.clear();
        portfolioAccountData = null;
        // Dropping the instance makes the next getInstance build a new manager that re-registers
        // and re-requests; commonElements is not cleared but goes with this object.
        instance = null;
    }
    
    /**
     * Returns the cached record for the account item, creating it on first use.
     * @param accountItem account item
     * @return the record of the account item
     */
    public final BamlAccountActiveRecord getAccountRecord(BamlAccountBaseItem accountItem) {
        BamlAccountActiveRecord record = (BamlAccountActiveRecord) activeAccountRecords.get(accountItem);
        if (record == null) {
            record = new BamlAccountActiveRecord(accountItem);
            activeAccountRecords.put(accountItem, record);
        }
        
        record.clone();
        return record;
    }
    
    /**
     * With no active item, null is used as the cache key.
     */
    public BamlAccountActiveRecord getActiveAccountRecord() {
        
        BamlAccountBaseItem item = getActiveAccountBaseItem();
        return getAccountRecord(item);
    }
    
    /**
     * Joins with commas the indexes of the accounts in every group whose index equals requestCode:
     * groups holding accounts 3, 7 and 3 give "3,7,3", and no match gives an empty string.
     */
    public String getAccountIndexes(int requestCode) {
        StringBuilder result = new StringBuilder();
        for (Iterator iterator = getAccountGroups(Integer.valueOf(requestCode)).iterator(); iterator.hasNext();) {
            BamlAccountGroup group = (BamlAccountGroup) iterator.next();
            for (Iterator iterator1 = group.getAccounts().iterator(); iterator1.hasNext();) {
                BamlAccount account = (BamlAccount) iterator1.next();
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(account.getIndex());
            }
        }
        
        return result.toString();
    }
    
    /**
     * Walks the same groups as getAccountIndexes, but the HashSet drops duplicates and order, so
     * the same example gives {3, 7}.
     */
    public Collection getAccountIndexesAsCollection(int requestCode) {
        Collection result = new HashSet();
        
        for (Iterator iterator = getAccountGroups(Integer.valueOf(requestCode)).iterator(); iterator.hasNext();) {
            BamlAccountGroup group = (BamlAccountGroup) iterator.next();
            for (Iterator iterator1 = group.getAccounts().iterator(); iterator1.hasNext();) {
                BamlAccount account = (BamlAccount) iterator1.next();
                result.add(account.getIndex());
            }
        }
        return result;
    }
    
    /**
     * Returns a new list, empty while no portfolio data has arrived; type is unboxed for each
     * group, so it must not be null when groups exist.
     */
    public final Collection getAccountGroups(Integer type) {
        Collection groups = new ArrayList();
        if (portfolioAccountData != null && portfolioAccountData.getAccountGroups() != null) {
            for (BamlAccountGroup group : portfolioAccountData.getAccountGroups()) {
                if (group.getIndex() == type.intValue()) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }
    
    
    /**
     * Null until portfolio data has arrived.
     */
    public BamlAccount getAccount(int index) {
        return portfolioAccountData != null ? portfolioAccountData.getAccount(index) : null;
    }
    
    /**
     * Only the newest request id is matched, so answers to earlier requests are ignored. Because
     * the data was already collected, a new answer replaces portfolioAccountData without
     * reselecting the active account.
     */
    public final void requestPortfolioAccounts() {
        portfolioAccountsRequest = portfolioAccountSession.requestPortfolio(true);
    }
    public DateTime getPortfolioAccountDataUpdateDateTime() {
        return null;
    }
}
