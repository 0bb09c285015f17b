/*
 * Runs a PatsMQWidget in a Swing frame against a simulated price source. Feed answers the widget's
 * instrument and subscription calls and also produces the next prices, which main pushes into the
 * widget once a second. The subscribed map is shared between the widget's calls and the main loop,
 * so every method that reads or changes it is synchronized. The loop never ends; closing the frame
 * exits the program.
 */
package com.lanvofen.examples;

import com.lanvofen.imaf.widget.extintegration.ExtPriceProvider;
import com.lanvofen.imaf.widget.extintegration.ExtPriceSubscriber.ExtField;
import com.lanvofen.imaf.widget.extintegration.Instrument;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.livecharts.pats.PatsMQWidget;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * An embedding program's part for the PATS widget: it owns the prices of its instruments, hands
 * them to a PatsMQWidget through an ExtPriceProvider and feeds every subscribed instrument a new
 * price each second through the widget's updatePrice; the widget's pads show them.
 * Arguments: [user [password]]; the web back end from -Dimaf.home.url.
 */
public class PatsWidgetExample {

    /** The instruments by exchange, and the prices fed to what the widget subscribed. */
    static final class Feed implements ExtPriceProvider {
        /**
         * Exchange name to its instruments, in insertion order; it is filled only in the
         * constructor.
         */
        final Map<String, List<Instrument>> instruments = new LinkedHashMap<String, List<Instrument>>();
        /**
         * Each subscribed instrument mapped to its last price. An entry appears on subscribe, goes
         * on unsubscribe, and tick overwrites its value in place.
         */
        final Map<InstrumentExpiry, Double> subscribed = new LinkedHashMap<InstrumentExpiry, Double>();

        Feed() {
            instruments.put("NYMEX", Arrays.asList(new Instrument("NYMEX", "Crude Oil", "CL")));
            instruments.put("CME", Arrays.asList(new Instrument("CME", "E-mini S&P 500", "ES")));
        }

        public synchronized void subscribePrice(InstrumentExpiry instrument) {
            System.out.println("subscribed " + instrument);
            // The starting price is 71.35 for a NYMEX instrument and 5950.25 for any other
            // exchange. Subscribing an equal key again resets its price.
            subscribed.put(instrument, "NYMEX".equals(instrument.getExchange()) ? 71.35 : 5950.25);
        }

        public synchronized void unsubscribePrice(InstrumentExpiry instrument) {
            System.out.println("unsubscribed " + instrument);
            subscribed.remove(instrument);
        }

        /**
         * Returns the map itself, not a copy.
         */
        public Map getInstruments() {
            return instruments;
        }

        /** The next price of each subscribed instrument: a step of 0.01% up or down. */
        synchronized Map<InstrumentExpiry, Map<ExtField, Object>> tick(int n) {
            // A new map is built on each call, so the caller can walk it outside the lock while
            // subscriptions change.
            Map<InstrumentExpiry, Map<ExtField, Object>> updates = new LinkedHashMap<InstrumentExpiry, Map<ExtField, Object>>();
            for (Map.Entry<InstrumentExpiry, Double> e : subscribed.entrySet()) {
                // Every third tick the price falls by 0.01%, otherwise it rises, then it is
                // rounded to cents. For example, 71.35 × 1.0001 = 71.357135, × 100 rounds to 7136,
                // giving 71.36.
                double last = Math.round(e.getValue() * (n % 3 == 0 ? 0.9999 : 1.0001) * 100) / 100.0;
                // The new price is stored so the next tick steps from it rather than from the
                // starting price.
                e.setValue(last);
                Map<ExtField, Object> values = new HashMap<ExtField, Object>();
                // a trade is its price with its time and size; the record takes LAST only with both
                values.put(ExtField.LAST, last);
                values.put(ExtField.LASTTRADETIME, new Date());
                // The trade size cycles through 2, 3, 4, 5, 1 as n runs from 1.
                values.put(ExtField.TRADESIZE, (long) (n % 5 + 1));
                // Bid and ask sit one cent either side of the last price: 71.36 gives 71.35 and
                // 71.37, each rounded back to cents.
                values.put(ExtField.BID, Math.round(last * 100 - 1) / 100.0);
                values.put(ExtField.ASK, Math.round(last * 100 + 1) / 100.0);
                // Volume grows by 10 per tick, starting at 1010 for n = 1.
                values.put(ExtField.VOLUME, (long) (1000 + n * 10));
                updates.put(e.getKey(), values);
            }
            return updates;
        }
    }

    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        params.setProperty("home", System.getProperty("imaf.home.url", "http://127.0.0.1:18080/work/"));
        params.setProperty("username", args.length > 0 ? args[0] : "pats");
        params.setProperty("password", args.length > 1 ? args[1] : "pats123");
        final Feed feed = new Feed();
        // The widget is built on the main thread with the feed as its price provider; only placing
        // it in a frame happens on the event thread.
        final PatsMQWidget widget = new PatsMQWidget(params, feed);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("PATS widget");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(widget);
                frame.setSize(900, 500);
                frame.setVisible(true);
            }
        });

        // n counts ticks from 1 and sets each step's direction, trade size and volume. The loop
        // ends only when the process exits, as the frame's EXIT_ON_CLOSE makes it.
        for (int n = 1; ; n++) {
            Thread.sleep(1000);
            // tick returns a snapshot taken under the feed's lock, so updatePrice is called
            // without holding that lock.
            for (Map.Entry<InstrumentExpiry, Map<ExtField, Object>> e : feed.tick(n).entrySet()) {
                widget.updatePrice(e.getKey(), e.getValue());
            }
        }
    }
}
