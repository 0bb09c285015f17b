/*
 * Places, amends, cancels, activates and deactivates orders. Each request is checked against the
 * session connection, permissions, the price collar, synthetic blocking and throttle limits,
 * turned into a Stas request object and handed to the session; order types with a registered
 * OrderPlacer are passed to that placer instead. New orders run from placeOrder through
 * placeOrderInternal into a placer, a native OCO group, a local OCOOrder or a single JOrder, and
 * are enqueued on the OrderQueue when no PATS id can be had. Two Swing list models hold the
 * top-level active and completed orders, and their changes are posted to the event thread. Id
 * maps, pending id links and pending fills let downloaded orders and early fills be joined up
 * later.
 */
package com.peltalor.api.japi;

import com.peltalor.api.AlgoException;
import com.peltalor.api.AlgoTag;
import com.peltalor.api.AlgoValue;
import com.peltalor.api.BEPLegSpec;
import com.peltalor.api.BEPTradable;
import com.peltalor.api.BrokerInterventionHandler;
import com.peltalor.api.CancelReason;
import com.peltalor.api.ChildManagingOrder;
import com.peltalor.api.ChildOrderSpecification;
import com.peltalor.api.CrossOrderSpecification;
import com.peltalor.api.Exchange;
import com.peltalor.api.ExtendedOrderRequest;
import com.peltalor.api.Fill;
import com.peltalor.api.FixAlgoUtil;
import com.peltalor.api.GlopOrderAmendment;
import com.peltalor.api.GlopOrderSpecification;
import com.peltalor.api.IcebergAttributes;
import com.peltalor.api.IcebergOrderSpecification;
import com.peltalor.api.LiffeAgainstActualsOrderSpecification;
import com.peltalor.api.LiffeBasisOrderSpecification;
import com.peltalor.api.LiffeBlockOrderSpecification;
import com.peltalor.api.Option;
import com.peltalor.api.Order;
import com.peltalor.api.OrderActionReason;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderPlacer;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderState;
import com.peltalor.api.OrderStats;
import com.peltalor.api.OrderType;
import com.peltalor.api.OrderValidator;
import com.peltalor.api.OrderView;
import com.peltalor.api.Position;
import com.peltalor.api.Price;
import com.peltalor.api.PriceInjectionModel;
import com.peltalor.api.Pricing;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.ProtectionOrderSpecification;
import com.peltalor.api.Side;
import com.peltalor.api.StoppableOrder;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyLeg;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.AbstractTraderPosition;
import com.peltalor.api.common.Digest;
import com.peltalor.api.common.DigestKeys;
import com.peltalor.api.common.MarketOrderReplacement;
import com.peltalor.api.common.Monitor;
import com.peltalor.api.common.OrderStatsCounter;
import com.peltalor.api.common.apiDingo.OrderAmendedEvent;
import com.peltalor.api.common.apiDingo.OrderCancelledEvent;
import com.peltalor.api.common.apiDingo.OrderCreatedEvent;
import com.peltalor.api.common.prices.PriceFormatter;
import com.peltalor.api.japi.server.Permissions;
import com.peltalor.api.prism.ClientPrismStrategy;
import com.peltalor.stas.AbstractStasOrderObject;
import com.peltalor.stas.StasCancelOrder;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasOcoOrder;
import com.peltalor.stas.StasOrder;
import com.peltalor.stas.StasOrderAmendment;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasPreAllocatedOrderIDs;
import com.peltalor.stas.StasProtectionLeg;
import com.peltalor.stas.StasRemoteActivation;
import com.peltalor.stas.StasRemoteDeactivation;
import com.peltalor.stas.StasRemoteInactiveOrder;
import com.peltalor.stas.StasSide;
import com.peltalor.util.ListModelImpl;
import com.peltalor.util.ObservableModel;
import com.peltalor.util.Utils;
import com.peltalor.util.collections.Pair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class is responsible for managing orders and processing order events. It
 * makes extensive use of listeners to keep the activeOrders and completedOrders
 * models up to date in real time.
 *
 * @see Order
 */
public class JOrderManager extends ObservableModel implements OrderManager
{
    /**
     * An empty subclass whose only use here is the single DIGEST instance below.
     * applyCurrencyFields passes that instance to DigestKeys.keyFor to choose the key under which
     * tradable prices are read.
     */
    private static final class RequestDigest extends Digest
    {
    }

    /**
     * One instance shared by every call of applyCurrencyFields. New orders, amendments, cancels
     * and remote activations therefore all read their four currency prices under the same key.
     */
    private static final Digest DIGEST = new RequestDigest();

    private static final Logger logger = Logger.getLogger(JOrderManager.class);

    /**
     * A combined view over activeOrders followed by completedOrders, built once in the
     * constructor. Because it is protected and not final, a subclass can assign a different model,
     * and getAllOrders then returns that one.
     */
    protected ListModel allOrders;

    /**
     * Holds top-level orders that are not completed, plus OCO parents whose legs are still live.
     * Loops here lock the model itself before reading or changing it. refreshOrderLists and
     * removeOrder post their changes to the Swing event thread rather than making them on the
     * caller's thread.
     */
    private final DefaultListModel activeOrders;

    /**
     * Holds top-level orders that are completed, plus completed OCO parents. It is guarded by its
     * own monitor in the same way as activeOrders.
     */
    private final DefaultListModel completedOrders;

    /**
     * Filled by registerOrder and read by getOrder, resolvePatsIds, linkOrders and
     * processPendingFills. removeOrder drops the entry stored under the order's current PATS id.
     */
    private Map<String, JOrder> ordersByPatsId;

    /**
     * Holds order groups by id. registerParentOrder fills it, getParentOrder reads it, and
     * removeOrder and reset empty it.
     */
    private Map<String, OrderGroup> parentOrdersById;

    /**
     * Pending links from an order to the PATS id of another order. mapPatsId records them and
     * resolvePatsIds turns them into setLinkedOrder calls, then clears the map. A link whose
     * target is not registered by that time is discarded.
     */
    private Map<JOrder, String> orderPatsIds;

    /**
     * Supplies PATS ids through nextPatsId and holds specifications that could not get one. The
     * constructor registers it for preallocated-id messages, and setQueueEnabled and
     * processPendingOrders switch it on and off.
     */
    private final OrderQueue orderQueue;

    protected JSession session;

    /**
     * Counters keyed by the pair of exchange and trader account. Placements, amendments, cancels
     * sent to the market, and fills are each counted once here.
     */
    private OrderStatsCounter orderStats;

    /**
     * Fills keyed by fill id. processPendingFills looks here to skip a fill that has already been
     * applied.
     */
    private Map<String, JFill> fillsById;

    /**
     * Formats tick-based protection distances with at most nine decimals and no trailing zeros.
     * Example: 2.0 gives "2", 2.5 gives "2.5", and a value under one has no leading zero, so 0.75
     * gives ".75". buildStasOrder and buildAmendObject each declare a local PriceFormatter with
     * the same name, which hides this field inside those methods.
     */
    private DecimalFormat priceFormat;

    /**
     * fireProgress publishes to this monitor, and getProgressModel returns its model for a given
     * PATS id.
     */
    private Monitor progressMonitor;

    /**
     * Order types whose placing, amending, cancelling and stopping are delegated to a placer. The
     * map is read and written only through the synchronized getPlacer and registerPlacer.
     */
    private Map<OrderType, OrderPlacer> placersByOrderType;

    /**
     * Numbers the names of local OCO orders. It starts at 1, goes up on each nextOcoName call, and
     * reset does not set it back.
     */
    private int orderCounter = 1;

    /**
     * An optional hook. When set, it can veto new orders and amendments by returning a non-null
     * message, and addFill tells it about each fill.
     */
    protected OrderValidator orderValidator;

    /**
     * The source of every OrderException text and log message in this class. The field is static,
     * so reloadResources changes the texts for all instances at once.
     */
    private static ResourceBundle api_bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");

    public static void reloadResources()
    {
        api_bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");
    }

    @Override
    public ListModel getAllOrders()
    {
        return allOrders;
    }

    @Override
    public ListModel getActiveOrders()
    {
        return activeOrders;
    }

    @Override
    public ListModel getCompletedOrders()
    {
        return completedOrders;
    }

    @Override
    public ListModel getOrdersToSend()
    {
        return activeOrdersInState(OrderData.QUEUED_STATE);
    }

    @Override
    public ListModel getSentOrders()
    {
        return activeOrdersInState(OrderData.SENT_STATE);
    }

    /**
     * Builds a new model and copies into it, under the activeOrders lock, each active order whose
     * strategy state equals the given state. The result is a snapshot, so later changes are not
     * reflected, and completed orders and sub orders never appear in it.
     */
    private ListModel activeOrdersInState(int state)
    {
        DefaultListModel orders = new DefaultListModel();
        synchronized (activeOrders)
        {
            for (int i = 0; i < activeOrders.size(); i++)
            {
                Order o = (Order) activeOrders.getElementAt(i);
                if (o.getStrategy().getOrderState() == state)
                {
                    orders.addElement(o);
                }
            }
        }
        return orders;
    }

    /**
     * @param session
     */
    public JOrderManager(JSession session)
    {
        activeOrders = new DefaultListModel();
        completedOrders = new DefaultListModel();
        // Both list models must exist before this line, because the combined view wraps them in
        // this order: active first, then completed.
        allOrders = new ListModelImpl(new ListModel[] { activeOrders,
                completedOrders });

        fillsById = new HashMap<String, JFill>();
        ordersByPatsId = new HashMap<String, JOrder>();
        parentOrdersById = new HashMap<String, OrderGroup>();
        orderPatsIds = new HashMap<JOrder, String>();

        priceFormat = new DecimalFormat("##.#########");
        orderStats = new OrderStatsCounter();
        progressMonitor = new Monitor();

        placersByOrderType = new HashMap<OrderType, OrderPlacer>();

        this.session = session;
        // The queue is built from the same session. The listener registration that follows lets it
        // receive preallocated-id messages from construction onward.
        orderQueue = new OrderQueue(session);

        StasPreAllocatedOrderIDs.MESSAGE_HANDLER.addListener(orderQueue);
    }

    /**
     * @return Returns the orderQueue.
     */
    public OrderQueue getOrderQueue()
    {
        return orderQueue;
    }

    /**
     * @return Returns the session.
     */
    public JSession getSession()
    {
        return session;
    }

    /**
     * Returns activeOrders model filtered for a particular trader account
     */
    @Override
    public ListModel getAccountOrders(TraderAccount account)
    {
        // Only a JTraderAccount keeps a per-account model of active orders. Any other account
        // type, including null, gets null rather than a filtered copy.
        if (account instanceof JTraderAccount)
            return ((JTraderAccount) account).getActiveOrdersModel();
        return null;
    }

    /**
     * A null leg adds nothing, so buildProtectionLegs yields between zero and three legs. leg[0]
     * is a distance in ticks whose sign is dropped, and leg[1] is passed through unchanged.
     * Example: leg {-3, 2} with step 0.25 gives 3 × 0.25 = 0.75, which is formatted as ".75".
     */
    private void addProtectionLeg(List<StasProtectionLeg> legs, int[] leg, double step)
    {
        if (leg != null)
        {
            // roundPrice removes binary noise before formatting. Example: 3 ticks of 0.1 multiply
            // to 0.30000000000000004, which rounds to 0.3 at seven decimals.
            String trailAmount = priceFormat.format(roundPrice(Math.abs(leg[0]) * step));
            legs.add(new StasProtectionLeg(trailAmount, leg[1]));
        }
    }

    /**
     * Legs keep their first, second, third order. Missing legs are skipped rather than left as
     * gaps, so the array length equals the number of legs the spec supplied.
     */
    private StasProtectionLeg[] buildProtectionLegs(ProtectionOrderSpecification spec,
            double step)
    {
        List<StasProtectionLeg> protectionLegs = new ArrayList<StasProtectionLeg>();
        addProtectionLeg(protectionLegs, spec.getFirstLeg(), step);
        addProtectionLeg(protectionLegs, spec.getSecondLeg(), step);
        addProtectionLeg(protectionLegs, spec.getThirdLeg(), step);
        return protectionLegs.toArray(new StasProtectionLeg[protectionLegs.size()]);
    }

    /**
     * Only a ProtectionOrderSpecification gets these fields. Every distance in the spec is counted
     * in ticks and becomes a price by multiplying by the tradable's tick size.
     */
    private void applyProtectionFields(StasOrder stasOrder, OrderSpecification orderSpec)
    {
        if (orderSpec instanceof ProtectionOrderSpecification)
        {
            ProtectionOrderSpecification spec = (ProtectionOrderSpecification) orderSpec;

            double step = spec.getTradable().getTickSize();

            stasOrder.setProtectionLegs(buildProtectionLegs(spec, step));
            // The two protection type codes are sent as given: the first for trailing stops, the
            // second for every other stop type.
            if (spec.getStopType() == ProtectionOrderSpecification.StopType.TRAILING_STOP)
                stasOrder.setProtectionType(133);
            else
                stasOrder.setProtectionType(27);
            // The stop distance uses its absolute value and, unlike the legs, is not passed
            // through roundPrice. The trail distance keeps its sign. Example: a stop distance of
            // -8 at step 0.25 gives "2".
            stasOrder.setStopDistance(priceFormat.format(Math.abs(spec.getStopDistance()) * step));
            stasOrder.setTickSize(priceFormat.format(step));
            stasOrder.setTrailDistance(priceFormat.format(spec.getTrailDistance() * step));
        }
    }

