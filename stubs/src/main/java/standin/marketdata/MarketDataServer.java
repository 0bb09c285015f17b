/*
 * Stand-in for the market-data server host of the 001 client: a loopback TCP server speaking the
 * protocol of com.lanvofen.jmafkit.marketcenter.McSession (protocol 257) as its packet handlers
 * decode it. Every reply is computed from the Market (data files plus its trade loop) and from
 * what the client sent.
 *
 * Start: java -cp <stubs classes> standin.marketdata.MarketDataServer [port]
 * Settings: port = first argument, else -Dmarketdata.port (default 18090);
 *           -Dmarketdata.dir = directory with the data files (default: the classpath copies);
 *           -Dmarketdata.web = address of the web back end stand-in whose login keys are accepted.
 */
package standin.marketdata;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;

public final class MarketDataServer implements Market.Listener {

    private final ServerSocket serverSocket;
    final Market market;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("marketdata.port", 18090);
        MarketDataServer server = start(port);
        System.out.println("Market-data stand-in listening on 127.0.0.1:" + server.getPort());
    }

    /** Starts the server on a loopback port (0 = a free one) with the data files of -Dmarketdata.dir or the classpath. */
    public static MarketDataServer start(int port) throws IOException {
        return new MarketDataServer(port, System.getProperty("marketdata.dir"));
    }

    private MarketDataServer(int port, String dir) throws IOException {
        market = new Market(dir);
        market.listeners.add(this);
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        market.start();
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Conn c = new Conn(serverSocket.accept());
                    conns.add(c);
                    c.start();
                } catch (IOException e) {
                    if (!closed) e.printStackTrace();
                }
            }
        }, "standin-md-accept");
        accept.start();
        Thread pinger = new Thread(() -> {
            while (!closed) {
                try {
                    Thread.sleep(20_000);
                } catch (InterruptedException e) {
                    return;
                }
                for (Conn c : conns) if (c.authorized) c.send(new byte[]{6});
            }
        }, "standin-md-ping");
        pinger.setDaemon(true);
        pinger.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Drops every client connection, keeps listening (a client sees its connection dropped). */
    public void dropConnections() {
        for (Conn c : conns) c.close();
    }

    public void close() {
        closed = true;
        market.stop();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        dropConnections();
    }

    /** A key this server takes for the user without asking the web back end (the tests log in with it). */
    public static String keyFor(String user) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("standin-md:" + user).getBytes(StandardCharsets.US_ASCII));
            return String.format("%064x", new BigInteger(1, d)).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the web back end stand-in (-Dmarketdata.web, default http://127.0.0.1:18080/work/)
     * knows the key as the login key of the user's session: its heartbeat answers "ok:".
     */
    static boolean webSessionKey(String user, String key) {
        try {
            String web = System.getProperty("marketdata.web", "http://127.0.0.1:18080/work/");
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(web + "heartbeat?username="
                    + java.net.URLEncoder.encode(user, "UTF-8") + "&key=" + java.net.URLEncoder.encode(key, "UTF-8")).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(3000);
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("ok:");
            }
        } catch (IOException e) {
            return false;
        }
    }

    // ---- market events -> subscribed clients ----

    @Override
    public void onTrade(Market.Instrument i, Market.Trade t, Map<Double, Integer> bidChanges, Map<Double, Integer> askChanges) {
        for (Conn c : conns) {
            if (!c.authorized) continue;
            List<byte[]> out = new ArrayList<>();
            if (c.quotes.contains(i.symbol)) out.add(delta(i, t));
            for (Market.Instrument o : i.options)
                if (c.quotes.contains(o.symbol)) out.add(delta(o, o.lastTrade()));
            for (Map.Entry<String, Byte> d : c.depth.entrySet())
                if (d.getKey().equals(i.symbol) && !(bidChanges.isEmpty() && askChanges.isEmpty()))
                    out.add(depthPacket(i, d.getValue(), bidChanges, askChanges, false));
            if (!out.isEmpty()) c.send(out.toArray(new byte[0][]));
        }
    }

    @Override
    public void onStory(Market.Story s) {
        for (Conn c : conns)
            if (c.authorized && c.newsStreaming) c.send(packet(36, o -> writeStory(o, s)));
    }

    // ---- packets ----

    interface Body {
        void write(DataOutputStream o) throws IOException;
    }

    static byte[] packet(int code, Body body) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeByte(code);
            body.write(o);
            o.flush();
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void str(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        o.writeByte(Math.min(b.length, 255));
        o.write(b, 0, Math.min(b.length, 255));
    }

    static String rs(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedByte()];
        in.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static int secs(long millis) {
        return (int) (millis / 1000);
    }

    /** A price as the integer of the snapshot fields: scaled by the decimals named in the base code. */
    static int scaled(Market.Instrument i, double p) {
        return Double.isNaN(p) ? Integer.MAX_VALUE : (int) Math.round(p * Math.pow(10, i.decimals));
    }

    static String baseCode(Market.Instrument i) {
        return String.valueOf("EIMNOP".charAt(i.decimals));
    }

    /** Stock type letter of the snapshot, which the client maps to its category. */
    static int stockType(Market.Instrument i) {
        switch (i.type) {
            case "index": return 'I';
            case "future":
            case "forex": return 'H';
            case "option": return 'G';
            default: return 'B';
        }
    }

    static long dayStart(Market.Instrument i, long millis) {
        return i.ex.localDate(millis).atStartOfDay(i.ex.zone).toInstant().toEpochMilli();
    }

    /** Code 16: the full snapshot, fields in parseSnapshot's order up to protocol 257. */
    static byte[] snapshot(Market.Instrument i) {
        List<Market.Trade> day = i.dayTrades();
        Market.Trade last = i.lastTrade();
        double open = day.isEmpty() ? Double.NaN : day.get(0).price, high = Double.NaN, low = Double.NaN, value = 0;
        long volume = 0;
        for (Market.Trade t : day) {
            high = Double.isNaN(high) ? t.price : Math.max(high, t.price);
            low = Double.isNaN(low) ? t.price : Math.min(low, t.price);
            volume += t.size;
            value += t.price * t.size;
        }
        double vwap = volume > 0 ? value / volume : Double.NaN;
        double yearHigh = 0, yearLow = Double.MAX_VALUE;
        long yearHighTime = 0, yearLowTime = 0;
        synchronized (i) {
            for (Market.Trade t : i.trades) {
                if (t.time < last.time - Market.YEAR_MILLIS) continue;
                if (t.price > yearHigh) { yearHigh = t.price; yearHighTime = t.time; }
                if (t.price < yearLow) { yearLow = t.price; yearLowTime = t.time; }
            }
        }
        final double o_ = open, h_ = high, l_ = low, vw = vwap, yh = yearHigh, yl = yearLow;
        final long vol = volume, yht = yearHighTime, ylt = yearLowTime;
        final int dayCount = day.size();
        return packet(16, o -> {
            str(o, i.symbol);
            str(o, baseCode(i));
            o.writeInt(scaled(i, o_)); o.writeInt(scaled(i, h_)); o.writeInt(scaled(i, l_));
            o.writeInt(scaled(i, last.price)); o.writeInt(scaled(i, i.previousClose()));
            o.writeInt((int) vol); o.writeInt(last.size);
            o.writeInt(scaled(i, i.bid)); o.writeInt(i.bidSize); o.writeInt(scaled(i, i.ask)); o.writeInt(i.askSize);
            str(o, i.ex.code); str(o, i.description); str(o, i.description); str(o, i.currency);
            o.writeInt(scaled(i, l_)); o.writeInt(scaled(i, h_));          // reference low, high
            o.writeInt(secs(last.time));
            o.writeByte(0); o.writeByte(0);                                // halted, settled
            str(o, "");                                                    // price unit
            o.writeInt(Integer.MAX_VALUE); o.writeInt(Integer.MAX_VALUE);  // contract high, low
            str(o, i.ex.name);
            o.writeInt(0);                                                 // open interest
            o.writeInt(0); o.writeInt(0);                                  // 203 settlement time, volume
            str(o, i.type);                                                // 204 contract type
            o.writeInt(0);
            o.writeInt(i.expiry == null ? 0 : secs(i.expiry.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()));
            o.writeInt(i.isOption() ? 100 : 1); o.writeInt(1);
            str(o, i.symbol);                                              // 205 symbol2
            o.writeInt(dayCount); o.writeInt(0); o.writeInt(0); o.writeInt(0); o.writeInt(0); o.writeInt(0);
            o.writeInt(Math.abs(i.symbol.hashCode() % 100000));            // 207 ... record id
            o.writeInt(0); o.writeInt(0); o.writeInt(0);                   // 209
            o.writeInt(i.ex.offsetMinutes(last.time));                     // 213 time zone
            o.writeDouble(0); o.writeDouble(0); str(o, ""); o.writeDouble(0); o.writeDouble(0); o.writeDouble(0); // 220
            o.writeInt((int) vol); o.writeInt(0); o.writeInt(0); o.writeDouble(i.vol * 100); o.writeInt(0);
            o.writeInt(0); o.writeDouble(0);                               // 222
            o.writeDouble(0);                                              // 224
            o.writeInt(scaled(i, h_)); o.writeInt(scaled(i, l_));          // 225 extended high, low
            o.writeInt(i.ex.isOpen(System.currentTimeMillis()) ? 1 : 0);   // 226 market status
            o.writeInt(stockType(i));                                      // 229
            o.writeInt(0); o.writeInt(0);                                  // 230 listing date, eighths
            o.writeInt(0); o.writeInt(0); o.writeInt(0);                   // 231
            str(o, i.underlying == null ? "" : i.underlying.symbol);
            o.writeDouble(i.isOption() ? i.strike : 0);
            o.writeInt(i.isOption() ? (i.call ? 'C' : 'P') : 0);
            str(o, ""); str(o, "");                                        // 232 sector, industry
            o.writeInt(0);                                                 // 235
            o.writeInt(secs(dayStart(i, last.time)));                      // 238 session date
            o.writeDouble(0); str(o, "");                                  // 240 point value
            o.writeInt(scaled(i, vw));                                     // 241 vwap
            o.writeInt(scaled(i, vw)); o.writeInt(scaled(i, vw));          // 245
            o.writeDouble(yh); o.writeInt(secs(yht)); o.writeDouble(yl); o.writeInt(secs(ylt)); // 248
            o.writeInt(i.bids.size()); o.writeInt(i.asks.size());          // 251
            o.writeInt(0); o.writeInt(0); o.writeInt(0);                   // 254 implied
            o.writeDouble(0); o.writeDouble(0); o.writeDouble(0);
            o.writeInt(Integer.MAX_VALUE); o.writeInt(Integer.MAX_VALUE);
            for (int k = 0; k < 16; k++) o.writeByte(0);                   // 255 indicators
        });
    }

    /** Code 18: the fields a trade changed (tags of parseSnapshotDelta). */
    static byte[] delta(Market.Instrument i, Market.Trade t) {
        List<Market.Trade> day = i.dayTrades();
        double high = t.price, low = t.price, value = 0;
        long volume = 0;
        for (Market.Trade d : day) {
            high = Math.max(high, d.price);
            low = Math.min(low, d.price);
            volume += d.size;
            value += d.price * d.size;
        }
        final double h = high, l = low, vwap = volume > 0 ? value / volume : Double.NaN;
        final long vol = volume;
        final int count = day.size();
        return packet(18, o -> {
            str(o, i.symbol);
            o.writeByte(12);
            o.writeByte(3); o.writeInt(scaled(i, t.price));
            o.writeByte(1); o.writeInt(scaled(i, h));
            o.writeByte(2); o.writeInt(scaled(i, l));
            o.writeByte(5); o.writeInt((int) vol);
            o.writeByte(6); o.writeInt(t.size);
            o.writeByte(7); o.writeInt(scaled(i, i.bid));
            o.writeByte(8); o.writeInt(i.bidSize);
            o.writeByte(9); o.writeInt(scaled(i, i.ask));
            o.writeByte(10); o.writeInt(i.askSize);
            o.writeByte(18); o.writeInt(secs(t.time));
            o.writeByte(37); o.writeInt(count);
            o.writeByte(52); o.writeInt(scaled(i, vwap));
        });
    }

    /** Code 79: levels of the book; size 0 in a change map deletes the level. */
    static byte[] depthPacket(Market.Instrument i, byte id, Map<Double, Integer> bids, Map<Double, Integer> asks, boolean full) {
        long now = System.currentTimeMillis();
        return packet(79, o -> {
            o.writeShort(bids.size() + asks.size());
            str(o, i.symbol);
            for (int side = 0; side < 2; side++) {
                for (Map.Entry<Double, Integer> e : (side == 0 ? bids : asks).entrySet()) {
                    int action = full ? 2 : e.getValue() == 0 ? 1 : 4;
                    Map<Double, Integer> book = side == 0 ? i.bids : i.asks;
                    o.writeInt(secs(now));
                    str(o, i.ex.code);
                    o.writeByte(action | 16);                              // keyed by price
                    o.writeByte((id & 63) | (side == 0 ? 64 : 0));
                    o.writeInt(e.getValue() == 0 ? 1 : e.getValue());
                    o.writeDouble(e.getKey());
                }
            }
        });
    }

    static void writeStory(DataOutputStream o, Market.Story s) throws IOException {
        str(o, s.headline);
        o.writeInt(secs(s.time));
        str(o, s.service);
        o.writeInt(s.source);
        o.writeInt(s.number);
        str(o, s.symbols.replace(",", ", "));                             // stations as the client reads them: "A, B"
        str(o, s.category);
    }

    static void writeBar(DataOutputStream o, long time, double[] ohlc, long volume) throws IOException {
        o.writeInt(secs(time));
        o.writeDouble(ohlc[0]); o.writeDouble(ohlc[1]); o.writeDouble(ohlc[2]); o.writeDouble(ohlc[3]);
        o.writeDouble(volume);
        o.writeDouble(0);
    }

    /** Bars of the period (minutes, or -1/-2/-3 for days/weeks/months) from the trades in [from, to). */
    static List<Object[]> bars(Market.Instrument i, short period, long from, long to) {
        TreeMap<Long, Object[]> bars = new TreeMap<>();
        synchronized (i) {
            for (Market.Trade t : i.trades) {
                if (t.time < from || t.time >= to) continue;
                long key;
                if (period > 0) {
                    // counted from the session's open, as the client (AUTOALIGN) aligns its live bars
                    long open = i.ex.localDate(t.time).atTime(i.ex.open / 60, i.ex.open % 60).atZone(i.ex.zone).toInstant().toEpochMilli();
                    key = open + (t.time - open) / (period * 60_000L) * (period * 60_000L);
                } else {
                    LocalDate d = i.ex.localDate(t.time);
                    if (period == -2) d = d.with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY));
                    if (period == -3) d = d.withDayOfMonth(1);
                    key = d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
                }
                Object[] b = bars.get(key);
                if (b == null) bars.put(key, b = new Object[]{key, new double[]{t.price, t.price, t.price, t.price}, 0L});
                double[] ohlc = (double[]) b[1];
                ohlc[1] = Math.max(ohlc[1], t.price);
                ohlc[2] = Math.min(ohlc[2], t.price);
                ohlc[3] = t.price;
                b[2] = (Long) b[2] + t.size;
            }
        }
        return new ArrayList<>(bars.values());
    }

    // ---- one client ----

    final class Conn extends Thread {
        private final Socket socket;
        private OutputStream out;
        volatile boolean authorized, newsStreaming;
        final Set<String> quotes = ConcurrentHashMap.newKeySet();
        final Map<String, Byte> depth = new ConcurrentHashMap<>();

        Conn(Socket socket) {
            super("standin-md-conn");
            setDaemon(true);
            this.socket = socket;
        }

        public void run() {
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                handle(readLogin(in));
                while (!socket.isClosed()) {
                    int length = in.readInt();
                    if (length <= 0 || length > 65536) throw new IOException("bad packet length " + length);
                    byte[] p = new byte[length];
                    in.readFully(p);
                    try {
                        handle(p);
                    } catch (RuntimeException | IOException e) {
                        System.err.println("packet " + p[0] + " not answered: " + e);
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                // client gone
            } finally {
                close();
                conns.remove(this);
            }
        }

        /**
         * The first packet is the login (code 7). The client may write its raw auth key before the
         * length: the bytes before a length word followed by code 7 are skipped.
         */
        private byte[] readLogin(DataInputStream in) throws IOException {
            byte[] buf = new byte[4096];
            for (int n = 0; n < buf.length; n++) {
                buf[n] = in.readByte();
                int k = n - 4;
                if (k >= 0 && buf[k] == 0 && buf[k + 1] == 0 && buf[n] == 7) {
                    int length = ((buf[k + 2] & 0xFF) << 8) | (buf[k + 3] & 0xFF);
                    if (length >= 3 && length < 4096) {
                        byte[] p = new byte[length];
                        p[0] = 7;
                        in.readFully(p, 1, length - 1);
                        return p;
                    }
                }
            }
            throw new IOException("no login packet");
        }

        synchronized void send(byte[]... packets) {
            try {
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                DataOutputStream b = new DataOutputStream(block);
                for (byte[] p : packets) {
                    b.writeShort(p.length);
                    b.write(p);
                }
                byte[] data = block.toByteArray();
                int flag = 0;
                if (data.length > 1024) {
                    Deflater d = new Deflater();
                    d.setInput(data);
                    d.finish();
                    ByteArrayOutputStream z = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    while (!d.finished()) z.write(buf, 0, d.deflate(buf));
                    d.end();
                    data = z.toByteArray();
                    flag = 0x80000000;
                }
                DataOutputStream o = new DataOutputStream(out);
                o.writeInt(data.length | flag);
                o.write(data);
                o.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void handle(byte[] p) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(p, 1, p.length - 1));
            int code = p[0];
            if (!authorized && code != 7) return;
            switch (code) {
                case 7: login(in); break;
                case 6: break;                                             // answer to our ping
                case 66: send(packet(69, o -> { o.writeInt(0); o.writeInt(secs(System.currentTimeMillis())); })); break;
                case 16: in.readByte(); subscribe(rs(in)); break;
                case 17: in.readByte(); quotes.remove(rs(in)); break;
                case 65: symbolInfo(in.readInt(), rs(in)); break;
                case 32: barsLive(rs(in), in.readShort()); break;
                case 64: barsHistory(in.readInt(), rs(in), in.readShort(), in.readInt(), in.readInt()); break;
                case 67: ticks(in.readInt(), rs(in), in.readInt(), in.readInt(), in.readInt(), 0); break;
                case 69: blockTicks(in); break;
                case 72: depthSubscribe(rs(in), in.readByte()); break;
                case 73: depth.remove(rs(in)); break;
                case 59: newsServices(); break;
                case 56: headlines(in); break;
                case 35: newsStreaming = true; break;
                case 63: storyBody(in.readInt(), in.readShort() & 0xFFFF, in.readInt()); break;
                case 20: optionChain(rs(in), in.readByte()); break;
                case 37: optionInfo(rs(in)); break;
                case 39: optionList(rs(in)); break;
                case 60: brokerHistory(in); break;
                case 21: symbolExtension(in); break;
                case 58: fileData(in.readInt(), rs(in)); break;
                default: break;
            }
        }

        private void login(DataInputStream in) throws IOException {
            String user = rs(in);
            String key = rs(in);
            if (!keyFor(user).equals(key) && !webSessionKey(user, key)) {
                send(packet(5, o -> { str(o, "Wrong credentials"); o.writeInt(-7); }));
                close();
                return;
            }
            authorized = true;
            send(packet(1, o -> { }));
        }

        private Market.Instrument known(String symbol) {
            Market.Instrument i = market.instruments.get(symbol);
            if (i == null) send(packet(17, o -> { str(o, symbol); str(o, "Invalid Symbol"); }));
            return i;
        }

        private void subscribe(String symbol) {
            Market.Instrument i = known(symbol);
            if (i == null) return;
            quotes.add(symbol);
            send(snapshot(i));
        }

        /** Code 32 reply: the exchange's session in UTC minutes, no holidays, the zone's current offset, no splits. */
        private void symbolInfo(int request, String symbol) {
            Market.Instrument i = market.instruments.get(symbol);
            if (i == null) return;
            Market.Exchange e = i.ex;
            int offset = e.offsetMinutes(System.currentTimeMillis());
            send(packet(32, o -> {
                o.writeInt(request);
                str(o, symbol);
                o.writeByte(1);
                int days = 0;
                for (char c : e.days.toCharArray()) days |= 1 << ((c - '0') % 7);   // bit 0 = Sunday
                int start = Math.floorMod(e.open - offset, 1440), end = Math.min(1439, Math.floorMod(e.close - offset - 1, 1440) + 1);
                o.writeByte(start / 60); o.writeByte(start % 60);                // UTC minutes
                o.writeByte(end / 60); o.writeByte(end % 60);
                o.writeInt(0);
                o.writeByte(days);
                o.writeInt(0);                                             // holidays
                str(o, e.zone.getId());
                o.writeShort(offset); o.writeShort(0);
                o.write(new byte[10]);                                     // no DST rule
                o.writeInt(0);                                             // splits
            }));
        }

        /** Code 32 request -> 33: the most recent bars of the period. */
        private void barsLive(String symbol, short period) {
            Market.Instrument i = known(symbol);
            if (i == null) return;
            List<Object[]> bars = bars(i, period, 0, Long.MAX_VALUE);
            List<Object[]> recent = bars.subList(Math.max(0, bars.size() - 1000), bars.size());
            send(packet(33, o -> {
                str(o, symbol);
                o.writeShort(period);
                o.writeShort(recent.size());
                for (Object[] b : recent) writeBar(o, (Long) b[0], (double[]) b[1], (Long) b[2]);
            }));
        }

        /** Code 64 request -> 67 (bars of [from, to)) or 68 for an unknown symbol. */
        private void barsHistory(int request, String symbol, short period, int from, int to) {
            Market.Instrument i = market.instruments.get(symbol);
            if (i == null) {
                send(packet(68, o -> { o.writeInt(-2); o.writeInt(request); str(o, "Invalid Symbol"); }));
                return;
            }
            List<Object[]> bars = bars(i, period, from * 1000L, to * 1000L);
            List<Object[]> recent = bars.subList(Math.max(0, bars.size() - 1000), bars.size());
            send(packet(67, o -> {
                o.writeInt(request);
                str(o, symbol);
                o.writeShort(period);
                o.writeShort(recent.size());
                for (Object[] b : recent) writeBar(o, (Long) b[0], (double[]) b[1], (Long) b[2]);
            }));
        }

        /** Code 70: the trades of [from, to], newest first, at most max of them, each of at least minSize. */
        private void ticks(int request, String symbol, int from, int to, int max, int minSize) {
            Market.Instrument i = known(symbol);
            if (i == null) return;
            List<Market.Trade> found = new ArrayList<>();
            synchronized (i) {
                for (int k = i.trades.size() - 1; k >= 0 && found.size() < Math.max(1, Math.min(max, 2000)); k--) {
                    Market.Trade t = i.trades.get(k);
                    if (t.time / 1000 > to) continue;
                    if (t.time / 1000 < from) break;
                    if (t.size >= minSize) found.add(t);
                }
            }
            send(packet(70, o -> {
                o.writeInt(request);
                str(o, symbol);
                o.writeInt(found.size());
                o.writeByte(1);
                for (Market.Trade t : found) {
                    o.writeInt(secs(t.time));
                    o.writeByte('T');
                    o.writeDouble(t.price);
                    o.writeInt(t.size);
                    o.writeInt((int) t.cumVolume);
                    str(o, i.ex.code);
                }
            }));
        }

        /** Code 69: block trades; the filters are name/value pairs (NTICS, TRADESONLY, SIZE ">=n" or VALUE ">=v"). */
        private void blockTicks(DataInputStream in) throws IOException {
            int request = in.readInt();
            String symbol = rs(in);
            int from = in.readInt(), to = in.readInt();
            int n = in.readShort(), max = 800, minSize = 0;
            for (int k = 0; k < n; k++) {
                String name = rs(in), value = rs(in).replaceAll("[^0-9.]", "");
                if (name.equals("NTICS")) max = Integer.parseInt(value);
                if (name.equals("SIZE")) minSize = (int) Double.parseDouble(value);
                if (name.equals("VALUE")) {
                    Market.Trade last = market.instruments.containsKey(symbol) ? market.instruments.get(symbol).lastTrade() : null;
                    minSize = last == null ? 0 : (int) Math.ceil(Double.parseDouble(value) / last.price);
                }
            }
            ticks(request, symbol, from, to, max, minSize);
        }

        private void depthSubscribe(String symbol, byte id) {
            Market.Instrument i = known(symbol);
            if (i == null) return;
            depth.put(symbol, id);
            synchronized (i) {
                send(depthPacket(i, id, i.bids, i.asks, true));
            }
        }

        private void newsServices() {
            List<String> services = new ArrayList<>(market.services);
            send(packet(63, o -> {
                o.writeInt(services.size());
                for (String s : services) { str(o, s); str(o, s + " news"); }
            }));
        }

        /** Code 56 -> 57: stories matching the request type (0 station, 1 category, 2 service, 3 keyword, 6 all, 15 story id). */
        private void headlines(DataInputStream in) throws IOException {
            int request = in.readInt();
            int type = in.readByte();
            String station = rs(in), category = rs(in), service = rs(in), keyword = rs(in);
            in.readByte(); in.readByte(); in.readByte();
            int days = in.readShort(), max = in.readShort();
            long since = days > 0 ? System.currentTimeMillis() - days * 86_400_000L : 0;
            List<Market.Story> found = new ArrayList<>();
            synchronized (market) {
                for (Market.Story s : market.stories) {
                    if (s.time < since || (max > 0 && found.size() >= max)) continue;
                    boolean match = type == 1 ? s.category.equalsIgnoreCase(category)
                            : type == 2 ? s.service.equalsIgnoreCase(service)
                            : type == 3 ? (s.headline + " " + s.symbols).toUpperCase().contains(keyword.toUpperCase())
                            : type == 0 ? ("," + s.symbols + ",").contains("," + station + ",")
                            : type == 15 ? String.valueOf(s.number).equals(category) : true;
                    if (match) found.add(s);
                }
            }
            send(packet(57, o -> {
                o.writeInt(request);
                o.writeByte(1);
                o.writeShort(found.size());
                for (Market.Story s : found) writeStory(o, s);
            }));
        }

        private void storyBody(int request, int source, int number) {
            Market.Story s = market.story(source, number);
            if (s == null) {
                send(packet(58, o -> { o.writeInt(request); str(o, "Story " + number + " is not available"); }));
                return;
            }
            byte[] body = s.body.getBytes(StandardCharsets.ISO_8859_1);
            send(packet(49, o -> { o.writeShort(source); o.writeInt(number); o.writeInt(body.length); o.write(body); }));
        }

        private void writeOption(DataOutputStream o, Market.Instrument opt) throws IOException {
            str(o, opt.symbol);
            o.writeInt(secs(opt.expiry.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()));
            o.writeDouble(opt.strike);
            o.writeByte(opt.call ? 'c' : 'p');
        }

        /** Code 20: the option chain of the underlying (empty for a symbol without options). */
        private void optionChain(String symbol, byte chainType) {
            Market.Instrument u = market.instruments.get(symbol);
            List<Market.Instrument> options = u == null ? Collections.emptyList() : u.options;
            send(packet(20, o -> {
                str(o, symbol);
                o.writeByte(chainType);
                o.writeByte(1);
                o.writeShort(options.size());
                for (Market.Instrument opt : options) writeOption(o, opt);
            }));
        }

        /** Code 40: the option root of the underlying and its maturities. */
        private void optionInfo(String symbol) {
            Market.Instrument u = market.instruments.get(symbol);
            List<LocalDate> maturities = new ArrayList<>();
            if (u != null)
                for (Market.Instrument opt : u.options) if (!maturities.contains(opt.expiry)) maturities.add(opt.expiry);
            send(packet(40, o -> {
                str(o, symbol);
                o.writeShort(maturities.isEmpty() ? 0 : 1);
                if (maturities.isEmpty()) return;
                str(o, symbol);
                o.writeDouble(100); o.writeDouble(0);
                o.writeShort(maturities.size());
                for (LocalDate d : maturities) { o.writeShort(d.getYear()); o.writeShort(d.getMonthValue()); }
            }));
        }

        /** Code 41: the option list of an option root. */
        private void optionList(String symbol) {
            Market.Instrument u = market.instruments.get(symbol);
            List<Market.Instrument> options = u == null ? Collections.emptyList() : u.options;
            send(packet(41, o -> {
                str(o, symbol);
                o.writeShort(options.size());
                for (Market.Instrument opt : options) writeOption(o, opt);
            }));
        }

        /** Code 60 -> 64: per broker, bought and sold volume and value of the trades in the time range. */
        private void brokerHistory(DataInputStream in) throws IOException {
            int request = in.readInt();
            String symbol = rs(in);
            byte block = in.readByte();
            short duration = in.readShort();
            long from = in.readInt() * 1000L, to = in.readInt() * 1000L;
            Market.Instrument i = known(symbol);
            if (i == null) return;
            if (from <= 0) from = dayStart(i, i.lastTrade().time);
            if (to <= 0) to = Long.MAX_VALUE;
            double[][] b = new double[13][4];                              // buy volume, value, sell volume, value
            synchronized (i) {
                for (Market.Trade t : i.trades) {
                    if (t.time < from || t.time > to || (block == 1 && t.size < 1000)) continue;
                    b[t.buyer][0] += t.size; b[t.buyer][1] += t.size * t.price;
                    b[t.seller][2] += t.size; b[t.seller][3] += t.size * t.price;
                }
            }
            List<Integer> brokers = new ArrayList<>();
            for (int k = 1; k < 13; k++) if (b[k][0] + b[k][2] > 0) brokers.add(k);
            send(packet(64, o -> {
                o.writeInt(request);
                str(o, symbol);
                str(o, "");
                o.writeShort(duration);
                o.writeByte(block);
                o.writeByte(1);
                o.writeInt(brokers.size());
                for (int k : brokers) {
                    double[] v = b[k];
                    o.writeInt(k);
                    o.writeDouble(v[0] > 0 ? v[1] / v[0] : 0); o.writeDouble(v[0]); o.writeDouble(v[1]);
                    o.writeDouble(v[2] > 0 ? v[3] / v[2] : 0); o.writeDouble(v[2]); o.writeDouble(v[3]);
                    o.writeDouble(v[0] - v[2]); o.writeDouble(v[1] - v[3]); o.writeDouble(v[0] + v[2]);
                }
            }));
        }

        /** Code 21: the symbol itself when known, else the first symbol+extension that is known, else "". */
        private void symbolExtension(DataInputStream in) throws IOException {
            String symbol = rs(in);
            int n = in.readShort();
            String found = market.instruments.containsKey(symbol) ? symbol : "";
            for (int k = 0; k < n; k++) {
                String ext = rs(in);
                if (found.isEmpty() && market.instruments.containsKey(symbol + ext)) found = symbol + ext;
            }
            String result = found;
            send(packet(21, o -> { str(o, symbol); str(o, result); }));
        }

        /** Code 58 -> 62: a file of the data directory in segments, then an empty segment (a missing file is empty). */
        private void fileData(int id, String name) {
            byte[] data = new byte[0];
            try (java.io.InputStream f = Market.open(System.getProperty("marketdata.dir"), "files/" + name.replaceAll("[^A-Za-z0-9._-]", ""))) {
                data = f.readAllBytes();
            } catch (IOException missing) {
                // an empty file
            }
            for (int off = 0; off < data.length; off += 30000) {
                byte[] seg = java.util.Arrays.copyOfRange(data, off, Math.min(data.length, off + 30000));
                send(packet(62, o -> { o.writeInt(id); o.writeInt(seg.length); o.write(seg); }));
            }
            send(packet(62, o -> { o.writeInt(id); o.writeInt(0); }));
        }
    }
}
