/*
 * Bridges STAS client messages and the trading Session in both directions. Incoming new-order,
 * amend and cancel messages arrive through listeners registered on each message type's static
 * handler; each is resolved against the Session's instruments and orders, then submitted, amended
 * or cancelled through the order manager. Going the other way, list listeners on the Session's
 * order list and its "Stas" fill list turn new orders, order changes and fills into StasOrderInfo
 * and StasFill messages broadcast to client connections. The constructor wires every listener and
 * dispose unwires the same set, so each router must be disposed to stop receiving from the static
 * handlers.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.AlgoException;
import com.peltalor.api.AlgoTag;
import com.peltalor.api.CancelRequest;
import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.Fill;
import com.peltalor.api.FillType;
import com.peltalor.api.IcebergAttributes;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.PriceSource;
import com.peltalor.api.Session;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.TriggerOrderSpecification;
import com.peltalor.stas.StasOrderAmendment;
import com.peltalor.stas.StasCancelOrder;
import com.peltalor.stas.ClientConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasOrder;
import com.peltalor.stas.SendFilter;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasSide;
import com.peltalor.util.Disposable;
import com.peltalor.util.tuple.Pair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

/**
 * Collaborator of a StasSessionServer. It listens for STAS order messages and routes them to the Session
 * for submission, amendment or cancellation. Order and fill updates from the Session are broadcast back
 * to the STAS connections.
 */
public class OrderRouter implements Disposable {

    /**
     * Shared Session taken from the server at construction; every lookup, submission and listener
     * registration goes through it.
     */
    protected Session session;
    /**
     * Supplies the session and the running sequence numbers stamped on outgoing order info and
     * fills.
     */
    protected StasSessionServer sessionServer;

    private NewOrderLister newOrderListener = new NewOrderLister();
    private AmendListener amendListener;
    private CancelListener cancelListener;
    private static Logger logger = Logger.getLogger(OrderRouter.class);

    /**
     * Registration order matters only in that the listener fields must be created before they are
     * handed to the handlers, because dispose removes these exact instances.
     */
    public OrderRouter(StasSessionServer sessionServer) {
        super();
        this.sessionServer = sessionServer;
        this.session = sessionServer.getSession();

        // The message handlers are static, so this listener is shared state that outlives the
        // router until dispose removes it.
        StasOrder.MESSAGE_HANDLER.addListener(newOrderListener);
        amendListener = new AmendListener();
        StasOrderAmendment.MESSAGE_HANDLER.addListener(amendListener);
        cancelListener = new CancelListener();
        StasCancelOrder.MESSAGE_HANDLER.addListener(cancelListener);
        fillRouter = new FillRouter();
        // Only fills in the list named "Stas" are routed; fills in other Session fill lists never
        // reach clients.
        session.getFills("Stas").addListDataListener(fillRouter);
        sessionOrderListener = new SessionOrderListener();
        session.getOrderManager().getOrders().addListDataListener(sessionOrderListener);

    }

    /**
     * Leaves session and sessionServer unset and registers no listeners.
     */
    protected OrderRouter() {

    }

    /**
     * Walks exchange, then commodity, then scans that commodity's tradables comparing the third
     * argument with each contract date; the first match wins and any missing level yields null.
     */
    public Tradable findTradable(String exchpangeName, String commodityTypeName, String commodityName) {
        Exchange ex = session.getPriceSource().getExchange(exchpangeName);
        if (ex == null) {
            return null;
        }

        Commodity comType = ex.getCommodity(commodityTypeName);

        if (comType == null) {
            return null;
        }

        ListModel tradables = comType.getTradables();
        Tradable instrument;
        for (int instIndex = 0; instIndex < tradables.getSize(); instIndex++) {
            instrument = (Tradable) tradables.getElementAt(instIndex);
            // The third argument is matched against the contract date, so callers pass a contract
            // date here despite the parameter name.
            if (instrument.getContractDate().equals(commodityName)) {
                return instrument;
            }
        }
        return null;
    }

    /**
     * Order-manager failures are logged only; the client that asked for the amendment receives no
     * reply from this method.
     */
    private void amendOrder(Order order, OrderAmendment amendment) {
        try {
            session.getOrderManager().amendOrder(order, amendment);
        } catch (OrderException e) {
            logger.error("could not amend", e);
        }
    }