    /**
     * Builds a StasOrder for the specified order specification. Returns null
     * when no PATS id is available yet.
     *
     * @param orderSpec
     * @return
     */
    StasOrder buildStasOrder(
            OrderSpecification orderSpec, String patsId)
            throws OrderException
    {
        // An explicit id is used as given; this covers a preallocated id from createJOrder or
        // placeOcoOrder and the existing id on a reissue. Without one, an id is drawn from the
        // queue.
        if (patsId == null)
        {
            patsId = nextPatsId();
        }
        // A null id here means the queue could not supply one. createJOrder and placeOcoOrder
        // treat the null result as the signal to enqueue the specification instead of sending it.
        if (patsId == null)
        {
            return null;
        }

        // This check comes before anything reads the account; init, the account reference, the
        // margin step and the currency step all dereference it.
        if (orderSpec.getTraderAccount() == null)
        {
            throw new OrderException(api_bundle
                    .getString("ErrorNoAccount"));
        }

        // The collar, synthetic and throttle checks apply only to a JExchange. Each failure logs
        // and throws the same formatted message, and the first check that fails decides the error.
        Exchange ex = orderSpec.getTradable().getExchange();
        if (ex instanceof JExchange)
        {
            JExchange exch = (JExchange) ex;
            if (isPriceCollarBreached(exch, orderSpec.getTradable(), orderSpec
                    .getPrice()))
            {
                logger.error(MessageFormat.format(api_bundle
                        .getString("ErrorOrderPriceCollarLimitReached"),
                        Integer.valueOf(exch.getPriceCollarTicks()), exch
                        .getFullDisplayName()));
                throw new OrderException(MessageFormat.format(api_bundle
                        .getString("ErrorOrderPriceCollarLimitReached"),
                        Integer.valueOf(exch.getPriceCollarTicks()), exch
                        .getFullDisplayName()),
                        OrderException.Type.PRICE_COLLER_LIMIT_REACHED);
            }
            if (isSyntheticBlocked(exch, orderSpec.getOrderType()))
            {
                logger.error(MessageFormat.format(api_bundle
                        .getString("ErrorSyntheticOrderDisabled"), exch
                        .getFullDisplayName()));
                throw new OrderException(MessageFormat.format(api_bundle
                        .getString("ErrorSyntheticOrderDisabled"), exch
                        .getFullDisplayName()));
            }
            if (isThrottled(exch))
            {
                logger.error(MessageFormat.format(api_bundle
                        .getString("ErrorOrderThrottlingLimitReached"),
                        Integer.valueOf(exch.getThrottleLimit()), exch
                        .getFullDisplayName()));
                throw new OrderException(MessageFormat.format(api_bundle
                        .getString("ErrorOrderThrottlingLimitReached"),
                        Integer.valueOf(exch.getThrottleLimit()), exch
                        .getFullDisplayName()),
                        OrderException.Type.ORDER_THROTTLING_LIMIT_REACHED);
            }
        }

        StasOrder stasOrder;

        // A spec that is inactive and in state REMOTE_INACTIVE becomes a StasRemoteInactiveOrder
        // with the flag set. An inactive spec in any other state uses a plain StasOrder and is
        // kept back later through its local-inactive state.
        if (orderSpec.isInactive()
                && orderSpec.getState() == OrderState.REMOTE_INACTIVE)
        {
            StasRemoteInactiveOrder remoteInactive = new StasRemoteInactiveOrder();
            remoteInactive.setRemoteInactive(true);
            stasOrder = remoteInactive;
        }
        else
        {
            stasOrder = new StasOrder();
        }

        OrderType orderType = orderSpec.getOrderType();

        String orderUser = orderSpec.getUser();
        if (orderUser == null)
        {
            orderUser = session.getDefaultUser();
        }

        StasSide side;

        // Any side other than BUY, SELL and TWO_SIDED, including null, is sent as CROSS.
        if (orderSpec.getSide() == Side.BUY)
        {
            side = StasSide.BUY;
        }
        else if (orderSpec.getSide() == Side.SELL)
        {
            side = StasSide.SELL;
        }
        else if (orderSpec.getSide() == Side.TWO_SIDED)
        {
            side = StasSide.TWO_SIDED;
        }
        else
        {
            side = StasSide.CROSS;
        }

        // Sender location and price injection model fall back from the spec to the session. For
        // the price injection model a final fallback of MANUAL means init never receives a null
        // value from this method.
        String senderLocationID = orderSpec.getSenderLocationID();
        if (senderLocationID == null)
        {
            senderLocationID = this.getSession().getSenderLocationID();
        }

        PriceInjectionModel apim = orderSpec.getApim();
        if (apim == null)
        {
            apim = this.getSession().getApim();
            if (apim == null)
            {
                apim = PriceInjectionModel.MANUAL;
            }
        }

        stasOrder.init(patsId, orderUser, orderSpec.getTraderAccount().getAccountId(),
                orderType.getOrderType(), orderSpec.getTradable().getExchange()
                        .getName(), orderSpec.getTradable().getContract().getName(),
                orderSpec.getTradable().getContractDate(), side, senderLocationID, apim);
        stasOrder.setSecurityId(orderSpec.getTradable().getSecurityId());
        // This needs the account already checked above; see applyAccountReference for when the
        // spec's note becomes the account reference.
        applyAccountReference(orderSpec, stasOrder);

        stasOrder.setOrderTypeId(orderType.getOrderTypeId());

        stasOrder.setClientOrderId(orderSpec.getClientOrderId());

        stasOrder.setTimeInForce(orderSpec.getTimeInForce());

        Price price = orderSpec.getPrice();
        Price price2 = orderSpec.getPrice2();

        // In this method priceFormat names this local PriceFormatter, not the DecimalFormat field.
        // When the tradable has no formatter, no price is set on the order at all.
        PriceFormatter priceFormat = (PriceFormatter) orderSpec
                .getTradable().getPriceFormatter();

        // Prices are sent only up to the count the order type requires: 0 sends none, 1 sends
        // price, 2 or more sends price and price2. A null first price also suppresses price2,
        // because the second check sits inside the first.
        int numPricesReqd = orderType.getNumPricesReqd();
        if (numPricesReqd > 0 && priceFormat != null && price != null)
        {
            stasOrder.setPrice(priceFormat.format(price));
            if (numPricesReqd > 1 && priceFormat != null && price2 != null)
            {
                stasOrder.setPrice2(priceFormat.format(price2));
            }
        }

        stasOrder.setLots(orderSpec.getLots());

        stasOrder.setOpenClose(openCloseCode(orderSpec.getOpenClose()));

        // Lots are negated for SELL so that margin sees the direction. Example: selling 5 lots
        // gives -5, while BUY, TWO_SIDED and CROSS keep +5.
        int signedLots = orderSpec.getLots();

        if (orderSpec.getSide() == Side.SELL)
            signedLots = -signedLots;

        // Inactive specs skip the margin and delta fields, but currency fields are always applied.
        // A non-reporting currency on the account therefore blocks even an inactive order.
        if (!orderSpec.isInactive())
            applyMarginFields(stasOrder, orderSpec.getTradable(),
                    (JTraderAccount) orderSpec.getTraderAccount(), signedLots);
        applyCurrencyFields(stasOrder, orderSpec.getTradable(),
                (JTraderAccount) orderSpec.getTraderAccount());

        // An order type that needs dates must carry a good-till date, and a missing one is
        // rejected before anything is sent.
        if (orderType.getNumDatesReqd() > 0)
        {
            Date gtd = orderSpec.getGtdDate();
            if (gtd == null)
                throw new OrderException(api_bundle.getString("ErrorGTDMissing"));

            stasOrder.setGoodTillDate(gtd);
        }

        if (orderSpec.getReference() != null)
        {
            stasOrder.setReference(orderSpec.getReference());
        }

        if (orderSpec.getBigReference() != null)
        {
            stasOrder.setBigReference(orderSpec.getBigReference());
        }

        // Only real synthetic types carry these fields. PRIORITY_UNCHANGED marks a priority that
        // is not sent, and a null trigger time is likewise left out.
        if (orderSpec.getOrderType().isRealSynthetic())
        {
            if (orderSpec.getSyomsPriority() != OrderAmendment.PRIORITY_UNCHANGED)
            {
                stasOrder.setSyomsPriority(orderSpec.getSyomsPriority());
            }

            if (orderSpec.getSyomsTriggerTime() != null)
            {
                stasOrder.setSyomsTriggerTime(orderSpec.getSyomsTriggerTime());
            }
        }

        // The three exchange fields are copied from the spec only when it carries a non-empty list
        // of extra fields. For a GlopOrderSpecification they can be overwritten further down by
        // its own non-empty values.
        List extraFields = orderSpec.getExtraOrderFields();
        if (extraFields != null && !extraFields.isEmpty())
        {
            stasOrder.setExchangeAccountClass(orderSpec.getExchangeAccountClass());
            stasOrder.setBackOfficeID(orderSpec.getBackOfficeID());
            stasOrder.setBadgeNumber(orderSpec.getBadgeNumber());
        }

        // A Pricing object replaces any big reference set just above with the tag string from
        // buildAccountTags. A GlopOrderSpecification's own big reference, set further down,
        // overrides both.
        if (orderSpec.getPricing() != null)
            stasOrder.setBigReference(buildAccountTags(orderSpec.getPricing()));

        // Random clips send the spec's minimum clip size and clip size as the lower and upper
        // bounds. Fixed clips send the clip size as both bounds, so clip 5 gives min 5 and max 5.
        if (orderSpec instanceof IcebergOrderSpecification)
        {
            IcebergOrderSpecification iso = (IcebergOrderSpecification) orderSpec;

            boolean randomSize = iso.isRandomClipSize();
            stasOrder.setRandomClip(randomSize);
            if (randomSize)
                stasOrder.setMinClipSize(((IcebergOrderSpecification) orderSpec).getMinClipSize());
            else
                stasOrder.setMinClipSize(iso.getClipSize());
            stasOrder.setMaxClipSize(iso.getClipSize());
        }

        // Hidden volume and main volume travel in the minimum and maximum clip size fields. If the
        // spec is also an iceberg, these values replace the ones set just above.
        if ((orderSpec instanceof ExtendedOrderRequest))
        {
            ExtendedOrderRequest fasOrder = (ExtendedOrderRequest) orderSpec;

            stasOrder.setMinClipSize(fasOrder.getHiddenVolume());
            stasOrder.setMaxClipSize(fasOrder.getMainVolume());
        }

        applyProtectionFields(stasOrder, orderSpec);

        // Only the details matching the order's side are sent: seller details for SELL and buyer
        // details for BUY. Any other side sends neither.
        if (orderSpec instanceof LiffeAgainstActualsOrderSpecification)
        {
            LiffeAgainstActualsOrderSpecification laospec = (LiffeAgainstActualsOrderSpecification) orderSpec;
            if (orderSpec.getSide() == Side.SELL && laospec.getSellerDetails() != null)
            {
                stasOrder.setAgainstActualsDetails(((LiffeAgainstActualsOrderSpecification) orderSpec)
                        .getSellerDetails());
            }
            if (orderSpec.getSide() == Side.BUY && laospec.getBuyerDetails() != null)
            {
                stasOrder.setAgainstActualsDetails(((LiffeAgainstActualsOrderSpecification) orderSpec)
                        .getBuyerDetails());
            }
        }

        if (orderSpec instanceof LiffeBasisOrderSpecification)
        {
            LiffeBasisOrderSpecification laospec = (LiffeBasisOrderSpecification) orderSpec;
            if (laospec.getCashReference() != null)
            {
                stasOrder
                        .setCashReference(((LiffeBasisOrderSpecification) orderSpec).getCashReference());
            }
            if (laospec.getCashPrice() != null)
            {
                stasOrder
                        .setCashPrice(((LiffeBasisOrderSpecification) orderSpec).getCashPrice());
            }
            if (laospec.getCashQuantity() != null)
            {
                stasOrder
                        .setCashQuantity(((LiffeBasisOrderSpecification) orderSpec).getCashQuantity());
            }
            // Only the first character of a non-empty cash indicator is sent; for example "Cash"
            // goes out as "C".
            if (laospec.getCashIndicator() != null && laospec.getCashIndicator().length() > 0)
            {
                stasOrder
                        .setCashIndicator(((LiffeBasisOrderSpecification) orderSpec).getCashIndicator()
                                .substring(0, 1));
            }
        }

        // Each non-null Glop field overrides what was set earlier. The trigger, discretion and peg
        // prices also need the tradable's formatter, and the three string fields must be non-empty
        // to be set.
        if (orderSpec instanceof GlopOrderSpecification)
        {
            GlopOrderSpecification glopspec = (GlopOrderSpecification) orderSpec;
            if (glopspec.getMinimumQuantity() != null)
            {
                stasOrder.setMinimumQuantity(String.valueOf(glopspec.getMinimumQuantity()));
            }
            if (glopspec.getBigReference() != null)
            {
                stasOrder.setBigReference(glopspec.getBigReference());
            }
            if (glopspec.getClearingFirm() != null)
            {
                stasOrder.setClearingFirm(glopspec.getClearingFirm());
            }
            if (glopspec.getClearingValue() != null)
            {
                stasOrder.setClearingValue(glopspec.getClearingValue());
            }
            if (glopspec.getGiveUpFirm() != null)
            {
                stasOrder.setGiveUpFirm(glopspec.getGiveUpFirm());
            }
            if (glopspec.getGiveUpAccount() != null)
            {
                stasOrder.setGiveUpAccount(glopspec.getGiveUpAccount());
            }
            if (glopspec.getOrderCapacity() != null)
            {
                stasOrder.setOrderCapacity(glopspec.getOrderCapacity());
            }
            if (glopspec.getCustomerValue() != null)
            {
                stasOrder.setCustomerValue(glopspec.getCustomerValue());
            }
            if (glopspec.getApim() != null)
            {
                stasOrder.setApim(glopspec.getApim());
            }
            if (glopspec.getAutomatedPriceInjectionModelUser() != null)
            {
                stasOrder.setApimUser(glopspec.getAutomatedPriceInjectionModelUser());
            }
            if (priceFormat != null)
            {
                if (glopspec.getTriggerPrice() != null)
                {
                    stasOrder.setTriggerPrice(priceFormat.format(glopspec.getTriggerPrice()));
                }
                if (glopspec.getDiscretionPrice() != null)
                {
                    stasOrder.setDiscretionPrice(priceFormat.format(glopspec.getDiscretionPrice()));
                }
                if (glopspec.getPegPrice() != null)
                {
                    stasOrder.setPegPrice(priceFormat.format(glopspec.getPegPrice()));
                }
            }

            String exchangeAccountClass = glopspec.getExchangeAccountClass();
            if (exchangeAccountClass != null && exchangeAccountClass.length() > 0)
            {
                stasOrder.setExchangeAccountClass(exchangeAccountClass);
            }

            String backOfficeID = glopspec.getBackOfficeID();
            if (backOfficeID != null && backOfficeID.length() > 0)
            {
                stasOrder.setBackOfficeID(backOfficeID);
            }

            String badgeNumber = glopspec.getBadgeNumber();
            if (badgeNumber != null && badgeNumber.length() > 0)
            {
                stasOrder.setBadgeNumber(badgeNumber);
            }
        }

        // For ticket type id 4, both clip bounds are set to the spec's clip size. This overrides
        // any iceberg or extended-request values set above.
        if (orderSpec.getOrderType().getTicketTypeId() == 4)
        {
            stasOrder.setMinClipSize(orderSpec.getClipSize());
            stasOrder.setMaxClipSize(orderSpec.getClipSize());
        }

        // The loop climbs to the topmost ancestor, so the parent type sent is the root's type. For
        // example, a child of a child of an algo order reports the algo order's type. A real
        // synthetic child sends a null parent type instead.
        if (orderSpec instanceof ChildOrderSpecification)
        {
            ChildOrderSpecification brokerSpec = (ChildOrderSpecification) orderSpec;

            Order parentOrder = brokerSpec.getParentOrder();
            if (parentOrder != null)
            {
                // Get the topmost Broker Intervention parent
                //
                while (parentOrder.getParentOrder() != null)
                    parentOrder = parentOrder.getParentOrder();
            }

            if (OrderType.isAPIAlgoOrder(parentOrder))
            {
                if (brokerSpec.getOrderType().isRealSynthetic())
                {
                    stasOrder.setParentOrderType(null);
                }
                else
                {
                    stasOrder
                        .setParentOrderType(StasOrderInfo.StasOrderType
                            .getStasOrderType(parentOrder.getType()
                                .getOrderTypeId()));
                }
            }
        }
        else if (orderSpec.getOcoSpecification() != null)
        {
            // A spec that is not a child but carries an OCO specification sends the Stas order
            // type for id 0 as its parent type.
            stasOrder.setParentOrderType(StasOrderInfo.StasOrderType
                    .getStasOrderType(0));
        }

        // The spec is attached last, after every field is set. The object returned is built but
        // not yet sent.
        stasOrder.setOrderSpecification(orderSpec);

        return stasOrder;

    }

    /**
     * @param exchange
     * @param orderType
     */
    public boolean isSyntheticBlocked(Exchange exchange,
            OrderType orderType)
    {
        // True only when the exchange is a JExchange with synthetic orders disabled and the type
        // is synthetic, OCO or an API algo type. Any other kind of exchange never blocks.
        return ((orderType.isSynthetic() || orderType.isOCO() || OrderType
                .isAPIAlgoOrder(orderType))
                && exchange instanceof JExchange && ((JExchange) exchange)
                .isSyntheticDisabled());
    }

    /**
     * Only type ids 207 and 208 (prism legs) and 10013 and 10014 (BEP legs) have their legs
     * checked. Every leg's exchange is examined, so one disabled exchange anywhere in the strategy
     * rejects the order.
     */
    private boolean validateOrderLegs(OrderSpecification spec)
            throws OrderException
    {
        switch (spec.getOrderType().getOrderTypeId())
        {
        case 207:
        case 208:
            return checkPrismLegs(spec);

        case 10013:
        case 10014:
            return checkBepLegs(spec);

        default:
            return true;
        }
    }

    /**
     * @param spec
     * @return
     * @throws OrderException
     */
    private boolean checkBepLegs(OrderSpecification spec)
            throws OrderException
    {
        // A tradable that is not a BEPTradable returns false without throwing.
        Tradable tradable = spec.getTradable();
        if (!(tradable instanceof BEPTradable))
            return false;

        for (BEPLegSpec leg : ((BEPTradable) tradable).getBEPStrategy().getLegsSpec())
        {
            Exchange exchange = leg.getTradable().getExchange();
            if (exchange instanceof JExchange
                    && ((JExchange) exchange).isSyntheticDisabled())
            {
                throw new OrderException(MessageFormat.format(api_bundle
                        .getString("ErrorSyntheticOrderDisabled"),
                        ((JExchange) exchange).getFullDisplayName()));
            }
        }

        return true;
    }

    /**
     * @param spec
     * @return
     * @throws OrderException
     */
    private boolean checkPrismLegs(OrderSpecification spec)
            throws OrderException
    {
        // The tradable is cast to ClientPrismStrategy without a type check, so type ids 207 and
        // 208 must be placed on such a strategy.
        for (PrismStrategyLeg leg : ((ClientPrismStrategy) spec.getTradable())
                .getLegs())
        {
            Exchange exchange = leg.getTradable().getExchange();
            if (exchange instanceof JExchange
                    && ((JExchange) exchange).isSyntheticDisabled())
            {
                throw new OrderException(MessageFormat.format(api_bundle
                        .getString("ErrorSyntheticOrderDisabled"),
                        ((JExchange) exchange).getFullDisplayName()));
            }
        }

        return true;
    }

    /**
     * @param exchange
     * @param tradable
     * @param price
     */
    public boolean isPriceCollarBreached(Exchange exchange,
            Tradable tradable, Price price)
    {
        // No check is made without a JExchange, a price and an enabled collar. The reference price
        // is picked in order: the first entry of the tradable's reference price list, then market
        // price 76, then market price 77. With none of these available, the order passes.
        if (exchange instanceof JExchange && price != null)
        {
            JExchange exch = (JExchange) exchange;
            double p = price.getValue();
            if (exch.isPriceCollarEnabled())
            {
                DefaultListModel pc = (DefaultListModel) tradable.getReferencePrices();
                if (pc.getSize() > 0)
                {
                    return isOutsideCollar(exch, tradable,
                            (Price) pc.get(0), p);
                }
                else if (tradable.getMarketPrice(76) != null)
                {
                    return isOutsideCollar(exch, tradable, tradable
                            .getMarketPrice(76), p);
                }
                else if (tradable.getMarketPrice(77) != null)
                {
                    return isOutsideCollar(exch, tradable, tradable
                            .getMarketPrice(77), p);
                }
            }
        }
        return false;
    }

    /**
     * @param exch
     * @param tradable
     * @param price
     * @param p
     * @return
     */
    private boolean isOutsideCollar(JExchange exch, Tradable tradable,
            Price price, double p)
    {
        // The band is the reference price plus or minus tick size × collar ticks, and both edges
        // are allowed. Example: reference 100, tick 0.5 and 4 ticks give 98 to 102; 102 passes,
        // while 102.5 and 97.5 are breaches.
        double pc = price.getValue();
        double collarValueUp = pc + tradable.getTickSize()
                * exch.getPriceCollarTicks();
        double collarValueDown = pc - tradable.getTickSize()
                * exch.getPriceCollarTicks();

        if (p > collarValueUp || p < collarValueDown)
        {
            return true;
        }
        return false;
    }

    /**
     * @param exchange
     * @return
     */
    private boolean isThrottled(Exchange exchange)
    {
        // Only asks the throttle whether its limit is reached and records nothing. Recording is
        // done through recordOrder by sendRemoteDeactivation and cancelLocalOrder.
        if (exchange instanceof JExchange)
        {
            return ((JExchange) exchange).getOrderThrottle()
                    .isLimitReached();
        }
        return false;
    }

