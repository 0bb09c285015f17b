package com.peltalor.tools.reflector.model;

import com.peltalor.api.OrderException;
import com.peltalor.api.StopOrderNode;
import com.peltalor.api.StopGroup;
import com.peltalor.api.OrderNode;
import com.peltalor.api.OrderState;
import com.peltalor.api.OrderView;
import com.peltalor.api.Price;
import com.peltalor.api.StrategyGroup;
import com.peltalor.api.Side;
import com.peltalor.api.common.PositionView;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ListModel;

/**
 * Summary of one side, buy or sell, of a set of order views for one product. The cached counts,
 * colour and crossed flag are only current after refresh(), so callers must refresh after changing
 * orders.
 */
public class OrderSummary {

    public static final String COPYRIGHT = "Copyright (c) Example Software Co 2000-2005";

    /**
     * A HashSet, so adding the same view twice keeps one entry, and iteration order is not
     * defined.
     */
    HashSet<OrderView> orders;

    boolean buy;
    String name;
    Price product;

    Color color;

    boolean hasStops;
    boolean crossed;

    int quantity;
    int totalLots;
    int pendingLots;

    RflrModel model;

    /**
     * When true, canTrade() returns true without asking the model, but only while at least one
     * order view is held.
     */
    private boolean forced;

    // real own market lots (working market lots minus own/iceberg)
    private int buyMarketLots;
    private int sellMarketLots;

    // own or iceberg
    private int buyOwnLots;
    private int sellOwnLots;

    // filled lots
    private int buyFilledLots;
    private int sellFilledLots;

    /**
     * Summarises a set of orders, with cached data for decision making.
     * 
     * @param product The product to summarise.
     * @param name The column key.
     * @param buy The side of the order book.
     * @param orders Initial order view (can be null)
     * @param model The reflector.
     */
    public OrderSummary(Price product, String name, boolean buy, OrderView orders,
            RflrModel model) {

        this.orders = new HashSet<OrderView>();
        color = null;
        hasStops = false;
        crossed = false;
        quantity = 0;
        totalLots = 0;
        pendingLots = 0;
        this.model = model;
        this.product = product;
        // A null view is ignored, so a summary can start empty; canTrade() then stays false until
        // addOrders() supplies a view.
        if (orders != null) {
            this.orders.add(orders);
        }
        this.buy = buy;
        this.name = name;

    }

    /**
     * Reloads all the orders in the set (in case any have changed) and recomputes the summary data
     * on those orders. It is vital that this is called after order handling to keep this summary up
     * to date.
     */
    public void refresh() {
        // Every cached value is cleared before recounting, so a summary whose orders have all gone
        // reports no stops, no colour, not crossed and zero lots.
        hasStops = false;
        boolean foundBid = false;
        boolean foundOffer = false;
        boolean foundForced = false;
        Vector<Object> bids = new Vector<Object>();
        Vector<Object> offers = new Vector<Object>();
        Iterator<OrderView> it = orders.iterator();
        color = null;
        crossed = false;
        pendingLots = 0;
        totalLots = 0;
        quantity = 0;
        buyMarketLots = 0;
        sellMarketLots = 0;
        buyOwnLots = 0;
        sellOwnLots = 0;
        buyFilledLots = 0;
        sellFilledLots = 0;
        // Go through each order tree and classify its working orders.
        while (it.hasNext()) {
            OrderView orderTree = it.next();
            ListModel model = orderTree.getOrderList();
            for (int i = 0; i < model.getSize(); i++) {
                OrderNode inner = (OrderNode) model.getElementAt(i);
                OrderNode outer = inner;
                // Walk up to the root node. Stop and strategy grouping is decided by the root,
                // while side and working lots come from the listed node.
                while (outer.getParent() != null) {
                    outer = outer.getParent();
                }
                if (outer instanceof StopOrderNode && inner.getState().getWorkingLots() > 0) {
                    // We have found a stop order... go through to the side being
                    // summarised and set the colour.

                    if (buy == (inner.getSide() == Side.BUY)) {
                        if (((StopOrderNode) outer).hasStop()) {
                            hasStops = true;
                        }
                        // The first stop group is recorded. Any further distinct group id counts
                        // as forced, which makes the side crossed; a repeat of a recorded id
                        // changes nothing.
                        if (foundBid) {
                            if (!bids.contains(outer.getGroup().getId())) {
                                bids.add(outer.getGroup().getId());
                                foundForced = true;
                            }
                        } else {
                            bids.add(outer.getGroup().getId());
                            foundBid = true;
                        }
                        // Stop colour is always taken, so it overrides a strategy colour, and
                        // among several stop groups the last one seen wins.
                        color = ((StopGroup) outer.getGroup()).getColor();
                    }
                } else if (outer.getOrderType().getOrderTypeId() == 10013 && outer.getState().getWorkingLots() > 0) {
                    if (foundOffer) {
                        if (!offers.contains(outer.getGroup().getId())) {
                            offers.add(outer.getGroup().getId());
                            foundForced = true;
                        }
                    } else {
                        offers.add(outer.getGroup().getId());
                        foundOffer = true;
                    }
                    // A strategy colour is used only when no stop colour has been set yet.
                    if (color == null) {
                        color = ((StrategyGroup) outer.getGroup()).getStrategy().getColor();
                    }
                } else if (inner.getState().isCompleted() == false) {
                    foundForced = true;
                }
            }
        }
        // Crossed needs two kinds together: stop with forced, strategy with forced, or stop with
        // strategy. Forced alone, such as two plain working orders, does not cross; two distinct
        // stop groups do.
        if ((foundBid && foundForced) || (foundOffer && foundForced)
                || (foundBid && foundOffer)) {
            crossed = true;
        }

        // Lot and order counts come only from views that are PositionViews; other views affect
        // only the classification above.
        it = orders.iterator();

        while (it.hasNext()) {
            OrderView orderView = it.next();
            if (orderView != null && orderView instanceof PositionView) {
                PositionView psv = (PositionView) orderView;
                totalLots += buy ? psv.getBuyTotalLots() : psv.getSellTotalLots();
                quantity += psv.getOrderCount(buy);
                pendingLots += buy ? psv.getBuyPendingLots() : psv.getSellPendingLots();
                tallyLots(psv, buy);
            }
        }

    }

