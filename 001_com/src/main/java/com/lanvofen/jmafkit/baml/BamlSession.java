/*
 * Extends the market-data session with request methods for each BAML facet, all built on one
 * pipeline. A facet method picks an operation name, a flat name/value parameter array and a reply
 * class. request then assigns the next id and queues call on a single daemon worker, and deliver
 * fires the reply on the Swing thread. call builds the SOAP envelope, sends it to the URL in the
 * initial properties and fills a new reply bean through read, which adds the structure of replies
 * that carry nested data. Both listener maps are keyed by reply class and guarded by one
 * class-wide lock.
 */
package com.lanvofen.jmafkit.baml;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.baml.alert.BamlAlertData;
import com.lanvofen.jmaf.baml.alert.BamlAlertSession;
import com.lanvofen.jmaf.baml.common.BamlCommonElementsData;
import com.lanvofen.jmaf.baml.common.BamlCommonSession;
import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.common.Function;
import com.lanvofen.jmaf.baml.common.FunctionalMap;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.baml.equity.BamlAmendEquityOrder;
import com.lanvofen.jmaf.baml.equity.BamlAmendEquityOrderResponse;
import com.lanvofen.jmaf.baml.equity.BamlEquityOrder;
import com.lanvofen.jmaf.baml.equity.BamlEquityOrderResponse;
import com.lanvofen.jmaf.baml.equity.BamlEquitySession;
import com.lanvofen.jmaf.baml.equity.BamlValidateEquityOrderResponse;
import com.lanvofen.jmaf.baml.holdings.BamlHolding;
import com.lanvofen.jmaf.baml.holdings.BamlHoldingsData;
import com.lanvofen.jmaf.baml.holdings.BamlHoldingsSession;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.marketdata.BamlMarketDataSession;
import com.lanvofen.jmaf.baml.marketdata.BamlSymbolLookupData;
import com.lanvofen.jmaf.baml.marketdata.BamlSymbolLookupFilter;
import com.lanvofen.jmaf.baml.mf.BamlMFOrder;
import com.lanvofen.jmaf.baml.mf.BamlMFOrderResponse;
import com.lanvofen.jmaf.baml.mf.BamlMFSession;
import com.lanvofen.jmaf.baml.mf.BamlValidateMFOrderResponse;
import com.lanvofen.jmaf.baml.option.BamlOptionOrderDetailResponse;
import com.lanvofen.jmaf.baml.option.BamlOptionSession;
import com.lanvofen.jmaf.baml.orderstatus.BamlExtendOrderResult;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderDetails;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderDetailsData;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatus;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusData;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusSession;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusView;
import com.lanvofen.jmaf.baml.orderstatus.BamlSessionType;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlActivitiesData;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlActivity;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlActivityGroup;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlBalancesData;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAccountData;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAndAccountSession;
import com.lanvofen.jmaf.baml.portfolioaccount.BrokerageAvailableFunds;
import com.lanvofen.jmaf.baml.research.BamlResearchData;
import com.lanvofen.jmaf.baml.research.BamlResearchReport;
import com.lanvofen.jmaf.baml.research.BamlResearchSession;
import com.lanvofen.jmaf.baml.tradingcommon.BamlAccountBalanceData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlCurrentHoldingsData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlEquityQuoteData;
import com.lanvofen.jmaf.baml.tradingcommon.BamlTradeBalance;
import com.lanvofen.jmaf.baml.tradingcommon.BamlTradingCommonSession;
import com.lanvofen.jmaf.contentmanagement.ContentManagementSession;
import com.lanvofen.jmaf.contentmanagement.ContentProvider;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.SessionInfoBean;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmafkit.baml.util.BamlBeanUtils;
import com.lanvofen.jmafkit.marketcenter.McSession;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeActionType;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.webservices.SoapDocument;
import com.lanvofen.livecharts.webservices.WebServices;
import com.lanvofen.logging.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The session of the BAML cobrand: the market-data session (McSession) plus the BAML facets. Each
 * BAML request goes as one SOAP call to the BAML back end (initial property baml.webservices.url)
 * on the session's worker thread and returns its request id at once; the reply is read into the
 * bean the pads hold and handed, on the Swing thread, to the listener passed with the request and
 * to the listeners registered for the reply's class, in an OpinionInfoEvent carrying that id.
 * Named to the client by login.sessionclass; createSessionInfoBean is McSession's.
 */