    private void applyAccountReference(OrderSpecification modOrderSpec,
            StasOrder stasOrder) {
        // Only accounts that require an account reference get the field. The spec's note is used,
        // and a null, empty or whitespace-only note is sent as null.
        if (modOrderSpec.getTraderAccount().requiresAccountReference())
        {
            String accountReference = modOrderSpec.getNote();
            if (accountReference == null || accountReference.trim().length() == 0)
            {
                accountReference = null;
            }
            stasOrder.setAccountReference(accountReference);
        }
    }

    /**
     * @param orderSpec
     * @throws OrderException
     */
    protected void checkTradingPermission(OrderSpecification orderSpec)
            throws OrderException
    {
        // Permission 0 is checked for the spec's user, or for the login user when none is set.
        // Children of broker intervention parents skip this user check but still need an account
        // that exists and can trade.
        if (!session.hasPermission(resolveUser((OrderAmendment) orderSpec), 0)
                && !isBrokerInterventionAlgo(orderSpec))
        {
            throw new OrderException(api_bundle.getString("ErrorUserCannotTrade"), OrderException.Type.USER_CANNOT_TRADE);
        }
        else
        {
            if (orderSpec.getTraderAccount() == null)
            {
                throw new OrderException(api_bundle.getString("ErrorNoAccount"), OrderException.Type.NO_ACCOUNT);
            }
            else if (!orderSpec.getTraderAccount().canTrade())
            {
                throw new OrderException(api_bundle.getString("ErrorViewOnlyTrader"), OrderException.Type.VIEW_ONLY_TRADER);
            }
        }
    }

    /**
     * @param orderSpec
     * @return
     * @throws OrderException
     */
    protected Order placeUnmanagedOrder(OrderSpecification orderSpec)
            throws OrderException
    {
        // mapToBaseOrderType returns a positive id for 42 to 46, 207, 208, 10009, 10013 and 10014.
        // The synthetic ids 207, 208 and 10009 are excluded here, so only the others go out as a
        // native StasOcoOrder pair.
        int ocoStatus = mapToBaseOrderType(orderSpec.getOrderType());

        if (ocoStatus > 0 && !isSyntheticOrderType(orderSpec.getOrderType()))
        {
            return placeOcoOrder(orderSpec, ocoStatus);
        }
        else if (orderSpec.getOcoSpecification() != null)
        {
            // With an OCO specification, the first order is placed through createJOrder. It is
            // then wrapped, under a newly drawn PATS id and a generated name, in a local OCOOrder
            // that is put on the lists.
            Order stasOrder = createJOrder(orderSpec);

            String patsId = nextPatsId();
            OCOOrder ocoOrder = new OCOOrder(session, orderSpec,
                    nextOcoName(), stasOrder, patsId);

            refreshOrderLists(ocoOrder);
            return ocoOrder;
        }
        else
        {
            return createJOrder(orderSpec);
        }
    }

    /**
     * @param orderSpec
     * @return
     */
    private Order createJOrder(OrderSpecification orderSpec)
            throws OrderException
    {
        String strategyID = null;

        // The placement is counted before the build, so a spec that buildStasOrder rejects still
        // raises the PLACE counter.
        getOrderStats().updateCounter(new Pair<Exchange, TraderAccount>(
                orderSpec.getTradable().getExchange(), orderSpec.getTraderAccount()),
                OrderStats.CounterType.PLACE_COUNTER, 1);

        StasOrder stasOrder = buildStasOrder(orderSpec, orderSpec.getPreallocatedId());

        JOrder order;

        if (stasOrder != null)
        {
            boolean createdLocallyInActive = false;

            // An inactive child of a broker intervention parent gets a temporary strategy id: the
            // parent's PATS id, then "Tmp", then the parent's current sub order count. For
            // example, parent ABC with two sub orders gives ABCTmp2. The order is marked locally
            // inactive, which sendOrder checks before handing it to the session.
            if (isBrokerInterventionAlgo(orderSpec)
                    && orderSpec.isInactive())
            {
                Order parentOrder = ((ChildOrderSpecification) orderSpec)
                        .getParentOrder();
                strategyID = parentOrder.getStrategy().getPATSId() + "Tmp";
                if (parentOrder.getSubObjects() != null)
                {
                    strategyID += parentOrder.getSubObjects().size();
                }
                createdLocallyInActive = true;
            }

            // In every other case the strategy id equals the Stas object's PATS id.
            if (strategyID == null)
            {
                strategyID = stasOrder.getPatsId();
            }

            order = new JOrder(getSession(), orderSpec, strategyID);

            if (createdLocallyInActive)
            {
                order.setLocalInactive(true);
            }
            order.setStasOrder(stasOrder);
            order.setOrderListener(orderSpec.getOrderListener());

            sendOrder(order, stasOrder);
        }
        else
        {
            // No PATS id was available, so the queue keeps the specification and returns the order
            // it creates for it.
            logger.warn("Queueing order... ");
            order = orderQueue.enqueue(orderSpec);
        }
        return order;
    }

    @Override
    public Order placeOrder(OrderSpecification orderSpec)
            throws OrderException
    {
        // Checks run in this order: session connected, user permitted on the trader account, user
        // permitted on the exchange and contract. The user here is the spec's own and may be null,
        // because the default user is filled in only by placeOrderInternal.
        if (!getSession().isConnected())
        {
            throw new OrderException(api_bundle
                    .getString("ErrorNotConnectedNewOrder"));
        }

        if (!Permissions.getInstance().isPermitted(orderSpec
                .getUser(), Permissions.AccessSubject.TRADER_ACCOUNT,
                Permissions.AccessAction.TRADE, orderSpec
                        .getTraderAccount().getAccountId()))
        {
            throw new OrderException(api_bundle
                    .getString("ErrorTraderAccountNotPermitted"));
        }

        String exchange;
        String contract;

        // If the tradable, exchange or contract is missing, both names become null and the
        // contract permission is asked about nulls rather than failing here.
        try
        {
            exchange = orderSpec.getTradable().getExchange()
                    .getName();
            contract = orderSpec.getTradable().getContract().getName();
        }
        catch (NullPointerException e)
        {
            // No exchange or contract available
            exchange = null;
            contract = null;
        }

        if (!Permissions.getInstance().isPermitted(orderSpec
                .getUser(), Permissions.AccessSubject.CONTRACT,
                Permissions.AccessAction.TRADE, exchange, contract))
        {
            throw new OrderException(api_bundle
                    .getString("ErrorContractNotPermitted"));
        }

        return placeOrderInternal(orderSpec);
    }

    protected Order placeOrderInternal(OrderSpecification orderSpec)
            throws OrderException
    {
        Order order = null;

        // If client has not set user ID, set it to logged-in user
        //
        String user = orderSpec.getUser();
        // The default user is written into the caller's specification itself, so the spec keeps it
        // after the call.
        if (user == null || user.trim().length() == 0)
        {
            orderSpec.setUser(session.getCredentials().getUserName());
        }

        checkTradingPermission(orderSpec);

        // Order types with a registered placer get their legs validated and are placed by the
        // placer, which must return a non-null order. Every other type goes through
        // placeUnmanagedOrder.
        OrderPlacer placer = getPlacer(orderSpec.getOrderType());
        if (placer == null)
        {
            order = placeUnmanagedOrder(orderSpec);
        }
        else
        {
            validateOrderLegs(orderSpec);

            order = placer.placeOrder(orderSpec);

            // Orders a placer returns that are not a JOrder get a listener that re-files them
            // between the lists on every state change. JOrder instances get no such listener here.
            if (!(order instanceof JOrder))
            {
                order
                        .addPropertyChangeListener("state", new OrderAssigner());
            }

            refreshOrderLists(order);
        }

        // The creation event carries the strategy PATS id of the returned order, whether that is a
        // group, an OCO or a single order.
        notifyOrderCreated(orderSpec, order.getStrategy().getPATSId());

        return order;
    }

    /**
     * Sends the specified orderObject to STAS.
     *
     * @param orderObject
     */
    public void sendOrder(JOrder order, StasOrder orderObject)
            throws OrderException
    {
        // Only an order whose strategy is still a QueuedOrderState can be sent; any other state is
        // refused with an exception.
        OrderData stgy = order.getStrategy();

        if (stgy instanceof QueuedOrderState)
        {
            QueuedOrderState q = (QueuedOrderState) stgy;
            // Algo tags are written onto the Stas object first, so an invalid algo definition
            // fails before the validator runs.
            appendAlgoValues(q.getOrderSpecification(), (AbstractStasOrderObject) orderObject);

            if (orderValidator != null)
            {
                // The spec is tagged with the Stas object's PATS id before the validator sees it.
                // A non-null verdict becomes the exception message, and nothing is sent.
                q.getOrderSpecification().setTag(
                        orderObject.getPatsId());
                String verdict = orderValidator
                        .validateNewOrderRequest(q.getOrderSpecification());

                if (verdict != null)
                {
                    throw new OrderException(verdict);
                }
            }

            // A locally inactive order passes every check above but is not handed to the session.
            if (!order.getStrategy().isLocalInactive())
            {
                getSession().sendOrder(orderObject, order);
            }
        }
        else
        {
            throw new OrderException("Attempted to send a non queued order");
        }
    }

    /**
     * @param algoValues
     * @param type
     * @param orderObject
     */
    private void appendAlgoTagValues(Collection<AlgoValue> algoValues,
            OrderType type, AbstractStasOrderObject orderObject) throws AlgoException
    {
        // Joins tag strings with "|", putting the given values first and the order type's
        // constants after them. Nothing is set unless the type has a constant list and the values
        // are non-empty. Example: values a and b with constant c give "a|b|c".
        List<AlgoValue> algoConst = type.getAlgoConstants();
        StringBuilder sb = new StringBuilder();
        if (algoConst != null && algoValues != null
                && algoValues.size() != 0)
        {
            boolean first = true;
            Iterator<AlgoValue> i = algoValues.iterator();
            while (i.hasNext())
            {
                AlgoValue v = i.next();
                if (!first)
                {
                    sb.append("|");
                }
                else
                {
                    first = false;
                }
                sb.append(v.getTagValueString());
            }

            i = algoConst.iterator();
            while (i.hasNext())
            {
                AlgoValue v = i.next();
                if (!first)
                {
                    sb.append("|");
                }
                else
                {
                    first = false;
                }

                sb.append(v.getTagValueString());
            }
            orderObject.setAlgoTags(sb.toString());
        }
    }

    /**
     * @param orderSpec
     * @param orderObject
     * @throws OrderException
     */
    private void appendAlgoValues(OrderSpecification orderSpec,
            AbstractStasOrderObject orderObject) throws OrderException
    {
        // Joins values the same way as appendAlgoTagValues but reads them from the spec. For FIX
        // algo types, values FixAlgoUtil finds unsendable are skipped, and the first flag keeps
        // the separators right even then: a, a skipped b and constant c give "a|c".
        try
        {
            OrderType orderType = orderSpec.getOrderType();
            List<AlgoValue> algoConst = orderType.getAlgoConstants();
            StringBuilder sb = new StringBuilder();
            Collection<AlgoValue> algoValues = orderSpec.getAlgoValues();
            if (algoConst != null && algoValues != null
                    && algoValues.size() != 0)
            {
                boolean first = true;
                Iterator<AlgoValue> i = algoValues.iterator();
                while (i.hasNext())
                {
                    AlgoValue v = i.next();
                    if (OrderType.isFixAlgo(orderType.getOrderTypeId()))
                    {
                        if (!FixAlgoUtil.isSendable(v))
                        {
                            continue;
                        }
                    }

                    if (!first)
                    {
                        sb.append("|");
                    }
                    else
                    {
                        first = false;
                    }
                    sb.append(v.getTagValueString());
                }

                i = algoConst.iterator();
                while (i.hasNext())
                {
                    AlgoValue v = i.next();
                    if (!first)
                    {
                        sb.append("|");
                    }
                    else
                    {
                        first = false;
                    }

                    sb.append(v.getTagValueString());
                }
                orderObject.setAlgoTags(sb.toString());
            }
        }
        catch (AlgoException e)
        {
            // Any AlgoException becomes an OrderException with a fixed message, and the original
            // exception is not attached.
            throw new OrderException("Invalid ALgo XML");
        }
    }

    /**
     * Builds both sides of a native OCO pair and sends them in one StasOcoOrder. status is the
     * base order type from mapToBaseOrderType and is stamped on both sides.
     */
    private Order placeOcoOrder(OrderSpecification orderSpec, int status) throws OrderException
    {
        StasOrder stasOrder = buildStasOrder(orderSpec, orderSpec.getPreallocatedId());

        // If either side gets no id, the whole original specification is queued, and any side
        // already built is not sent.
        if (stasOrder == null)
        {
            logger.warn("Queueing order... ");
            return orderQueue.enqueue(orderSpec);
        }

        // Both sides are re-typed to the exchange's order type 2, replacing the type the spec
        // asked for. The spec's own type has already decided the base order type.
        OrderType orderType = orderSpec.getTradable().getExchange()
                .getOrderType(2);

        stasOrder.setOrderType(orderType.getOrderType());
        stasOrder.setOrderTypeId(orderType.getOrderTypeId());

        OrderSpecification oco2Spec = orderSpec.flipSide();
        oco2Spec.populateMiFID2Data(orderSpec); // the second leg takes the original order's MiFID2 data
        StasOrder stasOrder2 = buildStasOrder(oco2Spec, orderSpec.getPreallocatedId());

        if (stasOrder2 == null)
        {
            logger.warn("Queueing order... ");
            return orderQueue.enqueue(orderSpec);
        }

        stasOrder2.setOrderType(orderType.getOrderType());
        stasOrder2.setOrderTypeId(orderType.getOrderTypeId());

        // The group takes its name from the first side's PATS id, and each JOrder takes its own
        // side's PATS id as strategy id.
        String ocoName = stasOrder.getPatsId();

        StasOcoOrder ocoOrder = new StasOcoOrder(ocoName);
        ocoOrder.addOrder(stasOrder);

        stasOrder.setBaseOrderType(status);

        JOrder subOrder1 = new JOrder(session, orderSpec, stasOrder.getPatsId());

        stasOrder2.setBaseOrderType(status);

        JOrder subOrder2 = new JOrder(session, oco2Spec, stasOrder2.getPatsId());

        LinkedList<JOrder> subOrders = new LinkedList<JOrder>();
        subOrders.add(subOrder1);
        subOrders.add(subOrder2);

        ocoOrder.addOrder(stasOrder2);

        OrderGroup orderGroup = new OrderGroup(session, orderSpec,
                subOrders, status, ocoName);

        // Only strategy tradables whose block or cross spec carries leg prices add legs. For each
        // strategy leg j, a BUY leg for the first side and a SELL leg for the second are added.
        // Definition ids run 1 and 2 for leg 0, 3 and 4 for leg 1, and so on.
        if (orderSpec.getTradable() instanceof Strategy)
        {
            ArrayList<Price> oco2Prices = null;

            if (orderSpec instanceof LiffeBlockOrderSpecification)
            {
                oco2Prices = ((LiffeBlockOrderSpecification) orderSpec)
                        .getLegPrices();
            }
            else if (orderSpec instanceof CrossOrderSpecification)
            {
                oco2Prices = ((CrossOrderSpecification) orderSpec)
                        .getLegPrices();
            }

            int lotSize = orderSpec.getLots();

            if (oco2Prices != null && oco2Prices.size() > 0)
            {
                // leg defn ID counter increases across all legs of both orders
                int nLegDefnCounter = 1;

                Strategy strategy = (Strategy) orderSpec
                        .getTradable();

                for (int j = 0; j < strategy.getLegCount(); j++)
                {
                    ocoOrder.addLeg(buildStrategyLeg(strategy, j,
                            lotSize, oco2Prices.get(j), stasOrder
                                    .getPatsId(), StasSide.BUY,
                            nLegDefnCounter++));
                    ocoOrder.addLeg(buildStrategyLeg(strategy, j,
                            lotSize, oco2Prices.get(j), stasOrder2
                                    .getPatsId(), StasSide.SELL,
                            nLegDefnCounter++));
                }
            }
        }

        // One message carries both sides and any legs. The group, not its two JOrders, is the
        // order that goes on the lists.
        sendRemoteMessage(ocoOrder);

        refreshOrderLists(orderGroup);

        return orderGroup;

    }

    /**
     * Builds a strategy leg STAS object for use in an OCO order, based on the
     * strategy leg corresponding to the specified <code>legIndex</code>
     *
     * @param strategy
     * @param legIndex
     * @param strategySize
     * @param strategyPrice
     * @param strategyPATSID
     * @param side
     * @return
     * @throws OrderException
     */
    private StasFill buildStrategyLeg(Strategy strategy, int legIndex,
            int strategySize, Price strategyPrice, String strategyPATSID,
            StasSide side, int nLegDefnCounter) throws OrderException
    {

        StasFill legSpecObj = new StasFill();

        StrategyLeg spec = strategy.getLeg(legIndex);

        // The ratio is the leg's delta divided by 100 for a future leg of a volatility strategy.
        // Otherwise it is the leg's volume ratio when that is positive, and 1 if not.
        double nRatio = 1;

        if (strategy
                .isCategory(Strategy.StrategyCategory.VOLATILITY)
                && spec.getTradable().getType() == Tradable.Type.FUTURE)
        {
            nRatio = spec.getDelta() / 100.0;
        }
        else
        {
            int volumeRatio = spec.getVolumeRatio();
            if (volumeRatio > 0)
            {
                nRatio = volumeRatio;
            }
        }

        Tradable legTradable = spec.getTradable();

        PriceFormatter priceFormat = (PriceFormatter) legTradable
                .getPriceFormatter();

        legSpecObj.setExchangeName(legTradable.getExchange().getName());
        legSpecObj.setFillType("OFFMARKET");
        legSpecObj.setLegDefinitionId(nLegDefnCounter);
        legSpecObj.setContractName(legTradable.getName());
        legSpecObj
                .setContractDate(legTradable.getContractDate());
        legSpecObj.setSide(side);

        // Leg lots are truncated toward zero. Example: 10 lots at delta 45 give (int) 4.5 = 4; 2
        // lots at delta 45 give 0 and throw; a volume ratio of 3 on 5 lots gives 15.
        int legSize = (int) (strategySize * nRatio);
        if (1 > legSize)
        {
            throw new OrderException(api_bundle
                    .getString("ErrorInvalidLegLots"));
        }
        legSpecObj.setLots(legSize);

        // A null price sends "0". Otherwise the leg tradable's formatter is preferred, with the
        // price's own format, both flags false, as the fallback.
        if (strategyPrice == null)
        {
            legSpecObj.setPrice("0");
        }
        else if (priceFormat != null)
        {
            legSpecObj.setPrice(priceFormat.format(strategyPrice));
        }
        else
        {
            legSpecObj.setPrice(strategyPrice.format(false, false));
        }

        legSpecObj.setOrderPatsId(strategyPATSID);
        // The fill type id 52 is fixed for these legs. The leg index is one-based, while legIndex
        // is zero-based.
        legSpecObj.setFillTypeId(52);
        legSpecObj.setLegIndex(legIndex + 1);

        return legSpecObj;
    }

