/*
 * Stand-in for the market of the 001 client's market-data server (the host McSession connects
 * to): instruments, exchanges, option series and news read from the data files, a trade loop that
 * moves prices, order books, bars aggregated from the trades and option prices computed from the
 * underlying (Black-Scholes).
 */
package standin.marketdata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds everything in the constructor from semicolon-separated data files, read from a directory
 * or, when the directory is null, from classpath resources. It loads exchanges first, then
 * instruments, each with a history seeded backwards from now so that its last trade sits at the
 * rounded reference price. Next come options, whose strikes and expiries are derived from their
 * underlying, and then news stories, added oldest first. After start, a daemon thread wakes every
 * 500 ms and, for each non-option instrument whose exchange is open, trades with a two-in-three
 * chance: it replaces the instrument's five-level book and reprices its options under the
 * instrument's lock, then tells the listeners outside that lock. Once a minute the loop also adds
 * a story about the instrument that moved most from its previous close.
 */
final class Market {

    static final class Exchange {
        String code, name;
        ZoneId zone;
        int open, close;          // minutes of the local day
        String days;              // ISO days of week (1 = Monday) the session runs

        boolean isOpen(long millis) {
            ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(zone);
            int m = t.getHour() * 60 + t.getMinute();
            return days.indexOf('0' + t.getDayOfWeek().getValue()) >= 0 && m >= open && m < close;
        }

        int offsetMinutes(long millis) {
            return zone.getRules().getOffset(Instant.ofEpochMilli(millis)).getTotalSeconds() / 60;
        }

        LocalDate localDate(long millis) {
            return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
        }
    }

    static final class Trade {
        final long time;          // epoch millis
        final double price;
        final int size, buyer, seller;
        final long cumVolume;     // volume of the trade's day up to and with this trade

        Trade(long time, double price, int size, int buyer, int seller, long cumVolume) {
            this.time = time; this.price = price; this.size = size;
            this.buyer = buyer; this.seller = seller; this.cumVolume = cumVolume;
        }
    }

    static final class Instrument {
        String symbol, type, description, currency;
        Exchange ex;
        double reference, vol;
        int decimals;
        // options
        Instrument underlying;
        double strike, rate;
        boolean call;
        LocalDate expiry;
        final List<Instrument> options = new ArrayList<>();

        final List<Trade> trades = new ArrayList<>();   // oldest first
        double bid = Double.NaN, ask = Double.NaN;
        int bidSize, askSize;
        TreeMap<Double, Integer> bids = new TreeMap<>(Collections.reverseOrder());
        TreeMap<Double, Integer> asks = new TreeMap<>();

        double tick() {
            return Math.pow(10, -decimals);
        }

        double round(double p) {
            double f = Math.pow(10, decimals);
            return Math.round(p * f) / f;
        }

        synchronized Trade lastTrade() {
            return trades.isEmpty() ? null : trades.get(trades.size() - 1);
        }

        /** The trades of the last trading day that has trades (the "day" of the snapshot). */
        synchronized List<Trade> dayTrades() {
            List<Trade> day = new ArrayList<>();
            Trade last = lastTrade();
            if (last == null) return day;
            LocalDate d = ex.localDate(last.time);
            for (int i = trades.size() - 1; i >= 0 && ex.localDate(trades.get(i).time).equals(d); i--)
                day.add(0, trades.get(i));
            return day;
        }

        /** Last price of the day before the day of the last trade. */
        synchronized double previousClose() {
            Trade last = lastTrade();
            if (last == null) return reference;
            LocalDate d = ex.localDate(last.time);
            for (int i = trades.size() - 1; i >= 0; i--)
                if (!ex.localDate(trades.get(i).time).equals(d)) return trades.get(i).price;
            return trades.get(0).price;
        }

        boolean isOption() {
            return "option".equals(type);
        }
    }

    static final class Story {
        int source, number;
        long time;
        String service, category, symbols, headline, body;
    }

    /** Told about every trade and the book changes it caused, and about new stories. */
    interface Listener {
        void onTrade(Instrument instrument, Trade trade, Map<Double, Integer> bidChanges, Map<Double, Integer> askChanges);

        void onStory(Story story);
    }

    static final long YEAR_MILLIS = 365L * 24 * 3600 * 1000;
    static final long STEP_MILLIS = 60_000L;      // one trade step of the price walk