public class BamlSession extends McSession implements BamlCommonSession, BamlPortfolioAndAccountSession,
        BamlHoldingsSession, BamlOrderStatusSession, BamlResearchSession, BamlAlertSession,
        BamlMarketDataSession, BamlTradingCommonSession, BamlEquitySession, BamlOptionSession, BamlMFSession,
        ContentManagementSession {

    private static final Logger logger = Logger.getLogger(BamlSession.class);
    private static final String NAMESPACE = "urn:baml";

    /**
     * Ids start at 1 and rise by one for each request across all operations, so a listener can
     * tell its own reply from other replies of the same class.
     */
    private final AtomicInteger requestIds = new AtomicInteger();
    /**
     * Maps a reply class to the listeners that hear every reply of that class, whichever request
     * produced it.
     */
    private final Map listeners = new HashMap();
    /**
     * Same shape as listeners. deliver merges both lists, so a listener registered in both maps is
     * called twice for one reply.
     */
    private final Map resultListeners = new HashMap();
    /**
     * A single thread runs requests strictly in the order they were made, so a slow call delays
     * every later one. Being a daemon, the thread never keeps the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BAML requests");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * The cached common-elements reply, reused until a fetch is forced or the cached copy is an
     * error.
     */
    private BamlCommonElementsData commonElements;

    public BamlSession(SessionInfoBean sessionInfoBean) {
        super(sessionInfoBean);
    }

    public void dispose() {
        // shutdownNow drops queued requests and interrupts the running one, so replies still
        // pending may never be delivered.
        worker.shutdownNow();
        super.dispose();
    }

    // listeners ********************************************************************************

    public void addListener(OpinionInfoListener listener, Class contentType) {
        add(listeners, listener, contentType);
    }

    public void removeListener(OpinionInfoListener listener, Class contentType) {
        remove(listeners, listener, contentType);
    }

    public void addResultListener(OpinionInfoListener listener, Class resultType) {
        add(resultListeners, listener, resultType);
    }

    public void removeResultListener(OpinionInfoListener listener, Class resultType) {
        remove(resultListeners, listener, resultType);
    }

    /**
     * The methods are static synchronized, so the lock is the class and is shared by all sessions.
     * A listener already in the list is not added again.
     */
    private static synchronized void add(Map map, OpinionInfoListener listener, Class type) {
        List list = (List) map.get(type);
        if (list == null) {
            map.put(type, list = new ArrayList());
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    private static synchronized void remove(Map map, OpinionInfoListener listener, Class type) {
        List list = (List) map.get(type);
        if (list != null) {
            // The list stays in the map, possibly empty, after its last listener is removed.
            list.remove(listener);
        }
    }

    /**
     * Returns a new list, so deliver can iterate and append to it without holding the lock or
     * seeing later changes.
     */
    private static synchronized List copy(Map map, Class type) {
        List list = (List) map.get(type);
        return list == null ? new ArrayList() : new ArrayList(list);
    }

    // common *************************************************************************************

    public synchronized BamlSoapResponseBean fetchCommonElements(boolean forceFetch) {
        // Refetched when never fetched, when forced, or when the cached reply is an error. The
        // method is synchronized, so concurrent callers wait for one fetch instead of each making
        // a call.
        if (commonElements == null || forceFetch || commonElements.isErrorResponse()) {
            // An empty parameter array sends a bare getCommonElements element.
            commonElements = (BamlCommonElementsData) call("getCommonElements", new String[0], BamlCommonElementsData.class);
        }
        return commonElements;
    }

    /**
     * Runs on the same worker as request, but the reply may come from the cache, so not every call
     * reaches the back end.
     */
    public int getStatusCode(final boolean forceFetch) {
        final int id = requestIds.incrementAndGet();
        worker.execute(new Runnable() {
            public void run() {
                // With a null sink, only the listeners registered for BamlCommonElementsData hear
                // this reply.
                deliver(id, fetchCommonElements(forceFetch), null);
            }
        });
        return id;
    }

    // portfolio and account *******************************************************************

    public int requestPortfolio(boolean fetchIfNotInCache) {
        // Each call makes a new request and returns its id.
        return request("getPortfolio", new String[0], BamlPortfolioAccountData.class, null);
    }

    public int requestBalances(BamlAccountBaseItem baseItem, boolean fetchIfNotInCache) {
        // baseItem must not be null, since its id is read here on the caller's thread.
        return request("getBalances", new String[]{"account", baseItem.getId()}, BamlBalancesData.class, null);
    }

    public int requestActivities(BamlAccountBaseItem item, boolean fetchIfNotInCache, int pageNumber, int pageSize,
                                 String proirToDateTime, String securityId, String activityDescription) {
        // Parameters alternate name and value; a null value, such as a missing security id, is
        // left out of the call.
        return request("getActivities", new String[]{"account", item.getId(), "page", String.valueOf(pageNumber),
                "pageSize", String.valueOf(pageSize), "timeframe", securityId, "type", activityDescription},
                BamlActivitiesData.class, null);
    }

    // holdings *********************************************************************************

    public int fetchHoldings(BamlAccountBaseItem accountItem, OpinionInfoListener listener, boolean fetchAmmended) {
        return request("getHoldings", new String[]{"account", accountItem.getId()}, BamlHoldingsData.class, listener);
    }

    // order status *****************************************************************************

    public int requestOrderStatuses(String accountNumber, BamlProductType productType, BamlSessionType sessionType, boolean showContingentOrder) {
        // A null productType is sent as no element at all rather than an empty one.
        return request("getOrderStatuses", new String[]{"accounts", accountNumber,
                "productType", productType != null ? productType.name() : null}, BamlOrderStatusData.class, null);
    }

    public int requestOrderStatusesByView(String accountNumber, BamlProductType productType, boolean showContingentOrder,
                                          BamlOrderStatusView view, int orderDays, boolean showExtendedHoursOnly) {
        // The order dialogs pass the order execution number and the order's unique index here.
        return requestOrderDetails(orderDays, accountNumber, productType);
    }

    public int requestOrderDetails(int orderId, String accountNumber, BamlProductType productType) {
        // The order id goes out as decimal text, so orderId 42 gives a b:order element with text
        // 42.
        return request("getOrderDetails", new String[]{"order", String.valueOf(orderId)}, BamlOrderDetailsData.class, null);
    }

    public int requestOrderDetailsWithProperties(int orderId, String accountNumber, Map extendedProperties) {
        return requestOrderDetails(orderId, accountNumber, null);
    }

    public int cancelOrder(int orderId, String orderNumber, BamlProductType productType) {
        return request("cancelOrder", new String[]{"order", String.valueOf(orderId)}, BamlOrderDetailsData.class, null);
    }

    public int extendOrder(int orderId, String orderNumber, Map extendedProperties) {
        // read has no branch for BamlExtendOrderResult, so only the flat properties from readBean
        // are filled.
        return request("extendOrder", new String[]{"order", String.valueOf(orderId)}, BamlExtendOrderResult.class, null);
    }

    // research, alerts, symbol lookup ***********************************************************

    public int queryResearchCount(String key, int count, boolean flag) {
        // Key XYZ and count 5 send symbol XYZ and count 5; the flag is not part of the request.
        return request("getResearch", new String[]{"symbol", key, "count", String.valueOf(count)}, BamlResearchData.class, null);
    }

    public int countAlerts(DateTime startTime, DateTime endTime, int numberToReturn, String securityType, boolean opinionInfoOnly) {
        // Only the security type goes to the back end; a null security type sends the operation
        // with no children.
        return request("countAlerts", new String[]{"securityType", securityType}, BamlAlertData.class, null);
    }

    public int requestSymbolLookup(String symbolRoot, BamlSymbolLookupFilter filter, boolean includeCompositeSymbols) {
        return request("lookupSymbols", new String[]{"root", symbolRoot}, BamlSymbolLookupData.class, null);
    }

    /**
     * The trade forms open the message contents named by their baml.*messageid settings and keep
     * no provider; the BAML back end serves no such content, so none is opened.
     */
    public ContentProvider openContentProvider(String contentKey, OpinionInfoListener listener) {
        return null;
    }

    // trading *********************************************************************************

    public int submitOrder(BamlAccountBaseItem accountBaseItem, BamlProductType productType, OpinionInfoListener sink, boolean similarOrderAcknowledged) {
        return request("getTradeBalance", new String[]{"account", accountBaseItem.getId()}, BamlAccountBalanceData.class, sink);
    }

    public int submitPositionOrder(String symbol, BamlAccountBaseItem accountItem, BamlProductType productType, PositionType positionType,
                                   OpinionInfoListener sink, boolean similarOrderAcknowledged) {
        // The reply is BamlCurrentHoldingsData, so read appends the holding elements to its
        // holdings list instead of setting holding groups.
        return request("getHoldings", new String[]{"account", accountItem.getId()}, BamlCurrentHoldingsData.class, sink);
    }

    public int requestQuote(String symbol, OpinionInfoListener sink) {
        // read has no branch for BamlEquityQuoteData, so readBean alone fills it.
        return request("getQuote", new String[]{"symbol", symbol}, BamlEquityQuoteData.class, sink);
    }

    public int cancelOrder(String orderId, OpinionInfoListener sink) {
        return request("cancelOrder", new String[]{"order", orderId}, BamlOrderDetailsData.class, sink);
    }

    public int requestOrderStatus(String orderId, OpinionInfoListener sink) {
        return request("getOrderDetails", new String[]{"order", orderId}, BamlOrderDetailsData.class, sink);
    }

    public int placeOrder(BamlEquityOrder order, OpinionInfoListener listener) {
        // placeOrder and validateOrder send the same parameters; only the operation name and the
        // reply class differ.
        return request("placeOrder", equityParams(order, null), BamlEquityOrderResponse.class, listener);
    }

    public int validateOrder(BamlEquityOrder order, OpinionInfoListener listener) {
        return request("validateOrder", equityParams(order, null), BamlValidateEquityOrderResponse.class, listener);
    }

    public int cancelOrder(int orderIndex, OpinionInfoListener listener) {
        return request("cancelOrder", new String[]{"order", String.valueOf(orderIndex)}, BamlOrderDetailsData.class, listener);
    }

    public int amendOrder(BamlAmendEquityOrder order, OpinionInfoListener listener) {
        // An amendment reuses placeOrder with the original order's index as amendedOrder; for a
        // new order that parameter is null and is left out.
        return request("placeOrder", equityParams(order, String.valueOf(order.getOrderIndex())), BamlAmendEquityOrderResponse.class, listener);
    }

    public int validateAmendOrder(BamlAmendEquityOrder order, OpinionInfoListener listener) {
        return request("validateOrder", equityParams(order, String.valueOf(order.getOrderIndex())), BamlAmendEquityOrderResponse.class, listener);
    }

    public int requestOptionOrderDetail(int orderId, OpinionInfoListener listener) {
        // Same operation as requestOrderDetails, but the reply is read as
        // BamlOptionOrderDetailResponse, for which read has no branch.
        return request("getOrderDetails", new String[]{"order", String.valueOf(orderId)}, BamlOptionOrderDetailResponse.class, listener);
    }

    public int validateOrder(BamlMFOrder order, OpinionInfoListener listener) {
        return request("validateOrder", mfParams(order), BamlValidateMFOrderResponse.class, listener);
    }

    public int placeOrder(BamlMFOrder order, OpinionInfoListener listener) {
        return request("placeOrder", mfParams(order), BamlMFOrderResponse.class, listener);
    }

    private static String[] equityParams(BamlEquityOrder order, String amendedOrder) {
        // Each optional field becomes null when its source is null and is then dropped by call;
        // quantity is always sent.
        return new String[]{"account", order.getAccountItem() != null ? order.getAccountItem().getId() : null,
                "productType", BamlProductType.EQUITY.name(), "symbol", order.getSymbol(),
                "action", order.getEquityAction() != null ? order.getEquityAction().name() : null,
                "quantity", String.valueOf(order.getQuantity()),
                "orderType", order.getOrderType() != null ? order.getOrderType().name() : null,
                "price", order.getPrice() != null ? String.valueOf(order.getPrice()) : null,
                "duration", order.getDuration() != null ? order.getDuration().name() : null,
                "amendedOrder", amendedOrder};
    }

    private static String[] mfParams(BamlMFOrder order) {
        // Mutual fund orders always go out with order type market and duration day.
        return new String[]{"account", order.getAccountItem() != null ? order.getAccountItem().getId() : null,
                "productType", BamlProductType.MUTUAL_FUND.name(), "symbol", order.getSymbol(),
                "action", order.getMFAction() != null ? order.getMFAction().name() : null,
                "quantity", String.valueOf(order.getQuantity()), "orderType", "market", "duration", "day"};
    }

    // requests *********************************************************************************

    private int request(final String operation, final String[] params, final Class replyClass, final OpinionInfoListener sink) {
        // The id is taken before the task is queued and returned at once; the listener later sees
        // the same id in the event.
        final int id = requestIds.incrementAndGet();
        worker.execute(new Runnable() {
            public void run() {
                deliver(id, call(operation, params, replyClass), sink);
            }
        });
        return id;
    }

    /**
     * Hands the reply to the request's own listener and to those registered for its class (and,
     * for cancel and extend results, to the result listeners), on the Swing thread.
     */
    private void deliver(final int id, final BamlSoapResponseBean reply, final OpinionInfoListener sink) {
        // Listeners always run on the Swing thread, never on the worker.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                OpinionInfoEvent event = new OpinionInfoEvent(reply, id);
                // The request's own listener is called before the class listeners.
                if (sink != null) {
                    sink.opinionInfoReceived(event);
                }
                // Lookup uses the exact runtime class of the reply, so listeners registered for a
                // superclass are not found.
                List all = copy(listeners, reply.getClass());
                all.addAll(copy(resultListeners, reply.getClass()));
                for (Iterator i = all.iterator(); i.hasNext(); ) {
                    ((OpinionInfoListener) i.next()).opinionInfoReceived(event);
                }
            }
        });
    }

    /**
     * One SOAP call: &lt;operation&gt; with one child element per name/value pair (null values are
     * left out); a failed call gives a reply bean carrying the error.
     */
    BamlSoapResponseBean call(String operation, String[] params, Class replyClass) {
        BamlSoapResponseBean reply;
        try {
            // The reply class needs an accessible no-argument constructor. Otherwise the exception
            // escapes the worker task and no reply is delivered for that id.
            reply = (BamlSoapResponseBean) replyClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(replyClass.getName(), e);
        }
        try {
            SoapDocument request = new SoapDocument();
            Document document = request.getDomDocument();
            // Elements use the prefix b in NAMESPACE, so getQuote with symbol XYZ gives b:getQuote
            // holding a b:symbol element with text XYZ.
            Element inner = document.createElementNS(NAMESPACE, "b:" + operation);
            // params must hold name/value pairs. An odd length throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into an error reply.
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] != null) {
                    Element param = document.createElementNS(NAMESPACE, "b:" + params[i]);
                    param.setTextContent(params[i + 1]);
                    inner.appendChild(param);
                }
            }
            request.setInnerElement(inner);
            // The URL is looked up on each call, not cached.
            String url = LiveChartState.getInstance().getLcPadContainer().getInitialProperties().getProperty("baml.webservices.url");
            // The SOAP action is the namespace, a hash sign and the operation name.
            SoapDocument response = WebServices.sendRequest(new URL(url), request, NAMESPACE + "#" + operation);
            read(response.getInnerElement(), reply);
        } catch (Exception e) {
            logger.error("BAML request " + operation + " failed", e);
            // Failures such as a missing URL property or a bad number in read still produce a
            // reply, so the listeners are called with a bean that carries the cause.
            reply.setCause(e);
        }
        return reply;
    }

    /**
     * Reads a reply element into the reply bean: its simple children through their setters
     * (errorMessage among them), the lists and nested beans by their element names.
     */
    private static void read(Element element, BamlSoapResponseBean reply) throws Exception {
        // Every reply first gets its flat properties; the branches below add the nested parts that
        // readBean does not build.
        BamlBeanUtils.readBean(element, reply);
        if (reply instanceof BamlCommonElementsData) {
            BamlCommonElementsData data = (BamlCommonElementsData) reply;
            FunctionalMap functions = new FunctionalMap();
            // Each function element becomes a Function stored in the map under its own name.
            for (Iterator i = BamlBeanUtils.readBeans(element, "function", Function.class).iterator(); i.hasNext(); ) {
                Function function = (Function) i.next();
                functions.put(function.getName(), function);
            }
            data.setGlobalFunctionalMap(functions);
            // Trade indicators are read from the reply element itself, not from a child.
            data.setTradeIndicators((TradeIndicators) BamlBeanUtils.readBean(element, new TradeIndicators(data)));
        } else if (reply instanceof BamlPortfolioAccountData) {
            List groups = new ArrayList();
            for (Element g : BamlBeanUtils.childElements(element, "group")) {
                // Group amounts missing from the reply become NaN and a missing index becomes 0,
                // through number and integer.
                BamlAccountGroup group = new BamlAccountGroup(integer(g, "index"), text(g, "name"), number(g, "balance"),
                        number(g, "cashMoneyBalance"), number(g, "pricedInvestments"), number(g, "marginBalance"),
                        number(g, "maxTradeValue"), number(g, "purchasingPower"));
                for (Element a : BamlBeanUtils.childElements(g, "account")) {
                    BamlAccount account = new BamlAccount(integer(a, "index"), text(a, "number"), text(a, "name"),
                            number(a, "balance"), number(a, "cashMoneyBalance"), number(a, "pricedInvestments"),
                            number(a, "marginBalance"), number(a, "maxTradeValue"), number(a, "purchasingPower"),
                            Boolean.parseBoolean(text(a, "closed")), Boolean.parseBoolean(text(a, "margin")), text(a, "typeCode"));
                    // The flags value is narrowed to a byte, so 300 would become 44.
                    account.setFlags((byte) integer(a, "flags"));
                    group.getAccounts().add(account);
                }
                groups.add(group);
            }
            ((BamlPortfolioAccountData) reply).setAccountGroups((BamlAccountGroup[]) groups.toArray(new BamlAccountGroup[groups.size()]));
        } else if (reply instanceof BamlBalancesData) {
            ((BamlBalancesData) reply).setBrokerageAvailableFunds((BrokerageAvailableFunds) child(element, "availableFunds", new BrokerageAvailableFunds()));
        } else if (reply instanceof BamlHoldingsData) {
            ((BamlHoldingsData) reply).setHoldingGroups(BamlBeanUtils.readBeans(element, "holding", BamlHolding.class));
        } else if (reply instanceof BamlCurrentHoldingsData) {
            ((BamlCurrentHoldingsData) reply).holdings.addAll(BamlBeanUtils.readBeans(element, "holding", BamlHolding.class));
        } else if (reply instanceof BamlActivitiesData) {
            List groups = new ArrayList();
            for (Element g : BamlBeanUtils.childElements(element, "activityGroup")) {
                BamlActivityGroup group = (BamlActivityGroup) BamlBeanUtils.readBean(g, new BamlActivityGroup());
                group.setActivities(BamlBeanUtils.readBeans(g, "activity", BamlActivity.class));
                groups.add(group);
            }
            ((BamlActivitiesData) reply).setActivityGroups(groups);
        } else if (reply instanceof BamlOrderStatusData) {
            ((BamlOrderStatusData) reply).setOrderStatuses(BamlBeanUtils.readBeans(element, "orderStatus", BamlOrderStatus.class));
        } else if (reply instanceof BamlOrderDetailsData) {
            ((BamlOrderDetailsData) reply).setOrderDetails((BamlOrderDetails) child(element, "orderDetails", new BamlOrderDetails()));
        } else if (reply instanceof BamlResearchData) {
            ((BamlResearchData) reply).setResearchResults(BamlBeanUtils.readBeans(element, "report", BamlResearchReport.class));
        } else if (reply instanceof BamlAccountBalanceData) {
            BamlAccountBalanceData data = (BamlAccountBalanceData) reply;
            data.setTradeBalance((BamlTradeBalance) child(element, "tradeBalance", new BamlTradeBalance()));
            List actions = new ArrayList();
            for (Element action : BamlBeanUtils.childElements(element, "equityAction")) {
                // valueOf throws on an unknown action name, which turns the whole reply into an
                // error.
                actions.add(BamlTradeActionType.valueOf(action.getTextContent().trim()));
            }
            data.setEquityActions(actions);
        }
    }

    /** The last child element of that name read into the bean; null when there is none. */
    private static Object child(Element parent, String name, Object bean) {
        List<Element> elements = BamlBeanUtils.childElements(parent, name);
        // When there are two orderDetails children, the second one is read.
        return elements.isEmpty() ? null : BamlBeanUtils.readBean(elements.get(elements.size() - 1), bean);
    }

    private static String text(Element parent, String name) {
        List<Element> elements = BamlBeanUtils.childElements(parent, name);
        // text uses the first child of that name, while child uses the last.
        return elements.isEmpty() ? null : elements.get(0).getTextContent().trim();
    }

    private static double number(Element parent, String name) {
        String text = text(parent, name);
        // A missing element gives NaN; text that is not a number throws NumberFormatException and
        // turns the reply into an error.
        return text == null ? Double.NaN : Double.parseDouble(text);
    }

    private static int integer(Element parent, String name) {
        String text = text(parent, name);
        // A missing element gives 0, so a missing index or flags reads as 0.
        return text == null ? 0 : Integer.parseInt(text);
    }
}
