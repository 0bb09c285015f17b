/*
 * Routes price updates from tradables to the client connections that asked for them. A
 * subscription message resolves exchange, commodity and contract date to a tradable, adds the
 * connection to that tradable's subscriber list and makes this router a price listener of the
 * tradable. Each later price change builds one snapshot message from the tradable's current prices
 * and sends it to every open subscriber. The map and its lists are concurrent types because
 * subscriptions change them while prices are being published.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.Tradable;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasPrice;
import com.peltalor.stas.StasPriceSubscription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ListModel;

public class PriceRouter implements PriceChangeListener, StasMessageListener {
    private StasSessionServer server;
    /**
     * Copy-on-write lists let the send loop in publishPrice iterate a snapshot while subscribes
     * and unsubscribes modify the list.
     */
    private Map<Tradable, List<StasConnection>> tradableSubscribers = new ConcurrentHashMap<Tradable, List<StasConnection>>();

    public PriceRouter(StasSessionServer server) {
        this.server = server;
        StasPriceSubscription.MESSAGE_HANDLER.addListener(this);
    }

    public void priceChange(PriceChangeEvent e) {
        publishPrice(e.getTradable());
    }

    private void publishPrice(Tradable t) {
        StasPrice price = new StasPrice();
        // The no-bid and no-ask marks come from findPrice, while the bid and ask values further
        // down come from getPrice at the same indices 0 and 1.
        if (t.findPrice(0, false) == null) {
            price.markNoBid();
        }
        if (t.findPrice(1, false) == null) {
            price.markNoAsk();
        }

        // Up to 20 depth levels on each side
        for (int j = 0; j < 20; j++) {
            // Bid level j is read from index 30 + j, so indices 30 to 49. The first missing level
            // ends the loop, so levels after a gap are never sent.
            Price bid = t.getPrice(30 + j);
            if (bid == null)
                break;

            String bp = bid.getPriceString();
            int bv = bid.getVolume();
            price.setBidDepthPrice(j, bp);
            price.setBidDepthVolume(j, bv);
        }

        for (int j = 0; j < 20; j++) {
            // Ask depth works the same way on indices 50 to 69.
            Price ask = t.getPrice(50 + j);
            if (ask == null)
                break;

            String bp = ask.getPriceString();
            int bv = ask.getVolume();
            price.setAskDepthPrice(j, bp);
            price.setAskDepthVolume(j, bv);
        }

        Price bidPr = t.getPrice(0);
        if (bidPr != null) {
            String ep = bidPr.getPriceString();
            int ev = bidPr.getVolume();
            price.setBidPrice(ep);
            price.setBidVolume(ev);
        }
        Price askPr = t.getPrice(1);
        if (askPr != null) {
            String ep = askPr.getPriceString();
            int ev = askPr.getVolume();
            price.setAskPrice(ep);
            price.setAskVolume(ev);
        }
        Price highPr = t.getPrice(26);
        if (highPr != null) {
            price.setHigh(highPr.getPriceString(), highPr.getVolume());
        }
        Price lowPr = t.getPrice(27);
        if (lowPr != null) {
            price.setLow(lowPr.getPriceString(), lowPr.getVolume());
        }

        Price lastPr = t.getPrice(5);
        if (lastPr != null) {
            String ep = lastPr.getPriceString();
            int ev = lastPr.getVolume();
            price.setLastTradePrice(ep);
            price.setLastTradeVolume(ev);
        }
        Price total = t.getPrice(25);
        if (total != null) {
            // Only the volume is sent here; the price string at this index is not used.
            price.setTotalTradedVolume(total.getVolume());
        }

        price.setExchangeName(t.getExchange().getName());
        price.setCommodityName(t.getCommodity().getName());
        price.setContractDate(t.getContractDate());
        // clients that left get no more prices
        List<StasConnection> subs = tradableSubscribers.get(t);
        if (subs == null) return;
        // Closed connections are dropped here, and this is the only cleanup for subscribers that
        // closed without unsubscribing.
        subs.removeIf(sub -> sub.getState() == ConnectionState.CLOSED);
        for (StasConnection sub : subs) {
            sub.send(price);
        }
    }

    public void handleSubscribe(StasPriceSubscription request, StasConnection c) {
        Tradable t = findTradable(request.getExchangeName(), request.getCommodityName(), request.getContractDate());
        // An unknown exchange, commodity or contract date ends the request without any reply to
        // the client.
        if (t == null) return;
        List<StasConnection> subs = tradableSubscribers.computeIfAbsent(t, k -> new CopyOnWriteArrayList<StasConnection>());
        if (request.isSubscribe()) {
            // A repeated subscribe from the same connection is not added twice, so that connection
            // still gets one message per price change.
            if (subs.indexOf(c) == -1) {
                subs.add(c);
            }
            t.addPriceChangeListener(this);
            t.subscribePrices(this);
        } else {
            subs.remove(c);
            // The router stays registered with the tradable until its last subscriber leaves, so
            // the remaining subscribers keep receiving prices.
            if (subs.isEmpty()) {
                t.removePriceChangeListener(this);
                t.unsubscribePrices(this);
            }
        }
    }

    /**
     * Looks the exchange and then the commodity up by name in the session's reference data and
     * returns null at the first lookup that fails. It then scans the commodity's tradables and
     * returns the first one whose contract date equals tick, or null if none does.
     */
    public Tradable findTradable(String exch, String comm, String tick) {
        Exchange e = server.getSession().getReferenceData().getExchange(exch);
        if (e == null) {
            return null;
        }
        Commodity c = e.getCommodity(comm);
        if (c == null) {
            return null;
        }
        ListModel tradables = c.getAllTradables();
        for (int j = 0; j < tradables.getSize(); j++) {
            Tradable tr = (Tradable) tradables.getElementAt(j);
            if (tr.getContractDate().equals(tick)) {
                return tr;
            }
        }
        return null;
    }

    public void newObject(StasMessage object, StasConnection c) {
        // The cast holds because this router registers only with the price subscription handler.
        handleSubscribe((StasPriceSubscription) object, c);
    }


}