    /**
     * Tally the own and pending lots in the order list.
     * 
     * @param positionModel The order model to count from.
     * @param buy Whether the buy side is summarised.
     */
    private void tallyLots(final PositionView positionModel, boolean buy) {
        // Only orders of the account selected in the order handler are counted, matched on short
        // display name ignoring case.
        String currentAccount = model.getOrderHandler().getSelectedAccount()
                .getShortDisplayName();
        ListModel treeModel = positionModel.getOrderList();

        for (int i = 0; i < treeModel.getSize(); i++) {
            OrderNode order = (OrderNode) treeModel.getElementAt(i);
            OrderState orderData = order.getState();
            if (isSameAccount(currentAccount, orderData)
                    && !orderData.isInactive()) {

                // Own orders add their working lots to the own counts and to nothing else.
                if (positionModel.isOwnOrder(order)) {
                    if (order.getSide() == Side.BUY) {
                        buyOwnLots += orderData.getWorkingLots();
                    } else {
                        sellOwnLots += orderData.getWorkingLots();
                    }
                } else {
                    // do filled calculation - not fills for this order itself,
                    // but
                    // fills applicable to the this orders
                    if (order.getSide() == Side.BUY) {
                        // Filled lots are counted only while the order is still open.
                        if (!orderData.isCompleted()) {
                            buyFilledLots += orderData.getFilledLots();
                        }
                        // On the buy side, a real synthetic order adds its working lots to market
                        // lots only once triggered.
                        if (!order.getOrderType().isRealSynthetic()
                                || orderData.isTriggered()) {
                            buyMarketLots += orderData.getWorkingLots();
                        }

                    } else {
                        if (!orderData.isCompleted()) {
                            sellFilledLots += orderData.getFilledLots();
                        }
                        sellMarketLots += orderData.getWorkingLots();
                    }
                }

            }

        }

    }

    private boolean isSameAccount(String currentAccount, OrderState orderData) {
        return currentAccount.equalsIgnoreCase(orderData.getTraderAccount()
                .getShortDisplayName());
    }

    /**
     * Adds the orders specified from the database into this summary.
     * 
     * @param orders The order model to add.
     */
    public void addOrders(OrderView orders) {
        if (orders != null) {
            this.orders.add(orders);
        }
    }

    /**
     * Whether or not buy and sell orders coexist.
     * 
     * @return If the side is crossed.
     */
    public boolean isCrossed() {
        return crossed;
    }

    /**
     * Whether or not the trade buttons should be enabled.
     * 
     * @return If the model can be traded.
     */
    public boolean canTrade() {
        // With no order views the side can never trade, even when forced.
        if (orders.size() == 0) {
            return false;
        }
        if (forced) {
            return true;
        }
        if (buy) {
            return model.canBuy();
        } else {
            return model.canSell();
        }
    }