    /**
     * As with amendOrder, a refused cancel is logged and not reported back to the sender.
     */
    private void cancelOrder(Order order, CancelRequest cancelMessage) {
        try {
            session.getOrderManager().cancelOrder(order, cancelMessage);
        } catch (OrderException e) {
            logger.error("Could not cancel", e);
        }
    }

    /**
     * On success nothing is sent here; the client learns of the order when it appears in the
     * Session order list and SessionOrderListener broadcasts it.
     */
    protected void submitOrder(OrderSpecification spec, StasConnection sourceConnection) {
        try {
            session.getOrderManager().submitOrder(spec);
        } catch (OrderException e) {
            logger.error("Order exception ", e);
            // the client that sent the order hears of the refusal as the order's rejection
            StasOrderInfo refusal = new StasOrderInfo();
            // The preallocated id was set from the client's own order id in onNewOrder, so the
            // rejection carries an id the client can match.
            refusal.setOrderId(spec.getPreallocatedId());
            refusal.setOrderState(mapOrderState(OrderData.REJECTED_STATE));
            refusal.setLots(spec.getLots());
            refusal.setReason(e.getMessage());
            sourceConnection.send(refusal);
        }
    }

    /**
     * Builds a rejection from the raw message rather than a specification, for failures that
     * happen before a specification can be submitted.
     */
    private void rejectOrder(StasOrder message, String reason, StasConnection sourceConnection) {
        StasOrderInfo refusal = new StasOrderInfo();
        refusal.setOrderId(message.getOrderId());
        refusal.setOrderState(mapOrderState(OrderData.REJECTED_STATE));
        refusal.setLots(message.getLots());
        refusal.setReason(reason);
        sourceConnection.send(refusal);
    }

    /**
     * Translates a StasOrder into an OrderSpecification and submits it; an unknown instrument or
     * an algo failure rejects the order back to the sender instead.
     */
    public void onNewOrder(StasOrder message, StasConnection sourceConnection) {

        PriceSource api = session.getPriceSource();

        Side side = null;
        StasSide stasSide = message.getSide();
        // Any side value other than BUY, SELL or TWO_SIDED, including null, becomes CROSS.
        if (stasSide == StasSide.BUY) {
            side = Side.BUY;
        } else if (stasSide == StasSide.SELL) {
            side = Side.SELL;
        } else if (stasSide == StasSide.TWO_SIDED) {
            side = Side.TWO_SIDED;
        } else {
            side = Side.CROSS;
        }

        OrderSpecification orderSpecification;
        Tradable instrument = findTradable(message.getExchangeName(),
                message.getCommodityName(), message.getContractDate());
        if (instrument == null) {
            logger.error("Could not find tradable for new order");
            rejectOrder(message, "Unknown contract", sourceConnection);
            return;
        }
        // Account and order type lookups may yield null; they are passed on as they are and left
        // to the order manager to accept or refuse.
        TraderAccount account = api.getTraderAccount(message.getAccount());
        OrderType orderType = instrument.getExchange().getOrderType(message.getOrderTypeName());
        Price price = null;
        // Prices are optional and parsed with the instrument's own price format, so the same
        // string can mean different prices on different instruments.
        if (message.getPrice() != null) {
            price = instrument.getPriceFormat().parse(message.getPrice());
        }
        Price price2 = null;
        if (message.getPrice2() != null) {
            price2 = instrument.getPriceFormat().parse(message.getPrice2());
        }
        int lots = message.getLots();

        Date timeRequired = message.getTimeRequired();
        String orderLocation = message.getOrderLocation();

        // order type 130 carries the extra trigger fields
        if (orderType != null && orderType.getOrderTypeId() == 130) {
            orderSpecification = new TriggerOrderSpecification(side, instrument, account,
                    orderType, price, price2, lots, false, 0, timeRequired, orderLocation, message.getTriggerPrice(), message
                    .getTriggerCondition());
        } else {
            orderSpecification = new OrderSpecification(side, instrument, account,
                    orderType, price, price2, lots, false, 0, timeRequired, orderLocation);
        }

        // Algo tags are applied before the tag and ids are set, and a failure returns early so no
        // order is submitted.
        if (message.getAlgo() != null) {
            try {
                applyAlgos(orderSpecification, orderType, message.getAlgo(), instrument);
            } catch (AlgoException e) {
                logger.error("ALGO:", e);
                rejectOrder(message, e.getMessage(), sourceConnection);
                return;
            }
        }
        // The client's order id doubles as tag and preallocated id, so later amend and cancel
        // messages and order info can refer to the order by that id.
        orderSpecification.setTag(message.getOrderId());
        orderSpecification.setPreallocatedId(message.getOrderId());
        orderSpecification.setUser(message.getUser());
        submitOrder(orderSpecification, sourceConnection);
    }

