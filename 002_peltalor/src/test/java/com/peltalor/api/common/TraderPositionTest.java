/*
 * Drives fills on a demo session and checks what the trader's position reports. trade rests an
 * order from the second account, waits until it shows in the book, then sends the trader's
 * crossing order and waits until both complete. The position is read only after its lot counts
 * show the fills. JUnit makes a new instance for each test, so each test gets its own session,
 * book and accounts.
 */
package com.peltalor.api.common;

import static org.junit.Assert.assertEquals;

import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Side;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.demo.DemoSession;
import com.peltalor.api.japi.JOrderManager;
import com.peltalor.api.japi.JTradable;
import com.peltalor.api.japi.JTraderPosition;

import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The position engine's P/L over a series of fills on the demo exchange: the fills come from the
 * demo matching engine, as the session gives them to the account's position. The index future
 * ticks by 0.25 worth 12.5, so one point is worth 50.
 */
public class TraderPositionTest {

    private DemoSession session = new DemoSession();
    private JOrderManager orders = session.getOrderManager();
    private JTradable idx = (JTradable) session.getPriceSource().getTradable("XDEM/IDX/MAR27");
    private TraderAccount trader = session.getPriceSource().getTraderAccount("DEMO1");
    private TraderAccount other = session.getPriceSource().getTraderAccount("DEMO2");
    /**
     * Order type id 2 of the exchange, used for every order placed here.
     */
    private OrderType limit = idx.getExchange().getOrderType(2);

    /**
     * Polls every 10 ms and fails with an AssertionError once 5 seconds pass without the condition
     * holding.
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

    /** The other account rests the opposite order, the trader's order trades against it. */
    private void trade(Side side, int lots, String price) throws Exception {
        // The resting order takes the opposite side at the same price and lots, so the trader's
        // order fills completely against it.
        final Order resting = orders.placeOrder(new OrderSpecification(side == Side.BUY ? Side.SELL : Side.BUY, idx,
                other, limit, idx.getPriceFormat().parse(price), null, lots, false, 0, null, "rest"));
        // Index 1 is the best ask and 0 the best bid, so this waits for the resting order's side
        // of the book before the trader crosses it.
        await(() -> idx.getPrice(side == Side.BUY ? 1 : 0) != null);
        final Order mine = orders.placeOrder(new OrderSpecification(side, idx, trader, limit,
                idx.getPriceFormat().parse(price), null, lots, false, 0, null, "trade"));
        // Both orders must complete, so that no part of this trade is left to meet the next one.
        await(() -> mine.getStrategy().isCompleted() && resting.getStrategy().isCompleted());
    }

    @Test
    public void realisedAndOpenPnlOverBuysSellsAndAFlipThroughFlat() throws Exception {
        final JTraderPosition position = (JTraderPosition) trader.getPosition(idx);
        // followed as the position views follow it, so market moves reach it
        position.addChangeListener(() -> { });

        // bought 2 @ 4000.00 and 1 @ 4001.00: long 3, cost 12001, average 4000.333;
        // market (last trade) 4001: open (3 * 4001 - 12001) = 2 points = 100, nothing realised
        trade(Side.BUY, 2, "4000.00");
        trade(Side.BUY, 1, "4001.00");
        // 3 bought lots, 2 plus 1, means both fills have reached the position.
        await(() -> position.getBoughtLots() == 3);
        assertEquals(3, position.getNetLots());
        // 12001 is 2 * 4000 + 4001.
        assertEquals(12001 / 3.0, position.getAveragePrice(), 1e-9);
        assertEquals(100.0, position.getUnrealizedPnl(), 1e-9);
        assertEquals(0.0, position.getRealizedPnl(), 1e-9);

        // sold 4 @ 4002.00, through flat to short 1: closing 2 @ 4000 and 1 @ 4001 realises
        // 2 * 2 + 1 * 1 = 5 points = 250; the short lot at 4002, marked at 4002, is worth 0
        trade(Side.SELL, 4, "4002.00");
        await(() -> position.getSoldLots() == 4);
        // Net lots are 3 bought minus 4 sold, -1.
        assertEquals(-1, position.getNetLots());
        // After the flip the average is the price of the one short lot left, 4002.
        assertEquals(4002.0, position.getAveragePrice(), 1e-9);
        assertEquals(250.0, position.getRealizedPnl(), 1e-9);
        assertEquals(0.0, position.getUnrealizedPnl(), 1e-9);

        // the market falls to 4000.50: the short gains 1.5 points = 75 open, 325 in all
        idx.publishField("4000.50", 1, 5, new Date());
        assertEquals(75.0, position.getUnrealizedPnl(), 1e-9);
        assertEquals(325.0, position.getTotalPnl(), 1e-9);
        assertEquals(250.0, position.getRealizedPnl(), 1e-9);

        // bought back 1 @ 4001.00: flat, the short realises 4002 - 4001 = 1 point = 50 more
        trade(Side.BUY, 1, "4001.00");
        // Bought lots reach 4, that is 2 + 1 + 1, and net lots are 4 - 4 = 0.
        await(() -> position.getBoughtLots() == 4);
        assertEquals(0, position.getNetLots());
        // 250 + 50 = 300 realised, with nothing open.
        assertEquals(300.0, position.getRealizedPnl(), 1e-9);
        assertEquals(0.0, position.getUnrealizedPnl(), 1e-9);
        assertEquals(300.0, position.getTotalPnl(), 1e-9);
    }

    @Test
    public void flatteningALongPositionSellsItsLots() throws Exception {
        final JTraderPosition position = (JTraderPosition) trader.getPosition(idx);
        trade(Side.BUY, 2, "4000.00");
        await(() -> position.getBoughtLots() == 2);
        // the other account bids, so the market sell of the flatten can trade
        orders.placeOrder(new OrderSpecification(Side.BUY, idx, other, limit,
                idx.getPriceFormat().parse("3999.00"), null, 2, false, 0, null, "bid"));
        // Waits until the bid shows as best bid, so the flatten's sell finds it.
        await(() -> idx.getPrice(0) != null);

        // flattenPosition sells the 2 long lots; the wait on 2 sold lots shows that its order
        // filled against the bid.
        orders.flattenPosition(position, trader);
        await(() -> position.getSoldLots() == 2);
        assertEquals(0, position.getNetLots());
    }

    @Test
    public void theTagPositionCountsTheWorkingLotsOfTheAccounts() throws Exception {
        final JTraderPosition position = (JTraderPosition) trader.getPosition(idx);
        // A bid at 3998 with nothing to meet it stays working.
        final Order bid = orders.placeOrder(new OrderSpecification(Side.BUY, idx, trader, limit,
                idx.getPriceFormat().parse("3998.00"), null, 3, false, 0, null, "bid"));
        await(() -> bid.getStrategy().getOrderState() == OrderData.WORKING_STATE);
        // Buy lots here count the 3 working lots of the bid, which has no fills.
        await(() -> position.getBuyLots() == 3);
        // The tag position reports the same 3 buy lots.
        assertEquals(3, position.getTagPosition().getBuyLots());
    }
}