    private void applyMarginFields(AbstractStasOrderObject orderObject,
            Tradable tradable, JTraderAccount account, int signedLots)
            throws OrderException
    {
        // Runs only when the account has margin settings. The price is parsed back from the
        // formatted price already set on the object, so this call must come after that price is
        // set; buildStasOrder and buildAmendObject both do so.
        if (account.getMarginSettings() != null)
        {
            Price price = ((PriceFormatter) tradable.getPriceFormatter()).parse(orderObject.getPrice());
            double freeMargin = account.getFreeMargin();
            double initialMargin = tradable.calculateMargin(account, price, signedLots);

            // A negative margin counts as zero. Equity used is free margin plus that margin; for
            // example, free 1000 and margin 250 give 1250, and free 1000 and margin -50 give 1000.
            if (initialMargin < 0)
            {
                initialMargin = 0;
            }

            double equityUsed = freeMargin + initialMargin;

            orderObject.setEquityUsed(equityUsed);

            // For options that need a delta, the side follows the sign of signedLots, with zero
            // counting as SELL. Without an order price, market price 1 is used, and with neither
            // price the delta sent is 0.0. The tradable must be an Option here.
            if (JORMManager.isOptionDeltaRequired(session, tradable))
            {
                Side side = signedLots > 0 ? Side.BUY : Side.SELL;

                double delta = 0.0;

                if (price == null)
                {
                    // Bid/offer for approximate delta for non-tradable amounts
                    //
                    price = tradable.getMarketPrice(1);
                }

                if (price != null)
                {
                    delta = ((Option) tradable).calculateDelta(price.getValue(), 1, side);
                }
                orderObject.setDelta(delta);
            }
        }
    }

    private void applyCurrencyFields(AbstractStasOrderObject abstractStasOrderObject, Tradable tradable, JTraderAccount traderAccount)
            throws OrderException
    {
        // Any currency the account cannot report blocks the request with MISSING_CURRENCY, and the
        // message lists the set.
        Set nonreportingCurrencies = traderAccount.getNonReportingCurrencies();

        if (nonreportingCurrencies.isEmpty())
        {
            Double exchangeRate = traderAccount.getExchangeRate();
            String orderPrice = null;
            String orderPrice2 = null;
            String stopPrice = null;
            String stopType = null;
            String bestWorstPrice = null;

            // Four prices are read from the tradable under the DIGEST key, at indices 0, 1, 5 and
            // 77. Each one is formatted only when it is present and a formatter exists, and is
            // otherwise sent as null. The stop type is derived from the stop price alone.
            Price orderPriceObj = tradable.getPriceFor(DigestKeys.keyFor(DIGEST), 0);
            Price orderPrice2Obj = tradable.getPriceFor(DigestKeys.keyFor(DIGEST), 1);
            Price stopPriceObj = tradable.getPriceFor(DigestKeys.keyFor(DIGEST), 5);
            Price bestWorstPriceObj = tradable.getPriceFor(DigestKeys.keyFor(DIGEST), 77);

            PriceFormatter priceFormat = (PriceFormatter) tradable.getPriceFormatter();
            if (priceFormat != null)
            {
                if (orderPriceObj != null)
                {
                    orderPrice = priceFormat.format(orderPriceObj);
                }
                if (orderPrice2Obj != null)
                {
                    orderPrice2 = priceFormat.format(orderPrice2Obj);
                }
                if (stopPriceObj != null)
                {
                    stopPrice = priceFormat.format(stopPriceObj);
                    stopType = Utils.toStopType(stopPriceObj.getPriceType()).toString();
                }
                if (bestWorstPriceObj != null)
                {
                    bestWorstPrice = priceFormat.format(bestWorstPriceObj);
                }
            }

            // The account's exchange rate is unboxed here, so it must be set for every order,
            // amendment, cancel or activation sent.
            abstractStasOrderObject.setCurrencyFields(exchangeRate.doubleValue(), orderPrice, orderPrice2, stopPrice, stopType, bestWorstPrice);
        }
        else
        {
            throw new OrderException(MessageFormat.format(api_bundle
                    .getString("ErrorMissingCurrency"), nonreportingCurrencies
                    .toString()), OrderException.Type.MISSING_CURRENCY);
        }
    }

    private String nextPatsId()
    {
        // buildStasOrder treats a null result from the queue as meaning no id is available yet.
        return getOrderQueue().nextOrderId();
    }

    /**
     * @return the name for the next OCO order
     */
    private String nextOcoName()
    {
        // The name is the bundle's OCOOrderType text followed by the counter, so successive calls
        // give that text plus 1, 2, 3 and so on.
        String ocoName = null;
        StringBuffer buf = new StringBuffer();
        buf.append(api_bundle.getString("OCOOrderType"));
        ocoName = buf.append(orderCounter++).toString();
        return ocoName;
    }

    /**
     * This sends a list of orders to the market <br>
     * by calling {@link #placeOrder(OrderSpecification)} for each one.
     *
     * @param orderspecs
     *            list of order specifications
     * @return a corresponding list of orders
     * @throws OrderException
     * @see #placeOrder(OrderSpecification)
     */
    @Override
    public List<Order> placeOrders(List<OrderSpecification> orderspecs)
            throws OrderException
    {
        // Orders are placed one at a time through placeOrder. If one throws, the exception
        // propagates and the orders placed before it stay placed.
        if (!session.isConnected())
        {
            throw new OrderException(api_bundle.getString("ErrorNotConnected"));
        }

        List<Order> orders = new ArrayList<Order>();
        Iterator<OrderSpecification> i = orderspecs.iterator();
        while (i.hasNext())
        {
            OrderSpecification orderSpecification = i.next();
            Order order = placeOrder(orderSpecification);
            orders.add(order);
        }

        return orders;
    }

    private void notifyOrderCreated(OrderSpecification orderSpecification,
            String strategyID)
    {
        // Creation, amend and cancel events all go out through session.sendMessage together with
        // the session id.
        OrderCreatedEvent orderCreated = new OrderCreatedEvent(
                orderSpecification, session.getSessionId(), strategyID);
        session.sendMessage(orderCreated);
    }

    private void notifyAmendEvent(OrderAmendment amendment, Order order, boolean allOrders)
    {
        // The allOrders flag carries amendOrder's childAmend value.
        OrderAmendedEvent orderAmended = new OrderAmendedEvent(order, amendment, allOrders,
                session.getSessionId());
        session.sendMessage(orderAmended);
    }

    private void notifyCancelEvent(Order order, boolean allOrders)
    {
        OrderCancelledEvent ual = new OrderCancelledEvent(session, session
                .getSessionId(), order, allOrders);
        session.sendMessage(ual);
    }

    /**
     * Child orders of a wholesale parent order group cannot be amended.
     *
     * @param o
     * @throws OrderException
     */
    private void checkWholesaleAmend(Order o) throws OrderException
    {
        // A child of an OrderGroup whose type id is 42, 43, 44, 45, 46 or 49 cannot be amended.
        // Children of other parents, and orders with no parent, pass.
        if (o.getParentOrder() != null
                && o.getParentOrder() instanceof OrderGroup)
        {
            int parentType = ((OrderGroup) o.getParentOrder())
                    .getType().getOrderTypeId();
            if (parentType == 43
                    || parentType == 45
                    || parentType == 44
                    || parentType == 42
                    || parentType == 46
                    || parentType == 49)
            {
                throw new OrderException(api_bundle
                        .getString("ErrorWholesaleChildAmend"));
            }
        }
    }

    @Override
    public void amendOrder(Order o, OrderAmendment amendment) throws OrderException
    {
        // OCO orders and their legs are routed specially. Every other order goes straight to the
        // three-argument amendOrder with childAmend false.
        Order parent = o.getParentOrder();

        if (o instanceof OCOOrder || (parent != null && parent instanceof OCOOrder))
        {
            // For OCO orders the amendment is routed to the order legs.

            if (o instanceof OCOOrder)
            {
                // For an OCO itself: the first leg is amended through amendOrder, the second
                // through the OCO using the amendment's second-leg part, and then the OCO records
                // the amendment for itself. Each step runs only if the leg it depends on can
                // amend.
                OCOOrder oco = (OCOOrder) o;
                if (oco.getFirstOrder().getStrategy().canAmend())
                {
                    amendOrder(oco.getFirstOrder(), amendment, false);
                }
                if (oco.getSecondOrder().getStrategy().canAmend())
                {
                    oco.amend(((OCOOrder) o).getSecondOrder(),
                            amendment.getOcoOrder2Amendment(), true);
                }
                if (oco.getFirstOrder().getStrategy().canAmend())
                {
                    oco.amend(o, amendment, false);
                }
            }

            // For a leg of an OCO: the second leg is amended by the OCO. The first leg, if it can
            // amend, is amended normally and the OCO is told as well. A leg matching neither PATS
            // id is left alone.
            if (parent != null && o instanceof JOrder && parent instanceof OCOOrder)
            {
                JOrder sub1 = (JOrder) o;
                OCOOrder oco = (OCOOrder) parent;

                String pats1 = oco.getFirstOrder().getStrategy().getPATSId();
                String pats2 = oco.getSecondOrder().getStrategy().getPATSId();
                String amendPATS = o.getStrategy().getPATSId();
                if (pats2.equals(amendPATS))
                {
                    if (oco.getSecondOrder().getStrategy().canAmend())
                    {
                        oco.amend(sub1, amendment, false);
                    }
                }
                else if (pats1.equals(amendPATS) && o.getStrategy().canAmend())
                {
                    amendOrder(o, amendment, false);
                    oco.amend(oco, amendment, false);
                }
            }
        }
        else
        {
            amendOrder(o, amendment, false);
        }
    }

    /**
     * @param o
     * @param amendment
     * @param childAmend
     * @throws OrderException
     */
    @Override
    public void amendOrder(Order o, OrderAmendment amendment, boolean childAmend) throws OrderException
    {
        if (!session.isConnected())
        {
            throw new OrderException(api_bundle
                    .getString("ErrorNotConnectedAmend"));
        }

        // The amend event is sent before any check, so it goes out even when a later check throws.
        notifyAmendEvent(amendment, o, childAmend);

        // Without permission 25, only orders that are completed and have fills are blocked. Open
        // or unfilled orders may still be amended.
        if (!session.hasPermission(resolveUser(amendment), 25))
        {
            if (o.getStrategy().isCompleted()
                    && o.getStrategy().getFilledLots() > 0)
            {
                throw new OrderException(api_bundle
                        .getString("ErrorPostTradeAmendsNotPermitted"));
            }
        }

        if (!o.getStrategy().getTraderAccount().canTrade())
        {
            throw new OrderException(api_bundle.getString("ErrorViewOnlyTrader"), OrderException.Type.VIEW_ONLY_TRADER);
        }

        // A broker intervention parent is told about the child's amendment through the handler,
        // and processing of the child then continues.
        if (o.getParentOrder() != null
                && o.getParentOrder().getType().isBrokerIntervention())
        {
            session.getBrokerInterventionHandler()
                    .amendParent(o.getParentOrder(), amendment,
                            o.getType());
        }

        checkWholesaleAmend(o);

        // An amendment with zero lots issues a cancel whose reason wraps the amendment.
        if (amendment.getLots() == 0)
        {
            cancelOrder(o, childAmend,
                    new CancelReason(amendment));
        }

        // The collar and throttle checks used for new orders are applied to the amended price. A
        // null amended price skips the collar, and the synthetic check is not repeated.
        Exchange ex = o.getTradable().getExchange();
        if (ex instanceof JExchange)
        {
            JExchange exch = (JExchange) ex;
            if (isPriceCollarBreached(exch, o
                    .getTradable(), amendment.getPrice()))
            {
                logger.error(MessageFormat.format(
                        api_bundle.getString("ErrorOrderPriceCollarLimitReached"),
                        Integer.valueOf(exch.getPriceCollarTicks()),
                        exch.getFullDisplayName()));
                throw new OrderException(MessageFormat.format(
                        api_bundle.getString("ErrorOrderPriceCollarLimitReached"),
                        Integer.valueOf(exch.getPriceCollarTicks()),
                        exch.getFullDisplayName()),
                        OrderException.Type.PRICE_COLLER_LIMIT_REACHED);
            }
            if (isThrottled(exch))
            {
                logger.error(MessageFormat.format(
                        api_bundle.getString("ErrorOrderThrottlingLimitReached"),
                        Integer.valueOf(exch.getThrottleLimit()),
                        exch.getFullDisplayName()));
                throw new OrderException(
                        MessageFormat
                                .format(
                                        api_bundle
                                                .getString("ErrorOrderThrottlingLimitReached"),
                                        Integer
                                                .valueOf(exch
                                                        .getThrottleLimit()),
                                        exch
                                                .getFullDisplayName()),
                        OrderException.Type.ORDER_THROTTLING_LIMIT_REACHED);
            }
        }

        OrderData stgy = o.getStrategy();
        OrderPlacer placer = getPlacer(o.getType());

        // Dispatch order: a child-managing parent handles amendments not marked as child amends;
        // otherwise a JOrder goes through amendQueuedOrder; any other order needs a placer.
        // Without a placer, type ids 42 to 45 report amendment unsupported and all others report
        // not yet implemented.
        if (!childAmend && o.getParentOrder() instanceof ChildManagingOrder)
        {
            ((ChildManagingOrder) o.getParentOrder())
                    .amendChild(o, amendment);
        }
        else if (o instanceof JOrder)
        {
            amendQueuedOrder(o, amendment, stgy);
        }
        else
        {
            if (placer == null)
            {
                int orderTypeId = o.getType().getOrderTypeId();
                if (orderTypeId == 45
                        || orderTypeId == 43
                        || orderTypeId == 44
                        || orderTypeId == 42)
                {

                    throw new OrderException(api_bundle
                            .getString("ErrorAmendmentNotSupported"));
                }
                else
                {
                    throw new OrderException(api_bundle
                            .getString("ErrorNotYetImplemented"));
                }
            }

            placer.amend(o, amendment);
        }
    }

    protected void amendQueuedOrder(Order amendedOrder, OrderAmendment amendment, OrderData orderData) throws OrderException
    {

        JOrder qo = (JOrder) amendedOrder;

        // Counted before routing, so amendments that are only queued or applied locally are
        // counted too.
        orderStats.updateCounter(new Pair<Exchange, TraderAccount>(
                amendedOrder.getTradable().getExchange(), amendedOrder.getStrategy()
                        .getTraderAccount()), OrderStats.CounterType.AMEND_COUNTER, 1);

        // There are three routes. A locally inactive order is amended in its stored spec and
        // nothing is sent. An order with an amendment already pending queues this one. Otherwise a
        // StasOrderAmendment is built and sent.
        if (orderData.isLocalInactive())
        {
            qo.setStrategy(((QueuedOrderState) orderData).amend(amendment));
        }
        else if (qo.isAmendPending())
        {
            qo.queueAmendment(amendment);
        }
        else
        {
            sendRemoteMessage(buildAmendObject(amendedOrder, amendment, orderData, qo));
        }
    }

    /**
     * @param amendment
     * @return the amending user, or the session's login user if none is set
     */
    private String resolveUser(OrderAmendment amendment)
    {
        // Blank means null or whitespace only; for example " " falls back to the login user.
        // buildAmendObject and cancelLocalOrder fall back to the session's default user instead.
        String user = amendment.getUser();
        if (user == null || user.trim().length() == 0)
        {
            user = session.getLoginUser();
        }
        return user;
    }

