/*
 * Stands in for the web back end of the 001 client (com.lanvofen.imaf.MQWidget / MonsoonApplet):
 * the HTTP host that logs users in (Login), hands out the initial properties (initparams), keeps
 * the sessions alive (heartbeat, logout, failover), stores the workspaces (persistence,
 * multipartpersistence) and answers the look-ups of the pads (see WebLookups).
 * Loopback only. Port: first argument, else -Dstandin.web.port, else 18080.
 * Data: the files of standin/web/ on the classpath, or of the directory -Dstandin.web.data.
 * Saved state (workspaces, portfolios, admin message answers): -Dstandin.web.state, default
 * ${java.io.tmpdir}/standin-web.
 */
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class WebBackEnd {
    static final String V2 = "#VERSION2;";

    final File dataDir;   // null: classpath standin/web/
    final File stateDir;
    final Properties users;
    final Properties config;
    /** login key -> user name, for the sessions opened since start. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** login key -> control id of that session (handed out by Login, heartbeat and failover). */
    final Map<String, String> controls = new ConcurrentHashMap<>();
    final WebLookups lookups;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public WebBackEnd(File dataDir, File stateDir) throws IOException {
        this.dataDir = dataDir;
        this.stateDir = stateDir;
        stateDir.mkdirs();
        users = loadProperties("users.properties");
        config = loadProperties("config.properties");
        lookups = new WebLookups(this);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.web.port", 18080);
        WebBackEnd backEnd = new WebBackEnd(dataDirSetting(), new File(System.getProperty("standin.web.state",
                new File(System.getProperty("java.io.tmpdir"), "standin-web").getPath())));
        backEnd.start(port);
        System.out.println("web back end stand-in listening on http://127.0.0.1:" + backEnd.getPort() + "/");
    }

    static File dataDirSetting() {
        String dir = System.getProperty("standin.web.data");
        return dir == null ? null : new File(dir);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ------------------------------------------------------------------ data

    byte[] readData(String name) throws IOException {
        if (dataDir != null) {
            File f = new File(dataDir, name);
            return f.exists() ? Files.readAllBytes(f.toPath()) : null;
        }
        try (InputStream in = WebBackEnd.class.getResourceAsStream("/standin/web/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    String readText(String name) throws IOException {
        byte[] b = readData(name);
        return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
    }

    Properties loadProperties(String name) throws IOException {
        Properties p = new Properties();
        String text = readText(name);
        if (text != null) p.load(new StringReader(text));
        return p;
    }

    // ------------------------------------------------------------------ HTTP

    static final class Request {
        final HttpExchange exchange;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] body;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
        }

        String get(String name) {
            return params.get(name);
        }

        String get(String name, String dflt) {
            String v = params.get(name);
            return v == null ? dflt : v;
        }
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "ISO-8859-1");
        } catch (Exception e) {
            return s;
        }
    }

    /** Splits a multipart/form-data body into its named parts, bytes as sent. */
    static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> into) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (next < 0) break;
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                byte[] value = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                into.put(name, value);
            }
            pos = next + 2;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request req = new Request(exchange);
        String reply;
        String type = "text/plain; charset=ISO-8859-1";
        byte[] binary = null;
        int status = 200;
        try {
            parseQuery(exchange.getRequestURI().getRawQuery(), req.params);
            req.body = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                parseMultipart(req.body, contentType.substring(contentType.indexOf("boundary=") + 9), req.parts);
            } else if (req.body.length > 0 && !contentType.contains("octet-stream")) {
                parseQuery(new String(req.body, StandardCharsets.ISO_8859_1), req.params);
            }
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            switch (endpoint) {
                case "Login": reply = login(req, path.substring(0, path.lastIndexOf('/') + 1)); break;
                case "initparams": reply = initparams(req); break;
                case "heartbeat": reply = heartbeat(req); break;
                case "logout": reply = logout(req); break;
                case "failover": reply = failover(req); break;
                case "persistence": reply = persistence(req); break;
                case "multipartpersistence": reply = multipartPersistence(req); break;
                default:
                    Object r = lookups.answer(endpoint, req);
                    if (r == null) {
                        status = 404;
                        reply = "not found: " + endpoint;
                    } else if (r instanceof byte[]) {
                        binary = (byte[]) r;
                        reply = null;
                        type = "application/octet-stream";
                    } else {
                        reply = (String) r;
                        if (reply.startsWith("<")) type = "application/xml; charset=ISO-8859-1";
                        if (reply.startsWith("{")) type = "application/json; charset=ISO-8859-1";
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = "error:" + e;
        }
        byte[] out = binary != null ? binary : reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // ------------------------------------------------------------------ sessions

    /** The user of a request: its login key (key/password) must belong to a session of that user. */
    String sessionUser(Request req) {
        String user = req.get("username", req.get("u"));
        String key = req.get("key", req.get("password", req.get("p")));
        if (user == null || key == null) return null;
        return user.equals(sessions.get(key)) ? user : null;
    }

    String userSetting(String user, String name, String dflt) {
        return users.getProperty(user + "." + name, dflt);
    }

    private String login(Request req, String basePath) {
        String user = req.get("username");
        String password = req.get("password");
        if (user == null && req.get("auth") != null) {
            // an auth string stands for the user whose <user>.uid it is
            for (String name : users.stringPropertyNames()) {
                if (name.endsWith(".uid") && users.getProperty(name).equals(req.get("auth"))) {
                    user = name.substring(0, name.length() - 4);
                    password = users.getProperty(user + ".password");
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        String stored = user == null ? null : users.getProperty(user + ".password");
        if (stored == null || !stored.equals(password)) {
            sb.append("login.success=false\n");
            sb.append("login.message=Wrong username/password\n");
            return sb.toString();
        }
        String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        String ctrl = Integer.toString(random.nextInt(1000000));
        sessions.put(key, user);
        controls.put(key, ctrl);
        String host = req.exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + getPort();
        String web = "http://" + host + basePath;
        String sess = sessionString(user, key);
        sb.append("login.success=true\n");
        sb.append("login.sess=").append(escape(sess)).append('\n');
        sb.append("login.webserver=").append(escape(web)).append('\n');
        sb.append("login.backupwebserver=").append(escape(web)).append('\n');
        sb.append("login.webserversession=").append(user).append(',').append(key).append(',').append(ctrl).append('\n');
        sb.append("login.cbid=").append(userSetting(user, "cbid", "0")).append('\n');
        String sessionClass = userSetting(user, "sessionclass", null);
        if (sessionClass != null) sb.append("login.sessionclass=").append(sessionClass).append('\n');
        String language = userSetting(user, "language", null);
        if (language != null) sb.append("login.language=").append(language).append('\n');
        return sb.toString();
    }

    /** The market-data session of a user: server, port, connection type and credentials. */
    String sessionString(String user, String key) {
        return "conn.dflt.url=" + config.getProperty("marketdata.host", "127.0.0.1")
                + "#conn.dflt.port=" + config.getProperty("marketdata.port", "18090")
                + "#conn.type=0#auth.username=" + user + "#auth.key=" + key;
    }

    static String escape(String v) {
        return v.replace("\\", "\\\\").replace(":", "\\:").replace("=", "\\=").replace("#", "\\#");
    }

    private String initparams(Request req) throws IOException {
        String user = sessionUser(req);
        if (user == null) return "error:not logged in";
        // <user>.initparams may list several files, e.g. "initparams.properties,initparams-baml.properties": later ones add or override
        String text = "";
        for (String file : userSetting(user, "initparams", "initparams.properties").split(",")) {
            String part = readText(file.trim());
            if (part == null) return "error:no initial properties";
            text += part + "\n";
        }
        // "${webserver}" in the data stands for this server's address as the client reached it
        String path = req.exchange.getRequestURI().getPath();
        text = text.replace("${webserver}", "http://" + req.exchange.getRequestHeaders().getFirst("Host")
                + path.substring(0, path.lastIndexOf('/') + 1));
        String ekn = config.getProperty("EKNECY");
        if (ekn != null) text = text + "\nEKNECY=" + ekn + "\n";
        if (!String.valueOf(req.get("version")).startsWith(V2)) return text;
        return V2 + Base64.getEncoder().encodeToString(deflate(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        return out.toByteArray();
    }

    private String heartbeat(Request req) {
        String user = sessionUser(req);
        return user == null ? "error:session expired" : "ok:" + controls.get(req.get("key"));
    }

    private String logout(Request req) {
        String user = sessionUser(req);
        if (user == null) return "error:not logged in";
        sessions.remove(req.get("key", req.get("password")));
        controls.remove(req.get("key", req.get("password")));
        return "ok";
    }

    /** A failover moves a live session to this server: the reply repeats the session data. */
    private String failover(Request req) {
        String user = sessionUser(req);
        if (user == null) return "error_e:session expired";
        String key = req.get("key", req.get("password"));
        String ctrl = Integer.toString(random.nextInt(1000000));
        controls.put(key, ctrl);
        String host = req.exchange.getRequestHeaders().getFirst("Host");
        String web = "http://" + host + req.exchange.getRequestURI().getPath().replaceAll("failover$", "");
        String sess = sessionString(user, key);
        return "ok:\n" + sess + "\n" + web + "\n" + web + "\n" + user + "," + key + "," + ctrl;
    }

    // ------------------------------------------------------------------ workspaces

    File userFile(String user, String cbid, String kind) {
        return new File(stateDir, kind + "-" + cbid + "-" + user.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    private String persistence(Request req) throws IOException {
        String user = sessionUser(req);
        if (user == null) return "error:not logged in";
        File f = userFile(user, req.get("cbid", ""), "workspace");
        if (!f.exists()) return "ok:";
        return "ok:" + V2 + Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
    }

    private String multipartPersistence(Request req) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : new String[]{"username", "password", "cbid", "shortdata"}) {
            byte[] v = req.parts.get(name);
            if (v != null) fields.put(name, new String(v, StandardCharsets.ISO_8859_1));
        }
        req.params.putAll(fields);
        String user = sessionUser(req);
        if (user == null) return "error:not logged in\n";
        byte[] session = req.parts.get("session");
        if (session == null) return "error:no session\n";
        CRC32 crc = new CRC32();
        crc.update(session);
        Files.write(userFile(user, req.get("cbid", ""), "workspace").toPath(), session);
        String shortdata = req.get("shortdata");
        if (shortdata != null) Files.write(userFile(user, req.get("cbid", ""), "pages").toPath(),
                shortdata.getBytes(StandardCharsets.ISO_8859_1));
        return "ok:saved " + session.length + " bytes\ncrc:" + crc.getValue() + "\n";
    }
}