    final Map<String, Exchange> exchanges = new LinkedHashMap<>();
    final Map<String, Instrument> instruments = new LinkedHashMap<>();
    final List<Story> stories = new ArrayList<>();   // newest first
    final List<String> services = new ArrayList<>();
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Random random = new Random(20261214L);
    private Thread loop;
    private volatile boolean running;

    Market(String dir) throws IOException {
        for (String[] f : read(dir, "exchanges.txt")) {
            Exchange e = new Exchange();
            e.code = f[0]; e.name = f[1]; e.zone = ZoneId.of(f[2]);
            e.open = minutes(f[3]); e.close = minutes(f[4]) + (f[4].equals("23:59") ? 1 : 0);
            e.days = f.length > 5 ? f[5] : "12345";
            exchanges.put(e.code, e);
        }
        long now = System.currentTimeMillis();
        for (String[] f : read(dir, "instruments.txt")) {
            Instrument i = new Instrument();
            i.symbol = f[0]; i.type = f[1]; i.ex = exchanges.get(f[2]); i.description = f[3]; i.currency = f[4];
            i.reference = Double.parseDouble(f[5]); i.decimals = Integer.parseInt(f[6]); i.vol = Double.parseDouble(f[7]);
            instruments.put(i.symbol, i);
            seedHistory(i, now);
            rebuildBook(i, i.lastTrade().price, null, null);
        }
        for (String[] f : read(dir, "options.txt")) {
            Instrument u = instruments.get(f[0]);
            double step = u.reference >= 100 ? 5 : 1;
            for (String m : f[1].split(",")) {
                LocalDate exp = m.contains("-") ? LocalDate.parse(m.trim())
                        : LocalDate.now(u.ex.zone).plusMonths(Integer.parseInt(m.trim())).withDayOfMonth(1)
                        .with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY));
                for (String pct : f[2].split(",")) {
                    double strike = Math.round(u.reference * Double.parseDouble(pct.trim()) / 100 / step) * step;
                    for (boolean call : new boolean[]{true, false}) {
                        Instrument o = new Instrument();
                        o.type = "option"; o.underlying = u; o.ex = u.ex; o.currency = u.currency; o.decimals = 2;
                        o.strike = strike; o.call = call; o.expiry = exp;
                        o.rate = Double.parseDouble(f[3]); o.vol = Double.parseDouble(f[4]);
                        String k = new java.math.BigDecimal(strike).stripTrailingZeros().toPlainString();
                        o.symbol = u.symbol + " " + String.format("%02d%02d%02d", exp.getYear() % 100, exp.getMonthValue(), exp.getDayOfMonth())
                                + (call ? "C" : "P") + k;
                        o.description = u.symbol + " " + exp + " " + (call ? "Call " : "Put ") + k;
                        u.options.add(o);
                        instruments.put(o.symbol, o);
                        priceOption(o);
                    }
                }
            }
        }
        readNews(dir, now);
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static InputStream open(String dir, String name) throws IOException {
        if (dir != null) return new FileInputStream(new File(dir, name));
        InputStream in = Market.class.getResourceAsStream("/standin/marketdata/" + name);
        if (in == null) throw new IOException("data file not found: " + name);
        return in;
    }

    private static List<String[]> read(String dir, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(open(dir, name), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split(";"));
            }
        }
        return rows;
    }

    private void readNews(String dir, long now) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(open(dir, "news.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; )
                if (!line.startsWith("#")) lines.add(line);
        }
        lines.add("---");
        Map<String, String> head = new LinkedHashMap<>();
        List<String> text = new ArrayList<>();
        List<Story> read = new ArrayList<>();
        for (String line : lines) {
            if (line.equals("---")) {
                if (!text.isEmpty()) {
                    Story s = new Story();
                    s.service = head.get("service"); s.category = head.get("category"); s.symbols = head.get("symbols");
                    s.time = now - Long.parseLong(head.get("age")) * 60_000L;
                    s.headline = text.get(0);
                    s.body = String.join("\n", text.subList(1, text.size()));
                    read.add(s);
                }
                head.clear(); text.clear();
            } else if (text.isEmpty() && line.matches("^[a-z]+: .*")) {
                head.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 2).trim());
            } else if (!line.isEmpty() || !text.isEmpty()) {
                text.add(line);
            }
        }
        read.sort((a, b) -> Long.compare(a.time, b.time));
        for (Story s : read) addStory(s);
    }

    synchronized void addStory(Story s) {
        if (!services.contains(s.service)) services.add(s.service);
        s.source = services.indexOf(s.service) + 1;
        s.number = stories.size() + 1;
        stories.add(0, s);
    }

    synchronized Story story(int source, int number) {
        for (Story s : stories)
            if (s.source == source && s.number == number) return s;
        return null;
    }

    /**
     * Writes the instrument's past: a random walk that ends at the reference price now, one trade a
     * minute over the last ten days and one every thirty minutes before that (400 days), only while
     * its exchange is open; each with the volume that the live trade loop trades in that time.
     */
    private void seedHistory(Instrument i, long now) {
        List<Long> times = new ArrayList<>();
        long t = now - now % STEP_MILLIS;
        for (long end = now - 400L * 24 * 3600 * 1000; t > end; ) {
            if (i.ex.isOpen(t)) times.add(t);
            t -= (now - t) < 10L * 24 * 3600 * 1000 ? STEP_MILLIS : 30 * STEP_MILLIS;
        }
        double[] prices = new double[times.size()];
        double p = i.reference;
        for (int k = 0; k < times.size(); k++) {
            prices[k] = i.round(p);
            long gap = k + 1 < times.size() ? times.get(k) - times.get(k + 1) : STEP_MILLIS;
            p = p * Math.exp(-i.vol * Math.sqrt(Math.min(gap, 24 * 3600_000L) / (double) YEAR_MILLIS) * random.nextGaussian());
        }
        long cum = 0;
        LocalDate day = null;
        for (int k = times.size() - 1; k >= 0; k--) {
            long time = times.get(k);
            LocalDate d = i.ex.localDate(time);
            if (!d.equals(day)) { cum = 0; day = d; }
            // a seeded trade carries the volume that the trade loop (two trades in three of its 500 ms ticks) trades in its step
            long step = (now - time) < 10L * 24 * 3600 * 1000 ? STEP_MILLIS : 30 * STEP_MILLIS;
            int size = tradeSize(i) * (int) (step / 500 * 2 / 3);
            cum += size;
            i.trades.add(new Trade(time, prices[k], size, 1 + random.nextInt(12), 1 + random.nextInt(12), cum));
        }
    }

    private int tradeSize(Instrument i) {
        if ("index".equals(i.type)) return 0;
        return (1 + random.nextInt(20)) * ("forex".equals(i.type) ? 1000 : "future".equals(i.type) ? 1 : 100);   // forex in thousands: a day of 24 hours stays within the protocol's int volume
    }

    void start() {
        running = true;
        loop = new Thread(() -> {
            long lastStory = System.currentTimeMillis();
            while (running) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.currentTimeMillis();
                for (Instrument i : instruments.values())
                    if (!i.isOption() && i.ex.isOpen(now) && random.nextInt(3) > 0) trade(i, now);
                if (now - lastStory > 60_000L) {
                    lastStory = now;
                    marketStory(now);
                }
            }
        }, "standin-market");
        loop.setDaemon(true);
        loop.start();
    }

    void stop() {
        running = false;
        if (loop != null) loop.interrupt();
    }

    /** One trade: the price walks one step from the last trade, the day's volume grows, the book follows. */
    void trade(Instrument i, long now) {
        Trade t;
        Map<Double, Integer> bidChanges = new TreeMap<>(), askChanges = new TreeMap<>();
        synchronized (i) {
            Trade last = i.lastTrade();
            double p = i.round(last.price * Math.exp(i.vol * Math.sqrt(STEP_MILLIS / (double) YEAR_MILLIS) * random.nextGaussian()));
            if (p <= 0) p = last.price;
            int size = tradeSize(i);
            long cum = (i.ex.localDate(last.time).equals(i.ex.localDate(now)) ? last.cumVolume : 0) + size;
            t = new Trade(Math.max(now, last.time + 1), p, size, 1 + random.nextInt(12), 1 + random.nextInt(12), cum);
            i.trades.add(t);
            rebuildBook(i, p, bidChanges, askChanges);
            for (Instrument o : i.options) priceOption(o);
        }
        for (Listener l : listeners) l.onTrade(i, t, bidChanges, askChanges);
    }

    /** Five levels each side around the trade price; the changed levels (size 0 = gone) are collected. */
    private void rebuildBook(Instrument i, double price, Map<Double, Integer> bidChanges, Map<Double, Integer> askChanges) {
        if ("index".equals(i.type)) return;
        double tick = i.tick();
        int spread = 1 + random.nextInt(2);
        double bid = i.round(price - tick * (random.nextInt(spread + 1)));
        double ask = i.round(bid + spread * tick);
        TreeMap<Double, Integer> bids = new TreeMap<>(Collections.reverseOrder()), asks = new TreeMap<>();
        int unit = Math.max(1, tradeSize(i));
        for (int k = 0; k < 5; k++) {
            bids.put(i.round(bid - k * tick), unit * (1 + random.nextInt(30)));
            asks.put(i.round(ask + k * tick), unit * (1 + random.nextInt(30)));
        }
        if (bidChanges != null) {
            diff(i.bids, bids, bidChanges);
            diff(i.asks, asks, askChanges);
        }
        i.bids = bids; i.asks = asks;
        i.bid = bid; i.ask = ask;
        i.bidSize = bids.get(bid); i.askSize = asks.get(ask);
    }

    private static void diff(Map<Double, Integer> old, Map<Double, Integer> now, Map<Double, Integer> changes) {
        for (Map.Entry<Double, Integer> e : old.entrySet())
            if (!now.containsKey(e.getKey())) changes.put(e.getKey(), 0);
        for (Map.Entry<Double, Integer> e : now.entrySet())
            if (!e.getValue().equals(old.get(e.getKey()))) changes.put(e.getKey(), e.getValue());
    }

    /** Black-Scholes value of an option from its underlying's last price; bid and ask one per cent around it. */
    static void priceOption(Instrument o) {
        double s = o.underlying.lastTrade().price;
        double years = Math.max(1, java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(o.ex.zone), o.expiry)) / 365.0;
        double d1 = (Math.log(s / o.strike) + (o.rate + o.vol * o.vol / 2) * years) / (o.vol * Math.sqrt(years));
        double d2 = d1 - o.vol * Math.sqrt(years);
        double df = Math.exp(-o.rate * years);
        double value = o.call ? s * cnd(d1) - o.strike * df * cnd(d2) : o.strike * df * cnd(-d2) - s * cnd(-d1);
        double theo = Math.max(0.01, o.round(value));
        o.bid = Math.max(0.01, o.round(theo * 0.99));
        o.ask = o.round(theo * 1.01 + 0.01);
        o.bidSize = o.askSize = 10;
        Trade prev = o.lastTrade();
        o.trades.clear();
        o.trades.add(new Trade(System.currentTimeMillis(), theo, 0, 0, 0, prev == null ? 0 : prev.cumVolume));
    }

    /** Cumulative standard normal distribution (Abramowitz-Stegun 26.2.17). */
    static double cnd(double x) {
        double k = 1 / (1 + 0.2316419 * Math.abs(x));
        double poly = k * (0.319381530 + k * (-0.356563782 + k * (1.781477937 + k * (-1.821255978 + k * 1.330274429))));
        double n = 1 - Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI) * poly;
        return x >= 0 ? n : 1 - n;
    }

    /** A story written from the market's own state: the instrument that moved most over its day. */
    void marketStory(long now) {
        Instrument best = null;
        double bestMove = 0;
        for (Instrument i : instruments.values()) {
            if (i.isOption()) continue;
            double move = i.lastTrade().price / i.previousClose() - 1;
            if (best == null || Math.abs(move) > Math.abs(bestMove)) { best = i; bestMove = move; }
        }
        if (best == null) return;
        Story s = new Story();
        s.service = "MKT"; s.category = "MARKETS"; s.symbols = best.symbol; s.time = now;
        String price = String.format(java.util.Locale.US, "%." + best.decimals + "f", best.lastTrade().price);
        s.headline = String.format(java.util.Locale.US, "%s %s %.2f%% at %s", best.description, bestMove >= 0 ? "up" : "down", Math.abs(bestMove * 100), price);
        s.body = String.format(java.util.Locale.US, "%s (%s) traded at %s %s, %.2f%% %s the previous close of %s. Day volume %d.",
                best.description, best.symbol, price, best.currency, Math.abs(bestMove * 100), bestMove >= 0 ? "above" : "below",
                String.format(java.util.Locale.US, "%." + best.decimals + "f", best.previousClose()), best.lastTrade().cumVolume);
        addStory(s);
        for (Listener l : listeners) l.onStory(s);
    }
}
