/*
 * Stands in for the BAML back end of the 001 client's BAML cobrand (the SOAP host that
 * com.lanvofen.jmafkit.baml.BamlSession calls through livecharts.webservices.WebServices): one
 * SOAP operation per request, answered from its data files (accounts, securities, positions,
 * activity, research) and from the orders placed, cancelled and extended through it.
 * Loopback only; endpoint http://127.0.0.1:<port>/baml. Port: first argument, else
 * -Dstandin.baml.port, else 18085.
 * Data: the files of standin/baml/ on the classpath, or of the directory -Dstandin.baml.data.
 * Saved state (the orders): -Dstandin.baml.state, default ${java.io.tmpdir}/standin-baml.
 */
package standin.baml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers SOAP requests on the "/baml" context. handle parses the envelope, answer dispatches on
 * the operation's local name, and each operation method builds the reply body from the data files
 * and the orders map. The data files are read once by the constructor. Only the orders change at
 * run time, and each change is written back through saveOrders. Every answer runs under one lock
 * on this object, so two requests never change the orders map or its file at the same time.
 */
public class BamlBackEnd {
    /**
     * The SOAP 1.1 envelope namespace, bound to the prefix soap in every reply.
     */
    static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Directory of the data files; null means they are read from the classpath instead (see open).
     */
    final File dataDir;
    /**
     * Directory that holds orders.properties; the constructor creates it if it is missing.
     */
    final File stateDir;
    /**
     * Holds config.properties: the enabled functions, product eligibility, margin.multiplier,
     * quote.spread, commission and gtc.days, each read with a default where the code gives one.
     */
    final Properties config;
    /**
     * Holds accounts.properties: the "accounts" and "groups" lists, allgroup, group.<g>.name and
     * account.<index>.<key> entries such as cash, margin, flags, number, name, type, group and
     * closed.
     */
    final Properties accounts;
    /** symbol -> type, description, last, previous close, sector, size and style */
    final Map<String, String[]> securities = new LinkedHashMap<>();
    /**
     * Rows of positions.csv: account index, symbol, quantity (negative for a short), unit cost and
     * held-since date.
     */
    final List<String[]> positions;
    /**
     * Rows of activity.csv: account index, yyyy-MM-dd date, activity type, symbol, quantity,
     * price, amount and trailer text; quantity and price may be empty.
     */
    final List<String[]> activity;
    /**
     * Rows of research.csv: symbol, date, provider, category, analyst and file size.
     */
    final List<String[]> research;
    /** order number -> order fields; saved to orders.properties of the state directory */
    final TreeMap<Integer, Properties> orders = new TreeMap<>();
    /**
     * Set by start; getPort and stop throw NullPointerException if start has not run.
     */
    private HttpServer server;

    /**
     * Reads every data file eagerly, so a missing or unreadable file fails construction with
     * IOException instead of failing a later request. The state directory is created before
     * loadOrders looks in it for saved orders.
     */
    public BamlBackEnd(File dataDir, File stateDir) throws IOException {
        this.dataDir = dataDir;
        this.stateDir = stateDir;
        stateDir.mkdirs();
        config = loadProperties("config.properties");
        accounts = loadProperties("accounts.properties");
        // Keyed by the first column exactly as written, so symbol lookups are case-sensitive
        // unless the caller upper-cases first, as quote and order do.
        for (String[] row : loadCsv("securities.csv")) securities.put(row[0], row);
        positions = loadCsv("positions.csv");
        activity = loadCsv("activity.csv");
        research = loadCsv("research.csv");
        loadOrders();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.baml.port", 18085);
        String data = System.getProperty("standin.baml.data");
        BamlBackEnd backEnd = new BamlBackEnd(data == null ? null : new File(data), new File(System.getProperty("standin.baml.state",
                new File(System.getProperty("java.io.tmpdir"), "standin-baml").getPath())));
        backEnd.start(port);
        System.out.println("BAML back end stand-in listening on http://127.0.0.1:" + backEnd.getPort() + "/baml");
    }

