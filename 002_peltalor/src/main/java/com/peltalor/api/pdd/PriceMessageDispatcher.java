/*
 * Turns each price change on a tradable into several price messages and fans them out to the
 * subscribers registered for that tradable. publish and unsubscribe maintain the per-tradable
 * subscriber sets, and the dispatcher listens to a tradable from its first subscriber until its
 * set empties. On each event priceChange reads the depth lists, then builds and sends an update, a
 * depth and an at-best message, plus a summary message when a flag bit is set. The subscriber map
 * is shared state, read and changed only inside the synchronized methods.
 */
package com.peltalor.api.pdd;

import com.peltalor.api.Tradable;
import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.OrderBookEntry;
import com.peltalor.msghandler.MessageSubscriber;
import com.peltalor.msghandler.MessageHandlingException;
import com.peltalor.msghandler.pricemsgs.AtBestPriceMessage;
import com.peltalor.msghandler.pricemsgs.AtBestPriceMessage.AtBest;
import com.peltalor.msghandler.pricemsgs.VariableDepthMessage;
import com.peltalor.msghandler.pricemsgs.VariableDepthMessage.PriceStruct;
import com.peltalor.msghandler.pricemsgs.SummaryPriceMessage;
import com.peltalor.msghandler.pricemsgs.PriceUpdateMessage;
import com.peltalor.msghandler.pricemsgs.PriceMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PriceMessageDispatcher implements PriceChangeListener
{

    /**
     * Maps each tradable to the subscribers that receive its messages; a tradable with no entry
     * gets nothing from send.
     */
    private Map<Tradable, Set<MessageSubscriber>> subscribers = new HashMap<Tradable, Set<MessageSubscriber>>();

    public void priceChange(PriceChangeEvent evt)
    {
        Tradable tradable = evt.getTradable();


        // Each list reads up to 20 consecutive price items, so asks come from items 50 to 69 and
        // bids from items 30 to 49.
        List<VariableDepthMessage.PriceStruct> asks = getDepthStructs(tradable, 50);
        List<VariableDepthMessage.PriceStruct> bids = getDepthStructs(tradable, 30);
        // The best bid and ask are the first depth entries; an empty list gives null, and
        // buildPriceMessage then leaves that side unset.
        VariableDepthMessage.PriceStruct bid = bids.size() > 0 ? bids.get(0) : null;
        VariableDepthMessage.PriceStruct ask = asks.size() > 0 ? asks.get(0) : null;

        // Messages go out in a fixed order: price update, depth, at-best, then the optional
        // summary.
        PriceMessage priceMessage = buildPriceMessage(tradable, bid, ask);
        send(priceMessage, tradable);
        PriceMessage depthMessage = buildDepthMessage(tradable, bids, asks);
        send(depthMessage, tradable);
        PriceMessage atMessage = buildAtBestMessage(tradable);
        send(atMessage, tradable);
	    // The summary message is built and sent only when the event carries this flag bit.
	    long flags = evt.getFlags();
	    if ((flags & 0x2000L) != 0) {

	        PriceMessage bulletinMessage = buildSummaryMessage(tradable);
            send(bulletinMessage, tradable);
        }
    }



    /**
     * Copies the top of book, last trade and day statistics into one update message. Absent
     * statistics become empty strings, but an absent bid, ask or last leaves those fields unset.
     * Volumes are turned into text by string concatenation.
     */
    private PriceMessage buildPriceMessage(Tradable tradable, VariableDepthMessage.PriceStruct bid, VariableDepthMessage.PriceStruct ask)
    {
        PriceUpdateMessage message = new PriceUpdateMessage();
        message.setExchange(tradable.getExchange().getName());
        message.setSymbol(tradable.getSecurityName().getName());
        message.setCode(tradable.getCode());
        if (bid != null) {
            message.setBidPrice(bid.price);
            message.setBidText(bid.vol + "");
        }
        if (ask != null) {
            message.setAskPrice(ask.price);
            message.setAskText(ask.vol + "");
        }
        Price last = tradable.getPriceItem(5);
        if (last != null) {
            message.setLastPrice(last.getPrice());
            message.setLastText(last.getVolume() + "");
        }
        Price vol = tradable.getPriceItem(25);
        // An absent item gives an empty string rather than null, so a missing statistic still
        // yields a text field.
        message.setVolumeText(vol == null ? "" : vol.getVolume() + "");
        Price high = tradable.getPriceItem(26);
        message.setHighPrice(high == null ? "" : high.getPrice());
        Price low = tradable.getPriceItem(27);
        message.setLowPrice(low == null ? "" : low.getPrice());
        Price open = tradable.getPriceItem(28);
        message.setOpenPrice(open == null ? "" : open.getPrice());
        Price openInterest = tradable.getPriceItem(29);
        message.setOpenInterest(openInterest == null ? "" : openInterest.getPrice());
        Price settlement = tradable.getPriceItem(4);
        message.setSettlePrice(settlement == null ? "" : settlement.getPrice());
        Price previousEndDay = tradable.getPriceItem(2);
        message.setPreviousPrice(previousEndDay == null ? "" : previousEndDay.getPrice());
        message.setPreviousText(previousEndDay == null ? "" : previousEndDay.getVolume() + "");
        Price endOfDay = tradable.getPriceItem(3);
        message.setClosePrice(endOfDay == null ? "" : endOfDay.getPrice());
        message.setCloseText(endOfDay == null ? "" : endOfDay.getVolume() + "");
        message.setTotalVolume(tradable.getTotalVolume() + "");
        // Stamped with the build time, not a time taken from the event.
        message.setTimestamp(new Date());
        // if any other data needs to be added then please update the PriceUpdateMessage with appropriate getters/setters.
        return message;
    }

    /**
     * Passes the lists from getDepthStructs straight into the message, so the asks and bids are
     * the same list objects priceChange holds.
     */
    private PriceMessage buildDepthMessage(Tradable tradable, List<PriceStruct> bids, List<VariableDepthMessage.PriceStruct> asks)
    {
        VariableDepthMessage message = new VariableDepthMessage();
        message.setExchange(tradable.getExchange().getName());
        message.setSymbol(tradable.getSecurityName().getName());
        message.setCode(tradable.getCode());
        // first add the asks
        message.setAsks(asks);
        // now add the bids
        message.setBids(bids);
        message.setTimestamp(new Date());
        return message;
    }

    /**
     * Flattens both order book sides into one list of firm and volume entries, bids first and
     * tagged 'B', then asks tagged 'O'; a null side adds nothing.
     */
    private PriceMessage buildAtBestMessage(Tradable tradable)
    {
        AtBestPriceMessage atBestMessage = new AtBestPriceMessage();
        atBestMessage.setExchange(tradable.getExchange().getName());
        atBestMessage.setSymbol(tradable.getSecurityName().getName());
        atBestMessage.setCode(tradable.getCode());

        List<AtBest> list = new ArrayList<AtBest>();

        List<OrderBookEntry> bids = tradable.getBids();
        if (bids != null) {
            for (OrderBookEntry orderBookEntry : bids) {
                AtBest atBest = new AtBest();
                atBest.setFirm(orderBookEntry.getFirm());
                atBest.setVolume(orderBookEntry.getVolume());
                atBest.setType('B');
                list.add(atBest);

            }
        }
        List<OrderBookEntry> asks = tradable.getAsks();
        if (asks != null) {
            for (OrderBookEntry orderBookEntry : asks) {
                AtBest atBest = new AtBest();
                atBest.setFirm(orderBookEntry.getFirm());
                atBest.setVolume(orderBookEntry.getVolume());
                atBest.setType('O');
                list.add(atBest);

            }
        }
        atBestMessage.setBests(list);
        atBestMessage.setBidCount(tradable.getBidCount());
        atBestMessage.setAskCount(tradable.getAskCount());
        Price bid = tradable.getPriceItem(82);
        Price ask = tradable.getPriceItem(83);
        // Unlike buildPriceMessage, an absent price here is sent as null, not an empty string.
        atBestMessage.setBidPrice(bid != null ? bid.getPrice() : null);
        atBestMessage.setAskPrice(ask != null ? ask.getPrice() : null);
        return atBestMessage;
    }

    /**
     * Fills one summary message object in turn from up to three price items, changing its type and
     * text each time. The first two items, when present, send the message from inside this method;
     * the third only sets it, and the object is returned in whatever state the last present item
     * left it.
     */
    private PriceMessage buildSummaryMessage(Tradable tradable)
    {
        SummaryPriceMessage bulletinMessage = new SummaryPriceMessage();
        bulletinMessage.setExchange(tradable.getExchange().getName());
        bulletinMessage.setSymbol(tradable.getSecurityName().getName());
        bulletinMessage.setCode(tradable.getCode());
        bulletinMessage.setTimestamp(new Date());

        // This item needs only to be present, while the next two must also report hasValue.
        Price price = tradable.getPriceItem(75);
        if (price != null) {
            bulletinMessage.setType(7);
            bulletinMessage.setText(price.getPrice());
            send(bulletinMessage, tradable);

        }

        price = tradable.getPriceItem(77);
        if (price != null && price.hasValue()) {
            bulletinMessage.setType(24);
            bulletinMessage.setText(price.getPrice());
            send(bulletinMessage, tradable);
        }

        price = tradable.getPriceItem(76);
        if (price != null && price.hasValue()) {
            bulletinMessage.setType(25);
            bulletinMessage.setText(price.getPrice());
        }
        // The returned object is the same instance that may already have been sent above.
        return bulletinMessage;
    }

    /**
     * Reads up to 20 price items starting at index and stops at the first null, so gaps end the
     * list. For example, with index 30 and item 32 null, the result holds entries for items 30 and
     * 31 only.
     */
    public static List<VariableDepthMessage.PriceStruct> getDepthStructs(Tradable tradable, int index)
    {
        List<PriceStruct> structs = new ArrayList<PriceStruct>();
        VariableDepthMessage bid = new VariableDepthMessage();
        for (int i = 0; i < 20; i++) {
            Price priceItem = tradable.getPriceItem(index + i);
            if (priceItem == null)
                break;
            PriceStruct ps = new PriceStruct();
            ps.price = priceItem.getPrice();
            ps.vol = priceItem.getVolume();
            structs.add(ps);

        }
        return structs;
    }

    /**
     * Creates the subscriber set on first use. The set ignores duplicate subscribers.
     */
    public synchronized void publish(MessageSubscriber subscriber, Tradable tradable)
    {
        Set<MessageSubscriber> set = subscribers.get(tradable);
        if (set == null) {
            set = new HashSet<MessageSubscriber>();
            subscribers.put(tradable, set);
        }
        set.add(subscriber);
        // The dispatcher registers as the tradable's listener when the set holds exactly one
        // subscriber after the add, which is normally the first subscription.
        if (set.size() == 1) {
            tradable.addListener(this);
        }
    }

    /**
     * An unknown subscriber or tradable is ignored.
     */
    public synchronized void unsubscribe(MessageSubscriber subscriber, Tradable tradable)
    {
        Set<MessageSubscriber> set = subscribers.get(tradable);
        if (set != null) {
            set.remove(subscriber);
            // When the last subscriber leaves, the dispatcher stops listening, so priceChange is
            // no longer called for this tradable.
            if (set.size() == 0) {
                tradable.removeListener(this);
            }
        }

    }

    /**
     * Delivers one message to every subscriber of the tradable while holding the dispatcher's
     * lock, so publish and unsubscribe wait until the loop ends.
     */
    public synchronized void send(PriceMessage priceMessage, Tradable tradable)
    {
        Set<MessageSubscriber> set = subscribers.get(tradable);
        if (set != null) {
            for (MessageSubscriber subscriber : set) {

                // A MessageHandlingException from one subscriber is printed and delivery continues
                // to the rest; other exceptions are not caught here.
                try {
                    subscriber.receive(priceMessage);
                }
                catch (MessageHandlingException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
