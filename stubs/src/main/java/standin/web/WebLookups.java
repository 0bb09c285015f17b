/*
 * Stands in for the look-up services of the 001 client's web back end (admin messages, symbol
 * search and autocomplete, sectors, index constituents, hot lists, option chains, underliers,
 * FSML, snapshots, portfolios, CCS fields, error and audit reports). Each reply is computed from
 * the data files of standin/web/ and from what the request carries. Part of the WebBackEnd
 * stand-in.
 */
package standin.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

class WebLookups {
    /** Columns of symbols.csv. */
    static final List<String> COLS = Arrays.asList("symbol", "name", "exchange", "type", "cusip", "isin", "sedol", "wkn",
            "country", "industry", "indices", "last", "prev", "volume");
    /** The initialisation vector of the FSML cipher (3DES-CBC), part of that protocol. */
    private static final byte[] FSML_IV = {84, 33, 42, 79, 98, 11, 80, 57};

    private final WebBackEnd web;

    WebLookups(WebBackEnd web) {
        this.web = web;
    }

    /** The reply (String or byte[]) of an endpoint, or null when it is unknown. */
    Object answer(String endpoint, WebBackEnd.Request req) throws Exception {
        switch (endpoint) {
            case "adminmsg": return adminmsg(req);
            case "search": return search(req);
            case "symautocomplete": return autocomplete(req);
            case "sectors": return sectors(req);
            case "idms": return idms(req);
            case "hotlists": return hotlists(req);
            case "options": return options(req);
            case "underliers": return underliers(req);
            case "fsml": return fsml(req);
            case "snapshot": return snapshot(req);
            case "portfolio": return portfolio(req);
            case "nfsportfolio": return nfsPortfolio(req);
            case "ccs": return ccs(req);
            case "uploadErrorReport.do": return upload(req, "errorreport", "parameters", "attachment");
            case "uploadAuditSession.do": return upload(req, "auditsession", "auditsession", null);
            case "weathermaps": return weatherMaps(req);
            case "weatherimage": return weatherImage(req);
            case "page": return page(req);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ data

    List<Map<String, String>> symbols() throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String text = web.readText("symbols.csv");
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < COLS.size(); i++) row.put(COLS.get(i), i < f.length ? f[i].trim() : "");
            rows.add(row);
        }
        return rows;
    }

    Map<String, String> symbol(String sym) throws IOException {
        for (Map<String, String> row : symbols()) if (row.get("symbol").equalsIgnoreCase(sym)) return row;
        return null;
    }

    List<String[]> csv(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : web.readText(name).split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split(",", -1));
        }
        return rows;
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static double pctChange(Map<String, String> row) {
        double prev = num(row.get("prev"));
        return prev == 0 ? 0 : (num(row.get("last")) - prev) * 100 / prev;
    }

    static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String escapeCsv(String s) {
        return s.replace(",", "###COMMA###").replace("\n", "###NL###");
    }

    static final String NOT_LOGGED_IN_XML = "<errors><error>not logged in</error></errors>";

    // ------------------------------------------------------------------ admin messages

    /** adminmsgs.properties: msg.list=ids; msg.<id>.type/title/actions/blocking/width/height/logentry/client/text */
    private String adminmsg(WebBackEnd.Request req) throws IOException {
        String user = web.sessionUser(req);
        if (user == null) return NOT_LOGGED_IN_XML;
        File answers = web.userFile(user, req.get("cbid", ""), "adminmsg-answers");
        Properties answered = load(answers);
        if ("save".equals(req.get("action"))) {
            answered.setProperty(req.get("msgid", ""), req.get("answer", "") + "," + req.get("answerurlid", ""));
            store(answered, answers);
            return "<ok/>";
        }
        Properties msgs = web.loadProperties("adminmsgs.properties");
        StringBuilder sb = new StringBuilder("<msgs>");
        for (String id : msgs.getProperty("msg.list", "").split(",")) {
            id = id.trim();
            if (id.isEmpty() || answered.containsKey(id)) continue;
            sb.append("<msg id=\"").append(id).append('"');
            for (String a : new String[]{"type", "actions", "blocking", "width", "height", "logentry", "title", "client"}) {
                String v = msgs.getProperty("msg." + id + "." + a);
                if (v != null) sb.append(' ').append(a).append("=\"").append(xml(v)).append('"');
            }
            sb.append('>').append(xml(msgs.getProperty("msg." + id + ".text", ""))).append("</msg>");
        }
        return sb.append("</msgs>").toString();
    }

    static Properties load(File f) throws IOException {
        Properties p = new Properties();
        if (f.exists()) p.load(new StringReader(Files.readString(f.toPath(), StandardCharsets.ISO_8859_1)));
        return p;
    }

    static void store(Properties p, File f) throws IOException {
        StringWriter sw = new StringWriter();
        p.store(sw, null);
        Files.writeString(f.toPath(), sw.toString(), StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------ symbol search

    private String search(WebBackEnd.Request req) throws IOException {
        if (web.sessionUser(req) == null) return "#ERROR:not logged in";
        String text = req.get("search", "").trim().toUpperCase();
        if ("true".equals(req.get("expid"))) {
            // id 4 ISIN, 5 CUSIP, 6 SEDOL, 7 WKN: rows of symbol, name, exchange, isin, cusip, sedol, wkn
            String column = Map.of("4", "isin", "5", "cusip", "6", "sedol", "7", "wkn").get(req.get("id", ""));
            if (column == null) return "#ERROR:unknown id type " + req.get("id");
            StringBuilder sb = new StringBuilder();
            for (Map<String, String> r : symbols()) {
                if (text.isEmpty() || !r.get(column).toUpperCase().startsWith(text)) continue;
                sb.append(String.join("\t", r.get("symbol"), r.get("name"), r.get("exchange"), r.get("isin"),
                        r.get("cusip"), r.get("sedol"), r.get("wkn"))).append('\n');
            }
            return sb.toString();
        }
        // type 0 symbol, 1 name, 2 CUSIP
        String column = new String[]{"symbol", "name", "cusip"}[Math.max(0, Math.min(2, (int) num(req.get("type", "0"))))];
        Set<String> exchanges = new LinkedHashSet<>();
        for (String e : req.get("excodes", "").split("[,|]")) if (!e.trim().isEmpty()) exchanges.add(e.trim().toUpperCase());
        String instrument = req.get("instrument", "").trim();
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : symbols()) {
            if (!r.get(column).toUpperCase().contains(text)) continue;
            if (!exchanges.isEmpty() && !exchanges.contains(r.get("exchange").toUpperCase())) continue;
            if (!instrument.isEmpty() && !instrument.equalsIgnoreCase(r.get("type"))) continue;
            found.add(r);
        }
        int offset = Math.max(0, (int) num(req.get("offset", "0")));
        StringBuilder sb = new StringBuilder().append(found.size()).append('\n');
        for (int i = offset; i < Math.min(found.size(), offset + 100); i++) {
            Map<String, String> r = found.get(i);
            sb.append(escapeCsv(r.get("symbol"))).append(',').append(escapeCsv(r.get("cusip"))).append(',')
                    .append(escapeCsv(r.get("type"))).append(',').append(escapeCsv(r.get("exchange"))).append(',')
                    .append(escapeCsv(r.get("name"))).append('\n');
        }
        return sb.toString();
    }

    /** symautocomplete?q=TEXT (the URL of symautocomplete.url ends in "q="). */
    private String autocomplete(WebBackEnd.Request req) throws IOException {
        String text = req.get("q", "").trim().toUpperCase();
        StringBuilder sb = new StringBuilder("{\"results\":[");
        int n = 0;
        for (Map<String, String> r : symbols()) {
            if (text.isEmpty() || !(r.get("symbol").toUpperCase().startsWith(text) || r.get("name").toUpperCase().contains(text))) continue;
            if (n++ > 0) sb.append(',');
            sb.append("{\"t\":").append(json(r.get("symbol"))).append(",\"d\":").append(json(r.get("name")))
                    .append(",\"e\":").append(json(r.get("exchange"))).append(",\"it\":").append(json(r.get("type"))).append('}');
            if (n == 20) break;
        }
        return sb.append("]}").toString();
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ------------------------------------------------------------------ sectors, indices, hot lists

    /** sectors.properties: sectors=ids; sector.<id>=description; sector.<id>.industries=ids; industry.<id>=description. */
    private String sectors(WebBackEnd.Request req) throws IOException {
        if (web.sessionUser(req) == null) return NOT_LOGGED_IN_XML;
        Properties p = web.loadProperties("sectors.properties");
        StringBuilder sb = new StringBuilder();
        if ("getsymbols".equals(req.get("action"))) {
            String ind = req.get("ind", "");
            sb.append("<symbols>");
            for (Map<String, String> r : symbols()) {
                if (r.get("industry").equals(ind)) sb.append("<s sym=\"").append(xml(r.get("symbol"))).append("\" exch=\"")
                        .append(xml(r.get("exchange"))).append("\" cn=\"").append(xml(r.get("country"))).append("\"/>");
            }
            return sb.append("</symbols>").toString();
        }
        if (!"getsectors".equals(req.get("action"))) return "<errors><error>unknown action</error></errors>";
        sb.append("<sectors>");
        for (String id : p.getProperty("sectors", "").split(",")) {
            if (id.isEmpty()) continue;
            sb.append("<s id=\"").append(xml(id)).append("\" desc=\"").append(xml(p.getProperty("sector." + id, id))).append("\">");
            for (String ind : p.getProperty("sector." + id + ".industries", "").split(",")) {
                if (!ind.isEmpty()) sb.append("<i id=\"").append(xml(ind)).append("\" desc=\"")
                        .append(xml(p.getProperty("industry." + ind, ind))).append("\"/>");
            }
            sb.append("</s>");
        }
        return sb.append("</sectors>").toString();
    }

    /** Indices are the rows of type INDEX; constituents are the rows naming the index in their indices column. */
    private String idms(WebBackEnd.Request req) throws IOException {
        if (web.sessionUser(req) == null) return NOT_LOGGED_IN_XML;
        StringBuilder sb = new StringBuilder();
        if ("indices".equals(req.get("requestType"))) {
            sb.append("<indices>");
            for (Map<String, String> r : symbols()) {
                if ("INDEX".equalsIgnoreCase(r.get("type"))) sb.append("<symbol><name>").append(xml(r.get("symbol")))
                        .append("</name><desc>").append(xml(r.get("name"))).append("</desc></symbol>");
            }
            return sb.append("</indices>").toString();
        }
        if (!"constituents".equals(req.get("requestType"))) return "<errors><error>unknown request type</error></errors>";
        String index = req.get("index", "");
        if (symbol(index) == null) return "<errors><error>unknown index " + xml(index) + "</error></errors>";
        sb.append("<constituents index=\"").append(xml(index)).append("\">");
        for (Map<String, String> r : symbols()) {
            if (Arrays.asList(r.get("indices").split(";")).contains(index)) sb.append("<C s=\"").append(xml(r.get("symbol")))
                    .append("\" n=\"").append(xml(r.get("name"))).append("\"/>");
        }
        return sb.append("</constituents>").toString();
    }

    /**
     * hotlists.properties: datasets=ids; dataset.<id>.name, .exchanges; hotlists=ids; hotlist.<id>.name,
     * .column1, .column2, .rank (pctchange, change or volume), .order (desc|asc), .size.
     */
    private String hotlists(WebBackEnd.Request req) throws IOException {
        if (web.sessionUser(req) == null) return NOT_LOGGED_IN_XML;
        Properties p = web.loadProperties("hotlists.properties");
        String action = req.get("action", "");
        StringBuilder sb = new StringBuilder();
        if ("getdatasets".equals(action)) {
            sb.append("<datasets>");
            for (String id : p.getProperty("datasets", "").split(",")) {
                if (!id.isEmpty()) sb.append("<dataset id=\"").append(xml(id)).append("\"><name>")
                        .append(xml(p.getProperty("dataset." + id + ".name", id))).append("</name></dataset>");
            }
            return sb.append("</datasets>").toString();
        }
        String dataset = req.get("dataset", "");
        if (!p.containsKey("dataset." + dataset + ".name")) return "<errors><error>unknown dataset " + xml(dataset) + "</error></errors>";
        if ("gethotlists".equals(action)) {
            sb.append("<hotlists>");
            for (String id : p.getProperty("hotlists", "").split(",")) {
                if (id.isEmpty()) continue;
                sb.append("<hotlist id=\"").append(xml(id)).append("\"><name>").append(xml(p.getProperty("hotlist." + id + ".name", id)))
                        .append("</name><column1>").append(xml(p.getProperty("hotlist." + id + ".column1", "")))
                        .append("</column1><column2>").append(xml(p.getProperty("hotlist." + id + ".column2", "")))
                        .append("</column2></hotlist>");
            }
            return sb.append("</hotlists>").toString();
        }
        if (!"gethotlist".equals(action)) return "<errors><error>unknown action</error></errors>";
        String id = req.get("hotlist", "");
        String rank = p.getProperty("hotlist." + id + ".rank");
        if (rank == null) return "<errors><error>unknown hot list " + xml(id) + "</error></errors>";
        List<String> exchanges = Arrays.asList(p.getProperty("dataset." + dataset + ".exchanges", "").split(","));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : symbols()) if (exchanges.contains(r.get("exchange")) && !"INDEX".equals(r.get("type"))) rows.add(r);
        Comparator<Map<String, String>> by = Comparator.comparingDouble(r -> rankValue(r, rank));
        rows.sort("asc".equals(p.getProperty("hotlist." + id + ".order")) ? by : by.reversed());
        int size = Integer.parseInt(p.getProperty("hotlist." + id + ".size", "10"));
        sb.append("<hotlist id=\"").append(xml(id)).append("\">");
        for (Map<String, String> r : rows.subList(0, Math.min(size, rows.size()))) {
            double v = rankValue(r, rank);
            sb.append("<item><symbol>").append(xml(r.get("symbol"))).append("</symbol><value>")
                    .append("volume".equals(rank) ? String.valueOf((long) v) : String.format(java.util.Locale.US, "%.2f", v))
                    .append("</value></item>");
        }
        return sb.append("</hotlist>").toString();
    }

    static double rankValue(Map<String, String> r, String rank) {
        switch (rank) {
            case "pctchange": return pctChange(r);
            case "change": return num(r.get("last")) - num(r.get("prev"));
            default: return num(r.get(rank));
        }
    }

    // ------------------------------------------------------------------ futures and options

    /** options.csv: future,option symbol,type (1 call, 2 put),strike,expiry MM/dd/yyyy; futures.csv: root,future,expiry. */
    private String options(WebBackEnd.Request req) throws IOException {
        if (web.sessionUser(req) == null) return "";
        String underlier = req.get("underlier", "").trim();
        Set<String> futures = new LinkedHashSet<>();
        for (String[] f : csv("futures.csv")) if (f[0].equalsIgnoreCase(underlier) || f[1].equalsIgnoreCase(underlier)) futures.add(f[1]);
        StringBuilder sb = new StringBuilder();
        for (String[] o : csv("options.csv")) {
            // type, strike, underlier, option symbol, expiry
            if (futures.contains(o[0])) sb.append(o[2]).append('\t').append(o[3]).append('\t').append(o[0]).append('\t')
                    .append(o[1]).append('\t').append(o[4]).append('\n');
        }
        return sb.toString();
    }

    /** The futures of a root, ";"-separated, for the strip calculator. */
    private String underliers(WebBackEnd.Request req) throws IOException {
        if (web.sessionUser(req) == null) return "<errors><error>notloggedin</error></errors>";
        String root = req.get("symbol", "").trim();
        StringBuilder sb = new StringBuilder();
        for (String[] f : csv("futures.csv")) {
            if (!f[0].equalsIgnoreCase(root)) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(f[1]);
        }
        return sb.length() == 0 ? "<errors><error>noroot</error></errors>" : sb.toString();
    }

    // ------------------------------------------------------------------ FSML and snapshots

    /**
     * fsml.properties: <dataset>.<symbol>.<n>.<Element>=value, one record per n. The reply is the
     * XML &lt;fsml retrieved&gt; with one &lt;dataset key=symbol status&gt; element per record, zlib
     * compressed, 3DES-CBC encrypted with the EKNECY key and Base64 encoded.
     */
    private String fsml(WebBackEnd.Request req) throws Exception {
        if (web.sessionUser(req) == null) return "";
        Properties p = web.loadProperties("fsml.properties");
        Set<String> symbols = new LinkedHashSet<>();
        String params = req.get("fsmlParams");
        if (params != null && params.startsWith("key=")) symbols.add(WebBackEnd.decode(params.substring(4)));
        for (String s : req.get("symbols", "").split(",")) if (!s.trim().isEmpty()) symbols.add(s.trim());
        StringBuilder sb = new StringBuilder("<fsml retrieved=\"")
                .append(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date())).append("\">");
        for (String dataset : req.get("dataset", "").split(",")) {
            for (String sym : symbols) {
                boolean any = false;
                String symPrefix = dataset + "." + sym + ".";
                java.util.TreeMap<Integer, java.util.TreeMap<String, String>> records = new java.util.TreeMap<>();
                for (String k : p.stringPropertyNames()) {
                    if (!k.startsWith(symPrefix)) continue;
                    String rest = k.substring(symPrefix.length());
                    int dot = rest.indexOf('.');
                    records.computeIfAbsent((int) num(rest.substring(0, dot)), n -> new java.util.TreeMap<>())
                            .put(rest.substring(dot + 1), p.getProperty(k));
                }
                for (java.util.TreeMap<String, String> record : records.values()) {
                    any = true;
                    sb.append('<').append(dataset).append(" key=\"").append(xml(sym)).append("\" status=\"ok\">");
                    for (Map.Entry<String, String> e : record.entrySet()) {
                        sb.append('<').append(e.getKey()).append('>').append(xml(e.getValue())).append("</").append(e.getKey()).append('>');
                    }
                    sb.append("</").append(dataset).append('>');
                }
                if (!any) sb.append('<').append(dataset).append(" key=\"").append(xml(sym)).append("\" status=\"nodata\"/>");
            }
        }
        sb.append("</fsml>");
        return encrypt(WebBackEnd.deflate(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    String encrypt(byte[] data) throws Exception {
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(
                new DESedeKeySpec(Base64.getDecoder().decode(web.config.getProperty("EKNECY")))), new IvParameterSpec(FSML_IV));
        return Base64.getEncoder().encodeToString(c.doFinal(padded));
    }

    /** The quote fields of symbols.csv plus the computed change fields. */
    Map<String, String> quote(Map<String, String> r) {
        Map<String, String> q = new java.util.LinkedHashMap<>();
        q.put("desc", r.get("name"));
        q.put("exchg", r.get("exchange"));
        q.put("last", r.get("last"));
        q.put("prev", r.get("prev"));
        q.put("volume", r.get("volume"));
        q.put("change", String.format(java.util.Locale.US, "%.2f", num(r.get("last")) - num(r.get("prev"))));
        q.put("pctchange", String.format(java.util.Locale.US, "%.2f", pctChange(r)));
        return q;
    }

    /** snapshot?symbol= (McSession's snap.url, POST) gives "ok:" and k=v lines; &symbols=..&resultType=xml gives quote elements. */
    private String snapshot(WebBackEnd.Request req) throws IOException {
        if (web.sessionUser(req) == null) return "xml".equals(req.get("resultType")) ? NOT_LOGGED_IN_XML : "error:not logged in";
        if ("xml".equals(req.get("resultType"))) {
            StringBuilder sb = new StringBuilder("<quotes>");
            for (String s : req.get("symbols", "").split(",")) {
                Map<String, String> r = symbol(s.trim());
                if (r == null) continue;
                sb.append("<quote request=\"").append(xml(s.trim())).append('"');
                for (Map.Entry<String, String> e : quote(r).entrySet()) sb.append(' ').append(e.getKey()).append("=\"").append(xml(e.getValue())).append('"');
                sb.append("/>");
            }
            return sb.append("</quotes>").toString();
        }
        Map<String, String> r = symbol(req.get("symbol", ""));
        if (r == null) return "error:unknown symbol";
        StringBuilder sb = new StringBuilder("ok:\n");
        for (Map.Entry<String, String> e : quote(r).entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return sb.toString();
    }

    // ------------------------------------------------------------------ portfolios

    /**
     * Shared symbol lists (type shrprtfl). A user's lists start as those of portfolios.properties
     * (shrprtfl.count, shrprtfl<i>.name, .symbols) and are then kept in the state directory.
     */
    private String portfolio(WebBackEnd.Request req) throws IOException {
        String user = web.sessionUser(req);
        if (user == null) return "shrprtfl.status=error\nshrprtfl.statusmsg=not logged in\n";
        File f = web.userFile(user, req.get("cbid", ""), "portfolios");
        Properties lists = f.exists() ? load(f) : web.loadProperties("portfolios.properties");
        int count = Integer.parseInt(lists.getProperty("shrprtfl.count", "0"));
        String action = req.get("action");
        String id = req.get("id", "");
        int index = -1;
        for (int i = 0; i < count; i++) if (id.equals(String.valueOf(i)) && lists.containsKey("shrprtfl" + i + ".name")) index = i;
        Properties reply = new Properties();
        if (action == null) {
            int n = 0;
            for (int i = 0; i < count; i++) {
                if (!lists.containsKey("shrprtfl" + i + ".name")) continue;
                reply.setProperty("shrprtfl" + n + ".name", lists.getProperty("shrprtfl" + i + ".name"));
                reply.setProperty("shrprtfl" + n + ".serverid", String.valueOf(i));
                n++;
            }
            reply.setProperty("shrprtfl.count", String.valueOf(n));
            reply.setProperty("shrprtfl.status", "ok");
        } else if ("save".equals(action)) {
            if (index < 0) {
                index = count;
                lists.setProperty("shrprtfl.count", String.valueOf(count + 1));
            }
            lists.setProperty("shrprtfl" + index + ".name", req.get("name", ""));
            lists.setProperty("shrprtfl" + index + ".symbols", req.get("symbols", ""));
            store(lists, f);
            listReply(reply, lists, index);
        } else if (index < 0) {
            reply.setProperty("shrprtfl.status", "error");
            reply.setProperty("shrprtfl.statusmsg", "no list " + id);
        } else if ("delete".equals(action)) {
            lists.remove("shrprtfl" + index + ".name");
            lists.remove("shrprtfl" + index + ".symbols");
            store(lists, f);
            reply.setProperty("shrprtfl.status", "deleted");
        } else {
            listReply(reply, lists, index);
        }
        return toText(reply);
    }

    static void listReply(Properties reply, Properties lists, int index) {
        reply.setProperty("shrprtfl.status", "ok");
        reply.setProperty("name", lists.getProperty("shrprtfl" + index + ".name"));
        reply.setProperty("serverid", String.valueOf(index));
        String[] symbols = lists.getProperty("shrprtfl" + index + ".symbols", "").split(",");
        int n = 0;
        for (String s : symbols) {
            if (s.trim().isEmpty()) reply.setProperty("pos" + n + ".empty", "true");
            else reply.setProperty("pos" + n + ".id", s.trim());
            n++;
        }
        reply.setProperty("count", String.valueOf(n));
    }

    static String toText(Properties p) throws IOException {
        StringWriter sw = new StringWriter();
        p.store(sw, null);
        return sw.toString();
    }

    /** NFS account portfolios (nfsportfolios.properties: <account>.symbols), as "k=v#k=v" text encrypted like FSML. */
    private String nfsPortfolio(WebBackEnd.Request req) throws Exception {
        Properties reply = new Properties();
        if (web.sessionUser(req) == null) {
            reply.setProperty("nfsprtfl.status", "error");
            reply.setProperty("nfsprtfl.statusmsg", "not logged in");
        } else {
            String id = req.get("id", "");
            String symbols = web.loadProperties("nfsportfolios.properties").getProperty(id + ".symbols");
            if (symbols == null) {
                reply.setProperty("nfsprtfl.status", "error");
                reply.setProperty("nfsprtfl.statusmsg", "no account " + id);
            } else {
                Properties lists = new Properties();
                lists.setProperty("shrprtfl0.name", id);
                lists.setProperty("shrprtfl0.symbols", symbols);
                listReply(reply, lists, 0);
                reply.remove("shrprtfl.status");
                reply.setProperty("serverid", id);
                reply.setProperty("nfsprtfl.status", "ok");
            }
        }
        // NfsPortfolioAdapter reads the decrypted text as "k1=v1#k2=v2" (LCSessionProperties(String)).
        StringBuilder sb = new StringBuilder();
        for (String k : reply.stringPropertyNames()) sb.append(sb.length() > 0 ? "#" : "").append(k).append('=').append(reply.getProperty(k).replace("#", "%23"));
        return encrypt(WebBackEnd.deflate(sb.toString().getBytes(StandardCharsets.ISO_8859_1)));
    }

    // ------------------------------------------------------------------ CCS fields

    /**
     * POST lines: username, password, cbid, symbols, field ordinals, delta. ccs.properties holds
     * <symbol>.<ordinal>=value. Reply: Java-serialized key String, Map symbol -> (ordinal -> value),
     * Map symbol -> list of numeric ordinals.
     */
    private byte[] ccs(WebBackEnd.Request req) throws IOException {
        String[] lines = new String(req.body, StandardCharsets.ISO_8859_1).split("\r?\n");
        req.params.put("username", lines.length > 0 ? lines[0] : "");
        req.params.put("key", lines.length > 1 ? lines[1] : "");
        HashMap<String, HashMap<Integer, String>> strings = new HashMap<>();
        HashMap<String, ArrayList<Integer>> numerics = new HashMap<>();
        if (web.sessionUser(req) != null && lines.length > 4) {
            Properties p = web.loadProperties("ccs.properties");
            for (String sym : lines[3].split(",")) {
                for (String ord : lines[4].split(",")) {
                    String v = p.getProperty(sym + "." + ord.trim());
                    if (v == null || ord.trim().isEmpty()) continue;
                    strings.computeIfAbsent(sym, k -> new HashMap<>()).put(Integer.valueOf(ord.trim()), v);
                    if (v.matches("-?[0-9.]+")) numerics.computeIfAbsent(sym, k -> new ArrayList<>()).add(Integer.valueOf(ord.trim()));
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(Long.toHexString(System.currentTimeMillis()));
            out.writeObject(strings);
            out.writeObject(numerics);
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ reports

    /**
     * Error reports (parts parameters, attachment, crc = two longs) answer "OK" once the CRCs
     * match; audit sessions (parts auditsession, checksum) answer the CRC of what arrived. Both are
     * kept in the state directory.
     */
    private String upload(WebBackEnd.Request req, String kind, String dataPart, String attachmentPart) throws IOException {
        byte[] data = req.parts.get(dataPart);
        if (data == null) return "error: no " + dataPart;
        CRC32 crc = new CRC32();
        crc.update(data);
        File dir = new File(web.stateDir, kind);
        dir.mkdirs();
        String stamp = String.valueOf(System.currentTimeMillis());
        Files.write(new File(dir, stamp + "-" + dataPart).toPath(), data);
        if (attachmentPart == null) return crc.getValue() + "\n";
        byte[] crcs = req.parts.get("crc");
        if (crcs == null || crcs.length < 16) return "error: no crc";
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(crcs);
        if (b.getLong() != crc.getValue()) return "error: parameters checksum";
        byte[] attachment = req.parts.get(attachmentPart);
        long zipCrc = b.getLong();
        if (attachment != null) {
            CRC32 c2 = new CRC32();
            c2.update(attachment);
            if (c2.getValue() != zipCrc) return "error: attachment checksum";
            Files.write(new File(dir, stamp + "-attachment.zip").toPath(), attachment);
        }
        return "OK\n";
    }

    // ------------------------------------------------------------------ weather pad, browser pad (added by h24)

    /** This server's address as the client reached it, ending in '/'. */
    private static String self(WebBackEnd.Request req) {
        String path = req.exchange.getRequestURI().getPath();
        return "http://" + req.exchange.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** weathermaps.xml (the map list of the weather pad, -Djweather.maps.url) with ${webserver} filled in. */
    private String weatherMaps(WebBackEnd.Request req) throws IOException {
        String xml = web.readText("weathermaps.xml");
        return xml == null ? null : xml.replace("${webserver}", self(req));
    }

    /** weatherimage?map=NAME&w=W&h=H: a PNG of the given size showing the map name. */
    private byte[] weatherImage(WebBackEnd.Request req) throws IOException {
        int w = Integer.parseInt(req.get("w", "400")), h = Integer.parseInt(req.get("h", "300"));
        String map = req.get("map", "");
        java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = im.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(40, 90, 160), w, h, new java.awt.Color(120, 180, 90)));
        g.fillRect(0, 0, w, h);
        g.setColor(java.awt.Color.white);
        g.drawString(map, 10, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    /** page?name=N[&symbol=S]: the page N of pages.properties (page.N.title/.text), for the browser pad. */
    private String page(WebBackEnd.Request req) throws IOException {
        Properties pages = web.loadProperties("pages.properties");
        String name = req.get("name", "");
        String title = pages.getProperty("page." + name + ".title");
        if (title == null) return "<html><body><p>No page named " + xml(name) + ".</p></body></html>";
        String text = pages.getProperty("page." + name + ".text", "").replace("{symbol}", xml(req.get("symbol", "")));
        return "<html><body><h2>" + xml(title) + "</h2><p>" + text + "</p></body></html>";
    }
}