    /**
     * Returns true if one or more of the orders in this model has a stop.
     * 
     * @return True if this summary contains a trigger.
     */
    public boolean hasStopOrders() {
        return hasStops;
    }

    /**
     * Returns the colour to display columns belonging to this summary.
     * 
     * @return The colour which should be used for rendering.
     */
    public Color getColor2() {
        return color;
    }

    /**
     * Forcible set whether the model can trade regardless of its contents.
     * 
     * @param blank If true, the model is forced to be tradable.
     */
    public void setForced(boolean blank) {
        forced = blank;
    }

    /**
     * Retrieves the product this summary is based on.
     * 
     * @return The respective product.
     */
    public Price getProduct() {
        return product;
    }

    /**
     * Retrieves the identifier for this column.
     * 
     * @return Name of the column.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the total number of orders in the model.
     * 
     * @return Number of orders in the model.
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * Returns the total number of lots in the orders within the model.
     * 
     * @return Number of lots in the model.
     */
    public int getTotalLots() {
        return totalLots;
    }

    /**
     * Returns the number of pending lots (from stop orders) in the model.
     * 
     * @return Number of stop quantities in the model.
     */
    public int getPendingLots() {
        return pendingLots;
    }

    /**
     * Returns the number of own or iceberg lots in this model.
     * 
     * @return Number of iceberg lots in the model.
     */
    public int getOwnLots() {
        return buy ? buyOwnLots : sellOwnLots;
    }

    /**
     * Filled lots of still-open orders on this side, as of the last tally.
     */
    public int getFilledLots() {
        return buy ? buyFilledLots : sellFilledLots;
        
        
    }
    /**
     * Returns the side of the market that this model is displaying, buy or sell.
     * 
     * @return The side of the market is shown.
     */
    public Side getSide() {
        return buy ? Side.BUY : Side.SELL;
    }

    /**
     * Returns an array of all the non-completed orders on a given side for this order model.
     * 
     * @return all of the active (open) orders in this model.
     */
    public ArrayList<OrderNode> getActiveOrders() {
        ArrayList<OrderNode> activeList = new ArrayList<OrderNode>();
        // Returns null, not an empty list, when no views are held; with views but no open orders
        // on this side the list is empty.
        if (orders.size() == 0) {
            return null;
        }
        Iterator<OrderView> it = orders.iterator();
        while (it.hasNext()) {
            OrderView model = it.next();

            ListModel listModel = model.getOrderList();
            for (int i = 0; i < listModel.getSize(); i++) {
                OrderNode order = (OrderNode) listModel.getElementAt(i);
                boolean side = order.getSide() == getSide();
                if (side && !order.getState().isCompleted()) {
                    activeList.add(order);
                }

            }

        }
        return activeList;

    }

    /**
     * Recoverably changes the column key of this order model.
     * 
     * @param name New column title.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Finds whether the user has sufficient privileges to place orders to this side of the
     * market.
     * 
     * @return If the user can place orders here.
     */
    public boolean canPlaceOrder() {
        return model.canPlaceOrder(product, buy);
    }

    /**
     *Cancels any orders by the user on the specified side for the product in this model. 
     *@param component The component the cancel request comes from.
     *@throws OrderException If an order cannot be cancelled.
     */
    public void cancelAll(Component component) throws OrderException {
        // One cancel request is sent per order view, using the view's key and the currently
        // selected account. An OrderException stops the loop, so later views are not cancelled.
        Side side = Side.SELL;
        if (buy) {
            side = Side.BUY;
        }
        Iterator<OrderView> it = orders.iterator();
        while (it.hasNext()) {
            OrderView model = it.next();
            this.model
                    .getOrderHandler().cancelOrders(
                            side,
                            this.model.getTradable(), model.getKey(),
                            this.model.getOrderHandler()
                                    .getSelectedAccount(), component);

        }

    }

    /**
     * Makes and returns a model with the same base data as this.
     * 
     * @return The data summary.
     */
    public OrderSummary copy() {
        // The copy holds the same OrderView objects and model as this summary. It is refreshed so
        // its cached values are ready. The forced flag is not carried over.
        OrderSummary res = new OrderSummary(product, name, buy, null, model);
        Iterator<OrderView> it = orders.iterator();
        while (it.hasNext()) {
            OrderView orders = it.next();
            res.addOrders(orders);
        }
        res.refresh();
        return res;

    }

    /**
     * Returns in cloned form this order model.
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Uses copy(), so this never actually throws CloneNotSupportedException.
        return copy();
    }
}
