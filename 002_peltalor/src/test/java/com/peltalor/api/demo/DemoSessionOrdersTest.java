/*
 * Runs orders through a DemoSession's order manager and follows the results in the book and in
 * each order's strategy. Each step polls with await until the strategy shows the result, and only
 * then reads the book. The second test checks that an exchange refuses an order once its throttle
 * limit is reached.
 */
package com.peltalor.api.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Side;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.japi.JOrderManager;
import com.peltalor.api.japi.JTradable;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class DemoSessionOrdersTest {

    /**
     * Polls every 10 ms and fails with an AssertionError after 5 seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void placeAmendCancelAndFillThroughTheOrderManager() throws Exception {
        DemoSession session = new DemoSession();
        JOrderManager orders = session.getOrderManager();
        JTradable idx = (JTradable) session.getPriceSource().getTradable("XDEM/IDX/MAR27");
        TraderAccount account = session.getPriceSource().getTraderAccount("DEMO1");
        com.peltalor.api.OrderType limit = idx.getExchange().getOrderType(2);

        // a resting bid
        final Order bid = orders.placeOrder(new OrderSpecification(Side.BUY, idx, account, limit,
                idx.getPriceFormat().parse("3999.00"), null, 5, false, 0, null, "bid"));
        // The bid shows in the book once it is working, as the best bid with 5 lots.
        await(() -> bid.getStrategy().getOrderState() == OrderData.WORKING_STATE);
        assertEquals(3999.0, idx.getPrice(0).getValue(), 1e-9);
        assertEquals(5, idx.getPrice(0).getVolume());

        // amended up one tick and down to 4 lots
        orders.amendOrder(bid, new OrderAmendment(account, idx.getPriceFormat().parse("3999.25"), null, 4,
                OrderAmendment.OPEN_CLOSE_UNCHANGED));
        // Both conditions are needed, because the state alone also matches the order as it was
        // before the amendment.
        await(() -> bid.getStrategy().getOrderState() == OrderData.WORKING_STATE
                && bid.getStrategy().getLots() == 4);
        assertEquals(3999.25, idx.getPrice(0).getValue(), 1e-9);
        assertEquals(4, idx.getPrice(0).getVolume());

        // a sell at the bid fills 3 of it
        final Order sell = orders.placeOrder(new OrderSpecification(Side.SELL, idx, account, limit,
                idx.getPriceFormat().parse("3999.25"), null, 3, false, 0, null, "sell"));
        // The sell comes from the same account and meets the bid at 3999.25; waiting for 3 filled
        // lots on the bid makes sure both sides are updated.
        await(() -> sell.getStrategy().isCompleted() && bid.getStrategy().getFilledLots() == 3);
        assertEquals(OrderData.FILLED_STATE, sell.getStrategy().getOrderState());
        // 3 of 4 lots filled leaves the bid part filled, with 1 lot open.
        assertEquals(OrderData.PART_FILLED_STATE, bid.getStrategy().getOrderState());
        // The 3 lots arrived as a single fill.
        assertEquals(1, bid.getFillModel().getSize());
        assertEquals(3999.25, idx.getLastPrice(), 1e-9);

        // the rest is cancelled
        orders.cancelOrder(bid);
        await(() -> bid.getStrategy().isCompleted());
        // Only the open lot is cancelled, so the state is balance cancelled and the book then
        // shows no bid.
        assertEquals(OrderData.BALANCE_CANCELLED_STATE, bid.getStrategy().getOrderState());
        assertTrue(idx.getPrice(0) == null);
    }

    @Test
    public void theExchangeThrottleRefusesOrdersBeyondItsLimit() throws Exception {
        DemoSession session = new DemoSession();
        JOrderManager orders = session.getOrderManager();
        JTradable oil = (JTradable) session.getPriceSource().getTradable("XDEM/OIL/FEB27");
        TraderAccount account = session.getPriceSource().getTraderAccount("DEMO2");
        com.peltalor.api.japi.JExchange exchange = (com.peltalor.api.japi.JExchange) oil.getExchange();
        exchange.setThrottleLimit(2);
        com.peltalor.api.OrderType limit = exchange.getOrderType(2);
        // These two orders reach the limit of 2.
        for (int i = 0; i < 2; i++) {
            orders.placeOrder(new OrderSpecification(Side.BUY, oil, account, limit,
                    oil.getPriceFormat().parse("69.00"), null, 1, false, 0, null, "b" + i));
        }
        try {
            orders.placeOrder(new OrderSpecification(Side.BUY, oil, account, limit,
                    oil.getPriceFormat().parse("69.00"), null, 1, false, 0, null, "b3"));
            // AssertionError is not an OrderException, so it escapes the catch and fails the test.
            throw new AssertionError("third order in the second was placed");
        } catch (com.peltalor.api.OrderException e) {
            // placeOrder itself throws the refusal, with the throttling type.
            assertEquals(com.peltalor.api.OrderException.Type.ORDER_THROTTLING_LIMIT_REACHED, e.getType());
        }
    }
}
