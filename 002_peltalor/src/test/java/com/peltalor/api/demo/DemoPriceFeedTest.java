/*
 * Builds an exchange, commodity and tradable by hand, gives the tradable a price of 4000.00, and
 * lets DemoPriceFeed quote around it into a MarketManager. The feed's random source is seeded, so
 * its ticks repeat from run to run. An order request subscribed to the feed sees the same levels
 * the tradable shows. An order added to the market trades against the feed's volume.
 */
package com.peltalor.api.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.peltalor.api.Exchange;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderRequest;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.prices.BasePriceFormat;
import com.peltalor.api.common.prices.DecimalPriceFormat;
import com.peltalor.api.demo.matching.MarketManager;
import com.peltalor.api.japi.JCommodity;
import com.peltalor.api.japi.JExchange;
import com.peltalor.api.japi.JTradable;

import java.util.Random;

import org.junit.Test;

public class DemoPriceFeedTest {

    @Test
    public void feedQuotesTheMarketAroundTheSettlementAndTradesWithOrders() {
        BasePriceFormat format = DecimalPriceFormat.create(100, 0.25);
        JExchange exchange = new JExchange("XCME", "XCME", Exchange.ExchangeBehaviour.CME);
        JCommodity commodity = new JCommodity(1, "ES", "E-mini", exchange, format, 0.25, 12.5);
        exchange.addCommodity(commodity);
        JTradable tradable = new JTradable("ES-DEC26", "ES", commodity, "DEC26", Tradable.Type.FUTURE, format, 12.5);
        commodity.addTradable(tradable);
        // Publishes 4000.00, the price that the first tick quotes one tick either side of.
        tradable.publishField("4000.00", 0, 4, new java.util.Date());

        MarketManager markets = new MarketManager();
        // Seed 7 fixes the random moves, so the asserts on later ticks hold on every run.
        DemoPriceFeed feed = new DemoPriceFeed(markets, new Random(7), 1000);
        feed.addExchange(exchange);
        OrderRequest entry = new OrderRequest("XCME/ES/DEC26");
        feed.subscribe(entry);
        // One tick fills both sides of the book.
        feed.tick();

        // one tick either side of the settlement, five levels a side
        assertEquals(3999.75, tradable.getPrice(0).getValue(), 1e-9);
        assertEquals(4000.25, tradable.getPrice(1).getValue(), 1e-9);
        // Indexes 34 and 54 are filled while 35 is empty, which marks where the levels the feed
        // writes stop.
        assertNotNull(tradable.getPrice(34));
        assertNotNull(tradable.getPrice(54));
        assertEquals(null, tradable.getPrice(35));
        // The subscribed request shows the ask as text, with the same volume as the tradable.
        assertEquals("4000.25", entry.getPoint(1).getPrice());
        assertEquals(tradable.getPrice(1).getVolume(), entry.getPoint(1).getVolume());

        // an order at the ask trades with the market's volume
        int askLots = tradable.getPrice(1).getVolume();
        Order buy = new Order(tradable, Side.BUY, null, tradable.getPrice(1), 1, "TRADER", null, null);
        markets.addOrder(buy);
        // The 1-lot buy fills at once inside addOrder, and the ask volume drops by that lot.
        assertEquals(OrderData.FILLED_STATE, buy.getOrderData().getOrderState());
        assertEquals(askLots - 1, tradable.getPrice(1).getVolume());

        // later ticks keep five levels a side and a spread of two ticks
        for (int i = 0; i < 10; i++) {
            feed.tick();
        }
        // 0.5 is two ticks of 0.25.
        assertEquals(0.5, tradable.getPrice(1).getValue() - tradable.getPrice(0).getValue(), 1e-9);
        assertNotNull(tradable.getPrice(34));
        assertEquals(null, tradable.getPrice(35));
    }
}