    /**
     * Amends an existing order found by its PATS id; an unknown id is logged and the message
     * dropped without a reply.
     */
    public void onAmend(StasOrderAmendment message, StasConnection sourceConnection) {

        PriceSource api = session.getPriceSource();

        String id = message.getOrderId();
        Order order = findOrderByPatsId(id);
        if (order == null) {
            logger.error("Could not find order ");
            return;
        }
        Tradable instrument = order.getTradable();
        // The account comes from the message each time, so an amendment can carry a different
        // account from the original order.
        TraderAccount account = api.getTraderAccount(message.getAccount());
        instrument.getExchange();

        Price price = null;
        if (message.getPrice() != null) {
            price = instrument.getPriceFormat().parse(message.getPrice());
        }
        Price price2 = null;
        if (message.getPrice2() != null) {
            price2 = instrument.getPriceFormat().parse(message.getPrice2());
        }
        int lots = message.getLots();
        Date timeRequired = message.getTimeRequired();
        String orderLocation = message.getOrderLocation();
        // Open/close is always left unchanged and the fifth-from-last argument is null, so only
        // account, prices, lots and location are altered.
        OrderAmendment amendment = new OrderAmendment(account, price, price2, lots, OrderAmendment.OPEN_CLOSE_UNCHANGED, null, orderLocation);
        amendment.setUser(message.getUser());
        // Unlike onNewOrder, an algo failure here is only logged and the amendment still goes
        // ahead without the failing tags.
        try {
            applyAlgos(amendment, order.getType(), message.getAlgo(), order.getTradable());
        } catch (AlgoException e) {
            logger.error("ALGO", e);
        }
        if (id != null) {
            amendOrder(order, amendment);
        }
    }

    /**
     * Looks the order up by PATS id and forwards the message's own CancelRequest; an unknown id is
     * logged and ignored.
     */
    public void onCancel(StasCancelOrder message, StasConnection sourceConnection) {

        String id = message.getOrderId();
        Order order = findOrderByPatsId(id);
        if (order == null) {
            logger.error("Could not find order ");
            return;
        }
        if (id != null) {
            cancelOrder(order, message.getCancelRequest());
        }
    }

    @Override
    public void dispose() {
        StasOrder.MESSAGE_HANDLER.removeListener(newOrderListener);
        StasOrderAmendment.MESSAGE_HANDLER.removeListener(amendListener);
        StasCancelOrder.MESSAGE_HANDLER.removeListener(cancelListener);
        session.getFills("Stas").removeListDataListener(fillRouter);
        session.getOrderManager().getOrders().removeListDataListener(sessionOrderListener);
    }

    /**
     * Each listener class simply forwards the message and its source connection to the matching
     * on... method.
     */
    private class NewOrderLister implements StasMessageListener<StasOrder> {

        @Override
        public void newObject(StasOrder message, StasConnection sourceConnection) {
            onNewOrder(message, sourceConnection);
        }

    }

    private class AmendListener implements StasMessageListener<StasOrderAmendment> {

        @Override
        public void newObject(StasOrderAmendment message, StasConnection sourceConnection) {
            onAmend(message, sourceConnection);
        }

    }

    private class CancelListener implements StasMessageListener<StasCancelOrder> {

        @Override
        public void newObject(StasCancelOrder message, StasConnection sourceConnection) {
            onCancel(message, sourceConnection);
        }

    }

