/*
 * Runs MarketManager on one JTradable priced in a decimal format with a tick of 0.25. The tests
 * check price-time matching, order states and fills, and the book the tradable publishes. The
 * limit helper adds each order to the market at once, so every call may match against what already
 * rests. Every order reports changes into the shared updates list. In these assertions getPrice(0)
 * is the best bid, getPrice(1) the best ask and getPrice(51) the next ask level. setLots adds or
 * removes the market's own volume at one price.
 */
package com.peltalor.api.demo.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.OrderData;
import com.peltalor.api.OrderField;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.prices.BasePriceFormat;
import com.peltalor.api.common.prices.DecimalPriceFormat;
import com.peltalor.api.demo.Order;
import com.peltalor.api.japi.JTradable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MatchingEngineTest {

    /**
     * An anonymous subclass that carries only the volume field, because a market order has no
     * price.
     */
    private static final OrderType MARKET = new OrderType("Market", "MKT", 1, new OrderField[] { OrderField.VOLUME }, 0) {
    };

    /**
     * Scale 100 (two decimals) with a tick of 0.25.
     */
    private final BasePriceFormat format = DecimalPriceFormat.create(100, 0.25);
    /**
     * Collects each order that reports an update through its updates::add listener.
     */
    private final List<Order> updates = new ArrayList<Order>();
    private JTradable tradable;
    private MarketManager market;

    /**
     * A fresh tradable and market for each test, so books and volume start empty.
     */
    @Before
    public void setUp() {
        tradable = new JTradable("T1", "FUT", null, "DEC26", Tradable.Type.FUTURE, format, 12.5);
        market = new MarketManager();
    }

    private Price price(double v) {
        return format.toPrice(v);
    }

    private Order limit(Side side, double price, int lots) {
        // The order type is null here and the order matches at its limit price.
        Order o = new Order(tradable, side, null, price(price), lots, "TRADER", null, updates::add);
        market.addOrder(o);
        return o;
    }

    @Test
    public void limitBuyWalksSellLevelsInFifoOrderUpToItsLimit() {
        Order a = limit(Side.SELL, 100, 4);
        Order b = limit(Side.SELL, 100, 3);
        Order c = limit(Side.SELL, 100.25, 5);
        Order far = limit(Side.SELL, 100.5, 1);

        // Buying 10 at 100.25 takes a's 4 and b's 3 at 100, then 3 of c's 5 at 100.25, which
        // leaves c with 2 lots. far at 100.5 is above the limit and is not touched.
        Order buy = limit(Side.BUY, 100.25, 10);

        assertEquals(OrderData.FILLED_STATE, a.getOrderData().getOrderState());
        assertEquals(OrderData.FILLED_STATE, b.getOrderData().getOrderState());
        assertEquals(OrderData.PART_FILLED_STATE, c.getOrderData().getOrderState());
        assertEquals(2, c.getOpenLots());
        assertEquals(OrderData.WORKING_STATE, far.getOrderData().getOrderState());
        assertEquals(OrderData.FILLED_STATE, buy.getOrderData().getOrderState());
        // fills at the resting prices, oldest order first
        assertEquals(3, buy.getNewFills().size());
        assertEquals(4, buy.getNewFills().get(0).getLots());
        assertEquals(price(100), buy.getNewFills().get(0).getPrice());
        assertEquals(price(100.25), buy.getNewFills().get(2).getPrice());
        // resting orders tell their owners
        assertTrue(updates.contains(a) && updates.contains(b) && updates.contains(c));
        // published: best ask, depth, last trade and volume
        assertEquals(price(100.25), tradable.getPrice(1));
        // The best ask is c's remaining 2 lots.
        assertEquals(2, tradable.getPrice(1).getVolume());
        assertEquals(price(100.5), tradable.getPrice(51));
        assertEquals(100.25, tradable.getLastPrice(), 1e-9);
        // Total volume is 4 + 3 + 3 = 10.
        assertEquals(10, tradable.getTotalVolume());
        // The buy filled completely, so no bid rests.
        assertNull(tradable.getPrice(0));
    }

    @Test
    public void partFillLeavesTheRestOfTheOldestOrderFirstInQueue() {
        Order a = limit(Side.BUY, 99.75, 5);
        Order b = limit(Side.BUY, 99.75, 2);
        // Selling 3 at 99.5 meets the bids at 99.75. a fills 3 of its 5 first, leaving 2, and b
        // keeps its 2, so the level holds 4 lots.
        Order sell = limit(Side.SELL, 99.5, 3);

        assertEquals(OrderData.FILLED_STATE, sell.getOrderData().getOrderState());
        assertEquals(2, a.getOpenLots());
        assertEquals(2, b.getOpenLots());
        assertEquals(price(99.75), tradable.getPrice(0));
        assertEquals(4, tradable.getPrice(0).getVolume());
        // The first bid entry is a's remainder, still ahead of b.
        assertEquals(2, tradable.getBids().get(0).getVolume());
        // a sell above the bid rests
        limit(Side.SELL, 100, 1);
        assertEquals(price(100), tradable.getPrice(1));
    }

    @Test
    public void marketOrderTakesAllLevelsAndRejectsWhatIsLeft() {
        limit(Side.SELL, 100, 4);
        limit(Side.SELL, 101, 3);
        Order buy = new Order(tradable, Side.BUY, MARKET, null, 10, "TRADER", null, updates::add);
        // 10 lots meet 4 at 100 and 3 at 101. Those 7 fill and the rest is rejected instead of
        // resting, so no ask remains.
        market.addOrder(buy);

        assertEquals(7, buy.getOrderData().getFilledLots());
        assertEquals(OrderData.REJECTED_STATE, buy.getOrderData().getOrderState());
        assertNull(tradable.getPrice(1));
        assertEquals(7, tradable.getTotalVolume());
    }

    @Test
    public void marketVolumeIsSetAndAdjustedPerLevel() {
        // Adds 5 lots. -2 then leaves 3, and -3 takes the rest, so the level disappears.
        market.setLots(tradable, price(100), 5, Side.SELL);
        assertEquals(5, tradable.getPrice(1).getVolume());
        market.setLots(tradable, price(100), -2, Side.SELL);
        assertEquals(3, tradable.getPrice(1).getVolume());
        // taking more than is left cancels the market's order
        market.setLots(tradable, price(100), -3, Side.SELL);
        assertNull(tradable.getPrice(1));
    }

    @Test
    public void newMarketVolumeJoinsALevelWhoseMarketOrderWasFilled() {
        market.setLots(tradable, price(100), 5, Side.SELL);
        limit(Side.SELL, 100, 3);
        // The market's 5 lots came first, so this buy takes all of them and leaves the limit's 3.
        limit(Side.BUY, 100, 5);
        assertEquals(3, tradable.getPrice(1).getVolume());
        // The 4 new lots join the level although the market's earlier order was filled, giving 3 +
        // 4 = 7.
        market.setLots(tradable, price(100), 4, Side.SELL);
        assertEquals(7, tradable.getPrice(1).getVolume());
    }

    @Test
    public void amendAndCancelOfARestingOrder() throws Exception {
        Order a = limit(Side.BUY, 99, 5);
        Order b = limit(Side.BUY, 99, 5);
        // more lots: to the back of the queue
        a.applyUpdate(new com.peltalor.api.demo.OrderUpdate(a.getOrderData(), new com.peltalor.api.OrderAmendment(6)));
        // Raising a to 6 lots moves it behind b, and the level holds 6 + 5 = 11.
        market.modifyOrder(a);
        assertEquals(11, tradable.getPrice(0).getVolume());
        // b is now first, so the sell of 5 fills b and a keeps all 6.
        limit(Side.SELL, 99, 5);
        assertEquals(0, b.getOpenLots());
        assertEquals(6, a.getOpenLots());
        // a new price re-enters the book and matches at once
        limit(Side.SELL, 99.5, 2);
        a.applyUpdate(new com.peltalor.api.demo.OrderUpdate(a.getOrderData(), new com.peltalor.api.OrderAmendment(price(99.5))));
        // The new price 99.5 meets the resting sell of 2, which leaves a with 4 lots and no ask.
        market.modifyOrder(a);
        assertEquals(4, a.getOpenLots());
        assertNull(tradable.getPrice(1));
    }
}
