/*
 * Models one shadow leg of a prism strategy: it holds an immutable ShadowOrder snapshot, turns
 * triggered volume into child orders sent through the session's OrderManager, and folds the
 * children's fills and states back into that snapshot. Every change to the snapshot follows the
 * same pattern: copy or amend the current data, modify the copy, then publish it with updateOrder.
 * The parent PrismVirtualOrder and its prism decide when triggerVolume, updatePrice,
 * cancelSubOrders and refreshStatus are called. Child orders report back through propertyChange,
 * through their price models, which this leg registers on as a list listener, and through
 * onOrderSent, which marks them as sent to market.
 */
package com.peltalor.api.prism;

import com.peltalor.api.AlgoValue;
import com.peltalor.api.ChildOrderRequest;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Fill;
import com.peltalor.api.LegOrder;
import com.peltalor.api.OrderEventHandler;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderRequest2;
import com.peltalor.api.OrderState;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.Session;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.CancelReason;
import com.peltalor.api.prism.log.OrderLog;
import com.peltalor.util.ListModelImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

class ShadowLeg
        extends AbstractLeg<Tradable>
        implements OrderEventHandler, LegOrder, PropertyChangeListener, ListDataListener {
    /**
     * Collects the price model of each child order, added in onSubOrderAdded, so getFills and
     * getFillModel expose all children's fills through one list.
     */
    private ListModelImpl fillModel = new ListModelImpl();
    private static Logger logger = Logger.getLogger(ShadowLeg.class);
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.api.prism.prism");
    private PrismVirtualOrder parentStrategy;
    private PrismAlgorithm triggerChecker;
    private OrderManager orderManager;
    /**
     * Child orders reported by onOrderSent, keyed by PATS id; a child found here when it is
     * cancelled gets replaced for its remaining lots, and its entry is removed.
     */
    private final HashMap<String, Order> pendingOrders = new HashMap<>();
    /**
     * Cumulative lots already turned into child orders; triggerVolume takes a cumulative target
     * and places only the amount beyond this value.
     */
    private int placedVolume = 0;
    private PrismLegStatus legStatus;
    private PrismStrategyLeg strategyLeg;
    /**
     * Previous shadow price captured by updatePrice when the market moves the better way;
     * getEffectivePrice prefers it until resetPrice clears it.
     */
    private Price triggerPrice;
    /**
     * When false, shouldRecalc reports true for any non-null price without consulting the trigger
     * checker.
     */
    private boolean recalcEnabled = true;
    private OrderRequest2 strategyOrder;
    private String displayName;

    ShadowLeg(OrderRequest2 strategyOrder, PrismVirtualOrder parentStrategy, PrismStrategyLeg leg, Session session,
              PrismAlgorithm legCheck, PrismLegStatus prismLegStatus, PrismContext prismContext) {
        super(strategyOrder,prismContext);
        this.parentStrategy = parentStrategy;
        this.triggerChecker = legCheck;
        this.strategyLeg = leg;
        this.strategyOrder = strategyOrder;
        this.legStatus = prismLegStatus;


        // The shadow order copies limits, prices and algo options from the strategy order; when
        // the strategy order has no user, the session's default user is used.
        ShadowOrder shadowOrder = new ShadowOrder(
                strategyOrder,
                "Shadow (" + parentStrategy.getStrategy().getPATSId() + ")",
                strategyOrder.getMinLots(),
                strategyOrder.getMaxLots(),
                strategyOrder.getLimitPrice(),
                strategyOrder.getAlgoOptions(),
                strategyOrder.getDisplayPrice(),
                strategyOrder.getStopPrice(),
                strategyOrder.getUser() == null ? session.getDefaultUser() : strategyOrder.getUser()
        );
        shadowOrder.setState(15);
        updateOrder(shadowOrder);

        // orderManager is only assigned here, after the initial snapshot is published, and every
        // later submit or amend goes through it.
        this.orderManager = session.getOrderManager();

        if (logger.isDebugEnabled()) {
            logger.debug("A shadow order has been created by " + parentStrategy.getStrategy().getPATSId() + " on " + this.tradable.getFullDisplayName());
        }

    }

    /**
     * Only children whose data is not completed are sent to the prism for cancellation, and the
     * shadow goes to cancel-pending so that later child state events are resolved by
     * updateStateFromChildren. With no open children it becomes cancelled at once.
     */
    void cancelSubOrders(String name) throws OrderException {
        ArrayList<Order> l = new ArrayList<Order>();
        for (Order order : getSubObjects()) {
            if (!order.getStrategy().isCompleted()) {
                l.add(order);
            }
        }
        if (l.size() > 0) {
            parentStrategy.getPrism().cancelOrders(l, "Shadow order cancelled because " + name);
            setOrderState(OrderData.CANCEL_PENDING_STATE);
        } else
            setOrderState(OrderData.CANCELLED_STATE);
    }

    /**
     * The amendment's lot count is scaled by the leg's volume ratio, so 3 lots with a ratio of 2
     * become 6 shadow lots. When the leg has its own trader account, applyAmendment gets true and
     * that account is set on the amended snapshot.
     */
    void submitOrder(OrderAmendment amendment2) throws OrderException {
        ShadowOrder shadowOrder = ((ShadowOrder) getOrderData()).amend(amendment2);
        if (amendment2.getLots() != OrderAmendment.LOTS_UNCHANGED)
            shadowOrder.setLots(amendment2.getLots() * strategyLeg.getVolumeRatio());
        shadowOrder.setState(15);

        if (amendment2.getPrice() != null) {
            shadowOrder.setPrice(getShadowPrice());
        }
        if (amendment2.getReference() != null)
            shadowOrder.setReference(amendment2.getReference());
        if (amendment2.getBigReference() != null)
            shadowOrder.setBigReference(amendment2.getBigReference());
        if (amendment2.getOpenClose() != OrderAmendment.OPEN_CLOSE_UNCHANGED){

        }

        if(strategyLeg.getTraderAccount() != null) {
            applyAmendment(amendment2, true, orderManager);
            shadowOrder.setTraderAccount(strategyLeg.getTraderAccount());
        }
        else
            applyAmendment(amendment2, false, orderManager);

        updateOrder(shadowOrder);
    }

    /**
     * Settles the shadow's final state from its children: any child still working lots or queued
     * keeps it stopping; otherwise it becomes balance-cancelled if anything filled, or cancelled
     * if nothing did.
     */
    void refreshStatus() {
        boolean pending = false;

        for (Order order : subOrders) {
            if (order.getStrategy().getWorkingLots() > 0 || order.getStrategy().getOrderState() == OrderData.QUEUED_STATE) {
                pending = true;
            }
        }

        if (pending)
            setOrderState(ChildState.STOPPING_STATE);
        else if(getOrderData().getFilledLots() > 0)
            setOrderState(OrderData.BALANCE_CANCELLED_STATE);
        else
            setOrderState(OrderData.CANCELLED_STATE);
    }

    /**
     * The order owning this leg is the parent virtual order, not the shadow snapshot; logEvent
     * relies on this to log under the parent's PATS id.
     */
    @Override
    public Order getOrder() {
        return parentStrategy;
    }

    void logEvent(String eventGroup, String text) {
        Order o = getOrder().getOrder();
        OrderLog.log(o.getStrategy().getPATSId(), eventGroup, text);
    }


    /**
     * lots is a cumulative target, capped at the shadow's total lots. Targets not above
     * placedVolume, a failed trigger, or a zero target place nothing. Example: placedVolume 2,
     * target 5, lead leg 1 lot, ratio 2, countLots(null, true) 1 gives diff 3 and countLots 1 + 3
     * - 2 = 2. On a principal leg that is a principal order of 2 and a normal order of 1, then
     * placedVolume becomes 5.
     */
    void triggerVolume(int lots, Price algoValue) throws OrderException {
        if (algoValue == null)
            algoValue = getEffectivePrice();
        if (lots <= this.placedVolume) {
            logger.error("Tried to place shadow order of volume " + (lots - this.placedVolume) + " request ignored ");

            return;
        }
        if (((ShadowOrder) getOrderData()).isTriggerFailed()) {
            logEvent("Place Order", "TRIGGERING_OF_SHADOW_ORDER_FAILED");

            return;
        }
        if (lots > getOrderData().getLots()) {
            lots = getOrderData().getLots();
        }
        if (lots == 0 ) {
            logEvent("Place Order", "Shadow order is not placed, due to shadow volume would be zero");
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("The next order has been triggered on the shadow leg for order " + getOrderData().getPATSId());
        }
        int diff = lots - this.placedVolume;
        int leadOrderLots = this.parentStrategy.getPrism().getLeadLeg().getLots();
        // volume beyond what the lead leg covers goes out as a principal order
        int countLots = this.legStatus.countLots(null, true) + diff - leadOrderLots * this.strategyLeg.getVolumeRatio();
        if (countLots > 0 && this.strategyLeg.isPrincipal()) {
            placeChildOrder(countLots, algoValue, true);
            diff -= countLots;
        }
        if(diff > 0)
            placeChildOrder(diff, algoValue, false);
        this.placedVolume = lots;
        // After placing, the trigger checker is told the leg status fill price, if there is one.
        PrismFill fill = this.legStatus.getFill();
        if (fill != null)
            this.triggerChecker.onFill(fill.getFillPrice());
    }

    /**
     * The leg's offset ticks are converted for the tradable and applied toward the market side:
     * added to the price for a buy and subtracted for a sell. Zero leaves the price untouched.
     */
    private void placeChildOrder(int lote, Price price,boolean forPrincipal) throws OrderException {
        int actualOffset = ((ShadowOrder) getOrderData()).ticksFor(this.tradable, this.strategyLeg.getOffsetTicks());
        if (this.strategyOrder.getSide() == Side.BUY && actualOffset != 0) {
            price = price.offset(actualOffset);
        } else if (actualOffset != 0) {
            price = price.offset(-actualOffset);
        }


        TraderAccount ta = this.parentStrategy.resolveTraderAccount(strategyLeg);

        ChildOrderRequest newOrder = new ChildOrderRequest(this, this.strategyOrder.getSide(), this.strategyOrder.getTradable(), ta, this.strategyOrder.getOrderType(), price, null,
                lote, 0, null, getOrderData().getReference());

        newOrder.setPrincipal(forPrincipal);

        // Each child starts as a local inactive order, so newOrder.isInactive() decides whether
        // the log text gets the " inactive" suffix.
        newOrder.setState(OrderState.LOCAL_INACTIVE);
        newOrder.setStateCode(OrderData.LOCAL_INACTIVE_STATE);
        newOrder.setFlag(false);
        newOrder.setUser(this.strategyOrder.getUser());
        // Algo values get the current child count as the sub-order id, so ids follow placement
        // order: 0, 1, 2.
        addAlgoValues(newOrder, this.subOrders.size());
        Order o = this.orderManager.submit(newOrder);
        // The child is registered and listened to before its completion is checked, so a child
        // that completes within submit still counts its fills.
        onSubOrderAdded(0, o);
        o.addPropertyChangeListener(this);
        o.getPricesModel().addListDataListener(this);
        this.parentStrategy.getPrism().getEventLog().recordOrder(newOrder, o.getStrategy().getPATSId());
        // A child already completed right after submit has its fills summed into a new snapshot at
        // once, and its listener is dropped because no further state events are needed.
        if (o.getStrategy().isCompleted()) {
            ShadowOrder shadowOrder = ((ShadowOrder) getOrderData()).copy();
            syncFilledLots(shadowOrder);
            updateOrder(shadowOrder);
            o.removePropertyChangeListener(this);
        }
        StringBuffer txt = new StringBuffer(150);
        // When the bundle key is missing, the key name itself is logged in place of the formatted
        // text.
        try {
            txt.append(MessageFormat.format(bundle.getString("TRIGGER_SHADOW_ORDER"), newOrder.getSide().toString(), Integer.valueOf(newOrder.getLots()), newOrder.getPrice().toDisplayString(), Integer.valueOf(actualOffset), newOrder.getTradable().getFullDisplayName()));
            if (newOrder.isInactive())
                txt.append(" inactive");
        } catch (MissingResourceException mre) {
            txt.append("TRIGGER_SHADOW_ORDER");
        }
        logEvent("Place Order", txt.toString());
    }

    /**
     * Fills are recomputed as the sum over all children rather than accumulated per event, so
     * repeated or out-of-order events cannot double count. Example: children filled 2 and 3 on a
     * 5-lot shadow give 5, which also sets the filled state.
     */
    private void syncFilledLots(ShadowOrder order) {
        int filledLots = 0;
        for (Order o : this.subOrders)
            filledLots += o.getStrategy().getFilledLots();
        if (order.getFilledLots() != filledLots) {
            order.setFilledLots(filledLots);
            if (order.getLots() == filledLots)
                order.setState(OrderData.FILLED_STATE);
        }
    }

    /**
     * Changes nothing while any child is still open. Once all are completed, the state is filled
     * when every lot filled, balance-cancelled after a partial fill, and cancelled when nothing
     * filled.
     */
    private void updateStateFromChildren(ShadowOrder order) {
        boolean closed = true;
        for (Order o : this.subOrders) {
            if (!o.getStrategy().isCompleted())
                closed = false;
        }
        if (closed)
            if (order.getFilledLots() == order.getLots()) {
                order.setState(OrderData.FILLED_STATE);
            } else if (order.getFilledLots() > 0) {
                order.setState(OrderData.BALANCE_CANCELLED_STATE);
            } else {
                order.setState(OrderData.CANCELLED_STATE);
            }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof Order) {
            Order o = (Order) evt.getSource();
            OrderData orderData = o.getStrategy();
            // A copy is taken up front and published at the end, so each branch below only
            // modifies the copy.
            ShadowOrder prismOrder = ((ShadowOrder) getOrderData()).copy();
            // Events for orders the prism reports as its own are ignored, and no snapshot is
            // published for them.
            if (this.parentStrategy.getPrism().isOwnOrder(orderData))
                return;
            if (evt.getPropertyName().equals("filledLots")) {
                syncFilledLots(prismOrder);
            } else if (evt.getPropertyName().equals("state") && getOrderData().getOrderState() == OrderData.CANCEL_PENDING_STATE) {
                updateStateFromChildren(prismOrder);
            } else if (evt.getPropertyName().equals("state") && (o.getStrategy()).isCancelled()) {
                // a cancelled order that was sent to market is replaced by a new one for the remaining lots
                if (this.pendingOrders.containsKey(o.getStrategy().getPATSId())) {
                    this.pendingOrders.remove(o.getStrategy().getPATSId());
                    // The replacement covers only the unfilled remainder, for example 10 lots with
                    // 4 filled gives 6. It uses the tradable's strategy order type 1 and no price,
                    // and the flag is set to true, unlike the children placed by placeChildOrder.
                    if (o.getStrategy().getLots() - o.getStrategy().getFilledLots() > 0) {
                        ChildOrderRequest newOrder = new ChildOrderRequest(this, this.strategyOrder.getSide(), this.strategyOrder.getTradable(), this.parentStrategy.resolveTraderAccount(strategyLeg), this.strategyOrder.getTradable().getStrategy().getOrderType(1), null, null, o.getStrategy().getLots() - o.getStrategy().getFilledLots(), 0, null, this.strategyOrder.getReference());
                        newOrder.setFlag(true);

                        newOrder.setStateCode(OrderData.LOCAL_INACTIVE_STATE);
                        newOrder.setUser(this.strategyOrder.getUser());
                        Order childOrder;
                        try {
                            addAlgoValues(newOrder, this.subOrders.size());
                            childOrder = this.orderManager.submit(newOrder);
                            childOrder.getPricesModel().addListDataListener(this);
                            onSubOrderAdded(0, childOrder);
                            // A replacement that is already completed is folded into the snapshot
                            // at once; otherwise the leg listens for its later events.
                            if (childOrder.getStrategy().isCompleted())
                                syncFilledLots(prismOrder);
                            else
                                childOrder.addPropertyChangeListener(this);
                            this.parentStrategy.getPrism().getEventLog().recordReplacement(o, childOrder);
                        } catch (OrderException ex) {
                            logEvent("Error     ", ex.getLocalizedMessage());
                            logger.error("error", ex);
                        }
                        ((PrismVirtualOrder) getOrder()).firePropertyChange("subObjects", -1, 1);
                    }
                } else {
                    updateStateFromChildren(prismOrder);
                }
            }
            updateOrder(prismOrder);
        }
    }

    /**
     * The trigger price is taken from the snapshot before the new price is written, so it keeps
     * the previous shadow price. Example: a buy shadow at 100 updated to 101 stores 100. It always
     * returns true.
     */
    boolean updatePrice(Price price) {
        ShadowOrder newOrder = ((ShadowOrder) getOrderData()).copy();
        newOrder.setPrice(price);

        if (isMarketBetter(price)) {
            this.triggerPrice = getOrderData().getPrice();
        }
        updateOrder(newOrder);

        return true;
    }

    public PrismStrategyLeg getStrategyLeg() {
        return this.strategyLeg;
    }

    @Override
    public ListModel getFills() {
        return getFillModel();
    }

    @Override
    public ListModel getFillModel() {
        return this.fillModel;
    }

    @Override
    public ExpiryStatus getExpiryStatus() {
        return ExpiryStatus.VALID;
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public boolean isTriggerFailed() {
        return false;
    }

    /**
     * Publishes a new snapshot only when the state actually changes, so repeated calls with the
     * same state leave the data as it is.
     */
    private void setOrderState(int state) {
        ShadowOrder order = (ShadowOrder) getOrderData();
        if (order.getOrderState() != state) {
            ShadowOrder newOrder = order.copy();
            newOrder.setState(state);
            updateOrder(newOrder);
        }
    }

    @Override
    public String getDisplayName() {
        // The name is built once from the leg number, for example "Shadow2", and then cached.
        if (this.displayName == null) {
            this.displayName = "Shadow" + getStrategyLeg().getLegNumber();
        }

        return this.displayName;
    }

    /**
     * Logs one fill line per added row; the event source must be a DefaultListModel holding Fill
     * objects, or the cast fails.
     */
    @Override
    public void intervalAdded(ListDataEvent event) {
        for (int i = event.getIndex0(); i <= event.getIndex1(); i++) {
            StringBuffer infoBuf = new StringBuffer(150);
            try {
                Fill fill = (Fill) ((DefaultListModel) event.getSource()).getElementAt(i);
                infoBuf.append(MessageFormat.format(bundle.getString("FILL_INFO"), new Object[]{fill.getOrder().getSide().toString(), fill.getOrder().getStrategy().getPATSId(), Integer.valueOf(fill.getLots()), fill.getPrice()}));
            } catch (MissingResourceException mre) {
                infoBuf.append("FILL_INFO");
            }
            logEvent("Fill Info ", infoBuf.toString());
        }
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
    }

    /**
     * Registers the child in four places: the leg status, this leg's subOrders, the prism's order
     * set and the fill model. The idx argument is not read.
     */
    public void onSubOrderAdded(int idx, Order subOrder) {
        this.legStatus.addOrder(subOrder);
        this.subOrders.add(subOrder);
        this.parentStrategy.getPrism().addOrder(subOrder);
        this.fillModel.add(subOrder.getPriceModel());
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
    }

    @Override
    public void amendOrder(Order order, OrderAmendment amendment) throws OrderException {
        logEvent("Amend Order", "Shadow order amended by user");
        amendment.setUser(this.strategyOrder.getUser());
        this.orderManager.amend(order, amendment, true);
    }

    @Override
    public void cancelOrder(Order order, CancelReason reason) throws OrderException {
        this.parentStrategy.getPrism().cancel("shadow order cancelled by used");
    }

    @Override
    public void onOrderSent(Order o) throws OrderException {
        // Sent orders are recorded under the map's lock, and a later cancellation event for one of
        // them triggers a replacement in propertyChange.
        synchronized (this.pendingOrders) {
            this.pendingOrders.put(o.getStrategy().getPATSId(), o);
            this.parentStrategy.getPrism().logOrder(o, "sent to market");
        }
    }

    public Price getEffectivePrice() {
        if (this.triggerPrice != null) {
            return this.triggerPrice;
        }
        return getOrderData().getPrice();
    }

    /**
     * Better means the new price is above the shadow price for a buy or below it for a sell. A
     * null new price or null shadow price counts as not better.
     */
    private boolean isMarketBetter(Price newPrice) {
        OrderData order = getOrderData();
        if (order != null && newPrice != null) {
            Price shadowPrice = order.getPrice();
            if (shadowPrice == null)
                return false;
            int diff = shadowPrice.compareTo(newPrice);
            return ((diff < 0 && getSide() == Side.BUY) || (diff > 0 && getSide() == Side.SELL));
        }
        return false;
    }

    /**
     * Returns false on a null price, true when recalculation is disabled, and otherwise lets the
     * trigger checker decide using the hot-zone or cold-zone tick count.
     */
    public boolean shouldRecalc(Price price, HotzoneSource hotzoneChecker) {
        int ticks = getRecalcTicks(hotzoneChecker);
        Price shadowPrice = getOrderData().getPrice();
        if (price == null)
            return false;
        if (!this.recalcEnabled)
            return true;
        return this.triggerChecker.checkTrigger(price, shadowPrice, ticks);
    }

    private int getRecalcTicks(HotzoneSource hotzoneChecker) {
        if (hotzoneChecker.isHot())
            return this.strategyLeg.getHotZoneRecalc();
        return this.strategyLeg.getColdZoneRecalc();
    }

    public Price getShadowPrice() {
        return getOrderData().getPrice();
    }

    public void setRecalcEnabled(boolean recalcEnabled) {
        this.recalcEnabled = recalcEnabled;
    }


    public boolean hasOpenSubOrders() {
        for (Order order : this.subOrders) {

            if (!order.getStrategy().isCompleted()) {
                return true;
            }
        }
        return false;
    }


    public void resetPrice() {
        this.triggerPrice = null;
    }

    /**
     * The strategy and shadow-leg indices fall back to their list's size when this leg or its
     * parent is not yet listed, which is the index it would take if appended next.
     */
    private void addAlgoValues(OrderSpecification order, int subOrderId) {
        int idOfStrategy = this.parentStrategy.getPrism().getStrategies().indexOf(this.parentStrategy);
        if(idOfStrategy<0)
            idOfStrategy=this.parentStrategy.getPrism().getStrategies().size();
        order.addAlgoValue(new AlgoValue<Integer>(AlgoTags.VIRTUAL_STRATEGY_ID_TAG, idOfStrategy));
        // Every child from this method is tagged "N" for principal, including children placed with
        // forPrincipal set to true.
        order.addAlgoValue(new AlgoValue<>(AlgoTags.IS_PRINCIPAL_TAG, "N"));
        int idOfShadowLeg = this.parentStrategy.getLegOrders().indexOf(this);
        if (idOfShadowLeg < 0)
            idOfShadowLeg = this.parentStrategy.getLegOrders().size();
        order.addAlgoValue(new AlgoValue<Integer>(AlgoTags.SHADOW_LEG_ID_TAG, idOfShadowLeg));
        order.addAlgoValue(new AlgoValue<Integer>(AlgoTags.SUB_ORDER_ID_TAG, subOrderId));
        order.addAlgoValue(new AlgoValue<Integer>(AlgoTags.PRISM_LEG_NO_TAG, this.strategyLeg.getLegNumber()));
    }

}