    /**
     * Parses the algo string into tag/value pairs, then attaches a value for each tag the order
     * type defines; the amendment argument also accepts an OrderSpecification from onNewOrder.
     */
    private void applyAlgos(OrderAmendment amendment, OrderType type, String algo, Tradable inst) throws AlgoException {
        if (algo == null) {
            return;
        }
        // algo string is a '|' separated list of tag=value pairs
        List<Pair> attachedTags = new ArrayList<Pair>();
        // For example "A=1|B=2" splits into "A=1" and "B=2", giving pairs (A,1) and (B,2).
        String[] algoParts = algo.split("\\x7C");
        for (String algoPart : algoParts) {
            String[] tagValue = algoPart.split("=");
            Pair val = new Pair(tagValue[0], tagValue[1]);
            attachedTags.add(val);
        }
        // Parsing happens before these checks, so the string is split even when the order type
        // cannot accept any tags.
        if (type == null) {
            return;
        }
        // An AlgoException thrown by getAlgoTags here propagates to the caller, whereas
        // findAlgoTag swallows the same exception.
        if (type.getAlgoTags() == null) {
            return;
        }
        for (Pair tag : attachedTags) {
            AlgoTag tagDef = findAlgoTag(type, (String) tag.getFirst());
            // Tags the order type does not define are dropped without error; createValue may throw
            // AlgoException for a value it refuses.
            if (tagDef != null) {
                amendment.addAlgoValue(tagDef.createValue((String) tag.getSecond(), inst));
            }
        }
    }