    /**
     * @param queuedOrder
     * @param amendment
     * @param orderData
     * @param qo
     * @return
     * @throws OrderException
     */
    private StasOrderAmendment buildAmendObject(Order queuedOrder,
            OrderAmendment amendment, OrderData orderData, JOrder qo)
            throws OrderException
    {
        // Builds the wire amendment, taking each field from the amendment or, when it is missing,
        // from the order's current values. Before returning it switches the order to a
        // PendingOrderState, and amendQueuedOrder then sends the result.
        StasOrderAmendment amendObject = new StasOrderAmendment();

        // A new account in the amendment is used for the init, margin and currency fields;
        // otherwise the order's current account is used.
        TraderAccount tradAcc = amendment.getTraderAccount() == null ? orderData
                .getTraderAccount()
                : amendment.getTraderAccount();

        String senderLocID = amendment.getSenderLocationID();
        senderLocID = senderLocID != null ? senderLocID : session.getSenderLocationID();

        // Unlike buildStasOrder there is no MANUAL fallback here, so the model may reach init as
        // null.
        PriceInjectionModel apim = amendment.getApim();
        apim = apim != null ? apim : session.getApim();

        String user = amendment.getUser();
        if (user == null || user.trim().length() == 0)
        {
            user = session.getDefaultUser();
        }

        amendObject.init(orderData.getPATSId(), orderData.getExchangeOrderId(),
                user, tradAcc.getAccountId(), senderLocID, apim);
        amendObject.setSecurityId(queuedOrder.getTradable().getSecurityId());
        amendObject.setClientOrderId(amendment.getClientOrderId());

        amendObject.setTimeInForce(amendment.getTimeInForce());
        if (amendment.getApim() != null)
        {
            amendObject.setApimCode(String.valueOf(amendment.getApim().getCode()));
        }
        amendObject.setApimUser(amendment.getAutomatedPriceInjectionModelUser());

        PriceFormatter priceFormat = (PriceFormatter) queuedOrder
                .getTradable().getPriceFormatter();

        Price price = amendment.getPrice();

        int lots = queuedOrder.getStrategy().getLots();

        if (amendment.getLots() != OrderAmendment.LOTS_UNCHANGED)
        {
            lots = amendment.getLots();
        }

        // For algo types the LOTS algo value is rewritten to the new or current lot count. This
        // changes the order data's own list of algo values.
        if (orderData.getOrderType().isAlgo())
        {
            replaceAlgoValue(orderData, Integer.valueOf(lots), AlgoTag.PatsField.LOTS_FIELD);
        }

        // A null amended price keeps the order's current price, and that value also updates the
        // PRICE1 algo value for algo types.
        if (price == null)
        {
            price = queuedOrder.getStrategy().getPrice();
        }

        if (price != null)
        {
            amendObject.setPrice(priceFormat.format(price));
        }

        if (price != null && orderData.getOrderType().isAlgo())
        {
            replaceAlgoValue(orderData, price, AlgoTag.PatsField.PRICE1_FIELD);
        }

        Price price2 = amendment.getPrice2();

        if (price2 == null)
        {
            price2 = queuedOrder.getStrategy().getPrice2();
        }

        if (price2 != null)
        {
            amendObject.setPrice2(priceFormat.format(price2));
        }

        // Price2 rewrites the PRICE2 algo value for algo types and also for type id 202.
        if (price2 != null
                && (orderData.getOrderType().isAlgo() || orderData
                        .getOrderType().getOrderTypeId() == 202))
        {
            replaceAlgoValue(orderData, price2, AlgoTag.PatsField.PRICE2_FIELD);
        }

        OrderType currentOrderType = queuedOrder.getStrategy()
                .getOrderType();
        // Broker intervention orders, and orders with no current type, send no order type.
        // Otherwise the amendment's type is sent, or the current type when the amendment gives
        // none.
        if (currentOrderType != null
                && !currentOrderType.isBrokerIntervention())
        {
            OrderType newOrderType = amendment.getOrderType();
            if (newOrderType == null)
            {
                newOrderType = currentOrderType;
            }

            amendObject.setOrderType(newOrderType.getOrderType());
            amendObject.setOrderTypeId(newOrderType.getOrderTypeId());
        }

        // Explicit lots win. Otherwise a completed order sends its filled lots and an open order
        // its current lots; a completed 10-lot order with 6 filled sends 6.
        if (amendment.getLots() != OrderAmendment.LOTS_UNCHANGED)
        {
            amendObject.setLots(amendment.getLots());
        }
        else
        {
            if (queuedOrder.getStrategy().isCompleted())
            {
                amendObject.setLots(queuedOrder.getStrategy()
                        .getFilledLots());
            }
            else
            {
                amendObject.setLots(queuedOrder.getStrategy().getLots());
            }
        }

        // A balance-cancelled order overrides the lots above. It sends 0 for the exchange
        // behaviour tested here combined with type id 3, and its filled lots in every other case.
        if (orderData.getOrderState() == OrderData.BALANCE_CANCELLED_STATE)
        {
            if (queuedOrder.getTradable().getExchange()
                    .getExchangeBehaviour().equals(Exchange.ExchangeBehaviour.EUREX)
                    && queuedOrder.getType().getOrderTypeId() == 3)
            {
                amendObject.setLots(0);
            }
            else
            {
                amendObject.setLots(orderData.getFilledLots());
            }
        }

        if (amendment.getOpenClose() != OrderAmendment.OPEN_CLOSE_UNCHANGED)
        {
            amendObject.setOpenClose(openCloseCode(amendment.getOpenClose()));
        }
        else
        {
            amendObject.setOpenClose(openCloseCode(queuedOrder.getStrategy()
                    .getOpenClose()));
        }

        // Margin counts only added exposure. Moving to another account counts the whole new or
        // current lot count. Raising lots on the same account counts the increase, so 10 to 15
        // gives 5. Sells are then negated.
        int signedLots = 0;

        if (amendment.getTraderAccount() != null
                && amendment.getTraderAccount() != orderData
                        .getTraderAccount())
        {
            if (amendment.getLots() == OrderAmendment.LOTS_UNCHANGED)
            {
                signedLots = orderData.getLots();
            }
            else
            {
                signedLots = amendment.getLots();
            }
        }
        else if (amendment.getLots() > orderData.getLots())
        {
            signedLots = amendment.getLots()
                    - orderData.getLots();
        }

        if (queuedOrder.getSide() == Side.SELL)
            signedLots = -signedLots;

        // As for new orders, inactive orders skip margin while currency fields are always applied.
        if (!orderData.isInactive())
            applyMarginFields(amendObject, queuedOrder.getTradable(),
                    (JTraderAccount) tradAcc, signedLots);
        applyCurrencyFields(amendObject, queuedOrder.getTradable(),
                (JTraderAccount) tradAcc);

        // The reference and big reference fall back to the order's current values. A Glop
        // amendment can still replace the big reference below.
        if (amendment.getReference() != null)
        {
            amendObject.setReference(amendment.getReference());
        }
        else
        {
            amendObject.setReference(queuedOrder.getStrategy()
                    .getReference());
        }

        if (amendment.getBigReference() != null)
        {
            amendObject.setBigReference(amendment.getBigReference());
        }
        else
        {
            amendObject.setBigReference(queuedOrder.getStrategy()
                    .getBigReference());
        }

        if (queuedOrder.getType().isRealSynthetic())
        {
            // For real synthetics, the amendment's priority and trigger time fall back to the
            // order's own. A value that is still PRIORITY_UNCHANGED or null after the fallback is
            // not sent.
            int syomsPriority = amendment.getSyomsPriority();
            if (syomsPriority == OrderAmendment.PRIORITY_UNCHANGED)
            {
                syomsPriority = queuedOrder.getStrategy().getSyomsPriority();
            }

            if (syomsPriority != OrderAmendment.PRIORITY_UNCHANGED)
            {
                amendObject.setSyomsPriority(syomsPriority);
            }

            Date triggerTime = amendment.getSyomsTriggerTime();
            if (triggerTime == null)
            {
                triggerTime = queuedOrder.getStrategy().getSyomsTriggerTime();
            }

            if (triggerTime != null)
            {
                amendObject.setSyomsTriggerTime(triggerTime);
            }
        }

        // Iceberg orders always resend their clip settings. Limit FAS uses main and hidden volume
        // as the max and min, each falling back to the stored random bounds. Fixed clips given a
        // new clip size use it for both bounds. Anything else resends the stored random bounds.
        if (queuedOrder.getStrategy().getIcebergAttributes() != null)
        {
            IcebergAttributes ia = queuedOrder.getStrategy()
                    .getIcebergAttributes();
            amendObject.setRandomClip(!ia.getIsFixedClipSize());
            if (ia.isLimitFAS())
            {
                if (amendment.getMainVolume() != OrderAmendment.LOTS_UNCHANGED)
                {
                    amendObject.setMaxClipSize(amendment.getMainVolume());
                }
                else
                {
                    amendObject.setMaxClipSize(ia.getMaximumRandomClipSize());
                }

                if (amendment.getHiddenVolume() != OrderAmendment.LOTS_UNCHANGED)
                {
                    amendObject.setMinClipSize(amendment.getHiddenVolume());
                }
                else
                {
                    amendObject.setMinClipSize(ia.getMinimumRandomClipSize());
                }
            }
            else if (ia.getIsFixedClipSize()
                    && amendment.getClipSize() != OrderAmendment.CLIP_SIZE_UNCHANGED)
            {
                amendObject.setMaxClipSize(amendment.getClipSize());
                amendObject.setMinClipSize(amendment.getClipSize());
            }
            else
            {
                amendObject.setMaxClipSize(ia.getMaximumRandomClipSize());
                amendObject.setMinClipSize(ia.getMinimumRandomClipSize());
            }
        }

        // The amendment's extra-field list wins; if it is null, the order's current list is used.
        List newExtraOrderFields = amendment.getExtraOrderFields();
        if (newExtraOrderFields == null)
        {
            newExtraOrderFields = queuedOrder.getStrategy()
                    .getExtraOrderFields();
        }

        if (newExtraOrderFields != null)
        {
            // The resolved list is put into the amendment while the three fields are read from it,
            // and the original list is then restored, leaving the caller's amendment as it was.
            List oldExtraFields = amendment.getExtraOrderFields();
            amendment.setExtraOrderFields(newExtraOrderFields);

            amendObject.setExchangeAccountClass(amendment.getExchangeAccountClass());
            amendObject.setBackOfficeID(amendment.getBackOfficeID());
            amendObject.setBadgeNumber(amendment.getBadgeNumber());

            amendment.setExtraOrderFields(oldExtraFields);
        }

        // The validator sees the amendment after the fields are filled in but before the order
        // becomes pending. A non-null verdict is thrown as the message.
        if (orderValidator != null)
        {
            String verdict = orderValidator.validateAmendRequest(
                    queuedOrder, orderData, amendment);
            if (verdict != null)
            {
                throw new OrderException(verdict);
            }
        }

        // Merges tags: for each current value, a matching amendment tag replaces it. Example:
        // current A=1 and B=2 with amendment B=5 and C=9 give A=1 and B=5; C, which has no current
        // counterpart, is dropped.
        Collection<AlgoValue> currentAlgoValues = queuedOrder.getStrategy()
                .getAlgoValues();

        if (currentAlgoValues != null)
        {
            Collection<AlgoValue> amendmentAlgoValues = amendment
                    .getAlgoValues();
            Collection<AlgoValue> finalAlgoValues = new ArrayList<AlgoValue>();
            Iterator<AlgoValue> i = currentAlgoValues.iterator();
            while (i.hasNext())
            {
                AlgoValue current = i.next();
                AlgoValue finalValue = current;
                Iterator<AlgoValue> k = amendmentAlgoValues.iterator();
                while (k.hasNext())
                {
                    AlgoValue amendValue = k.next();
                    if (current.getTag().getTag().equals(
                            amendValue.getTag().getTag()))
                    {
                        finalValue = amendValue;
                    }
                }
                finalAlgoValues.add(finalValue);
            }

            // A failure while joining the tags is only logged, and the amendment is then sent
            // without algo tags.
            try
            {
                appendAlgoTagValues(finalAlgoValues, queuedOrder.getType(),
                        amendObject);
            }
            catch (AlgoException e)
            {
                logger.error("Error adding algo values to order amendment.");
            }
        }
        else if (queuedOrder.getType().getOrderTypeId() == 202)
        {
            // Type id 202 with no current algo values sends the amendment's values unmerged.
            try
            {
                appendAlgoTagValues(amendment.getAlgoValues(),
                        queuedOrder.getType(), amendObject);
            }
            catch (AlgoException e)
            {
                logger.error("Error adding algo values to order amendment.");
            }
        }

        // The amending user is set whenever the amendment names a user, even a blank one; the
        // blank check above applies only to init.
        String g = amendment.getUser();
        if (g != null)
        {
            amendObject.setAmendingUser(g);
        }

        // Glop amendments override earlier fields when theirs are non-null. Here the clearing and
        // customer values are formatted as prices, and the three string fields must be non-empty.
        if (amendment instanceof GlopOrderAmendment)
        {
            GlopOrderAmendment glopAmendment = (GlopOrderAmendment) amendment;

            if (glopAmendment.getBigReference() != null)
            {
                amendObject.setBigReference(glopAmendment.getBigReference());
            }

            if (glopAmendment.getAccountReference() != null)
            {
                amendObject.setAccountReference(glopAmendment.getAccountReference());
            }

            if (glopAmendment.getParentPatsId() != null)
            {
                amendObject.setParentPatsId(glopAmendment.getParentPatsId());
            }

            if (glopAmendment.getDiscretionPrice() != null)
            {
                amendObject.setDiscretionPrice(glopAmendment.getDiscretionPrice());
            }

            if (glopAmendment.getPegPrice() != null)
            {
                amendObject.setPegPrice(glopAmendment.getPegPrice());
            }

            if (glopAmendment.getOrderCapacity() != null)
            {
                amendObject.setOrderCapacity(glopAmendment.getOrderCapacity());
            }

            if (glopAmendment.getClearingFirm() != null)
            {
                amendObject.setClearingFirm(glopAmendment.getClearingFirm());
            }

            // These three values need the formatter and are skipped when the tradable has none.
            if (priceFormat != null)
            {
                if (glopAmendment.getClearingValue() != null)
                {
                    amendObject.setClearingValue(priceFormat.format(glopAmendment.getClearingValue()));
                }

                if (glopAmendment.getCustomerValue() != null)
                {
                    amendObject.setCustomerValue(priceFormat.format(glopAmendment.getCustomerValue()));
                }

                if (glopAmendment.getTriggerPrice() != null)
                {
                    amendObject.setTriggerPrice(priceFormat.format(glopAmendment.getTriggerPrice()));
                }
            }

            String exchangeAccountClass = glopAmendment
                    .getExchangeAccountClass();
            if (exchangeAccountClass != null
                    && !exchangeAccountClass.isEmpty())
            {
                amendObject.setExchangeAccountClass(exchangeAccountClass);
            }

            String backOfficeID = glopAmendment.getBackOfficeID();
            if (backOfficeID != null && !backOfficeID.isEmpty())
            {
                amendObject.setBackOfficeID(backOfficeID);
            }

            String badgeNumber = glopAmendment.getBadgeNumber();
            if (badgeNumber != null && !badgeNumber.isEmpty())
            {
                amendObject.setBadgeNumber(badgeNumber);
            }
        }

        // A good-till date is sent only when the amendment names a new type that needs dates: the
        // new date if given, otherwise the current one, otherwise the amendment is rejected.
        Date currentGoodTillDate = orderData.getGTD();
        Date newGoodTillDate = amendment.getGoodTillDate();

        OrderType newOrderType = amendment.getOrderType();
        if (newOrderType != null
                && newOrderType.getNumDatesReqd() > 0)
        {
            if (newGoodTillDate != null)
            {
                amendObject.setGoodTillDate(newGoodTillDate);
            }
            else if (currentGoodTillDate != null)
            {
                amendObject.setGoodTillDate(currentGoodTillDate);
            }
            else
            {
                throw new OrderException(api_bundle
                        .getString("ErrorGTDMissing"));
            }
        }

        // The order becomes pending only after every check above has passed. The pending state
        // keeps the previous state and the amendment.
        qo.setStrategy(new PendingOrderState(orderData, amendment));

        // The parent type is worked out as in buildStasOrder: from the root ancestor, and null for
        // real synthetic orders.
        Order parentOrder = queuedOrder.getParentOrder();
        if (parentOrder != null)
        {
            // Get the topmost Broker Intervention parent

            while (parentOrder.getParentOrder() != null)
                parentOrder = parentOrder.getParentOrder();

        }

        if (OrderType.isAPIAlgoOrder(parentOrder))
        {
            int parentType = parentOrder.getType().getOrderTypeId();
            if (queuedOrder.getType().isRealSynthetic())
            {
                amendObject.setParentOrderType(null);
            }
            else
            {
                amendObject.setParentOrderType(StasOrderInfo.StasOrderType
                    .getStasOrderType(parentType));
            }
        }

        amendObject.setAmendment(amendment);

        return amendObject;
    }

    /**
     * @param openClose
     */
    private String openCloseCode(int openClose)
    {
        // Values 1, 3, 4, 5, 6 and 7 map to letters. Every other value, including 0 and 2, gives
        // "O".
        switch (openClose)
        {
        case 1:
            return "C";
        case 3:
            return "D";
        case 4:
            return "E";
        case 5:
            return "F";
        case 6:
            return "G";
        case 7:
            return "Y";
        default:
            return "O";
        }
    }

    private void replaceAlgoValue(OrderData orderData, Object lots,
            AlgoTag.PatsField patsField)
    {
        // Broker intervention types are skipped. Each value whose tag maps to the given field is
        // replaced, in the same position, by a new value with the same tag. The parameter named
        // lots carries whatever is written, prices included. Example: PRICE1=10 and LOTS=5 with
        // LOTS and 8 become PRICE1=10 and LOTS=8.
        if (!orderData.getOrderType().isBrokerIntervention())
        {
            List algoValues = orderData.getAlgoValues();
            for (int i = 0; i < algoValues.size(); i++)
            {
                AlgoValue current = (AlgoValue) algoValues.get(i);
                AlgoTag currentTag = current.getTag();
                AlgoTag.PatsField pf = currentTag.getPatsField();
                if (pf != null && pf == patsField)
                {
                    AlgoValue newAV = new AlgoValue(currentTag, lots);
                    int currentIndex = algoValues.indexOf(current);
                    if (currentIndex == -1)
                    {
                        currentIndex = 0;
                    }
                    algoValues.remove(current);
                    algoValues.add(currentIndex, newAV);
                }
            }
        }
    }

