/*
 * Simulates a market. A daemon scheduler calls tick at a fixed period; each tick walks every
 * tradable's mid by at most one tick and replaces the feed's own volumes on five levels a side in
 * the MarketManager. It then asks the engine to publish depth and pushes the tradable's prices
 * into any subscribed entry. The tradables are rebuilt from the added exchanges and commodities on
 * every tick, so additions take effect on the next tick. The feed's lock guards the quotes map and
 * the two sets; subscriptions live in a concurrent map.
 */
package com.peltalor.api.demo;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.OrderBook;
import com.peltalor.api.OrderPoint;
import com.peltalor.api.OrderQueue;
import com.peltalor.api.OrderRequest;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFeedAddress;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.demo.matching.MarketManager;
import com.peltalor.api.japi.JTradable;
import com.peltalor.util.ObservableModel;
import com.peltalor.util.SliderModel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.ListModel;

/**
 * The price feed of the demo: it makes the market's own volume in the demo matching engine. For
 * every tradable of the exchanges and commodities added to it, each tick moves the mid price at
 * random by at most one tick and quotes {@value #DEPTH} levels a side around it, with random
 * volumes, as the market's orders in the engine; the engine matches them against the session's
 * orders and publishes the prices and depth into the tradable. Subscribed entries (key
 * "exchange/commodity/contract date") receive the tradable's price points after each tick.
 * <p>
 * The mid starts at the tradable's settlement or last price, or at {@value #START_TICKS} ticks
 * when it has neither.
 */
public class DemoPriceFeed extends ObservableModel implements OrderQueue {

	public static final String STATUS_PROPERTY = "status";
	public static final int DEPTH = 5;
	static final int START_TICKS = 1000;
	static final int MAX_LEVEL_LOTS = 20;
	/**
	 * Price indexes sent to subscribers in addition to the two twenty-index ranges built in
	 * deliver.
	 */
	private static final int[] POINTS = { 0, 1, 26, 27, 5 };

	/**
	 * Shared by all feeds and handed out under a lock on the class, so feeds get 1, 2, 3 in order
	 * of construction.
	 */
	private static int nextId = 1;

	private final int id;
	private final MarketManager markets;
	private final Random random;
	private final Set<Exchange> exchanges = new LinkedHashSet<Exchange>();
	private final Set<Commodity> commodities = new LinkedHashSet<Commodity>();
	private final Map<String, OrderRequest> entries = new ConcurrentHashMap<String, OrderRequest>();
	private final Map<JTradable, Quote> quotes = new HashMap<JTradable, Quote>();
	private final long periodMillis;

	/**
	 * Volatile so that getStatus, which takes no lock, sees the last value set by start or
	 * disconnect.
	 */
	private volatile int status = 1;
	private ScheduledExecutorService worker;
	private OutputStream log;

	/** The volumes this feed quotes for one tradable, by side and price in ticks. */
	private static final class Quote {
		/**
		 * The mid is counted in ticks, not in price units.
		 */
		long mid;
		final Map<Long, Integer> bids = new HashMap<Long, Integer>();
		final Map<Long, Integer> asks = new HashMap<Long, Integer>();
	}

	public DemoPriceFeed(MarketManager markets) {
		this(markets, new Random(), 1000);
	}

	public DemoPriceFeed(MarketManager markets, Random random, long periodMillis) {
		synchronized (DemoPriceFeed.class) {
			this.id = nextId++;
		}
		this.markets = markets;
		this.random = random;
		this.periodMillis = periodMillis;
	}

	/**
	 * The engine the feed quotes into, which the demo session trades in.
	 */
	public MarketManager getMarketManager() {
		return markets;
	}

	/**
	 * The demo has no price servers, so addresses are not used.
	 */
	@Override
	public void configure(PriceFeedAddress[] addresses) throws IOException {
	}