    /**
     * Linear search of the type's algo tags by exact tag name; returns null when the tags cannot
     * be read, are absent, or none match.
     */
    private AlgoTag findAlgoTag(OrderType type, String id) {
        Collection<AlgoTag> tags = null;
        try {
            tags = type.getAlgoTags();
        } catch (AlgoException e) {
            return null;
        }
        if (tags == null) {
            return null;
        }
        for (AlgoTag tag : tags) {
            if (tag.getTag().equals(id)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Builds two copies of the order info, one with buy and sell swapped, and sends the swapped
     * copy only to flipped connections and the plain copy only to the rest.
     */
    private void sendOrderInfo(Order order) {
        // One sequence number is drawn and stamped on both copies, replacing the order's own
        // sequence set in buildOrderInfo, so each connection sees a single consistent number per
        // update.
        long seq = sessionServer.getNextSequenceNumber();
        StasOrderInfo stasOrderInfo = buildOrderInfo(order, order.getStrategy(), true);
        StasOrderInfo stasOrderInfoBuy = buildOrderInfo(order, order.getStrategy(), false);
        stasOrderInfo.setSequenceNumber(seq);
        stasOrderInfoBuy.setSequenceNumber(seq);
        ClientConnection.broadcast(stasOrderInfo, new SendFilter() {
            @Override
            public boolean shouldSend(StasMessage object, ClientConnection connection) {
                return object != null
                        && connection.isFlipped();
            }
        });
        ClientConnection.broadcast(stasOrderInfoBuy, new SendFilter() {
            @Override
            public boolean shouldSend(StasMessage object, ClientConnection connection) {
                return object != null
                        && !connection.isFlipped();
            }
        });
    }

    /**
     * Created by its field initializer before the constructor body runs, so SessionOrderListener
     * can use it as soon as it is registered.
     */
    private OrderRouter.OrderInfoListener orderInfoListener = new OrderRouter.OrderInfoListener();

    /**
     * One shared listener attached to every tracked order; it rebroadcasts an order whenever its
     * "orderInfo" property changes.
     */
    private class OrderInfoListener implements PropertyChangeListener {

        /**
         * PATS ids of orders already carrying this listener, used to avoid attaching it to the
         * same order twice.
         */
        private Set<String> orderIds = new HashSet<String>();

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            Order order = (Order) evt.getSource();
            // Orders whose strategy user is "INTERNAL_USE_ONLY" are never rebroadcast.
            if ("INTERNAL_USE_ONLY".equals(order.getStrategy().getUser())) {
                return;
            }
            sendOrderInfo(order);
        }

        public boolean isListening(String id) {
            return orderIds.contains(id);
        }

        public void setListening(String id, boolean listen) {
            if (listen) {
                orderIds.add(id);
            } else {
                orderIds.remove(id);
            }
        }
    }

    /**
     * Copies the order's current data into a client message; with flip true, BUY and SELL are
     * swapped, while TWO_SIDED and every other side pass through unchanged.
     */
    public static StasOrderInfo buildOrderInfo(Order order, OrderData orderData, boolean flip) {
        StasOrderInfo stasOrderInfo = new StasOrderInfo();
        // Original lots and lots are both filled from the same getLots value.
        stasOrderInfo.setOriginalLots(orderData.getLots());
        stasOrderInfo.setCommodityName(order.getTradable().getCommodity().getName());
        stasOrderInfo.setContractDate(order.getTradable().getContractDate());
        stasOrderInfo.setExchangeName(order.getTradable().getExchange().getName());
        stasOrderInfo.setExchangeOrderId(orderData.getExchangeOrderId());
        stasOrderInfo.setFilledLots(
                orderData.getFilledLots());
        stasOrderInfo.setGoodTillDate(orderData.getGTD());
        stasOrderInfo.setOrderId(orderData.getPATSId());
        stasOrderInfo.setClientOrderId(orderData.getClientOrderId());
        stasOrderInfo.setTimeInForce(orderData.getTimeInForce());
        stasOrderInfo.setOrderState(
                mapOrderState(orderData.getOrderState()));
        // Order type comes from the Order itself, not from orderData, so it reflects the order
        // rather than the strategy snapshot passed in.
        stasOrderInfo.setOrderTypeId(order.getType().getOrderTypeId());
        stasOrderInfo.setOrderType(order.getType().getOrderType());

        if (orderData.getPrice() != null) {
            stasOrderInfo.setPrice(orderData.getPrice().getPriceString());
        }
        if (orderData.getPrice2() != null) {
            stasOrderInfo.setPrice2(orderData.getPrice2().getPriceString());
        }

        stasOrderInfo.setReason(orderData.getReason());
        stasOrderInfo.setReference(orderData.getReference());
        stasOrderInfo.setBigReference(orderData.getBigReference());
        StasSide side;
        if (order.getSide() == Side.BUY) {
            side = flip ? StasSide.SELL : StasSide.BUY;
        } else if (order.getSide() == Side.SELL) {
            side = flip ? StasSide.BUY : StasSide.SELL;
        } else if (order.getSide() == Side.TWO_SIDED) {
            side = StasSide.TWO_SIDED;
        } else {
            side = StasSide.CROSS;
        }
        stasOrderInfo.setSide(side);
        stasOrderInfo.setLots(orderData.getLots());
        if (orderData.getTraderAccount() != null) {
            stasOrderInfo.setTraderAccount(
                    orderData.getTraderAccount().getName());
        }
        stasOrderInfo.setUser(orderData.getUser());
        stasOrderInfo.setFillCount(order.getFillModel().getSize());
        stasOrderInfo.setSequenceNumber(orderData.getSequence());
        stasOrderInfo.setTimeExchangeAck(orderData.getTimeExchangeAck());
        stasOrderInfo.setTimeExchangeReceived(orderData.getTimeExchangeReceived());
        stasOrderInfo.setTimeHostReceived(orderData.getTimeHostReceived());
        IcebergAttributes attributes = orderData.getIcebergAttributes();
        // A fixed clip size is sent as both maximum and minimum; otherwise the random range bounds
        // are sent.
        if (attributes != null) {
            if (attributes.getIsFixedClipSize()) {
                stasOrderInfo.setMaxClipSize(attributes.getFixedClipSize());
                stasOrderInfo.setMinClipSize(attributes.getFixedClipSize());
            } else {
                stasOrderInfo.setMaxClipSize(attributes.getMaximumRandomClipSize());
                stasOrderInfo.setMinClipSize(attributes.getMinimumRandomClipSize());
            }

        }

        // Child orders report the PATS id of their parent's strategy so clients can group them.
        if (order.getParentOrder() != null) {
            stasOrderInfo.setParentOrderId(order.getParentOrder().getStrategy().getPATSId());
        }
        return stasOrderInfo;
    }

    // maps API order states onto STAS order states
    private static int mapOrderState(int newState) {
        // States 1 to 7 and 17 to 19 pass through unchanged, 8 to 14 move up by two (for example 9
        // becomes 11), and any other value, including 15 and 16, becomes 20.
        switch (newState) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 10;
            case 9:
                return 11;
            case 10:
                return 12;
            case 11:
                return 13;
            case 12:
                return 14;
            case 13:
                return 15;
            case 14:
                return 16;
            case 17:
                return 17;
            case 18:
                return 18;
            case 19:
                return 19;
            default:
                return 20;
        }
    }

    /**
     * Linear scan of the Session's order list; returns null when no order's strategy has this PATS
     * id, including when id is null.
     */
    private Order findOrderByPatsId(String id) {
        ListModel allOrders = session.getOrderManager().getOrders();
        for (int i = 0; i < allOrders.getSize(); i++) {
            Order order = (Order) allOrders.getElementAt(i);
            if (order.getStrategy().getPATSId().equals(id)) {
                return order;
            }
        }
        return null;
    }

    private FillRouter fillRouter;

    /**
     * Broadcasts each fill added to the "Stas" fill list; removals and changes are ignored, so an
     * edited fill is not resent.
     */
    private class FillRouter implements ListDataListener {

        @Override
        public void intervalAdded(ListDataEvent e) {
            ListModel list = (ListModel) e.getSource();
            // The event's index range is inclusive at both ends, hence the <= bound.
            for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
                Fill fill = (Fill) list.getElementAt(i);
                // Fills booked under the "INTERNAL_USE_ONLY" user are kept from clients, matching
                // the order-info filter.
                if ("INTERNAL_USE_ONLY".equals(fill.getUserName())) {
                    continue;
                }
                // Fills go out with a null send filter rather than the flipped/unflipped split
                // applied to order info.
                ClientConnection.broadcast(buildFill(fill), null);
            }
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
        }

    }