    /**
     * Reissues the specified <code>order</code> to STAS
     *
     * @param order
     * @return
     * @throws OrderException
     */
    private Order reissueQueuedOrder(JOrder order)
            throws OrderException
    {
        // Only a QueuedOrderState can be reissued. Any other state returns the order unchanged and
        // sends nothing.
        OrderData orderData = order.getStrategy();

        if (orderData instanceof QueuedOrderState)
        {
            QueuedOrderState queuedState = (QueuedOrderState) orderData;

            OrderSpecification orderSpec = queuedState.getOrderSpecification();
            // The flag is cleared so that the rebuilt object is a normal active order that gets
            // margin fields.
            orderSpec.setInactive(false);

            // The queued PATS id is reused, so the order keeps its identity. Algo tags are
            // appended here because sendOrder, which would otherwise add them, is not used on this
            // path.
            StasOrder stasOrder = buildStasOrder(orderSpec, queuedState
                    .getPATSId());
            appendAlgoValues(orderSpec, stasOrder);

            QueuedOrderState newQueuedState = new QueuedOrderState(
                    orderSpec, stasOrder.getPatsId());

            Order parent = order;

            while (parent.getParentOrder() != null)
            {
                parent = parent.getParentOrder();
            }

            if (parent != order)
            {

                // Root parent name is same as first child
                //
                stasOrder.setParentPatsId(findPatsId(parent));

                // Broker request submission must be of same type as root parent
                //
                stasOrder.setBaseOrderType(mapToBaseOrderType(parent.getType()));
            }

            // The message goes straight through sendRemoteMessage, so the validator and the
            // local-inactive check in sendOrder are not applied.
            order.setQueuedState(newQueuedState, order.getTradable());

            sendRemoteMessage(stasOrder);
        }

        return order;
    }

    private Order deactivateLocalOrder(Order order, OrderActionReason reason)
            throws OrderException
    {
        JOrder jorder = (JOrder) order;

        // There are three early returns: an order already inactive is left as it is; one with an
        // amendment pending is asked to stay active; any other pending state is left alone.
        if (order.getStrategy().isInactive())
            return order;

        if (jorder.getStrategy().getOrderState() == OrderData.AMEND_PENDING_STATE)
        {
            jorder.keepActive();
            return order;
        }

        if (jorder.getStrategy().isPending())
            return order;

        OrderData orderData = order.getStrategy();

        // The working order is cancelled first, and then a replacement for the unfilled remainder
        // is placed. For example, 10 lots with 4 filled give a 6-lot replacement.
        cancelOrder(order, new CancelReason(reason));

        // The replacement order is placed inactive
        //
        OrderSpecification orderSpec;

        IcebergAttributes icebergAttributes = orderData
                .getIcebergAttributes();

        // Icebergs keep their clip settings: a fixed clip size, or the minimum and maximum random
        // sizes.
        if (icebergAttributes != null)
        {
            if (icebergAttributes.getIsFixedClipSize())
            {
                orderSpec = new IcebergOrderSpecification(jorder.getSide(), jorder
                        .getTradable(), orderData.getTraderAccount(),
                        orderData.getOrderType(), orderData.getPrice(),
                        orderData.getPrice2(), orderData.getLots()
                                - orderData.getFilledLots(), true, orderData
                                .getOpenClose(), orderData.getGTD(), orderData
                                .getReference(), icebergAttributes
                                .getFixedClipSize());
            }
            else
            {
                orderSpec = new IcebergOrderSpecification(jorder.getSide(), jorder
                        .getTradable(), orderData.getTraderAccount(),
                        orderData.getOrderType(), orderData.getPrice(),
                        orderData.getPrice2(), orderData.getLots()
                                - orderData.getFilledLots(), true, orderData
                                .getOpenClose(), orderData.getGTD(), orderData
                                .getReference(), icebergAttributes
                                .getMinimumRandomClipSize(), icebergAttributes
                                .getMaximumRandomClipSize());
            }
        }
        else
        {
            if (jorder.getParentOrder() != null
                    && jorder.getParentOrder().getType().isBrokerIntervention())
            {
                orderSpec = new ChildOrderSpecification(jorder.getParentOrder(), jorder
                        .getSide(), jorder.getTradable(), orderData
                        .getTraderAccount(), orderData.getOrderType(),
                        orderData.getPrice(), orderData.getPrice2(), orderData
                                .getLots()
                                - orderData.getFilledLots(), orderData
                                .getOpenClose(), orderData.getGTD(), orderData
                                .getReference());
                // This constructor takes no inactive flag, so the flag is set after construction.
                orderSpec.setInactive(true);
            }
            else
            {
                orderSpec = new OrderSpecification(jorder.getSide(), jorder
                        .getTradable(), orderData.getTraderAccount(),
                        orderData.getOrderType(), orderData.getPrice(),
                        orderData.getPrice2(), orderData.getLots()
                                - orderData.getFilledLots(), true, orderData
                                .getOpenClose(), orderData.getGTD(), orderData
                                .getReference());
            }
        }

        // tag on MiFID 2 data
        orderSpec.populateMiFID2Data(reason);

        // The replacement goes through the public placeOrder, so the connection, permission,
        // collar and throttle checks all apply again. If it throws, the cancel has already been
        // sent.
        return placeOrder(orderSpec);
    }

    private Order sendRemoteDeactivation(Order o, OrderActionReason reason)
    {
        // A deactivation counts toward the exchange throttle before it is sent.
        Exchange ex = o.getTradable().getExchange();
        if (ex instanceof JExchange)
        {
            ((JExchange) ex).getOrderThrottle()
                    .recordOrder();
        }

        StasRemoteDeactivation remoteOrder = new StasRemoteDeactivation();
        remoteOrder.setPatsId(o.getStrategy()
                .getPATSId());
        remoteOrder.setUser(session.getDefaultUser());
        remoteOrder.setReason(reason);

        sendRemoteMessage(remoteOrder);
        return o;
    }

    /**
     * @param remoteOrder
     */
    private void sendRemoteMessage(StasMessage remoteOrder)
    {
        // Puts the session's client id on the message before sending. The new-order path in
        // sendOrder and the event notifications use the session directly instead.
        remoteOrder.setClientId(session.getClientId());
        session.sendMessage(remoteOrder);
    }

    @Override
    public Order deactivateOrder(Order order, OrderState state, OrderActionReason reason)
            throws OrderException
    {
        // Remote deactivation is chosen when the order has no broker intervention parent and
        // either REMOTE_INACTIVE is requested, or no state is given and the session holds
        // entitlement 16. Every other case goes through deactivateLocalOrder.
        if (!order.getStrategy().getTraderAccount()
                .canTrade())
        {
            throw new OrderException(api_bundle
                    .getString("ErrorViewOnlyTrader"));
        }

        // If order has broker intervention parent, then allow this parent to
        // do the deactivation
        if (!hasBrokerInterventionParent(order)
                && (state == OrderState.REMOTE_INACTIVE || (state == null && session
                        .hasEntitlement(16))))
        {
            return sendRemoteDeactivation(order,
                    reason);
        }
        else
        {
            return deactivateLocalOrder(order,
                    reason);
        }
    }

    @Override
    public boolean canActivate(Order o)
    {
        boolean canActivate = false;

        // A broker intervention type can activate if any of its sub orders can. Other orders can
        // if their strategy can activate or is remotely inactive.
        if (o.getType().isBrokerIntervention())
        {
            canActivate = anySubOrderCanActivate(o);
        }
        else if (o.getStrategy().canActivate()
                || o.getStrategy().isRemoteInactive())
        {
            canActivate = true;
        }

        return canActivate;
    }

    @Override
    public boolean canDeactivate(Order o)
    {
        boolean canDeactivate = false;

        // Orders other than broker intervention types need a strategy that can deactivate. They
        // must also not be a leg of an OCO parent, unless that parent's type is also broker
        // intervention.
        if (o.getType().isBrokerIntervention())
        {
            canDeactivate = anySubOrderCanDeactivate(o);
        }
        else if (o.getStrategy().canDeactivate(null)
                && (o.getParentOrder() == null
                        || !o.getParentOrder().getType().isOCO() || o
                        .getParentOrder().getType().isBrokerIntervention()))
        {
            canDeactivate = true;
        }

        return canDeactivate;
    }

    /**
     * @param o
     * @return
     */
    private boolean anySubOrderCanActivate(Order o)
    {
        // No sub objects gives false; the loop stops at the first sub order that can activate.
        boolean canActivate = false;

        if (o.getSubObjects() != null)
        {
            for (Iterator i = o.getSubObjects().iterator(); i.hasNext();)
            {
                Order subOrder = (Order) i.next();
                if (subOrder.getStrategy().canActivate())
                {
                    canActivate = true;
                    break;
                }
            }
        }

        return canActivate;
    }

    /**
     * @param o
     * @return
     */
    private boolean anySubOrderCanDeactivate(Order o)
    {
        // Mirrors anySubOrderCanActivate but asks canDeactivate with no target state.
        boolean canDeactivate = false;

        if (o.getSubObjects() != null)
        {
            for (Iterator i = o.getSubObjects().iterator(); i.hasNext();)
            {
                Order subOrder = (Order) i.next();
                if (subOrder.getStrategy().canDeactivate(null))
                {
                    canDeactivate = true;
                    break;
                }
            }
        }

        return canDeactivate;
    }

    /**
     * @param o
     * @return
     */
    private boolean hasBrokerInterventionParent(Order o)
    {
        boolean hasParent = false;
        // Safe with a null order, a missing parent or a parent with no type; each of these gives
        // false.
        if (o != null && o.getParentOrder() != null
                && o.getParentOrder().getType() != null
                && o.getParentOrder().getType().isBrokerIntervention())
        {
            hasParent = true;
        }
        return hasParent;
    }

    /**
     * @param orderSpec
     * @return
     */
    private boolean isBrokerInterventionAlgo(
            OrderSpecification orderSpec)
    {
        boolean isBrokerIntervention = false;

        // True only for a ChildOrderSpecification whose parent is set and has a broker
        // intervention type.
        if (orderSpec instanceof ChildOrderSpecification)
        {
            if (((ChildOrderSpecification) orderSpec).getParentOrder() != null)
            {
                if (((ChildOrderSpecification) orderSpec)
                        .getParentOrder().getType()
                        .isBrokerIntervention())
                {
                    isBrokerIntervention = true;
                }
            }
        }

        return isBrokerIntervention;
    }

    @Override
    public Order activateOrder(Order o, OrderActionReason reason) throws OrderException
    {
        // Unlike the other actions, activation needs the host connection and not only the session
        // connection. It then runs the collar, synthetic and throttle checks used for new orders,
        // against the order's current price.
        if (!session.isHostConnected())
        {
            throw new OrderException(api_bundle
                    .getString("HOST_NOT_CONNECTED"));
        }

        if (!o.getStrategy().getTraderAccount()
                .canTrade())
        {
            throw new OrderException(api_bundle
                    .getString("ErrorViewOnlyTrader"));
        }

        Exchange ex = o.getTradable().getExchange();
        if (ex instanceof JExchange)
        {
            JExchange exch = (JExchange) ex;
            if (isPriceCollarBreached(exch, o
                    .getTradable(), o.getStrategy()
                    .getPrice()))
            {
                logger.error(MessageFormat.format(api_bundle
                        .getString("ErrorOrderPriceCollarLimitReached"),
                        Integer.valueOf(exch.getPriceCollarTicks()),
                        exch.getFullDisplayName()));
                throw new OrderException(MessageFormat.format(api_bundle
                        .getString("ErrorOrderPriceCollarLimitReached"),
                        Integer.valueOf(exch.getPriceCollarTicks()),
                        exch.getFullDisplayName()),
                        OrderException.Type.PRICE_COLLER_LIMIT_REACHED);
            }
            if (isSyntheticBlocked(exch, o
                            .getStrategy().getOrderType()))
            {
                logger.error(MessageFormat.format(api_bundle
                        .getString("ErrorSyntheticOrderDisabled"),
                        exch.getFullDisplayName()));
                throw new OrderException(MessageFormat.format(api_bundle
                        .getString("ErrorSyntheticOrderDisabled"),
                        exch.getFullDisplayName()));
            }
            if (isThrottled(exch))
            {
                logger.error(MessageFormat.format(
                        api_bundle.getString("ErrorOrderThrottlingLimitReached"),
                        Integer.valueOf(exch.getThrottleLimit()),
                        exch.getFullDisplayName()));
                throw new OrderException(MessageFormat.format(api_bundle
                        .getString("ErrorOrderThrottlingLimitReached"),
                        Integer.valueOf(exch.getThrottleLimit()),
                        exch.getFullDisplayName()),
                        OrderException.Type.ORDER_THROTTLING_LIMIT_REACHED);
            }
        }

        if (o.getType() != null && o.getType().isBrokerIntervention()
                && o.getSubObjects() != null && o.getSubObjects().size() > 0)
        {
            List<OrderSpecification> orderSpecs = new ArrayList<OrderSpecification>();
            for (Iterator i = o.getSubObjects().iterator(); i.hasNext();)
            {
                Order subOrder = (Order) i.next();

                // Only locally inactive sub orders are resubmitted, each as a new active spec
                // carrying its current lot count. Afterwards their local flag is cleared, but only
                // on subs that are JOrder instances.
                if (subOrder.getStrategy().isLocalInactive())
                {
                    orderSpecs.add(new OrderSpecification(subOrder
                            .getSide(), subOrder.getTradable(),
                            subOrder.getStrategy().getTraderAccount(),
                            subOrder.getType(), subOrder.getStrategy()
                                    .getPrice(), subOrder.getStrategy()
                                    .getPrice2(), subOrder.getStrategy()
                                    .getLots(), false, subOrder.getStrategy()
                                    .getOpenClose(), subOrder.getStrategy()
                                    .getGTD(), subOrder.getStrategy()
                                    .getReference()));
                }
            }

            // A new AlgoBrokerInterventionManager is built for each call rather than using the
            // session's handler.
            new AlgoBrokerInterventionManager(session).submitOrders(o, orderSpecs);

            for (Iterator i = o.getSubObjects().iterator(); i.hasNext();)
            {
                Order subOrder = (Order) i.next();
                if (subOrder.getStrategy().isLocalInactive())
                {

                    if (subOrder instanceof JOrder)
                    {
                        JOrder jOrder = (JOrder) subOrder;
                        jOrder.setLocalInactive(false);
                    }
                }
            }

            return o;
        }
        else if (hasBrokerInterventionParent(o))
        {
            // A child of a broker intervention parent is resubmitted through that parent as a
            // single active spec.
            List<OrderSpecification> orderSpecs = new ArrayList<OrderSpecification>();
            orderSpecs.add(new OrderSpecification(o.getSide(), o
                    .getTradable(), o.getStrategy()
                    .getTraderAccount(), o.getType(), o.getStrategy()
                    .getPrice(), o.getStrategy().getPrice2(), o
                    .getStrategy().getLots(), false, o
                    .getStrategy().getOpenClose(), o.getStrategy()
                    .getGTD(), o.getStrategy().getReference()));

            new AlgoBrokerInterventionManager(session).submitOrders(o
                    .getParentOrder(), orderSpecs);

            if (o instanceof JOrder)
            {
                JOrder jOrder = (JOrder) o;
                jOrder.setLocalInactive(false);
            }

            return o;
        }
        else if (o.getStrategy().isRemoteInactive())
        {
            return sendRemoteActivation(o, reason);
        }
        else if (o.getStrategy().isLocalInactive())
        {
            if (o instanceof JOrder)
            {
                JOrder jOrder = (JOrder) o;
                return reissueQueuedOrder(jOrder);
            }
        }

        // Reached for a locally inactive order that is not a JOrder, or for an order that is
        // neither remotely nor locally inactive.
        throw new OrderException(api_bundle
                .getString("ErrorCannotActivateOrder"));
    }

    private Order sendRemoteActivation(Order o, OrderActionReason reason) throws OrderException
    {
        StasRemoteActivation remoteActivateRequest = new StasRemoteActivation();
        remoteActivateRequest.setPatsId(o.getStrategy()
                .getPATSId());
        remoteActivateRequest.setUser(session.getDefaultUser());
        remoteActivateRequest.setReason(reason);

        int lotSize = o.getStrategy().getLots();

        // Margin receives the order's lot count as it is. Currency fields are applied as for new
        // orders, so a non-reporting currency blocks activation too.
        applyMarginFields(remoteActivateRequest, o
                .getTradable(), (JTraderAccount) o.getStrategy()
                .getTraderAccount(), lotSize);
        applyCurrencyFields(remoteActivateRequest, o
                .getTradable(), (JTraderAccount) o.getStrategy()
                .getTraderAccount());

        sendRemoteMessage(remoteActivateRequest);

        return o;
    }

    /**
     * @param pricing
     * @return the tag/value string for the decision maker and execution fields
     */
    private String buildAccountTags(Pricing pricing)
    {
        // Each tag=value pair is followed by "|", including the last. Example: values L1, X, E and
        // L2 give "1003=L1|1042=X|880=E|654=L2|", and a null value appears as the text "null".
        StringBuffer buf = new StringBuffer();
        buf.append("1003");
        buf.append("=");
        buf.append(pricing.getDecisionMakerLocationId());
        buf.append("|");
        buf.append("1042");
        buf.append("=");
        buf.append(pricing.getDecisionMakerCountry());
        buf.append("|");
        buf.append("880");
        buf.append("=");
        buf.append(pricing.getExecutionId());
        buf.append("|");
        buf.append("654");
        buf.append("=");
        buf.append(pricing.getExecutingLocationId());
        buf.append("|");
        return buf.toString();
    }

