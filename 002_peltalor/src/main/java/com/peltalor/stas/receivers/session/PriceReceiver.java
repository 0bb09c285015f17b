/*
 * Maps each pushed price message onto one tradable and writes its levels into numbered fields,
 * stamping every field of one message with the same time. The tradable is found by exchange name,
 * commodity name and contract date through the session's price source.
 */
package com.peltalor.stas.receivers.session;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.JTradable;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasPrice;
import com.peltalor.stas.sessionServer.StasDemoPriceFeed;

import java.util.Date;

import javax.swing.ListModel;

/**
 * Publishes the prices the host pushes over the session's connection into the tradables' price
 * fields: best bid and ask in 0 and 1, high and low in 2 and 3, last trade in 5, bid depth from 30
 * and ask depth from 50 (an empty level clears its field). When the session's price feed is the STAS feed, that feed does this for
 * its subscriptions instead.
 */
public class PriceReceiver implements StasMessageListener<StasPrice> {

    private final JSession session;

    public PriceReceiver(JSession session) {
        this.session = session;
        StasPrice.MESSAGE_HANDLER.addListener(this);
    }

    @Override
    public void newObject(StasPrice price, StasConnection connection) {
        // The handler is shared, so messages from other connections are dropped; when the demo
        // feed is in place, that feed publishes these prices itself.
        if (connection != session.getStasConnection() || session.getPriceFeed() instanceof StasDemoPriceFeed) {
            return;
        }
        JTradable t = findTradable(price);
        if (t == null) {
            return;
        }
        Date now = new Date();
        // Level i goes to fields 30+i and 50+i, so for i = 2 the bid lands in 32 and the offer in
        // 52.
        for (int i = 0; i < StasPrice.DEPTH; i++) {
            t.publishField(price.getBid(i), price.getBidVolume(i), 30 + i, now);
            t.publishField(price.getOffer(i), price.getOfferVolume(i), 50 + i, now);
        }
        // Level 0 is written twice: once as depth fields 30 and 50, and again as best bid and ask
        // in 0 and 1.
        t.publishField(price.getBid(0), price.getBidVolume(0), 0, now);
        t.publishField(price.getOffer(0), price.getOfferVolume(0), 1, now);
        publishIfSent(t, price.getHigh(), price.getHighVolume(), 2, now);
        publishIfSent(t, price.getLow(), price.getLowVolume(), 3, now);
        publishIfSent(t, price.getLast(), price.getLastVolume(), 5, now);
    }

    /** High, low and last are left as they are when a message does not carry them. */
    private static void publishIfSent(JTradable t, String value, int volume, int index, Date date) {
        // Absence is tested on the value alone; the volume is not checked.
        if (value != null) {
            t.publishField(value, volume, index, date);
        }
    }

    /**
     * Returns null when the exchange, the commodity or a tradable with an equal contract date is
     * missing; among several matches the first in the list wins.
     */
    private JTradable findTradable(StasPrice price) {
        Exchange exchange = session.getPriceSource().getExchange(price.getExchangeName());
        Commodity commodity = exchange != null ? exchange.getCommodity(price.getCommodityName()) : null;
        if (commodity == null) {
            return null;
        }
        ListModel tradables = commodity.getTradables();
        for (int i = 0; i < tradables.getSize(); i++) {
            Object t = tradables.getElementAt(i);
            if (t instanceof JTradable && ((JTradable) t).getContractDate().equals(price.getContractDate())) {
                return (JTradable) t;
            }
        }
        return null;
    }
}