    /**
     * Maps an API fill onto a StasFill with a fresh sequence number from the server, so each fill
     * consumes one number in the same series as order updates.
     */
    protected StasFill buildFill(Fill api) {
        StasFill fill = new StasFill();
        if (api.getTraderAccount() != null) {
            fill.setTraderAccount(api.getTraderAccount().getName());
        }
        Tradable instrument = api.getTradable();
        fill.setExchangeName(instrument.getExchange().getName());
        fill.setCommodityName(instrument.getCommodity().getName());
        fill.setContractDate(instrument.getContractDate());
        fill.setFillId(api.getId());
        fill.setFillType(mapFillReason(api.getFillType()));
        if (api.getOrder() != null) {
            fill.setOrderId(api.getOrder().getStrategy().getPATSId());
        }
        fill.setLots(api.getLots());
        if (api.getTraderAccount() != null) {
            fill.setTraderAccount(api.getTraderAccount().getName());
        }
        if (api.getPrice() != null) {
            fill.setPrice(api.getPrice().getPriceString());
        }
        // Both dates are the time the message is built, not a time read from the fill.
        fill.setFillDate(new Date());
        fill.setReceivedDate(new Date());
        fill.setSequenceNumber(sessionServer.getNextSequenceNumber());
        // Any side other than BUY is reported as SELL.
        fill.setSide(api.getBuySell() == Side.BUY ? StasSide.BUY
                : StasSide.SELL);
        return fill;
    }

    /**
     * NORMAL maps to 1, EXTERNAL to 2, RETAINED to 5, and every other fill type falls back to the
     * same value as NORMAL.
     */
    private static int mapFillReason(FillType reason) {
        if (reason == FillType.NORMAL) {
            return 1;
        } else if (reason == FillType.EXTERNAL) {
            return 2;
        } else if (reason == FillType.RETAINED) {
            return 5;
        } else {
            return 1;
        }
    }

    /**
     * True only for order type ids 207, 208 and 10009; such orders are skipped by
     * SessionOrderListener and so are never broadcast as order info.
     */
    protected boolean isAutoManaged(Order order) {
        int type = order.getType().getOrderTypeId();
        if (type != 207 &&
                type != 10009 &&
                type != 208) {
            return false;
        }
        return true;
    }

    private SessionOrderListener sessionOrderListener;

    /**
     * Starts tracking each non-auto-managed order added to the Session order list: attaches the
     * order-info listener and sends an initial snapshot.
     */
    private class SessionOrderListener implements ListDataListener {

        SessionOrderListener() {

        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            ListModel list = (ListModel) e.getSource();
            for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
                Order order = (Order) list.getElementAt(i);
                if (isAutoManaged(order)) {
                    continue;
                }
                String id = order.getStrategy().getPATSId();
                // The id check means an order that is re-added under an id already tracked gets
                // neither a second listener nor another initial snapshot.
                if (!orderInfoListener.isListening(id)) {
                    order.addPropertyChangeListener("orderInfo", orderInfoListener);
                    // The id is recorded straight after attaching so a later event for the same id
                    // cannot attach a duplicate listener.
                    orderInfoListener.setListening(id, true);
                    // The initial broadcast covers the state the order had before any property
                    // change fires.
                    sendOrderInfo(order);
                }
            }
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
        }

    }

}