    /**
     * Binds only to the loopback address. Port 0 lets the system pick a free port, which getPort
     * then reports, and a backlog of 0 leaves the queue length to the system default.
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/baml", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 closes the listener without waiting for exchanges still in progress.
        server.stop(0);
    }

    // files ***************************************************************************************

    private InputStream open(String name) throws IOException {
        // When a data directory is set, every file comes from it and the classpath is not
        // searched; a missing file fails with FileNotFoundException from the stream constructor.
        if (dataDir != null) return new FileInputStream(new File(dataDir, name));
        InputStream in = BamlBackEnd.class.getResourceAsStream("/standin/baml/" + name);
        // getResourceAsStream gives null for a missing resource, so that case is turned into an
        // explicit error here.
        if (in == null) throw new IOException("missing data file " + name);
        return in;
    }

    private Properties loadProperties(String name) throws IOException {
        Properties p = new Properties();
        try (InputStream in = open(name)) {
            p.load(in);
        }
        return p;
    }

    /**
     * A line is skipped when it is blank or has '#' in its first column; a '#' after leading
     * spaces is kept as data.
     */
    private List<String[]> loadCsv(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(open(name), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                // The limit -1 keeps trailing empty fields, so a row ending in ",," still has
                // every column index the callers read. Fields are not unquoted, so a value cannot
                // contain a comma.
                if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split(",", -1));
            }
        }
        return rows;
    }

    private File ordersFile() {
        return new File(stateDir, "orders.properties");
    }

    /**
     * Rebuilds each order's properties from keys of the form "<number>.<field>"; for instance,
     * "1001.status=Open" puts status Open into the order keyed 1001. With no saved file there are
     * no orders.
     */
    private void loadOrders() throws IOException {
        if (!ordersFile().exists()) return;
        Properties all = new Properties();
        try (InputStream in = new FileInputStream(ordersFile())) {
            all.load(in);
        }
        for (String key : all.stringPropertyNames()) {
            // Only the first dot separates the number from the field name, so a field name may
            // itself contain dots.
            int dot = key.indexOf('.');
            int number = Integer.parseInt(key.substring(0, dot));
            orders.computeIfAbsent(number, n -> new Properties()).setProperty(key.substring(dot + 1), all.getProperty(key));
        }
    }

    /**
     * Flattens the orders back into "<number>.<field>" keys and rewrites the whole file, the
     * inverse of loadOrders.
     */
    private void saveOrders() throws IOException {
        Properties all = new Properties();
        for (Map.Entry<Integer, Properties> e : orders.entrySet()) {
            for (String key : e.getValue().stringPropertyNames()) all.setProperty(e.getKey() + "." + key, e.getValue().getProperty(key));
        }
        try (OutputStream out = new FileOutputStream(ordersFile())) {
            all.store(out, "orders placed through the BAML back end stand-in");
        }
    }

    // SOAP ****************************************************************************************

    private void handle(HttpExchange exchange) throws IOException {
        // Any failure from parsing through answer, including a NullPointerException or
        // NumberFormatException from a missing parameter, becomes status 500 with a SOAP Fault
        // carrying the exception message; a null message shows as the text "null".
        String reply;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // getLocalName returns null unless the parser is namespace aware. With it, the Body
            // and the operation match by local name whatever prefix the client uses.
            factory.setNamespaceAware(true);
            Document request;
            try (InputStream in = exchange.getRequestBody()) {
                request = factory.newDocumentBuilder().parse(in);
            }
            // The operation is the first element child of Body, so whitespace text nodes before it
            // are skipped.
            Element body = firstChild(request.getDocumentElement(), "Body");
            Element operation = body == null ? null : firstChild(body, null);
            if (operation == null) throw new IllegalArgumentException("no operation in the request");
            Map<String, String> params = new LinkedHashMap<>();
            for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
                // Each element child of the operation becomes a parameter named by its local name,
                // holding its trimmed text. A repeated name keeps the last value, and nested
                // markup is flattened into its text.
                if (n.getNodeType() == Node.ELEMENT_NODE) params.put(n.getLocalName(), n.getTextContent().trim());
            }
            String name = operation.getLocalName();
            // The lock serializes answer across concurrent exchanges, because answer reads and
            // rewrites the orders map and its file.
            synchronized (this) {
                // The result is wrapped in an element named after the operation plus "Response" in
                // the urn:baml namespace; for example, getQuote gives getQuoteResponse.
                reply = envelope("<" + name + "Response xmlns=\"urn:baml\">" + answer(name, params) + "</" + name + "Response>");
            }
        } catch (Exception e) {
            status = 500;
            reply = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        // The length is the UTF-8 byte count, not the character count, so replies with non-ASCII
        // text are sent whole.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Returns the first element child whose local name matches, or the first element child of any
     * name when localName is null; returns null when there is none.
     */
    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENVELOPE_NS + "\"><soap:Body>"
                + inner + "</soap:Body></soap:Envelope>";
    }

    /**
     * Parameters missing from the request arrive as null. countAlerts and lookupSymbols always
     * answer with an empty body, and an unknown name throws, which handle turns into a fault.
     */
    String answer(String operation, Map<String, String> p) throws IOException {
        switch (operation) {
            case "getCommonElements": return commonElements();
            case "getPortfolio": return portfolio();
            case "getBalances": return balances(p.get("account"));
            case "getHoldings": return holdings(p.get("account"));
            case "getActivities": return activities(p.get("account"), p.get("timeframe"), p.get("type"));
            case "getOrderStatuses": return orderStatuses(p.get("accounts"), p.get("productType"));
            case "getOrderDetails": return orderDetails(number(p.get("order")));
            case "cancelOrder": return cancel(number(p.get("order")));
            case "extendOrder": return extend(number(p.get("order")));
            case "getResearch": return research(p.get("symbol"));
            case "countAlerts": return "";
            case "lookupSymbols": return "";
            case "getTradeBalance": return tradeBalance(p.get("account"));
            case "getQuote": return quote(p.get("symbol"));
            case "validateOrder": return order(p, false);
            case "placeOrder": return order(p, true);
            default: throw new IllegalArgumentException("unknown operation " + operation);
        }
    }

    // accounts and balances ***********************************************************************

    private String commonElements() {
        StringBuilder sb = new StringBuilder();
        // "functions" is a comma list; blank entries are skipped, so an unset property yields no
        // function elements.
        for (String f : config.getProperty("functions", "").split(",")) {
            if (!f.trim().isEmpty()) sb.append("<function><name>").append(f.trim()).append("</name><enabled>true</enabled></function>");
        }
        for (String product : new String[]{"equity", "mutualFund", "option"}) {
            // Each of the three products gets an eligibility element, NOT_ELIGIBLE when its
            // eligibility.<product> entry is missing.
            sb.append(el(product + "Eligibility", config.getProperty("eligibility." + product, "NOT_ELIGIBLE")));
        }
        return sb.toString();
    }

    /**
     * Account indexes in the order of the comma list "accounts", trimmed; resolve only ever
     * returns these indexes.
     */
    private List<String> accountIndexes() {
        List<String> list = new ArrayList<>();
        for (String a : accounts.getProperty("accounts", "").split(",")) if (!a.trim().isEmpty()) list.add(a.trim());
        return list;
    }

    /**
     * Gives null when the entry is missing; cash then throws NullPointerException and the flags
     * check throws NumberFormatException, while Boolean.parseBoolean reads null as false.
     */
    private String acc(String index, String key) {
        return accounts.getProperty("account." + index + "." + key);
    }

    /** "A11" is account 11, "G1" every account of group 1 (of every group for the allgroup). */
    private List<String> resolve(String id) {
        List<String> list = new ArrayList<>();
        if (id == null || id.length() < 2) return list;
        String index = id.substring(1);
        for (String a : accountIndexes()) {
            // Any first letter other than 'A' is read as a group prefix. Trace with allgroup=0 and
            // account 11 in group 1: "G0" gives every listed account, "G1" gives 11 and "A11"
            // gives 11, while "A" or null gives an empty list.
            if (id.charAt(0) == 'A' ? a.equals(index) : index.equals(acc(a, "group")) || index.equals(accounts.getProperty("allgroup"))) list.add(a);
        }
        return list;
    }

    /**
     * Column 3 of the securities row; an unknown symbol throws NullPointerException, which handle
     * reports as a fault.
     */
    private double last(String symbol) {
        return Double.parseDouble(securities.get(symbol)[3]);
    }

    /**
     * Column 4, the previous close; the change percentages divide by it.
     */
    private double previous(String symbol) {
        return Double.parseDouble(securities.get(symbol)[4]);
    }

    /** Quantity held: the data file's positions (orders stay open, none is filled). */
    private double held(String account, String symbol) {
        double q = 0;
        // The symbol matches ignoring case. Several rows for one account and symbol add up, and
        // short rows subtract.
        for (String[] p : positions) if (p[0].equals(account) && p[1].equalsIgnoreCase(symbol)) q += Double.parseDouble(p[2]);
        return q;
    }

    /**
     * Market value at the last price, summed over the account's position rows; shorts count as
     * negative.
     */
    private double pricedInvestments(String account) {
        double v = 0;
        for (String[] p : positions) if (p[0].equals(account)) v += Double.parseDouble(p[2]) * last(p[1]);
        return v;
    }

    /** Open buy orders hold back their estimated total from the account's cash. */
    private double committed(String account) {
        // Only Open orders whose action is exactly "buy" count; their stored total already
        // includes the commission.
        double c = 0;
        for (Properties o : orders.values()) {
            if (account.equals(o.getProperty("account")) && "Open".equals(o.getProperty("status")) && "buy".equals(o.getProperty("action"))) {
                c += Double.parseDouble(o.getProperty("total"));
            }
        }
        return c;
    }

    private double cash(String account) {
        return Double.parseDouble(acc(account, "cash"));
    }

    /**
     * Example: cash 10000 with 2000 committed leaves 8000, which becomes 16000 for a margin
     * account with margin.multiplier 2 and stays 8000 for a cash account. A missing margin entry
     * reads as false.
     */
    private double purchasingPower(String account) {
        double free = cash(account) - committed(account);
        return Boolean.parseBoolean(acc(account, "margin")) ? free * Double.parseDouble(config.getProperty("margin.multiplier", "1")) : free;
    }

    /**
     * Sums each figure across the listed accounts. balance is cash plus priced investments,
     * marginBalance is always 0 and maxTradeValue equals purchasing power; an empty list gives
     * zeros.
     */
    private String balanceFields(List<String> list) {
        double cash = 0, priced = 0, power = 0;
        for (String a : list) {
            cash += cash(a);
            priced += pricedInvestments(a);
            power += purchasingPower(a);
        }
        return el("balance", round(cash + priced)) + el("cashMoneyBalance", round(cash)) + el("pricedInvestments", round(priced))
                + el("marginBalance", 0) + el("maxTradeValue", round(power)) + el("purchasingPower", round(power));
    }

    /**
     * Emits one group for each entry of "groups", holding the group's summed balances and then one
     * account element per member. Members come from resolve, so the allgroup lists every account.
     */
    private String portfolio() {
        StringBuilder sb = new StringBuilder();
        for (String g : accounts.getProperty("groups", "").split(",")) {
            List<String> members = resolve("G" + g);
            sb.append("<group>").append(el("index", g)).append(el("name", accounts.getProperty("group." + g + ".name")))
                    .append(balanceFields(members));
            for (String a : members) {
                sb.append("<account>").append(el("index", a)).append(el("number", acc(a, "number"))).append(el("name", acc(a, "name")))
                        .append(balanceFields(List.of(a))).append(el("closed", Boolean.parseBoolean(acc(a, "closed"))))
                        .append(el("margin", Boolean.parseBoolean(acc(a, "margin")))).append(el("typeCode", acc(a, "type")))
                        .append(el("flags", acc(a, "flags"))).append("</account>");
            }
            sb.append("</group>");
        }
        return sb.toString();
    }

    /**
     * Accepts a single account or a group; an id that resolves to nothing is answered with an
     * errorMessage rather than a fault.
     */
    private String balances(String id) {
        List<String> list = resolve(id);
        if (list.isEmpty()) return el("errorMessage", "Unknown account " + id);
        double cash = 0, priced = 0, power = 0, committed = 0;
        for (String a : list) {
            cash += cash(a);
            priced += pricedInvestments(a);
            power += purchasingPower(a);
            committed += committed(a);
        }
        return "<availableFunds>" + el("cashBalance", round(cash)) + el("moneyAccounts", 0) + el("purchasingPower", round(power))
                + el("maxTradeValue", round(power)) + el("marketOrderMaxTradeValue", round(power))
                + el("totalOutstandingCommitments", round(committed)) + el("longMarketValue", round(priced))
                + el("netTotal", round(cash + priced)) + el("asOfDateTime", now()) + "</availableFunds>";
    }

    /**
     * Unlike balances, this needs exactly one account, so a group id is refused. cashMaxTradeValue
     * ignores the margin multiplier, while marginMaxTradeValue is 0 for cash accounts.
     */
    private String tradeBalance(String id) {
        List<String> list = resolve(id);
        if (list.size() != 1) return el("errorMessage", "Unknown account " + id);
        String a = list.get(0);
        boolean margin = Boolean.parseBoolean(acc(a, "margin"));
        StringBuilder sb = new StringBuilder("<tradeBalance>").append(el("cashAndMoneyAccounts", round(cash(a))))
                .append(el("purchasingPower", round(purchasingPower(a)))).append(el("cashMaxTradeValue", round(cash(a) - committed(a))))
                .append(el("marginMaxTradeValue", margin ? round(purchasingPower(a)) : 0)).append(el("asOfDate", now())).append("</tradeBalance>");
        // The allowed actions follow the tradeBalance element as its siblings. The short-selling
        // pair appears only for margin accounts, matching the rule that refusal enforces.
        sb.append(el("equityAction", "buy")).append(el("equityAction", "sell"));
        if (margin) sb.append(el("equityAction", "sellshort")).append(el("equityAction", "buytocover"));
        return sb.toString();
    }

    // holdings, activity, research ****************************************************************

    private String holdings(String id) {
        List<String> list = resolve(id);
        if (list.isEmpty()) return el("errorMessage", "Unknown account " + id);
        double total = 0;
        // Each holding's pct is its share of the market value of all resolved accounts together,
        // not of its own account alone.
        for (String a : list) total += pricedInvestments(a);
        StringBuilder sb = new StringBuilder(el("asOfDate", now()));
        for (String[] p : positions) {
            if (!list.contains(p[0])) continue;
            String[] s = securities.get(p[1]);
            double qty = Double.parseDouble(p[2]), cost = Double.parseDouble(p[3]);
            // Worked numbers: 10 shares at last 50, previous close 40 and unit cost 45 give change
            // 10, value 500, pctChange 25, valueChange 100, cost basis 450, and an unrealized gain
            // of 50, or 11.11 percent.
            double price = last(p[1]), change = price - previous(p[1]), value = qty * price;
            sb.append("<holding>").append(el("accountIndex", p[0])).append(el("tickerSymbol", p[1])).append(el("marketDataSymbol", p[1]))
                    .append(el("displayName", p[1])).append(el("desc", s[2])).append(el("instrumentType", s[1]))
                    .append(el("positionType", qty < 0 ? "SHORT" : "LONG")).append(el("quantity", qty)).append(el("price", price))
                    .append(el("priceChange", round(change))).append(el("pctChange", round(100 * change / previous(p[1]))))
                    .append(el("value", round(value))).append(el("valueChange", round(qty * change)))
                    .append(el("pct", round(100 * value / total))).append(el("unitCost", cost)).append(el("costBasis", round(qty * cost)))
                    .append(el("unrealizedGainLossValue", round(value - qty * cost)))
                    .append(el("unrealizedGainLossPercent", round(100 * (price - cost) / cost)))
                    .append(el("sector", s[5])).append(el("sizeNStyle", s[6])).append(el("heldSinceDate", p[4]))
                    .append(el("lastUpdatedESTDate", now())).append("</holding>");
        }
        return sb.toString();
    }

    /** Earliest date (yyyy-MM-dd, inclusive) and latest (exclusive) of a time frame, from today. */
    private static String[] timeframe(String frame) {
        // The end starts as tomorrow and the start as the first of this month, so CurrentMonth
        // needs no change. Last30Days restarts from today minus 30 days. PriorMonth ends at the
        // first of this month and starts one month earlier, and each PriorNMonths frame moves only
        // the start back N months. Null and unknown frames reach back to 1900.
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_MONTH, 1);
        from.set(Calendar.DAY_OF_MONTH, 1);
        switch (frame == null ? "AllAvailable" : frame) {
            case "Last30Days": from = Calendar.getInstance(); from.add(Calendar.DAY_OF_MONTH, -30); break;
            case "CurrentMonth": break;
            case "PriorMonth": to = (Calendar) from.clone(); from.add(Calendar.MONTH, -1); break;
            case "Prior3Months": from.add(Calendar.MONTH, -3); break;
            case "Prior6Months": from.add(Calendar.MONTH, -6); break;
            case "Prior9Months": from.add(Calendar.MONTH, -9); break;
            case "Prior12Months": from.add(Calendar.MONTH, -12); break;
            // "9999" sorts after every yyyy-MM-dd date, so no data-file row passes the range check
            // and only the open orders added by activities remain.
            case "PendingOnly": return new String[]{"9999", "9999"};
            default: from.set(1900, 0, 1);
        }
        // activities compares dates as strings, which orders them correctly only because this
        // fixed pattern is zero-padded.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return new String[]{f.format(from.getTime()), f.format(to.getTime())};
    }

    private String activities(String id, String frame, String type) {
        List<String> list = resolve(id);
        if (list.isEmpty()) return el("errorMessage", "Unknown account " + id);
        String[] range = timeframe(frame);
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String a : list) {
            StringBuilder rows = new StringBuilder();
            for (String[] r : activity) {
                // The start is inclusive and the end exclusive; with tomorrow as the end, today's
                // rows are included.
                if (!r[0].equals(a) || r[1].compareTo(range[0]) < 0 || r[1].compareTo(range[1]) >= 0) continue;
                // A null type or "All" keeps every type; otherwise the type must equal column 2
                // exactly.
                if (type != null && !"All".equals(type) && !type.equals(r[2])) continue;
                rows.append("<activity>").append(el("account", acc(a, "name"))).append(el("transactionDate", r[1]))
                        .append(el("settlementDate", r[1])).append(el("activityType", r[2])).append(el("symbol", r[3]))
                        .append(r[4].isEmpty() ? "" : el("quantity", r[4])).append(r[5].isEmpty() ? "" : el("price", r[5]))
                        .append(el("amount", r[6])).append(el("trailerInfo", r[7])).append("</activity>");
                count++;
            }
            if ("PendingOnly".equals(frame)) {
                // open orders are the pending activity: a buy will take its estimated total, a sell bring it
                for (Map.Entry<Integer, Properties> e : orders.entrySet()) {
                    Properties o = e.getValue();
                    if (!a.equals(o.getProperty("account")) || !"Open".equals(o.getProperty("status"))) continue;
                    if (type != null && !"All".equals(type) && !"SecurityTransactions".equals(type)) continue;
                    // startsWith("buy") also matches buytocover, so both show a negative amount,
                    // while sells and short sells show the total as positive.
                    boolean buy = o.getProperty("action").startsWith("buy");
                    rows.append("<activity>").append(el("account", acc(a, "name"))).append(el("transactionDate", o.getProperty("date")))
                            .append(el("activityType", "SecurityTransactions")).append(el("symbol", o.getProperty("symbol")))
                            .append(el("quantity", o.getProperty("quantity")))
                            .append(el("amount", (buy ? "-" : "") + o.getProperty("total")))
                            .append(el("trailerInfo", "Pending " + ACTIONS.get(o.getProperty("action")) + " order E" + e.getKey()))
                            .append("</activity>");
                    count++;
                }
            }
            // An account with no matching rows gets no activityGroup at all.
            if (rows.length() > 0) sb.append("<activityGroup>").append(el("name", acc(a, "name"))).append(rows).append("</activityGroup>");
        }
        // totalPages is 1 when any row was written and 0 otherwise; all rows go on that one page.
        return el("asOfDate", now()) + el("totalPages", count > 0 ? 1 : 0) + sb;
    }

    /**
     * Symbols match ignoring case, and a null symbol matches nothing and gives an empty body. The
     * report URL is relative, built from the file's symbol and the report date.
     */
    private String research(String symbol) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : research) {
            if (!r[0].equalsIgnoreCase(symbol)) continue;
            sb.append("<report>").append(el("date", r[1])).append(el("provider", r[2])).append(el("researchCategory", r[3]))
                    .append(el("researchAnalyst", r[4])).append(el("fileSize", r[5]))
                    .append(el("researchReportURL", "research/" + r[0] + "/" + r[1] + ".pdf")).append("</report>");
        }
        return sb.toString();
    }

    /**
     * Bid and ask sit quote.spread below and above the last price; for example, last 20 with
     * spread 0.05 gives bid 19.95 and ask 20.05. With the default spread of 0, both equal the last
     * price.
     */
    private String quote(String symbol) {
        String[] s = symbol == null ? null : securities.get(symbol.toUpperCase(Locale.US));
        if (s == null) return el("errorMessage", "Unknown symbol " + symbol);
        double last = last(s[0]), change = last - previous(s[0]), spread = Double.parseDouble(config.getProperty("quote.spread", "0"));
        return el("symbol", s[0]) + el("description", s[2]) + el("lastPrice", last) + el("change", round(change))
                + el("changePercent", round(100 * change / previous(s[0]))) + el("bid", round(last - spread)) + el("ask", round(last + spread));
    }

    // orders **************************************************************************************

    private static final Map<String, String> ACTIONS = Map.of("buy", "Buy", "sell", "Sell", "sellshort", "Sell Short", "buytocover", "Buy To Cover");
    private static final Map<String, String> ORDER_TYPES = Map.of("market", "Market", "limit", "Limit", "stop", "Stop");
    private static final Map<String, String> PRODUCTS = Map.of("EQUITY", "Equity", "MUTUAL_FUND", "MutualFund");
    /** The productType text of order statuses and details. */
    private static final Map<String, String> PRODUCT_STATUS = Map.of("EQUITY", "Equities", "MUTUAL_FUND", "Mutual Funds");

    /** Checks an order against the rules; null when it passes, else the reason. */
    private String refusal(Map<String, String> p, String account, String symbol, double quantity, double price, double total) {
        // Checks run in a fixed order and only the first failure is reported, so an order with an
        // unknown account is refused for that reason before its symbol is looked at.
        String product = p.getOrDefault("productType", "EQUITY");
        // Bit 1 of the account's flags allows equities and bit 2 mutual funds: flags 3 allows
        // both, and flags 1 allows only equities.
        int flag = "MUTUAL_FUND".equals(product) ? 2 : 1;
        if (account == null) return "Unknown account " + p.get("account");
        if ((Integer.parseInt(acc(account, "flags")) & flag) == 0) return "Account " + acc(account, "number") + " cannot trade " + PRODUCTS.get(product);
        String[] s = symbol == null ? null : securities.get(symbol);
        if (s == null) return "Unknown symbol " + p.get("symbol");
        // The requested product type must equal the security's type column, so a MUTUAL_FUND order
        // on an EQUITY row is refused.
        if (!product.equals(s[1])) return symbol + " is not a " + PRODUCTS.get(product) + " security";
        String action = p.get("action");
        // Sell short and buy to cover are allowed only on margin accounts.
        if (!ACTIONS.containsKey(action) || (action.equals("sellshort") || action.equals("buytocover")) && !Boolean.parseBoolean(acc(account, "margin"))) {
            return "Action " + action + " is not allowed for account " + acc(account, "number");
        }
        // Written as !(quantity > 0) so that NaN, which parse returns for a missing or malformed
        // number, is refused as well; the price check below works the same way.
        if (!(quantity > 0)) return "Quantity must be greater than 0";
        // Only equities need whole shares; mutual fund quantities may be fractional.
        if (flag == 1 && quantity != Math.floor(quantity)) return "Quantity must be a whole number of shares";
        String type = p.getOrDefault("orderType", "market");
        if (!ORDER_TYPES.containsKey(type)) return "Order type " + type + " is not supported";
        if (!"market".equals(type) && !(price > 0)) return "A " + ORDER_TYPES.get(type) + " order needs a price greater than 0";
        // Only a plain sell is checked against holdings, and shares already committed to open
        // sells count as gone: holding 100 with an open sell of 60 allows at most 40 more.
        if ("sell".equals(action) && quantity > held(account, symbol) - openSells(account, symbol)) {
            return "Only " + fmt(held(account, symbol) - openSells(account, symbol)) + " of " + symbol + " can be sold";
        }
        // Only plain buys are checked against purchasing power, which already subtracts other open
        // buys.
        if ("buy".equals(action) && total > purchasingPower(account)) return "The estimated total exceeds the purchasing power of " + fmt(purchasingPower(account));
        return null;
    }

    /**
     * The symbol must match exactly; that holds for orders because order stores symbols
     * upper-cased.
     */
    private double openSells(String account, String symbol) {
        double q = 0;
        for (Properties o : orders.values()) {
            if (account.equals(o.getProperty("account")) && symbol.equals(o.getProperty("symbol")) && "Open".equals(o.getProperty("status"))
                    && "sell".equals(o.getProperty("action"))) q += Double.parseDouble(o.getProperty("quantity"));
        }
        return q;
    }

    /**
     * validateOrder and placeOrder share this method, so a placed order passes exactly the checks
     * a validation would; an order is stored and saved only when place is set.
     */
    private String order(Map<String, String> p, boolean place) throws IOException {
        List<String> list = resolve(p.get("account"));
        String account = list.size() == 1 ? list.get(0) : null;
        String symbol = p.get("symbol") == null ? null : p.get("symbol").toUpperCase(Locale.US);
        double quantity = parse(p.get("quantity"));
        double price = parse(p.get("price"));
        String type = p.getOrDefault("orderType", "market");
        // A market order is priced at the last price and ignores any price sent, while limit and
        // stop orders use the given price.
        double unit = "market".equals(type) && symbol != null && securities.containsKey(symbol) ? last(symbol) : price;
        // Mutual fund orders pay no commission; all others pay the configured flat commission,
        // which is 0 when unset.
        double commission = "MUTUAL_FUND".equals(p.get("productType")) ? 0 : Double.parseDouble(config.getProperty("commission", "0"));
        double amount = round(quantity * unit);
        // Buys and buys to cover add the commission, and sells and short sells subtract it. For
        // example, 10 shares at 25.5 with commission 9.95 give amount 255, a buy total of 264.95
        // and a sell total of 245.05.
        double total = round("buy".equals(p.get("action")) || "buytocover".equals(p.get("action")) ? amount + commission : amount - commission);
        String refused = refusal(p, account, symbol, quantity, price, total);
        // A refused order is answered normally, with errorMessage and netOutcomeType FAILURE,
        // rather than with a SOAP fault.
        if (refused != null) return el("errorMessage", refused) + el("netOutcomeType", "FAILURE");
        StringBuilder sb = new StringBuilder();
        // The price element appears only for a positive price, so a market order sent without a
        // price omits it.
        sb.append(el("accountIndex", account)).append(el("accountType", acc(account, "type"))).append(el("companyName", securities.get(symbol)[2]))
                .append(el("equityAction", p.get("action"))).append(el("quantity", quantity)).append(el("orderType", type))
                .append(el("duration", p.getOrDefault("duration", "day"))).append(price > 0 ? el("price", price) : "")
                .append(el("estimatedOrderAmount", amount)).append(el("estimatedCommission", commission))
                .append(el("estimatedTotalAmount", total)).append(el("asOfDateTime", now())).append(el("netOutcomeType", "SUCCESS"));
        if (place) {
            Integer amended = p.get("amendedOrder") == null ? null : number(p.get("amendedOrder"));
            // An existing order named by amendedOrder, with or without the E prefix, is marked
            // Replaced and the new order takes a fresh number; an unknown amendedOrder is ignored.
            if (amended != null && orders.containsKey(amended)) orders.get(amended).setProperty("status", "Replaced");
            // Numbers start at 1001 and continue one past the highest stored number. Cancelled and
            // replaced orders stay in the map, so a number is not reused while the saved orders
            // remain.
            int number = orders.isEmpty() ? 1001 : orders.lastKey() + 1;
            Properties o = new Properties();
            o.setProperty("account", account);
            o.setProperty("symbol", symbol);
            o.setProperty("product", p.getOrDefault("productType", "EQUITY"));
            o.setProperty("action", p.get("action"));
            // Numbers are stored as Java text, so quantity 10 is saved as "10.0", and they are
            // read back with Double.parseDouble.
            o.setProperty("quantity", String.valueOf(quantity));
            o.setProperty("orderType", type);
            o.setProperty("price", String.valueOf(price));
            o.setProperty("duration", p.getOrDefault("duration", "day"));
            o.setProperty("total", String.valueOf(total));
            o.setProperty("status", "Open");
            o.setProperty("date", now());
            // A good-until-cancelled order expires gtc.days days from now (60 by default). Any
            // other duration expires at 16:00:00 Eastern time today, using the first ten
            // characters of days(0) as the date.
            o.setProperty("expiry", "gooduntilcanceled".equals(o.getProperty("duration")) ? days(Integer.parseInt(config.getProperty("gtc.days", "60"))) : days(0).substring(0, 10) + " 16:00:00");
            orders.put(number, o);
            // The order is written to the state file at once, so it survives a restart.
            saveOrders();
            sb.append(el("orderIndex", number)).append(el("orderExecutionNumber", "E" + number)).append(el("orderId", number))
                    .append(el("status", "SUBMITTED_BY_USER"));
        }
        return sb.toString();
    }

    /**
     * "accounts" is a comma list of account indexes, and null gives no orders. Stored orders of
     * the listed accounts appear in ascending number order, cancelled and replaced ones included,
     * and a null or ALL product skips the product filter.
     */
    private String orderStatuses(String indexes, String product) {
        List<String> list = new ArrayList<>();
        if (indexes != null) for (String a : indexes.split(",")) list.add(a.trim());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Properties> e : orders.entrySet()) {
            Properties o = e.getValue();
            if (!list.contains(o.getProperty("account"))) continue;
            if (product != null && !"ALL".equals(product) && !product.equals(o.getProperty("product"))) continue;
            sb.append("<orderStatus>").append(statusFields(e.getKey(), o)).append("</orderStatus>");
        }
        return sb.toString();
    }

    /**
     * Nothing is ever filled: the remaining quantity is the full quantity while the order is Open
     * and 0 otherwise. Cancel and amend are offered only for Open orders, and GTC renewal only for
     * open good-until-cancelled ones.
     */
    private String statusFields(int number, Properties o) {
        String a = o.getProperty("account");
        boolean open = "Open".equals(o.getProperty("status"));
        double quantity = Double.parseDouble(o.getProperty("quantity"));
        // limitValue and orderPrice hold the stored price text, even for market orders.
        return el("uniqueIndex", number) + el("amendOrderIndex", number) + el("orderExecutionNumber", "E" + number) + el("orderKey", number)
                + el("accountNumber", acc(a, "number")) + el("accountNickname", acc(a, "name")) + el("action", ACTIONS.get(o.getProperty("action")))
                + el("securitySymbol", o.getProperty("symbol")) + el("marketDataSecuritySymbol", o.getProperty("symbol"))
                + el("securityDescription", securities.get(o.getProperty("symbol"))[2])
                + el("orderQuantity", quantity) + el("originalQuantity", quantity) + el("remainingQuantity", open ? quantity : 0)
                + el("filledQuantity", 0) + el("orderTypeName", ORDER_TYPES.get(o.getProperty("orderType")))
                + el("limit", "limit".equals(o.getProperty("orderType"))) + el("limitValue", o.getProperty("price"))
                + el("orderPrice", o.getProperty("price"))
                + el("duration", "gooduntilcanceled".equals(o.getProperty("duration")) ? "GTC" : "Day")
                + el("statusName", o.getProperty("status")) + el("productType", PRODUCT_STATUS.get(o.getProperty("product")))
                + el("orderDateTime", o.getProperty("date")) + el("cancelEligible", open) + el("amendEligible", open)
                + el("gtcRenewalInd", open && "gooduntilcanceled".equals(o.getProperty("duration")));
    }

    /**
     * An unknown number is answered with an errorMessage; cancel also calls this to return the
     * cancelled order.
     */
    private String orderDetails(int number) {
        Properties o = orders.get(number);
        if (o == null) return el("errorMessage", "Unknown order " + number);
        String a = o.getProperty("account");
        return "<orderDetails>" + el("uniqueIndex", number) + el("orderExecutionNumber", "E" + number) + el("orderId", number)
                + el("accountNumber", acc(a, "number")) + el("accountNickname", acc(a, "name")) + el("symbolId", o.getProperty("symbol"))
                + el("orderTypeName", ORDER_TYPES.get(o.getProperty("orderType"))) + el("statusName", o.getProperty("status"))
                + el("limitValue", o.getProperty("price")) + el("orderPrice", o.getProperty("price"))
                + el("duration", "gooduntilcanceled".equals(o.getProperty("duration")) ? "GTC" : "Day")
                + el("productType", PRODUCT_STATUS.get(o.getProperty("product"))) + el("userSubmissionDate", o.getProperty("date"))
                + el("fulfillmentTotal", o.getProperty("total")) + el("tradeEnabled", "Open".equals(o.getProperty("status")))
                + "</orderDetails>";
    }

    /**
     * Only Open orders can be cancelled. The new status is saved at once, and the reply carries
     * the order details with that status.
     */
    private String cancel(int number) throws IOException {
        Properties o = orders.get(number);
        if (o == null) return el("errorMessage", "Unknown order " + number);
        if (!"Open".equals(o.getProperty("status"))) return el("errorMessage", "Order E" + number + " is " + o.getProperty("status") + " and cannot be cancelled");
        o.setProperty("status", "Cancelled");
        saveOrders();
        return el("responseType", "CancelOrder") + orderDetails(number);
    }

    private String extend(int number) throws IOException {
        Properties o = orders.get(number);
        if (o == null) return el("errorMessage", "Unknown order " + number);
        // Only an Open order whose duration is gooduntilcanceled can be extended.
        if (!"Open".equals(o.getProperty("status")) || !"gooduntilcanceled".equals(o.getProperty("duration"))) {
            return el("errorMessage", "Only open good-until-cancelled orders can be extended") + el("netOutcomeType", "FAILURE");
        }
        try {
            // The extension counts from the stored expiry, not from now, so each call adds a
            // further gtc.days days; two calls on a new 60-day order leave 180 days.
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(o.getProperty("expiry")));
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(config.getProperty("gtc.days", "60")));
            o.setProperty("expiry", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime()));
        } catch (java.text.ParseException e) {
            // A malformed stored expiry surfaces as IOException, which handle reports as a SOAP
            // fault.
            throw new IOException(e);
        }
        saveOrders();
        return el("extendDateTime", o.getProperty("expiry")) + el("asOfDateTime", now()) + el("netOutcomeType", "SUCCESS");
    }

    // helpers *************************************************************************************

    private static int number(String text) {
        // Accepts "1001" and "E1001" alike; null or other text throws, and handle reports that as
        // a fault.
        return Integer.parseInt(text.startsWith("E") ? text.substring(1) : text);
    }

    /**
     * Null or unparsable text gives NaN instead of an exception, leaving refusal to reject the
     * value.
     */
    private static double parse(String text) {
        try {
            return text == null ? Double.NaN : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static double round(double v) {
        // Rounds to cents: 1/3 becomes 0.33, and NaN becomes 0 because Math.round of NaN is 0.
        return Math.round(v * 100) / 100.0;
    }

    private static String fmt(double v) {
        // Whole values print without a decimal part, so 40.0 shows as "40" while 12.5 stays
        // "12.5".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /**
     * The current time, in the same format and zone as days.
     */
    private static String now() {
        return days(0);
    }

    /** BAML time (US/Eastern, the client's default baml.timezone), days from now. */
    private static String days(int days) {
        // The shift is by whole calendar days in the host zone and happens before formatting;
        // negative counts go back in time.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("US/Eastern"));
        return f.format(c.getTime());
    }

    private static String el(String name, Object value) {
        // A null value yields no element at all, which is how optional fields such as a missing
        // account name drop out of the reply.
        return value == null ? "" : "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    private static String esc(String s) {
        // Ampersands are replaced first so that the ampersands of the later entities are not
        // escaped again; quotes are left as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