	@Override
	public synchronized void start() {
		if (worker == null) {
			// A second start keeps the running worker and only sets the status again; the daemon
			// thread does not keep the JVM alive.
			worker = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "DemoPriceFeed");
				t.setDaemon(true);
				return t;
			});
			worker.scheduleAtFixedRate(this::tickSafely, 0, periodMillis, TimeUnit.MILLISECONDS);
		}
		setStatus(3);
	}

	@Override
	public synchronized void disconnect() {
		// shutdownNow interrupts a running tick, and clearing the field lets a later start make a
		// new worker.
		if (worker != null) {
			worker.shutdownNow();
			worker = null;
		}
		for (OrderRequest entry : entries.values()) {
			entry.close();
		}
		setStatus(4);
	}

	private void setStatus(int newStatus) {
		int old = status;
		status = newStatus;
		firePropertyChange(STATUS_PROPERTY, Integer.valueOf(old), Integer.valueOf(newStatus));
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public String[] getDescriptions() {
		return new String[] { toString() };
	}

	@Override
	public synchronized void setLogStream(OutputStream log) {
		this.log = log;
	}

	/**
	 * Prices go straight into the tradables, so the order book is not needed.
	 */
	@Override
	public void setOrderBook(OrderBook orderBook) {
	}

	@Override
	public void subscribe(OrderRequest entry) {
		// The entry is keyed by its first key, which must have the form keyOf builds or deliver
		// never finds it. A second entry with the same key replaces the first without closing it.
		entries.put(entry.getKey(0), entry);
	}

	@Override
	public void unsubscribe(OrderRequest entry) {
		OrderRequest old = entries.remove(entry.getKey(0));
		if (old != null) {
			old.close();
		}
	}

	@Override
	public synchronized void addExchange(Exchange exchange) {
		exchanges.add(exchange);
	}

	@Override
	public synchronized void removeExchange(Exchange exchange) {
		exchanges.remove(exchange);
	}

	@Override
	public synchronized void addCommodity(Commodity commodity) {
		commodities.add(commodity);
	}

	@Override
	public synchronized void removeCommodity(Commodity commodity) {
		commodities.remove(commodity);
	}

	/**
	 * The demo quotes no order points of its own.
	 */
	@Override
	public void addOrderPoint(OrderPoint orderPoint) {
	}

	@Override
	public void setSliderModel(SliderModel sliderModel) {
	}

	/**
	 * Writes the feed's state: its status and the mid of each quoted tradable.
	 */
	@Override
	public synchronized void writeTo(OutputStream out) {
		// Writes one line per tradable quoted so far, with its mid in ticks; an IOException is
		// rethrown as IllegalStateException.
		StringBuilder sb = new StringBuilder(toString()).append(" status ").append(status).append('\n');
		for (Map.Entry<JTradable, Quote> e : quotes.entrySet()) {
			sb.append(e.getKey().getFullDisplayName()).append(' ').append(e.getValue().mid).append('\n');
		}
		try {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write the demo feed state", e);
		}
	}

	private void tickSafely() {
		try {
			tick();
		} catch (RuntimeException e) {
			// one failed tick must not end the schedule
			e.printStackTrace();
		}
	}

	/**
	 * Moves and re-quotes every tradable once, then delivers the subscribed entries.
	 */
	public synchronized void tick() {
		Date now = new Date();
		// A tradable without a positive tick size cannot be mapped to tick levels, so it is
		// skipped.
		for (JTradable t : tradables()) {
			if (t.getTickSize() <= 0) {
				continue;
			}
			Quote q = quotes.get(t);
			if (q == null) {
				q = new Quote();
				q.mid = startTicks(t);
				quotes.put(t, q);
			} else {
				// nextInt(3) - 1 gives -1, 0 or +1, and the floor of DEPTH + 1 (six) keeps the
				// lowest bid level at tick 1 or above. With a mid of 1000, bids go on 995..999 and
				// asks on 1001..1005, leaving the mid itself empty.
				q.mid = Math.max(DEPTH + 1, q.mid + random.nextInt(3) - 1);
			}
			requote(t, q.bids, Side.BUY, q.mid - DEPTH, q.mid - 1);
			requote(t, q.asks, Side.SELL, q.mid + 1, q.mid + DEPTH);
			markets.publishDepth(t);
			deliver(t, now);
		}
	}

	private static long startTicks(JTradable t) {
		// Tries price index 4, then index 5; a missing, empty or non-positive price falls back to
		// START_TICKS. For example, 101.5 with a tick of 0.25 gives round(406.0) = 406 ticks.
		Price p = t.getPrice(4);
		if (p == null || !p.hasValue()) {
			p = t.getPrice(5);
		}
		if (p != null && p.hasValue() && p.getValue() > 0) {
			return Math.round(p.getValue() / t.getTickSize());
		}
		return START_TICKS;
	}

	/**
	 * Quotes new volumes on the levels from..to (in ticks) and takes the feed's volume off the
	 * levels it left.
	 */
	private void requote(JTradable t, Map<Long, Integer> quoted, Side side, long from, long to) {
		// Draws 1 to MAX_LEVEL_LOTS lots for each level from..to, both ends included.
		Map<Long, Integer> next = new HashMap<Long, Integer>();
		for (long ticks = from; ticks <= to; ticks++) {
			next.put(ticks, 1 + random.nextInt(MAX_LEVEL_LOTS));
		}
		// A level the feed no longer quotes loses exactly the volume the feed had put there.
		for (Map.Entry<Long, Integer> old : quoted.entrySet()) {
			if (!next.containsKey(old.getKey())) {
				markets.setLots(t, priceOf(t, old.getKey()), -old.getValue(), side);
			}
		}
		// Only the difference is sent. A level that held 7 and now draws 12 sends +5, one that
		// held 12 and draws 7 sends -5, and an unchanged level sends nothing.
		for (Map.Entry<Long, Integer> level : next.entrySet()) {
			Integer before = quoted.get(level.getKey());
			int change = level.getValue() - (before == null ? 0 : before);
			if (change != 0) {
				markets.setLots(t, priceOf(t, level.getKey()), change, side);
			}
		}
		// The new levels become the baseline for the next tick's differences.
		quoted.clear();
		quoted.putAll(next);
	}

	private static Price priceOf(JTradable t, long ticks) {
		PriceFormat format = t.getPriceFormat();
		return format.createPrice(ticks * t.getTickSize(), RoundingMode2.ROUND_NEAREST);
	}

	/**
	 * Copies the tradable's best prices, high, low, last and depth into its subscribed entry; an
	 * empty field is sent as price "0.0" with no volume.
	 */
	private void deliver(JTradable t, Date now) {
		OrderRequest entry = entries.get(keyOf(t));
		if (entry == null) {
			return;
		}
		// Builds 45 indexes: the five of POINTS, then 30 to 49 and 50 to 69, interleaved.
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i : POINTS) {
			indexes.add(i);
		}
		for (int i = 0; i < 20; i++) {
			indexes.add(30 + i);
			indexes.add(50 + i);
		}
		for (int index : indexes) {
			Price p = t.getPrice(index);
			if (p != null && p.hasValue()) {
				entry.setPoint(p.asText(), p.getVolume(), index, now);
			} else {
				// Every index is sent on every tick, so an index whose price went empty is
				// overwritten with "0.0" rather than left stale.
				entry.setPoint("0.0", 0, index, now);
			}
		}
		logEntry(t, now);
	}

	static String keyOf(Tradable t) {
		// The parts are joined with slashes, so exchange X, contract Y and date Z give X/Y/Z;
		// subscribers must use the same form.
		return t.getExchangeName() + "/" + t.getContractName() + "/" + t.getContractDate();
	}

	private void logEntry(JTradable t, Date now) {
		// Logging stays off until setLogStream gives a stream. A write failure drops the stream,
		// which turns logging off until a new one is set.
		if (log == null) {
			return;
		}
		Price bid = t.getPrice(0);
		Price ask = t.getPrice(1);
		String line = now + " " + keyOf(t) + " " + (bid == null ? "-" : bid.asText()) + " / "
				+ (ask == null ? "-" : ask.asText()) + "\n";
		try {
			log.write(line.getBytes(StandardCharsets.UTF_8));
			log.flush();
		} catch (IOException e) {
			log = null;
		}
	}

	/**
	 * The tradables of the added exchanges and commodities, strategies left out (they have no
	 * book of their own).
	 */
	private List<JTradable> tradables() {
		// Starts from the directly added commodities. The linked set drops a commodity that an
		// added exchange lists as well, so each tradable is quoted once per tick, in insertion
		// order.
		Set<Commodity> all = new LinkedHashSet<Commodity>(commodities);
		for (Exchange e : exchanges) {
			ListModel model = e.getCommodities();
			for (int i = 0; i < model.getSize(); i++) {
				all.add((Commodity) model.getElementAt(i));
			}
		}
		List<JTradable> result = new ArrayList<JTradable>();
		for (Commodity c : all) {
			ListModel model = c.getTradables();
			for (int i = 0; i < model.getSize(); i++) {
				Object o = model.getElementAt(i);
				if (o instanceof JTradable && ((JTradable) o).getType() != Tradable.Type.STRATEGY) {
					result.add((JTradable) o);
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "DEMO";
	}
}