    @Override
    public void setOcoChild(Order o, boolean ocoChild) throws OrderException
    {
        // An order that is not a JOrder is ignored without an error.
        if (o instanceof JOrder)
        {
            ((JOrder) o).setOcoChild(ocoChild);
        }
    }

    /**
     * Returns a list of cancellable orders for a particular side, tradable,
     * and trader account at a particular price.
     *
     * @param side
     * @param trable
     * @param price
     * @param account
     * @return
     */
    @Override
    public ArrayList findCancellableOrders(Side side,
            Tradable trable, Price price, TraderAccount account)
    {
        // Where the orders come from: with tradable, account and price all given, the orders at
        // that price level of the account's position (none if the level does not exist); with all
        // four arguments null, getCancellableOrders; otherwise all active orders.
        ArrayList all = new ArrayList();
        ListModel orders = null;
        if (trable != null && account != null && price != null)
        {
            if (trable.getPosition(account).getLevel(price) != null)
                orders = trable.getPosition(account).getLevel(price)
                        .getLevelsModel();
        }
        else if (price == null && trable == null && account == null
                && side == null)
        {
            return getCancellableOrders();
        }
        else
        {
            orders = activeOrders;
        }
        if (orders != null)
        {
            for (int i = 0; i < orders.getSize(); i++)
            {
                Order o = (Order) orders.getElementAt(i);
                // A null filter matches anything. Account and tradable are compared by identity
                // and price by equals, and a filter price never matches an order that has no
                // price.
                if (o.getStrategy().canCancel())
                {
                    if (side == null || o.getSide() == side)
                    {
                        if (account == null
                                || o.getStrategy()
                                        .getTraderAccount() == account)
                        {
                            if (trable == null || o.getTradable() == trable)
                            {
                                if (price == null
                                        || (o.getStrategy().getPrice() != null && price
                                                .equals(o.getStrategy()
                                                        .getPrice())))
                                {
                                    all.add(o);
                                }
                            }
                        }
                    }
                }
                // Sub orders of a stoppable order are tested on their own, even when the stoppable
                // order itself did not match.
                if (o instanceof StoppableOrder)
                {
                    for (Iterator j = o.getSubObjects().iterator(); j.hasNext();)
                    {
                        Order subOrder = (Order) j.next();
                        if (subOrder.getStrategy().canCancel())
                        {
                            if (side == null || subOrder.getSide() == side)
                            {
                                if (account == null
                                        || subOrder.getStrategy()
                                                .getTraderAccount() == account)
                                {
                                    if (trable == null
                                            || subOrder
                                                    .getTradable() == trable)
                                    {
                                        if (price == null
                                                || (subOrder.getStrategy()
                                                        .getPrice() != null && price
                                                        .equals(subOrder
                                                                .getStrategy()
                                                                .getPrice())))
                                        {
                                            all.add(subOrder);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return all;
    }

    public ArrayList getCancellableOrders()
    {
        // Scans top-level active orders only; sub orders are never included here.
        ArrayList orders = new ArrayList();
        for (int i = 0; i < activeOrders.getSize(); i++)
        {
            Order o = (Order) activeOrders.getElementAt(i);
            if (o.getStrategy().canCancel())
            {
                orders.add(o);
            }
        }
        return orders;
    }

    @Override
    public void cancelOrder(Order o)
            throws OrderException
    {
        // The reason wraps the order itself, and the session's default user is the cancelling
        // user.
        cancelOrder(o, new CancelReason(o), session.getDefaultUser());
    }

    @Override
    public void cancelOrder(Order o, CancelReason reason) throws OrderException
    {
        cancelOrder(o, reason, session.getDefaultUser());
    }

    public void cancelOrder(Order o, CancelReason reason, String user)
            throws OrderException
    {

        // If either the order or its parent is an OCOOrder, the whole OCO is cancelled and user is
        // not used. Anything else goes to cancelOrderInternal without propagation.
        Order parent = o.getParentOrder();
        if (o instanceof OCOOrder || (parent != null && parent instanceof OCOOrder))
        {
            if (parent == null || !(parent instanceof OCOOrder))
                ((OCOOrder) o).cancel();
            else
                ((OCOOrder) parent).cancel();
        }
        else
        {
            cancelOrderInternal(o, false, reason, user);
        }
    }

    @Override
    public void cancelOrder(Order o, boolean propagte)
            throws OrderException
    {
        // Unlike the variants with a user, this skips the OCO routing and passes a null reason.
        cancelOrderInternal(o, propagte, null, session.getDefaultUser());
    }

    @Override
    public void cancelOrder(Order order, boolean propagte, CancelReason reason)
            throws OrderException
    {
        cancelOrderInternal(order, propagte, reason, session.getDefaultUser());
    }

    public void cancelOrderInternal(Order o, boolean propagte,
            CancelReason reason, String user) throws OrderException
    {

        // Needs a session connection; an order whose account is view-only can still be cancelled
        // when it has a broker intervention parent or no order data.
        if (!session.isConnected())
        {
            throw new OrderException(api_bundle
                    .getString("ErrorNotConnectedCancel"));
        }

        final OrderData orderData = o.getStrategy();

        if (hasBrokerInterventionParent(o) || orderData == null
                || orderData.getTraderAccount().canTrade())
        {

            // The cancel event is sent before dispatch, so it goes out even if the dispatch
            // throws.
            notifyCancelEvent(o, propagte);

            OrderPlacer placer = getPlacer(o.getType());

            // Dispatch order: a child-managing parent, unless propagating; then a registered
            // placer; then a local JOrder cancel; then an OrderGroup; then an OCOOrder. Any other
            // order type is refused.
            if (!propagte && o.getParentOrder() instanceof ChildManagingOrder)
            {
                ChildManagingOrder ao = (ChildManagingOrder) o
                        .getParentOrder();
                ao.cancelChild(o, reason);
            }
            else if (placer != null)
            {
                placer.cancel(o, reason);
            }
            else if (o instanceof JOrder)
            {
                JOrder jo = (JOrder) o;
                cancelLocalOrder(jo, reason, user);
            }
            else if (o instanceof OrderGroup)
            {
                OrderGroup og = (OrderGroup) o;
                og.cancel(this);
            }
            else if (o instanceof OCOOrder)
            {
                OCOOrder oco = (OCOOrder) o;
                oco.cancel();
            }
            else
            {
                throw new OrderException(api_bundle
                        .getString("ErrorCannotCancelType"));
            }
        }
        else
        {
            throw new OrderException(api_bundle
                    .getString("ErrorViewOnlyTrader"),
                    OrderException.Type.VIEW_ONLY_TRADER);
        }
    }

    void cancelOrderDefault(JOrder o) throws OrderException
    {
        // Cancels with no reason, as the session's default user.
        cancelLocalOrder(o, null, session.getDefaultUser());
    }

    /**
     * @param order
     * @param reason
     * @param user
     * @throws OrderException
     */
    protected void cancelLocalOrder(JOrder order,
            CancelReason reason, String user) throws OrderException
    {
        // There are three paths. A locally inactive order is cancelled in its queued state with
        // nothing sent. An order still in the queue becomes cancel-pending locally. Any other
        // order sends a StasCancelOrder and becomes pending.
        OrderData orderData = order.getStrategy();
        // this is a cancel request before something has been sent to STAS
        if (orderData.isLocalInactive())
        {
            if (!(orderData instanceof QueuedOrderState))
            {
                // Locally inactive order data that is not yet a QueuedOrderState is wrapped in one
                // first, so that its cancel method can be used.
                orderData = new QueuedOrderState(orderData, order, true,
                        orderData.getPATSId());
            }

            order.setStrategy(((QueuedOrderState) orderData).cancel());
        }
        else if (order.isQueued())
        {
            // The order has not reached the session yet, so marking it cancel-pending and firing a
            // state change is enough.
            QueuedOrderState sub = new QueuedOrderState(orderData, order,
                    false, orderData.getPATSId());

            sub.setOrderStateToCancelPending();

            order.setStrategy(sub);

            order.fireStateChange();
        }
        else
        {

            if (orderData.isLocalInactive())
            {
                if (orderData instanceof PendingOrderState)
                {
                    order.setStrategy(((PendingOrderState) orderData).getPreviousState());
                }
            }

            // The cancel counts toward the exchange throttle before it is sent.
            Exchange ex = order.getTradable().getExchange();
            if (ex instanceof JExchange)
            {
                ((JExchange) ex).getOrderThrottle()
                        .recordOrder();
            }

            // The pending state wraps the current order data and replaces it before the request is
            // built, so the PATS id read below comes from the pending state.
            order.setStrategy(new PendingOrderState(orderData));

            StasCancelOrder cancelRequest = new StasCancelOrder();
            if (user == null || user.trim().length() == 0)
            {
                user = session.getDefaultUser();
            }

            String senderLocationID = this.getSession().getSenderLocationID();

            cancelRequest.init(order.getStrategy().getPATSId(), user,
                    reason);
            cancelRequest.setSenderLocationID(senderLocationID);
            cancelRequest.setSecurityId(order.getTradable().getSecurityId());

            // A null reason sends no client order id and no APIM fields. An empty APIM user is
            // also left out.
            if (reason != null)
            {
                cancelRequest.setClientOrderId(reason.getClientOrderId());
                if (reason.getApim() != null)
                {
                    cancelRequest.setApimCode(String.valueOf(reason.getApim()
                            .getCode()));
                }
                String l = reason.getApimUser();
                if (l != null && l.length() > 0)
                    cancelRequest.setApimUser(l);
            }

            // Currency fields are required here too, so a non-reporting currency on the account
            // blocks the cancel.
            applyCurrencyFields(cancelRequest, order.getTradable(),
                    (JTraderAccount) orderData.getTraderAccount());

            // Only cancels actually sent to the market are counted; the two local paths above are
            // not.
            orderStats.updateCounter(new Pair<Exchange, TraderAccount>(
                    order.getTradable().getExchange(), order.getStrategy()
                            .getTraderAccount()), OrderStats.CounterType.CANCEL_COUNTER, 1);

            Order parentOrder = order.getParentOrder();

            if (parentOrder != null)
            {
                // Get the topmost Broker Intervention parent

                while (parentOrder.getParentOrder() != null)
                    parentOrder = parentOrder.getParentOrder();

            }

            // The parent type is worked out as in buildStasOrder: from the root ancestor, and null
            // for real synthetic orders.
            if (OrderType.isAPIAlgoOrder(parentOrder))
            {
                int parentType = parentOrder.getType().getOrderTypeId();
                if (order.getType().isRealSynthetic())
                {
                    cancelRequest.setParentOrderType(null);
                }
                else
                {
                    cancelRequest.setParentOrderType(StasOrderInfo.StasOrderType
                        .getStasOrderType(parentType));
                }
            }

            sendRemoteMessage(cancelRequest);

        }
    }

    @Override
    public void cancelOrders(List<Order> olms, boolean propagte,
            CancelReason reason) throws OrderException
    {
        // Entries that are not Order instances are skipped. A null reason is passed through
        // unchanged.
        for (Iterator i = olms.iterator(); i.hasNext();)
        {
            Object o = i.next();
            if (o instanceof Order)
            {
                cancelOrder((Order) o, propagte, reason);
            }
        }
    }

    public void cancelOrders(List<Order> olms, boolean propagate)
            throws OrderException
    {
        // Each order gets its own reason wrapping itself.
        for (Iterator i = olms.iterator(); i.hasNext();)
        {
            Object o = i.next();
            if (o instanceof Order)
            {
                Order ord = (Order) o;
                cancelOrder(ord, propagate, new CancelReason(ord));
            }
        }
    }

    @Override
    public void cancelAllOrders() throws OrderException
    {
        // Placer-managed orders are cancelled first, then OCO orders. Only when the session's
        // order retention is 0 is every remaining active order then cancelled as well.
        cancelPlacerManagedOrders();
        cancelOcoOrders();
        if (session.loginInfo.orderRetention == 0)
        {
            List<Order> orders = new ArrayList<Order>();
            synchronized (activeOrders)
            {
                for (int i = 0; i < activeOrders.size(); i++)
                {
                    orders.add((Order) activeOrders.getElementAt(i));
                }
            }
            if (!orders.isEmpty())
            {
                cancelOrders(orders, false);
            }
        }
    }

    public void cancelOcoOrders() throws OrderException
    {
        // OCO orders are collected under the lock and cancelled after it is released, so the
        // cancels do not run while activeOrders is locked.
        List<OCOOrder> ocoOrders = new ArrayList<OCOOrder>();
        synchronized (activeOrders)
        {
            for (int i = 0; i < activeOrders.size(); i++)
            {
                Order order = (Order) activeOrders.getElementAt(i);
                if (order instanceof OCOOrder)
                {
                    ocoOrders.add((OCOOrder) order);
                }
            }
        }
        for (OCOOrder order : ocoOrders)
        {
            order.cancel();
        }
    }

    /**
     * Cancels the active orders whose order type has a registered placer.
     */
    public void cancelPlacerManagedOrders() throws OrderException
    {
        // Collects active orders whose type has a registered placer, under the lock, and cancels
        // them after the lock is released.
        List<Order> orders = new ArrayList<Order>();
        synchronized (activeOrders)
        {
            for (int i = 0; i < activeOrders.size(); i++)
            {
                Order order = (Order) activeOrders.getElementAt(i);
                if (getPlacer(order.getType()) != null)
                {
                    orders.add((Order) activeOrders.getElementAt(i));
                }
            }
        }
        if (!orders.isEmpty())
        {
            cancelOrders(orders, false);
        }
    }

    @Override
    public DefaultListModel getProgressModel(String patsId)
    {
        return progressMonitor.getModel(patsId);
    }

    @Override
    public DefaultListModel getOrderLog(String patsId)
    {
        return session.getOrderLog(patsId);
    }

    @Override
    public void removeOrderLog(String patsId)
    {
        session.removeOrderLog(patsId);
    }

    @Override
    public void stopOrder(StoppableOrder orderType) throws OrderException
    {
        // A null order does nothing. Any other order needs a registered placer for its type, and
        // without one the call throws.
        if (orderType == null)
            return;

        OrderPlacer placer = getPlacer(orderType.getType());

        if (placer != null)
        {
            placer.stop(orderType);
        }
        else
        {
            throw new OrderException(MessageFormat.format(api_bundle
                    .getString("ErrorCannotStopType"), orderType.getType()));
        }
    }

    @Override
    public synchronized void registerPlacer(OrderType type, OrderPlacer placer)
    {
        // Replaces any earlier placer for the same type. Lookups depend on OrderType equality.
        placersByOrderType.put(type, placer);
    }

    public synchronized OrderPlacer getPlacer(OrderType type)
    {
        return placersByOrderType.get(type);
    }

    @Override
    public OrderStatsCounter getOrderStats()
    {
        return orderStats;
    }

    /**
     * @return the orderValidator
     */
    public OrderValidator getOrderValidator()
    {
        return orderValidator;
    }

    /**
     * @param orderValidator
     *            the orderValidator to set
     */
    @Override
    public void setOrderValidator(OrderValidator orderValidator)
    {
        this.orderValidator = orderValidator;
    }

    @Override
    public void sendToMarket(Order o) throws OrderException
    {
        // An order that cannot be sent to market is refused. A child of a child-managing parent is
        // handed to that parent. Every other order is replaced by a market order.
        if (!o.canSendToMarket())
        {
            throw new OrderException(api_bundle
                    .getString("ErrorCannotSendToMarket"));
        }
        else if (o.getParentOrder() instanceof ChildManagingOrder)
        {
            ChildManagingOrder ao = (ChildManagingOrder) o
                    .getParentOrder();
            ao.sendChildToMarket(o);
        }
        else
        {
            // Exchange order type 1 is used. With none defined, the exchange is reported as not
            // supporting market orders.
            OrderType orderType = o.getTradable().getExchange()
                    .getOrderType(1);

            if (orderType == null)
            {
                throw new OrderException(api_bundle
                        .getString("ErrorMarketNotSupported"));
            }

            // The replacement covers only the unfilled remainder; for example, 10 lots with 3
            // filled give 7.
            OrderSpecification marketSpec = null;

            if (o.getParentOrder() != null)
            {
                marketSpec = new ChildOrderSpecification(o
                        .getParentOrder(), o.getSide(),
                        o.getTradable(), o.getStrategy()
                                .getTraderAccount(),
                        orderType, o.getStrategy().getPrice(), o
                                .getStrategy().getPrice2(), o
                                .getStrategy().getLots()
                                - o.getStrategy().getFilledLots(),
                        o.getStrategy().getOpenClose(), o.getStrategy().getGTD(),
                        o.getStrategy().getReference());
            }
            else
            {
                marketSpec = new OrderSpecification(o.getSide(),
                        o.getTradable(), o.getStrategy()
                                .getTraderAccount(),
                        orderType, o.getStrategy().getPrice(), o
                                .getStrategy().getPrice2(), o
                                .getStrategy().getLots()
                                - o.getStrategy().getFilledLots(),
                        true, o.getStrategy().getOpenClose(), o.getStrategy().getGTD(),
                        o.getStrategy().getReference());
            }

            marketSpec.setBigReference(o.getStrategy().getBigReference());

            // Under a broker intervention parent, the order is cancelled first and the replacement
            // spec goes to the handler. Otherwise the market order is placed first and the old
            // order is cancelled afterwards, so a rejected market order leaves the old order
            // untouched.
            if (o.getParentOrder() != null
                    && o.getParentOrder().getType().isBrokerIntervention())
            {
                cancelOrder(o);
                new MarketOrderReplacement(this,
                        session.getBrokerInterventionHandler(), o, marketSpec);

            }
            else
            {
                Order newMarketOrder = placeOrder(marketSpec);
                cancelOrder(o);
                new MarketOrderReplacement(this, o, newMarketOrder);
            }

        }
    }

    @Override
    public void flattenPosition(Position position, TraderAccount account)
            throws OrderException
    {
        if (position != null && account != null)
        {

            // The side is opposite to the sign of bought minus sold: positive gives SELL priced
            // from market price 0, negative gives BUY priced from market price 1. A zero net does
            // nothing.
            int flattenLots = position.getBoughtLots()
                    - position.getSoldLots();

            if (flattenLots != 0)
            {
                OrderType orderType = position.getTradable().getExchange()
                        .getOrderType(1);

                if (orderType == null)
                {
                    throw new OrderException(api_bundle
                            .getString("ErrorFlattenNoMarketOrderType"));
                }

                Side side = flattenLots > 0 ? Side.SELL : Side.BUY;

                Price price = side == Side.BUY ? position.getTradable()
                        .getMarketPrice(1) : position.getTradable()
                        .getMarketPrice(0);

                if (price == null)
                {
                    throw new OrderException(api_bundle
                            .getString("ErrorFlattenNoMarket"));
                }

                // Open orders of this account on the position are cancelled before the flattening
                // order is placed.
                cancelTraderOrders(position, account);

                OrderSpecification flattenOrderSpec = new OrderSpecification(
                        side, position.getTradable(), account, orderType, price, null,
                        Math.abs(flattenLots), false, 0, null, "");
                placeOrder(flattenOrderSpec);
            }
        }
    }

    @Override
    public void reversePosition(Position position, TraderAccount account)
            throws OrderException
    {
        if (position != null && account != null)
        {

            int flattenLots = position.getBoughtLots()
                    - position.getSoldLots();

            if (flattenLots != 0)
            {
                OrderType orderType = position.getTradable().getExchange()
                        .getOrderType(1);

                if (orderType == null)
                {
                    throw new OrderException(api_bundle
                            .getString("ErrorReverseNoMarketOrderType"));
                }

                // Doubling turns flattening into reversal. Example: bought 10 and sold 4 give 6,
                // then 12, so 12 lots are sold at market price 0.
                flattenLots *= 2;

                Side side = flattenLots > 0 ? Side.SELL : Side.BUY;

                Price price = side == Side.BUY ? position.getTradable()
                        .getMarketPrice(1) : position.getTradable()
                        .getMarketPrice(0);

                if (price == null)
                {
                    throw new OrderException(api_bundle
                            .getString("ErrorReverseNoMarket"));
                }

                cancelTraderOrders(position, account);

                OrderSpecification flattenOrderSpec = new OrderSpecification(
                        side, position.getTradable(), account, orderType, price, null,
                        Math.abs(flattenLots), false, 0, null, "");
                placeOrder(flattenOrderSpec);
            }
        }
    }

    /**
     * Cancels the uncompleted orders of the given account in the position.
     */
    private void cancelTraderOrders(Position position,
            TraderAccount account) throws OrderException
    {
        // Scans every order view of the position. Accounts are compared by identity, and completed
        // orders are skipped.
        if (position != null && position.getTradable() != null)
        {
            for (Iterator i = position.getOrderViews(); i.hasNext();)
            {
                OrderView ov = (OrderView) i.next();
                ListModel orders = ov.getLevelsModel();
                for (int o = 0; o < orders.getSize(); o++)
                {
                    Order order = ((Order) orders.getElementAt(o));
                    if (account == order.getStrategy()
                            .getTraderAccount())
                    {
                        if (!order.getStrategy().isCompleted())
                        {
                            cancelOrder(order);
                        }
                    }
                }
            }
        }
    }

    /**
     * Position bookkeeping happens immediately on the caller's thread, while the list changes are
     * posted to the Swing event thread. The lists may therefore lag behind the position until that
     * task runs.
     */
    public void refreshOrderLists(final Order order)
    {
        Runnable addTask = new Runnable()
        {
            @Override
            public void run()
            {
                BrokerInterventionHandler handler = session.getBrokerInterventionHandler();
                // A top-level order is filed by its state. One with no account is removed from
                // both lists. One the broker intervention handler manages is handed to it and
                // removed. A completed order moves to completed, and any other order moves to
                // active, each added at most once.
                if (order.getParentOrder() == null)
                {
                    if (order.getStrategy().getTraderAccount() == null)
                    {
                        synchronized (completedOrders)
                        {
                            completedOrders.removeElement(order);
                        }
                        synchronized (activeOrders)
                        {
                            activeOrders.removeElement(order);
                        }
                    }
                    else if (handler != null && order instanceof JOrder
                            && handler.isManaged(order))
                    {
                        ((AlgoBrokerInterventionManager) handler)
                                .addOrder((JOrder) order);
                        // A managed order lives with the handler, so it appears on neither list.
                        synchronized (completedOrders)
                        {
                            completedOrders.removeElement(order);
                        }
                        synchronized (activeOrders)
                        {
                            activeOrders.removeElement(order);
                        }
                    }
                    else if (order.getStrategy().isCompleted())
                    {
                        // make completed
                        synchronized (activeOrders)
                        {
                            // The order is moved out of the active list and added to the completed
                            // list only if it is not there yet.
                            activeOrders.removeElement(order);
                        }
                        synchronized (completedOrders)
                        {
                            if (completedOrders.contains(order) == false)
                                completedOrders.addElement(order);
                        }
                    }
                    else
                    { // make active
                        // The order is added to the active list only if it is not there yet and is
                        // removed from the completed list.
                        synchronized (activeOrders)
                        {
                            if (activeOrders.contains(order) == false)
                                activeOrders.addElement(order);
                        }
                        synchronized (completedOrders)
                        {
                            completedOrders.removeElement(order);
                        }
                    }
                }
                else if (order.getParentOrder() != null
                        && order.getParentOrder() instanceof OCOOrder)
                {
                    // For a leg of an OCO, its parent is re-filed rather than the leg itself.
                    // Removing and then adding moves the parent to the end of the list that
                    // matches its state.
                    if (order.getParentOrder().getStrategy()
                            .isCompleted())
                    {

                        synchronized (activeOrders)
                        {
                            activeOrders.removeElement(order
                                    .getParentOrder());
                        }
                        synchronized (completedOrders)
                        {
                            completedOrders.removeElement(order
                                    .getParentOrder());
                            completedOrders.addElement(order
                                    .getParentOrder());
                        }
                    }
                    else
                    {
                        synchronized (completedOrders)
                        {
                            completedOrders.removeElement(order
                                    .getParentOrder());
                        }
                        synchronized (activeOrders)
                        {
                            activeOrders.removeElement(order
                                    .getParentOrder());
                            activeOrders.addElement(order
                                    .getParentOrder());
                        }
                    }
                }
                else
                {
                    // Any other child order is kept off both lists, since only its parent is shown
                    // there.
                    synchronized (completedOrders)
                    {
                        completedOrders.removeElement(order);
                    }
                    synchronized (activeOrders)
                    {
                        activeOrders.removeElement(order);
                    }
                }
            }
        };

        // Orders that are locally inactive or do not affect the position are kept out of it.
        if (!order.getStrategy().isLocalInactive() && order.affectsPosition())
        {
            AbstractTraderPosition position = (AbstractTraderPosition) order
                    .getTradable().getPosition(order.getStrategy()
                            .getTraderAccount());
            position.addOrder(order);
        }

        SwingUtilities.invokeLater(addTask);
    }

    public void addFill(JFill f)
    {

        // The fill is registered first, so processPendingFills can recognise a duplicate. It is
        // then attached to its JOrder, counted, fired to the session and passed to the validator.
        registerFill(f.getId(), f);
        if (f.getOrder() instanceof JOrder)
        {
            ((JOrder) f.getOrder()).addFill(f);
        }
        updateFillStats(f);
        session.fireFill((Fill) f);
        if (orderValidator != null)
        {
            orderValidator.fillReceived(f);
        }

    }

    /**
     * @param f
     */
    protected void updateFillStats(JFill f)
    {
        // Only a JTradable records the fill itself; the fill counter is raised for every fill.
        if (f.getTradable() instanceof JTradable)
        {
            ((JTradable) f.getTradable()).addFill(f);
        }

        orderStats.updateCounter(new Pair<Exchange, TraderAccount>(
                f.getTradable().getExchange(), f.getTraderAccount()),
                OrderStats.CounterType.FILL_COUNTER, 1);
    }

    public void applyFillToOrder(Fill f)
    {
        // Updates the order only; unlike addFill it registers nothing, counts nothing and fires
        // nothing.
        if (f.getOrder() instanceof JOrder)
        {
            ((JOrder) f.getOrder()).updateFill(f);
        }
    }

    @Override
    public void onTradableUpdate(Tradable tradable)
    {
    }

    public void onPriceUpdate(Tradable t, Price p, int changeType,
            Side from)
    {
    }

    @Override
    public void removeOrder(final Order order)
    {
        // Runs on the Swing event thread, like refreshOrderLists, and undoes what that method and
        // registerOrder did.
        Runnable removeTask = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (activeOrders)
                {
                    activeOrders.removeElement(order);
                }
                synchronized (completedOrders)
                {
                    completedOrders.removeElement(order);
                }

                // The maps are cleaned under the order's current PATS id. An entry registered
                // under any other id stays in the maps.
                String ppid = order.getStrategy().getPATSId();
                ordersByPatsId.remove(ppid);
                parentOrdersById.remove(ppid);

                if (order instanceof JOrder)
                {
                    JOrder jo = (JOrder) order;
                    orderPatsIds.remove(jo);
                }

                if (order.affectsPosition())
                {
                    AbstractTraderPosition position = (AbstractTraderPosition) order
                            .getTradable().getPosition(order.getStrategy()
                                    .getTraderAccount());
                    position.removeOrder(order);
                }
            }
        };

        SwingUtilities.invokeLater(removeTask);
    }

    /** allows queue enabling/disabling */
    public void setQueueEnabled(boolean flag)
    {
        orderQueue.setEnabled(flag);
    }

    @Override
    public JOrder getOrder(String patsid)
    {
        return ordersByPatsId.get(patsid);
    }

    public OrderGroup getParentOrder(String patsid)
    {
        return parentOrdersById.get(patsid);
    }

    public void mapPatsId(JOrder order, String patsid)
    {
        // Only the last link recorded for an order is kept, and it stays unresolved until
        // resolvePatsIds runs.
        orderPatsIds.put(order, patsid);
    }

    public void resolvePatsIds()
    {
        // Each recorded link is looked up among the registered orders. Links whose target is found
        // are applied, and the whole map is then cleared, resolved or not.
        Iterator itr = orderPatsIds.entrySet().iterator();
        while (itr.hasNext())
        {
            Map.Entry e = (Map.Entry) itr.next();
            JOrder orderId = getOrder((String) e.getValue());
            if (orderId != null)
            {
                JOrder order = (JOrder) e.getKey();
                order.setLinkedOrder(orderId);
            }
        }
        orderPatsIds.clear();
    }

    /**
     * Links the downloaded orders to each other; with refresh, every known order is put on the
     * list its state calls for.
     */
    public void linkOrders(boolean refresh)
    {
        // Links are resolved first. With refresh, each top-level registered order is then re-filed
        // from a snapshot of the map.
        resolvePatsIds();
        if (refresh)
        {
            for (JOrder order : new ArrayList<JOrder>(ordersByPatsId.values()))
            {
                if (order.getParentOrder() == null)
                {
                    refreshOrderLists(order);
                }
            }
        }
    }

    /**
     * Sends the orders queued while the session was not ready, as far as order ids allow.
     */
    public void processPendingOrders()
    {
        orderQueue.setEnabled(true);
    }

    /**
     * Guarded by this object's monitor, which registerPlacer and getPlacer also use.
     */
    private final List<StasFill> pendingFills = new ArrayList<StasFill>();

    /**
     * Keeps a fill that arrived before its order, until the orders are downloaded.
     */
    public synchronized void addPendingFill(StasFill fill)
    {
        pendingFills.add(fill);
    }

    /**
     * Applies the fills that arrived before their orders; fills of orders still unknown are
     * dropped.
     */
    public void processPendingFills()
    {
        List<StasFill> fills;
        // The list is copied and emptied under the lock, and the fills are applied outside it. A
        // fill arriving during the loop waits for the next call.
        synchronized (this)
        {
            fills = new ArrayList<StasFill>(pendingFills);
            pendingFills.clear();
        }
        for (StasFill fill : fills)
        {
            JOrder order = getOrder(fill.getOrderPatsId());
            // A fill whose id is already registered is skipped without a message. One whose order
            // is unknown is logged and dropped for good.
            if (order != null && getFill(fill.getFillId()) == null)
            {
                addFill(new JFill(fill, order));
            }
            else if (order == null)
            {
                logger.warn("Fill " + fill.getFillId() + " of unknown order " + fill.getOrderPatsId() + " dropped");
            }
        }
    }

    public boolean isPriceCollarLimitReached(JExchange exchange, Tradable tradable, Price price)
    {
        // Another public name for isPriceCollarBreached, with the exchange already narrowed to a
        // JExchange.
        return isPriceCollarBreached(exchange, tradable, price);
    }

    public void onHostNotConnected()
    {
        // Queued active orders with a PATS id that does not contain "Temp" are marked rejected.
        // Orders with a null id, or with "Temp" in it, stay queued.
        ListModel ordersList = getActiveOrders();
        for (int i = 0; i < ordersList.getSize(); i++)
        {
            Order order = (Order) ordersList.getElementAt(i);
            if (order.getStrategy().getOrderState() == OrderData.QUEUED_STATE)
            {
                String pats = order.getStrategy().getPATSId();
                if (pats != null && !pats.contains("Temp"))
                {
                    ((JOrder) order).markRejected(api_bundle
                        .getString("HOST_NOT_CONNECTED"));
                }
            }
        }
    }

    /**
     * Re-files the source order between the lists on each "state" change; it is attached by
     * placeOrderInternal.
     */
    private class OrderAssigner implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            Order o = (Order) evt.getSource();
            refreshOrderLists(o);
        }
    }

    /**
     * @param type
     * @return the order type id used for the grouped submission, or -1
     */
    static int mapToBaseOrderType(OrderType type)
    {
        // Ids 42 to 46 map to themselves, 207, 208 and 10009 to 10001, and 10013 and 10014 to
        // 10000. Every other id, including 49, gives -1, which placeUnmanagedOrder treats as no
        // grouped submission.
        switch (type.getOrderTypeId())
        {
        case 42:
            return 42;
        case 43:
            return 43;
        case 44:
            return 44;
        case 45:
            return 45;
        case 46:
            return 46;
        case 207:
        case 208:
        case 10009:
            return 10001;
        case 10013:
        case 10014:
            return 10000;
        default:
            return -1;
        }
    }

    static boolean isSyntheticOrderType(OrderType type)
    {
        // True for type ids 207, 208 and 10009, the ids placeUnmanagedOrder keeps off the native
        // OCO path.
        boolean isSynthetic = false;
        if (type.getOrderTypeId() == 207
                || type.getOrderTypeId() == 208
                || type.getOrderTypeId() == 10009)
        {
            isSynthetic = true;
        }
        return isSynthetic;
    }

    /**
     * @param order
     * @return the PATS id of the order, or of its first sub order that has one
     */
    static String findPatsId(Order order)
    {
        // A JOrder returns its Stas PATS id. Any other order searches its sub orders depth first
        // and returns the first id found, or null if there is none.
        String patsId = null;

        if (order instanceof JOrder)
        {
            patsId = ((JOrder) order).getStasPatsId();
        }
        else
        {
            if (order.getSubObjectCount() > 0)
            {
                for (Iterator i = order.getSubObjects().iterator(); i
                        .hasNext();)
                {
                    Order subOrder = (Order) i.next();
                    patsId = findPatsId(subOrder);
                    if (patsId != null)
                        break;
                }
            }
        }

        return patsId;
    }

    /**
     * this will allow you to place orders immediately and track them.
     *
     * @param order
     */
    public void registerOrder(String id, JOrder order)
    {
        // A later registration under the same id replaces the earlier order.
        ordersByPatsId.put(id, order);
    }

    public void registerParentOrder(String id, OrderGroup order)
    {
        parentOrdersById.put(id, order);
    }

    public void fireProgress(int type, JOrder order)
    {
        // The notification holds the type and the order, and the monitor publishes it.
        if (progressMonitor != null)
        {
            progressMonitor.publish(new JOrderProgressNotification(type, order));
        }
    }

    /**
     * An immutable pair of progress type and order, handed to the progress monitor's listeners.
     */
    private class JOrderProgressNotification implements OrderManager.OrderProgressNotification
    {
        int type;
        JOrder order;

        JOrderProgressNotification(int type, JOrder order)
        {
            this.order = order;
            this.type = type;
        }

        @Override
        public Order getOrder()
        {
            return order;
        }

        @Override
        public int getType()
        {
            return type;
        }

    }

    public JFill getFill(String id)
    {
        // Returns null for an unknown id, which processPendingFills uses to detect a new fill.
        return fillsById.get(id);
    }

    public void registerFill(String id, JFill fill)
    {
        this.fillsById.put(id, fill);
    }

    /**
     * Resets the order manager, completely clearing out all orders.
     */
    public void reset()
    {
        // Clears fills, both lists, the id maps and the queue, all on the caller's thread rather
        // than through the event thread.
        logger.warn("Resetting...");
        fillsById.clear();
        activeOrders.clear();
        completedOrders.clear();
        ordersByPatsId.clear();
        parentOrdersById.clear();
        orderPatsIds.clear();
        orderQueue.reset();
    }

    private double roundPrice(double r)
    {
        // Rounds to seven decimals, half to even; 0.30000000000000004 becomes 0.3 and 0.12345675
        // becomes 0.1234568.
        double base = 1E07;
        return Math.rint(r * base) / base;
    }
}
