/*
 * Sends a STAS price subscription for each order request, keyed by exchange, commodity and
 * contract date, and writes each matching StasPrice message into the tradable with the same key in
 * the order book's session. setConnection must come before subscribe, unsubscribe or getStatus,
 * which all use the connection. setOrderBook must come before any price can be applied; without
 * it, prices are dropped. pricesByKey holds the live requests: a closed connection closes them
 * all, a fresh CONNECTED state resubscribes them, and disconnect closes and forgets them.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.OrderBook;
import com.peltalor.api.OrderPoint;
import com.peltalor.api.OrderQueue;
import com.peltalor.api.OrderRequest;
import com.peltalor.api.PriceFeedAddress;
import com.peltalor.api.japi.JOrderBook;
import com.peltalor.api.japi.JTradable;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasPrice;
import com.peltalor.stas.StasPriceSubscription;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionListener;
import com.peltalor.util.ObservableModel;
import com.peltalor.util.SliderModel;
import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Price feed that subscribes to prices over a STAS connection.
 */
public class StasDemoPriceFeed extends ObservableModel implements OrderQueue {

    private static Logger logger = Logger.getLogger(StasDemoPriceFeed.class);

    private StasConnection connection;

    /**
     * Serves as the list that closeAllPrices and resubscribeAll walk, and as the filter
     * PriceListener uses to drop prices for keys that are not subscribed.
     */
    private HashMap<String, OrderRequest> pricesByKey = new HashMap<String, OrderRequest>();

    private JOrderBook orderBook;


    @Override
    public void start() {

    }

    @Override
    public int getStatus() {
        // Returns 4 only for CLOSED, and 3 for every other connection state.
        if (connection.getState() == ConnectionState.CLOSED) {
            return 4;
        } else {
            return 3;
        }
    }

    @Override
    public void configure(PriceFeedAddress[] configs) throws IOException {

    }

    @Override
    public void subscribe(OrderRequest priceFeedEntry) {
        StasPriceSubscription priceConnUpdate = new StasPriceSubscription();
        // Only the request's first key is used, both as the map key and as the source of the
        // subscription's parts.
        String key = priceFeedEntry.getKey(0);
        // Putting a key that is already present only replaces its value, which is not a structural
        // change to the HashMap, so resubscribeAll can call this while iterating the map's values.
        pricesByKey.put(key, priceFeedEntry);

        // key is exchange/commodity/contract date
        String[] keyParts = key.split("/");

        // The key needs at least three '/' parts, or keyParts[2] throws; "E/C/D" sends exchange E,
        // commodity C and contract date D, and any further parts are ignored.
        priceConnUpdate.setExchangeName(keyParts[0]);
        priceConnUpdate.setCommodityName(keyParts[1]);
        priceConnUpdate.setContractDate(keyParts[2]);
        priceConnUpdate.setSubscribe(true);
        connection.send(priceConnUpdate);
    }

    @Override
    public void addCommodity(Commodity fit) {

    }

    @Override
    public void addOrderPoint(OrderPoint orderPoint) {

    }

    @Override
    public void unsubscribe(OrderRequest priceFeedEntry) {
        StasPriceSubscription priceConnUpdate = new StasPriceSubscription();
        String key = priceFeedEntry.getKey(0);
        // A key that is not subscribed sends nothing, so repeating an unsubscribe sends only one
        // message.
        OrderRequest request = pricesByKey.remove(key);
        if (request != null) {
            String[] keyParts = key.split("/");
            priceConnUpdate.setExchangeName(keyParts[0]);
            priceConnUpdate.setCommodityName(keyParts[1]);
            priceConnUpdate.setContractDate(keyParts[2]);
            priceConnUpdate.setSubscribe(false);
            connection.send(priceConnUpdate);
        }
    }

    @Override
    public void removeCommodity(Commodity fitt) {

    }

    @Override
    public void setSliderModel(SliderModel sliderModel) {

    }

    public void setConnection(StasConnection connection) {
        // The listener goes on the static StasPrice handler, and newObject never checks the source
        // connection, so a price from any connection reaches this feed if its key is subscribed.
        StasPrice.MESSAGE_HANDLER.addListener(priceListener);
        this.connection = connection;
        // A new PriceConnectionListener is added on every call.
        connection.addConnectionListener(new PriceConnectionListener());

    }

    private class PriceListener implements StasMessageListener<StasPrice> {

        @Override
        public void newObject(StasPrice stasPriceMessage, StasConnection sourceConnection) {
            // Built in the same part order as the subscription keys, so it matches the pricesByKey
            // entry.
            String key = stasPriceMessage.getExchangeName() + "/"
                    + stasPriceMessage.getCommodityName() + "/" + stasPriceMessage.getContractDate();
            logPrice(stasPriceMessage);
            OrderRequest priceFeedEntry = pricesByKey.get(key);
            // the points go into the session's tradable of the subscription
            JTradable priceFeedTradable = priceFeedEntry == null || orderBook == null ? null
                    : (JTradable) orderBook.getSession().getRefDataManager().getTradable(key);
            if (priceFeedTradable == null) {
                logger.debug("could not update price for " + key);
                return;
            }


            // Twenty depth levels per side: bid level i goes to field 30 + i and offer level i to
            // field 50 + i, so the third bid (i = 2) lands in field 32. Level 0 is written again
            // to field 0 for the bid and to field 1 for the offer.
            for (int i =0;i<20;i++) {
                // an empty level clears its field
                String bid = stasPriceMessage.getBid(i);
                int bidVol = stasPriceMessage.getBidVolume(i);
                priceFeedTradable.publishField(bid, bidVol, 30+i, new Date());
                if(i==0)priceFeedTradable.publishField(bid, bidVol, 0, new Date()); // set 0 to point 0
            }
            for (int i =0;i<20;i++) {
                String offer = stasPriceMessage.getOffer(i);
                int offerVol = stasPriceMessage.getOfferVolume(i);
                priceFeedTradable.publishField(offer, offerVol, 50+i, new Date());
                if(i==0)priceFeedTradable.publishField(offer, offerVol, 1, new Date());// set 1 to point 0
            }
            // High, low and last are published to fields 2, 3 and 5 only when present; a missing
            // value is not published at all.
            final String high = stasPriceMessage.getHigh();
            if (high != null) {
                priceFeedTradable.publishField(high, stasPriceMessage.getHighVolume(), 2, new Date());
            }

            final String low = stasPriceMessage.getLow();
            if (low != null) {
                priceFeedTradable.publishField(low, stasPriceMessage.getLowVolume(), 3, new Date());
            }

            final String last = stasPriceMessage.getLast();
            if (last != null) {
                priceFeedTradable.publishField(last, stasPriceMessage.getLastVolume(), 5, new Date());
            }
            // Total traded volume goes to field 25 only when it is positive, so a zero total is
            // never published.
            if (stasPriceMessage.getTotalTradedVolume() > 0) {
                priceFeedTradable.publishValue(stasPriceMessage.getTotalTradedVolume(), 25, new Date());
            }

        }

    }

    /**
     * Requests are closed but stay in the map, so a later CONNECTED state resubscribes them.
     */
    private void closeAllPrices() {
        for (Iterator<OrderRequest> iter = pricesByKey.values().iterator(); iter.hasNext();) {
            OrderRequest request = iter.next();
            request.close();
        }
    }

    private void resubscribeAll() {
        for (Iterator<OrderRequest> iter = pricesByKey.values().iterator(); iter.hasNext();) {
            OrderRequest request = iter.next();
            subscribe(request);
        }
    }

    private class PriceConnectionListener implements StasConnectionListener {

        @Override
        public void stasConnectionStateChanged(ConnectionState oldConnectedState,
                                               ConnectionState newConnectedState) {
            // CLOSED closes every price, and CONNECTED resubscribes only when it arrives from
            // another state; all other states are ignored.
            if (newConnectedState == ConnectionState.CLOSED) {
                closeAllPrices();
            } else if (newConnectedState == ConnectionState.CONNECTED) {
                if (oldConnectedState != newConnectedState) {
                    resubscribeAll();
                }
            }
        }

        @Override
        public void messagesReceived(int messageCount) {

        }

    }

    @Override
    public String toString() {
        return "STAS";
    }

    /**
     * Ids come from a counter shared by all instances, starting at 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private final int id = nextId.getAndIncrement();
    private final PriceListener priceListener = new PriceListener();
    private MessageLogger logStream;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setLogStream(OutputStream log) {
        // A null stream switches price logging off.
        this.logStream = log == null ? null : new MessageLogger(log, MessageLogger.LOGTAG_PRICEFEED);
    }

    /** Writes one received price message to the price log, if there is one (as its settings allow). */
    private void logPrice(StasPrice price) {
        if (logStream != null) {
            try {
                byte[] line = price.toString().getBytes(StandardCharsets.UTF_8);
                logStream.writeMessage(line, 0, line.length, MessageLogger.LogMessageTag.RECEIVED_MESSAGE);
            } catch (IOException e) {
                logger.warn("could not log price", e);
            }
        }
    }

    /** The session's order book: the session whose tradables the prices go into. */
    @Override
    public void setOrderBook(OrderBook orderBook) {
        this.orderBook = (JOrderBook) orderBook;
    }

    /** Stops taking prices from the connection and closes every subscribed price. */
    @Override
    public void disconnect() {
        StasPrice.MESSAGE_HANDLER.removeListener(priceListener);
        closeAllPrices();
        // Clearing after closing leaves nothing for a later reconnect to resubscribe.
        pricesByKey.clear();
    }

    @Override
    public void addExchange(Exchange exchange) {

    }

    @Override
    public void removeExchange(Exchange exchange) {

    }

    @Override
    public void writeTo(OutputStream out) {

    }

    @Override
    public String[] getDescriptions() {
        return new String[]{"Prices From STAS" };
    }

    @Override
    public int getPriority() {
        return 0;
    }

}
