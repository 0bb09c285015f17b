/*
 * Runs one market data connection and serves every data facet from it: per-symbol caches of live,
 * snapshot and historic records, time series, depth books, option chains and symbol info are
 * filled on request, shared by every caller, and emptied through the package-private remove
 * methods. The constructors or a parameter string describe up to five endpoints. connectionType
 * picks one of them, and in automatic mode changeConnectionType rotates through
 * connectionTypeOrder. The current SessionState decides whether packets can leave.
 * ServerConnection and its subclasses own the socket: a sender thread connects and drains a packet
 * queue, and a receiver thread reads length-prefixed blocks and posts them to the event queue.
 * From there the decoded values come back through the static handle methods and fan out through
 * the notify methods to the registered communication listeners.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.blackscholes.BlackScholesAnalyticsValueProvider;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryFilter;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryInfo;
import com.lanvofen.jmaf.brokerhistory.BrokerHistoryProvider;
import com.lanvofen.jmaf.brokerhistory.BrokerHistorySession;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.dividendinfo.DividendInfoProvider;
import com.lanvofen.jmaf.charts.earningsinfo.EarningsInfoProvider;
import com.lanvofen.jmaf.mapping.MappingProvider;
import com.lanvofen.jmaf.mapping.MappingSession;
import com.lanvofen.jmaf.marketdepth.MarketDepthData;
import com.lanvofen.jmaf.marketdepth.MarketDepthProvider;
import com.lanvofen.jmaf.marketdepth.MarketDepthSession;
import com.lanvofen.jmaf.news.NewsBody;
import com.lanvofen.jmaf.news.NewsCollection;
import com.lanvofen.jmaf.news.NewsFilter;
import com.lanvofen.jmaf.news.NewsServerInfo;
import com.lanvofen.jmaf.news.NewsServerInfoObserver;
import com.lanvofen.jmaf.news.NewsService;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoProvider;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoSession;
import com.lanvofen.jmaf.options.OptionChains;
import com.lanvofen.jmaf.options.OptionChainsSession;
import com.lanvofen.jmaf.portfolio.PortfolioAdapter;
import com.lanvofen.jmaf.portfolio.PortfolioSession;
import com.lanvofen.jmaf.portfolio.PortfolioType;
import com.lanvofen.jmaf.portfolio.PortfolioTypesProvider;
import com.lanvofen.jmaf.serverstatus.ServerStatusListener;
import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.session.ConnectionManagerSession;
import com.lanvofen.jmaf.session.ConnectionWatcher;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.SessionFacet;
import com.lanvofen.jmaf.session.SessionInfoBean;
import com.lanvofen.jmaf.symbolcategory.SymbolCategoryProvider;
import com.lanvofen.jmaf.symbolcategory.SymbolCategorySession;
import com.lanvofen.jmaf.symbolconverter.SymbolConverter;
import com.lanvofen.jmaf.symbolconverter.SymbolConverterSession;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoProvider;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoSession;
import com.lanvofen.jmaf.timebeacon.TimeBeaconProvider;
import com.lanvofen.jmaf.timebeacon.TimeBeaconSession;
import com.lanvofen.jmaf.timesales.TimeSalesProvider;
import com.lanvofen.jmaf.timesales.TimeSalesRequestData;
import com.lanvofen.jmaf.timesales.TimeSalesSession;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordMonitor;
import com.lanvofen.jmaf.tuple.ActiveRecordMonitorSession;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.AdditionalRecordFieldValuesProvider;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.WithAdditionalRecordFieldValuesProviderSupport;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.jmaf.waterfall.WaterfallProvider;
import com.lanvofen.jmaf.waterfall.WaterfallSession;
import com.lanvofen.jmafkit.util.ChartFacetBase;
import com.lanvofen.jmafkit.zephyr.FSMLDividendInfo;
import com.lanvofen.jmafkit.zephyr.FSMLEarningsInfo;
import com.lanvofen.jmafkit.zephyr.NfsListAdapter;
import com.lanvofen.jmafkit.zephyr.NfsPortfolioAdapter;
import com.lanvofen.jmafkit.zephyr.SharedListAdapter;
import com.lanvofen.livecharts.applets.CompressionUtil;
import com.lanvofen.livecharts.dialogs.LoginDialog;
import com.lanvofen.livecharts.portfolio.PortfolioTypes;
import com.lanvofen.livecharts.utils.BrokerUtils;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Base64;
import com.lanvofen.util.Debug;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.JVMProperties;
import com.lanvofen.util.PackagedException;
import com.lanvofen.util.Pair;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.StringNameValuePair;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

public class McSession extends ChartFacetBase
        implements SymbolPropertiesSession, BrokerHistorySession, MappingSession, 
        MarketDepthSession, NewsSession, OpinionInfoSession,
        OptionChainsSession, PortfolioSession, PortfolioTypesProvider,
        ServerStatusSession, ConnectionManagerSession, Session, SymbolCategorySession,
        SymbolConverterSession, SymbolInfoSession, TimeBeaconSession,
        TimeSalesSession, ActiveRecordMonitorSession, ActiveRecordSession,
        WithAdditionalRecordFieldValuesProviderSupport,
        WaterfallSession {

    //--- Fields ---
    final static Logger logger = Logger.getLogger(McSession.class);

    /**
     * Exchange ID mapping values copied from the map.exchid.* properties by
     * setAdditionalParameters. The same instance is handed to the type 0 mapping provider, so it
     * is cleared and refilled in place rather than replaced.
     */
    private Properties exchangeIdProperties = new Properties();
    /**
     * Shared by every session in the JVM; GetAndIncrementClientData hands out 1, 2, 3 and so on
     * under the class lock.
     */
    private static int clientDataCounter = 1;
    /**
     * Sent as the PROTOCOL value of every login packet and returned by getProtocolNum.
     */
    private static String protocolNumber = "257";
    /**
     * Live records keyed by the trimmed symbol upper-cased with Locale.US. getActiveRecord fills
     * it and removeActiveRecord empties it; getSnapshotRecord, getCountableSnapshotRecordFor and
     * getSymbolCategory read it.
     */
    Hashtable activeRecords = new Hashtable();
    /**
     * Snapshot records under the same key form as activeRecords; one symbol may sit in both maps
     * at once.
     */
    Hashtable snapshotRecords = new Hashtable();
    /**
     * Historic records keyed by symbol plus start time, aggregation code, interval and interval
     * count, joined as in getHistoricRecordFor.
     */
    private Hashtable historicRecords = new Hashtable();
    /**
     * Per-symbol FastVector of McTimeSeries. fetchTimeSeries and registerTimeSeries keep at most
     * one series per matching parameter set in each list.
     */
    private Hashtable timeSeriesLists = new Hashtable();
    /**
     * One McOptionChains per upper-cased symbol, shared by every caller until removeOptionChains
     * drops it.
     */
    private Hashtable optionChainsCache = new Hashtable();
    /**
     * Per-symbol FastVector of McMarketDepth, holding at most one book per depth ID.
     */
    private Hashtable marketDepthLists = new Hashtable();
    private Hashtable symbolInfoCache = new Hashtable();
    /**
     * Insertion-ordered and synchronized so it can serve as a 30-entry least-recently-used cache:
     * getDividendInfoFor re-inserts a hit at the end and evicts the first key on a full miss.
     */
    private Map dividendInfoCache = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * Same 30-entry scheme as dividendInfoCache, driven by getEarningsInfoFor.
     */
    private Map earningsInfoCache = Collections.synchronizedMap(new LinkedHashMap());

    /**
     * Mapping providers by integer mapping type, created lazily by getMappingProviderFor and
     * disposed in dispose.
     */
    private Hashtable mappingProviders = new Hashtable();

    /**
     * Local IP of the last connected socket, recorded by onSocketConnected and sent as CLIENTIP in
     * the login.
     */
    private String localAddress = null;

    /**
     * Created only by the SessionInfoBean constructor, when an endpoint URL is "cm" or a broadcast
     * URL is set; otherwise it stays null.
     */
    McDbcApi dbcApi;

    // Connection modes
    String defaultUrl = null;
    /**
     * Each endpoint has a URL, a port and an optional CM address. getServerAddress prefers the CM
     * address unless it is null, empty or "none". A URL of "" marks the endpoint as unavailable to
     * setConnectionType, changeConnectionType and getAvailableConnectionTypes.
     */
    int defaultPort = 0;
    String defaultCM = null;

    String altUrl = null;
    int altPort = 0;
    String altCM = null;

    String httpUrl = null;
    int httpPort = 80;
    private String httpCM = null;

    String sslUrl = null;
    int sslPort = 0;
    String sslCM = null;

    String bcastUrl = null;
    int bcastPort = 0;
    String bcastCM = null;

    /**
     * Max(-1, type) of the last requested type. -1 means the session picks endpoints itself and
     * changeConnectionType may rotate them; any other value pins the endpoint.
     */
    private int requestedConnectionType = 0;
    /**
     * Endpoint in use, as getServerAddress and getServerPort map it: 0 default, 1 alt, 2 HTTP, 3
     * SSL, 4 broadcast.
     */
    int connectionType = 0;
    /**
     * Endpoint chosen at construction or by setConnectionType. changeConnectionType returns true
     * only when its rotation lands on a different endpoint than this one.
     */
    private int initialConnectionType = 0;

    String loginName = null;
    String loginKey = null;
    /**
     * Sent as KEYISPWD "1" or "0" in the login. setConnectionParameters sets it to false on both
     * of its paths.
     */
    boolean keyIsPassword = true;
    private boolean paramsLoaded = false;
    /**
     * Read by getAdditionalParam; while it is null every lookup returns null.
     */
    Hashtable additionalParams = null;

    /**
     * True when the session was built with connection type -10, so it starts in
     * WaitBetweenConnectionsState. setConnectionType clears it.
     */
    private boolean waitingBetweenConnections = false;

    /**
     * Symbol sets filled from the etfs, cefs and canetfs properties. applySymbolCategory and
     * getSymbolCategory test them with upper-cased keys, and entries are only trimmed, so they
     * match only when written in upper case.
     */
    Set etfSymbols = new HashSet();
    Set cefSymbols = new HashSet();
    Set canEtfSymbols = new HashSet();
    /**
     * Symbols from symbolswo52wflags. A new record gets false as its last constructor argument
     * when its key is in this set.
     */
    private Set wo52wSymbols = new HashSet();

    String authKey = null;   // written before the login packet when set

    /**
     * Sent as APPNAME and APPVERSION in the login. setAdditionalParameters replaces them only with
     * non-empty app.name and app.ver values.
     */
    String appName = "Market-Q";
    String appVersion = "3.4.80";

    /**
     * Static, so credentials entered once serve every later SSL proxy connection in the JVM. It is
     * cleared on each 407 reply and set by MyCredentialsNotifier.
     */
    private static StringNameValuePair proxyCredentials = null;

    /**
     * The pattern pads an integer to at least three digits: 7 formats as 007 and 1234 as 1234.
     */
    static DecimalFormat decimalFormat = new DecimalFormat("##000");

    /**
     * Sent as SYMBOLMAP and REVERSESYMBOLMAP in the login when non-empty. Only the SessionInfoBean
     * constructor sets them.
     */
    String symbolMapFile = null;
    String reverseSymbolMapFile = null;

    /**
     * Template with {symbol}, {username}, {key}, {cbid} and {type} placeholders, handed to every
     * McCountableSnapshotRecord. The SessionInfoBean constructor takes it from snap.url instead.
     */
    private String snapshotUrlTemplate = null;

    /**
     * Current state. Its class steers reconnect, forceReconnect, sendPacket and
     * getServerPortDescription, and it changes only through setSessionState.
     */
    SessionState sessionState;

    /**
     * Shared by every record this session creates, and disposed in dispose.
     */
    ActiveRecordMonitor activeRecordMonitor = new ActiveRecordMonitor();
    private McHistoricBarsAggregator historicBarsAggregator;
    private List additionalProviders = new ArrayList();
    /**
     * Field-to-provider index kept beside additionalProviders; when two providers offer the same
     * field, the one registered last wins.
     */
    private Map providerByField = new HashMap();
    private McSymbolConverter symbolConverter;
    /**
     * Decremented before each use, so getNextTimeSalesSequenceNumber yields -1, -2, -3 and so on.
     */
    private int timeSalesSequence = 0;

    ConnectionWatcher connectionWatcher;

    /**
     * Status listeners, kept free of duplicates. Notifications iterate a copy, so a listener may
     * unregister itself during a callback.
     */
    private List serverStatusListeners = new ArrayList();

    /**
     * Communication listeners. Duplicates are allowed, and each entry is called once per event.
     */
    List communicationListeners = new ArrayList();

    /**
     * Rotation order used in automatic mode. It is static, so the SessionInfoBean constructor
     * replaces it for every session in the JVM.
     */
    private static int[] connectionTypeOrder = {0, 1, 3, 2, 4};

    private McTimeBeacon timeBeacon;
    private SharedListAdapter sharedListAdapter = null;
    private NfsListAdapter nfsListAdapter = null;
    private NfsPortfolioAdapter nfsPortfolioAdapter = null;
    private SymbolCategoryProvider symbolCategoryProvider = null;
    /**
     * Static counter that numbers ServerConnection instances for the log messages.
     */
    static int serverConnectionCount = 0;
    private McNewsServerInfo newsServerInfo;
    /**
     * Guards the lazy creation of newsServerInfo in getServerInfo.
     */
    private final Object newsServerInfoLock = new Object();
    /**
     * Live news collections; every access synchronizes on the vector itself.
     */
    private final FastVector newsCollections = new FastVector();

    public static int noValue = -1;

    /**
     * SegmentedFile per file request id, registered by requestFileData before the request goes
     * out.
     */
    Map segmentedFiles = new Hashtable();

    //--- Constructor ---
    public McSession(String default_url, int default_port, String username, String key) {
        // Uses connection type 0, the default endpoint.
        this(default_url, default_port, username, key, 0);
    }

    public McSession(String default_url, int default_port, String username, String key, int conn_type) {
        // Reuses the default URL and port for the alt and HTTP endpoints, treats key as a password
        // and allows 2 connection attempts.
        this(default_url, default_port, default_url, default_port, default_url, default_port, conn_type, username, key, Boolean.TRUE, 2);
    }

    //--- Constructor ---
    public McSession(String default_url, int default_port,
                     String alt_url, int alt_port,
                     String http_url, int http_port,
                     int conn_type,
                     String username, String key) {
        // Treats key as not being a password and allows 2 connection attempts.
        this(default_url, default_port, alt_url, alt_port, http_url, http_port, conn_type, username, key, Boolean.FALSE, 2);    // "default" parameters
    }

    //--- Constructor ---
    public McSession(String default_url, int default_port,
                     String alt_url, int alt_port,
                     String http_url, int http_port,
                     int conn_type,
                     String username, String key, int conn_attempts) {
        // Same as the nine-argument form, except that the attempt count is passed through to the
        // ConnectionWatcher.
        this(default_url, default_port, alt_url, alt_port, http_url, http_port, conn_type, username, key, Boolean.FALSE, conn_attempts);
    }

    //--- Constructor ---
    public McSession(String default_url, int default_port,
                     String alt_url, int alt_port,
                     String http_url, int http_port,
                     int conn_type,
                     String username, String key, Boolean keyIsPwd,
                     int conn_attempts) {
        // Requires at least one endpoint URL, a positive default port and non-null credentials. On
        // this path the SSL and broadcast endpoints stay null and dbcApi is not created.
        Debug.requireTrue(default_url != null || alt_url != null || http_url != null);
        Debug.requireTrue(default_port > 0);
        Debug.requireTrue(username != null);
        Debug.requireTrue(key != null);

        connectionWatcher = new ConnectionWatcher(conn_attempts);

        defaultUrl = default_url;
        defaultPort = default_port;

        altUrl = alt_url;
        altPort = alt_port;

        httpUrl = http_url;
        httpPort = http_port;

        // Switch to state to waiting between connections if
        // connection type isn't explicitly specified
        waitingBetweenConnections = (conn_type == -10);
        // Type -10 means wait before the first connection; after that it is treated like -1,
        // automatic selection.
        if (waitingBetweenConnections)
            conn_type = -1;

        // Normalize connection type
        connectionType = (conn_type < -1) ? Math.abs(conn_type + 2) : Math.max(0, conn_type);
        // The normalization above maps -2 to 0, -3 to 1, -4 to 2 and so on, and clamps -1 and
        // below-zero values to 0. So an initial -1 runs endpoint 0, and getConnectionType later
        // reports it as -2.
        initialConnectionType = connectionType;

        // Every negative request collapses to -1 here, which turns on automatic rotation in
        // changeConnectionType.
        requestedConnectionType = Math.max(-1, conn_type);

        loginName = username;
        loginKey = key;
        keyIsPassword = keyIsPwd.booleanValue();

        // Define template for snapshot URL
        snapshotUrlTemplate = "snapshot?symbol={symbol}&username={username}&key={key}&cbid={cbid}&type={type}";
        // The aggregator and the time beacon hold this session. The beacon is registered as a
        // communication listener here and removed again in dispose.
        historicBarsAggregator = new McHistoricBarsAggregator(this);
        timeBeacon = new McTimeBeacon(this);
        addCommunicationListener(timeBeacon);

        // The first state is created last, after every field it may read is set. A waiting state
        // is used when type -10 was given.
        setSessionState(
                (!waitingBetweenConnections)
                        ? (SessionState) new CommunicationState(this)
                        : (SessionState) new WaitBetweenConnectionsState(this));
    }

    /**
     * Builds the session from a SessionInfoBean, such as one made by createSessionInfoBean. Unlike
     * the other constructors it makes no argument checks and sets all five endpoints together with
     * their CM addresses.
     */
    public McSession(SessionInfoBean sessionInfoBean) {

        int conn_type = sessionInfoBean.getConnType();

        connectionWatcher = new ConnectionWatcher(sessionInfoBean.getConnAttempts());

        // Assigns the static rotation order, so the change applies to every session.
        connectionTypeOrder = sessionInfoBean.getConnectionTypeOrder();

        defaultUrl = sessionInfoBean.getConnDefaultUrl();
        defaultPort = sessionInfoBean.getConnDefaultPort();
        defaultCM = sessionInfoBean.getConnDefaultCM();

        altUrl = sessionInfoBean.getConnAltUrl();
        altPort = sessionInfoBean.getConnAltPort();
        altCM = sessionInfoBean.getConnAltCM();

        httpUrl = sessionInfoBean.getConnHttpUrl();
        httpPort = sessionInfoBean.getConnHttpPort();
        httpCM = sessionInfoBean.getConnHttpCM();

        sslUrl = sessionInfoBean.getConnSSLUrl();
        sslPort = sessionInfoBean.getConnSSLPort();
        sslCM = sessionInfoBean.getConnSSLCM();

        bcastUrl = sessionInfoBean.getConnBCastUrl();
        bcastPort = sessionInfoBean.getConnBCastPort();
        bcastCM = sessionInfoBean.getConnBCastCM();

        // Switch to state to waiting between connections if
        // connection type isn't explicitly specified
        waitingBetweenConnections = (conn_type == -10);
        if (waitingBetweenConnections)
            conn_type = -1;

        // Normalize connection type
        connectionType = (conn_type < -1) ? Math.abs(conn_type + 2) : Math.max(0, conn_type);
        initialConnectionType = connectionType;

        requestedConnectionType = Math.max(-1, conn_type);

        loginName = sessionInfoBean.getUsername();
        loginKey = sessionInfoBean.getKey();
        keyIsPassword = sessionInfoBean.isKeyPassword();

        symbolMapFile = sessionInfoBean.getSymbolMapingDirectFile();
        reverseSymbolMapFile = sessionInfoBean.getSymbolMapingReverseFile();

        // Define template for snapshot URL
        snapshotUrlTemplate = sessionInfoBean.getSnapshotUrl();
        historicBarsAggregator = new McHistoricBarsAggregator(this);
        timeBeacon = new McTimeBeacon(this);
        addCommunicationListener(timeBeacon);

        // DbcApi is created only when an endpoint is addressed through "cm" or broadcast is
        // configured; 20000 is passed to it unchanged.
        if ("cm".equalsIgnoreCase(defaultUrl) ||
                "cm".equalsIgnoreCase(altUrl) ||
                "cm".equalsIgnoreCase(httpUrl) ||
                "cm".equalsIgnoreCase(sslUrl) ||
                !CommonUtils.isEmpty(bcastUrl))
            dbcApi = new McDbcApi(20000, this);

        setSessionState((!waitingBetweenConnections) ? (SessionState) new CommunicationState(this) : (SessionState) new WaitBetweenConnectionsState(this));
    }

    public McHistoricBarsAggregator getHistoricBarsAggregator() {
        return historicBarsAggregator;
    }

    /**
     * Parses a key=value parameter string through LCSessionProperties into a bean. Only keys
     * present in the string are copied, so absent keys keep the bean's own values. URL and CM
     * values of "none" become "", which later marks that endpoint as unavailable. Each port is
     * read with getInt and its fallback for that key: 2812, 80, 80, 443 and 2812.
     */
    public static SessionInfoBean createSessionInfoBean(String params) {
        SessionInfoBean sessionInfoBean = new SessionInfoBean();
        LCSessionProperties cfg = new LCSessionProperties(params);
        if (cfg.containsKey("conn.dflt.url"))
            sessionInfoBean.setConnDefaultUrl("none".equals(cfg.getProperty("conn.dflt.url")) ? "" : cfg.getProperty("conn.dflt.url"));
        if (cfg.containsKey("conn.dflt.port"))
            sessionInfoBean.setConnDefaultPort(cfg.getInt("conn.dflt.port", 2812));
        if (cfg.containsKey("conn.dflt.cm"))
            sessionInfoBean.setConnDefaultCM("none".equals(cfg.getProperty("conn.dflt.cm")) ? "" : cfg.getProperty("conn.dflt.cm"));

        if (cfg.containsKey("conn.alt.url"))
            sessionInfoBean.setConnAltUrl("none".equals(cfg.getProperty("conn.alt.url")) ? "" : cfg.getProperty("conn.alt.url"));
        if (cfg.containsKey("conn.alt.port"))
            sessionInfoBean.setConnAltPort(cfg.getInt("conn.alt.port", 80));
        if (cfg.containsKey("conn.alt.cm"))
            sessionInfoBean.setConnAltCM("none".equals(cfg.getProperty("conn.alt.cm")) ? "" : cfg.getProperty("conn.alt.cm"));

        if (cfg.containsKey("conn.http.url"))
            sessionInfoBean.setConnHttpUrl("none".equals(cfg.getProperty("conn.http.url")) ? "" : cfg.getProperty("conn.http.url"));
        if (cfg.containsKey("conn.http.port"))
            sessionInfoBean.setConnHttpPort(cfg.getInt("conn.http.port", 80));
        if (cfg.containsKey("conn.http.cm"))
            sessionInfoBean.setConnHttpCM("none".equals(cfg.getProperty("conn.http.cm")) ? "" : cfg.getProperty("conn.http.cm"));

        if (cfg.containsKey("conn.ssl.url"))
            sessionInfoBean.setConnSSLUrl("none".equals(cfg.getProperty("conn.ssl.url")) ? "" : cfg.getProperty("conn.ssl.url"));
        if (cfg.containsKey("conn.ssl.port"))
            sessionInfoBean.setConnSSLPort(cfg.getInt("conn.ssl.port", 443));
        if (cfg.containsKey("conn.ssl.cm"))
            sessionInfoBean.setConnSSLCM("none".equals(cfg.getProperty("conn.ssl.cm")) ? "" : cfg.getProperty("conn.ssl.cm"));

        if (cfg.containsKey("conn.bcast.url"))
            sessionInfoBean.setConnBCastUrl("none".equals(cfg.getProperty("conn.bcast.url")) ? "" : cfg.getProperty("conn.bcast.url"));
        if (cfg.containsKey("conn.bcast.port"))
            sessionInfoBean.setConnBCastPort(cfg.getInt("conn.bcast.port", 2812));
        if (cfg.containsKey("conn.bcast.cm"))
            sessionInfoBean.setConnBCastCM("none".equals(cfg.getProperty("conn.bcast.cm")) ? "" : cfg.getProperty("conn.bcast.cm"));

        // conn.type uses the same codes as the constructors, including -10 for waiting before
        // connecting.
        if (cfg.containsKey("conn.type"))
            sessionInfoBean.setConnType(cfg.getInt("conn.type", -10));
        if (cfg.containsKey("conn.attempts"))
            sessionInfoBean.setConnAttempts(cfg.getInt("conn.attempts", 2));
        // The order is handed to the bean as a string, and the SessionInfoBean constructor reads
        // it back as the int array it stores.
        if (cfg.containsKey("conn.order"))
            sessionInfoBean.setConnectionTypeOrder(cfg.getProperty("conn.order"));
        if (cfg.containsKey("auth.username"))
            sessionInfoBean.setUsername(cfg.getProperty("auth.username"));
        if (cfg.containsKey("auth.key"))
            sessionInfoBean.setKey(cfg.getProperty("auth.key"));
        if (cfg.containsKey("auth.keyp"))
            sessionInfoBean.setKeyPassword(cfg.getBoolean("auth.keyp", false));

        if (cfg.containsKey("symmap.directfile"))
            sessionInfoBean.setSymbolMapingDirectFile(cfg.getProperty("symmap.directfile"));
        if (cfg.containsKey("symmap.reversefile"))
            sessionInfoBean.setSymbolMapingReverseFile(cfg.getProperty("symmap.reversefile"));

        if (cfg.containsKey("snap.url"))
            sessionInfoBean.setSnapshotUrl(cfg.getProperty("snap.url"));

        return sessionInfoBean;
    }


    /**
     * Splits a comma-separated list in one of two layouts and returns the values as an Object
     * array; its length tells the layouts apart, ten entries for the combined layout and five for
     * the old one. Both layouts start with URL and port, and a port that does not parse throws
     * RuntimeException.
     */
    public static Object[] getSessionParameters(String params) {
        StringTokenizer tok = new StringTokenizer(params, ",");

        int tokensCount = tok.countTokens();
        if (tokensCount < 2)
            throw new RuntimeException("Wrong session parameter: " + params);

        String str = tok.nextToken().trim();
        String strPort = tok.nextToken().trim();
        int port;
        try {
            port = Integer.parseInt(strPort);
        } catch (Exception e) {
            throw new RuntimeException("Wrong port parameter: " + strPort);
        }

        // Nine or more tokens give the combined layout: url, port, alt url, alt port, http url,
        // http port, username, key, connection type, attempts. For example
        // "h,2812,none,80,w,80,u,k,-3" yields an empty alt URL, type -3 and the default 2
        // attempts.
        if (tokensCount >= 9) {  // combined parameters
            String defaultUrl = str;
            String altUrl = str;
            int altPort = port;
            String httpUrl = str;
            int httpPort = 80;
            String username = "";
            String key = "";
            int connectionType = -1;
            int numberOfAttempts = 2;

            if (tok.hasMoreTokens())
                altUrl = tok.nextToken().trim();
            if ("none".equalsIgnoreCase(altUrl))
                altUrl = "";

            if (tok.hasMoreTokens()) {
                try {
                    strPort = tok.nextToken().trim();
                    altPort = Integer.parseInt(strPort);
                } catch (Exception e) {
                    throw new RuntimeException("Wrong alt port parameter: " + strPort);
                }
            }

            if (tok.hasMoreTokens())
                httpUrl = tok.nextToken().trim();
            if ("none".equalsIgnoreCase(httpUrl))
                httpUrl = "";

            if (tok.hasMoreTokens()) {
                try {
                    strPort = tok.nextToken().trim();
                    httpPort = Integer.parseInt(strPort);
                } catch (Exception e) {
                    throw new RuntimeException("Wrong http port parameter: " + strPort);
                }
            }

            if (tok.hasMoreTokens())
                username = tok.nextToken().trim();
            if (tok.hasMoreTokens())
                key = tok.nextToken().trim();
            if (tok.hasMoreTokens()) {
                try {
                    String str1 = tok.nextToken().trim();
                    connectionType = Integer.parseInt(str1);
                    // Types outside -4..3, other than -10, fall back to -1, automatic selection.
                    if (connectionType != -10 &&
                            (connectionType < -4 || connectionType > 3)) {
                        connectionType = -1;
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Wrong connection parameter: " + strPort);
                }
            }
            if (tok.hasMoreTokens()) {
                try {
                    String str1 = tok.nextToken().trim();
                    numberOfAttempts = Integer.parseInt(str1);
                    // Attempt counts outside 1..5 fall back to 2.
                    if (numberOfAttempts <= 0 ||
                            numberOfAttempts > 5) {
                        numberOfAttempts = 2;
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Wrong number of attempts parameter: " + strPort);
                }
            }

            // Index 6 holds the connection type and index 8 the key; setConnectionParameters reads
            // the key by that index.
            return new Object[]{defaultUrl, new Integer(port), altUrl, new Integer(altPort), httpUrl, new Integer(httpPort),
                    new Integer(connectionType), username, key, new Integer(numberOfAttempts)};
        } else {   // old style parameters
            String username = "";
            String key = "";
            int connectionType = 0;      // default connection
            if (tok.hasMoreTokens())
                username = tok.nextToken().trim();
            if (tok.hasMoreTokens())
                key = tok.nextToken().trim();
            if (tok.hasMoreTokens())
                try {
                    connectionType = Integer.parseInt(tok.nextToken().trim());
                } catch (Exception e) {
                }

            return new Object[]{str, new Integer(port), username, key, new Integer(connectionType)};
        }
    }

    /**
     * Every facet is served by this object itself. The session is returned when it implements the
     * requested class; otherwise IllegalArgumentException is thrown.
     */
    public SessionFacet getFacet(Class facetClass) {
        if (Debug.parametersChecked)
            Debug.requireTrue(SessionFacet.class.isAssignableFrom(facetClass));
        if (facetClass.isInstance(this))
            return this;
        throw new IllegalArgumentException("Session " + this.getClass().toString() + " does not support the " + facetClass.toString() + " facet.");
    }

    public String getName() {
        return "Market-Q";
    }

    /**
     * Stops DbcApi first, then detaches the beacon, closes the current state and releases the
     * caches and providers. The beacon removal requires it to be still registered, so dispose can
     * run only once.
     */
    public void dispose() {
        if ((this.dbcApi != null) && this.dbcApi.isInitialized())
            this.dbcApi.stop();
        removeCommunicationListener(this.timeBeacon);

        sessionState.close();

        // resetConnectionState is static, so it applies to every McNewsCollection, not just this
        // session's.
        McNewsCollection.resetConnectionState();

        activeRecordMonitor.dispose();

        for (Iterator it = mappingProviders.values().iterator(); it.hasNext();) {
            MappingProvider provider = (MappingProvider) it.next();
            provider.dispose();
        }
        mappingProviders.clear();

        if (symbolCategoryProvider != null)
            symbolCategoryProvider.dispose();
    }

    /**
     * Hands the table to the current CommunicationState; in any other state the cast throws
     * ClassCastException.
     */
    final void sendSessionRequest(Hashtable content, String format) {
        ((CommunicationState) sessionState).convertIntegerFields(content, format);
    }

    /**
     * Same precondition as sendSessionRequest: the session must be in CommunicationState.
     */
    final void sendFormattedRequest(Hashtable content, FastVector desc, FormatDefinition format) {
        ((CommunicationState) sessionState).computeDerivedFields(content, desc);
    }

    public Session getSession() {
        return this;
    }

    public ConnectionWatcher getConnectionWatcher() {
        return connectionWatcher;
    }

    public boolean isConnected() {
        return sessionState.isConnected();
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addServerStatusListener(ServerStatusListener listener) {
        Debug.requireTrue(listener != null);
        if (!serverStatusListeners.contains(listener))
            serverStatusListeners.add(listener);
    }

    public void removeServerStatusListener(ServerStatusListener listener) {
        Debug.requireTrue(listener != null);
        serverStatusListeners.remove(listener);
    }

    /**
     * Chooses the endpoint by connectionType and returns its CM address when that is non-null,
     * non-empty and not "none", else its URL. Any unknown type falls through to the default
     * endpoint.
     */
    public String getServerAddress() {
        if (connectionType == 2) {
            if ((httpCM != null) && !"none".equalsIgnoreCase(httpCM) && !"".equals(httpCM)) {
                return httpCM;
            }
            return httpUrl;
        } else if (connectionType == 1) {
            if ((altCM != null) && !"none".equalsIgnoreCase(altCM) && !"".equals(altCM)) {
                return altCM;
            }

            return altUrl;
        } else if (connectionType == 3) {
            if ((sslCM != null) && !"none".equalsIgnoreCase(sslCM) && !"".equals(sslCM)) {
                return sslCM;
            }

            return sslUrl;
        } else if (connectionType == 4) {
            if ((bcastCM != null) && !"none".equalsIgnoreCase(bcastCM) && !"".equals(bcastCM)) {
                return bcastCM;
            }

            return bcastUrl;
        }

        if ((defaultCM != null) && !"none".equalsIgnoreCase(defaultCM) && !"".equals(defaultCM)) {
            return defaultCM;
        }

        return defaultUrl;
    }

    /**
     * Port of the endpoint chosen as in getServerAddress, so a CM address is paired with the same
     * endpoint's port.
     */
    public int getServerPort() {
        if (connectionType == 2)
            return httpPort;
        else if (connectionType == 1)
            return altPort;
        else if (connectionType == 3)
            return sslPort;
        else if (connectionType == 4)
            return bcastPort;

        return defaultPort;
    }

    public String getLoginName() {
        return loginName;
    }

    /**
     * A CommunicationState's own description takes precedence; otherwise one is built from the
     * endpoint, for example "HTTP port 80" for type 2 with port 80.
     */
    public String getServerPortDescription() {
        String descr = null;
        if (sessionState instanceof CommunicationState)
            descr = sessionState.getSessionDescription();
        if (descr != null)
            return descr;

        if (connectionType == 2)
            return "HTTP port " + httpPort;
        else if (connectionType == 1)
            return "port " + altPort;
        else if (connectionType == 3)
            return "port " + sslPort;
        else if (connectionType == 4)
            return "bcast " + bcastPort;

        return "port " + defaultPort;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    /**
     * Automatic mode is reported as -(connectionType + 2): endpoint 0 gives -2 and endpoint 3
     * gives -5. A pinned endpoint is returned as it is.
     */
    public int getConnectionType() {
        if (requestedConnectionType < 0)
            return -1 * (connectionType + 2);
        else
            return connectionType;
    }

    /**
     * Acts only when the request differs from the last one or the session is still waiting, and
     * then reconnects. A type whose URL is "" is replaced by -1, so setConnectionType(1) with an
     * empty alt URL ends in automatic mode on endpoint 0.
     */
    public void setConnectionType(int connectionType) {
        if ((requestedConnectionType != connectionType) || waitingBetweenConnections) {
            waitingBetweenConnections = false;

            if (connectionType == 0 && "".equals(defaultUrl) ||
                    connectionType == 1 && "".equals(altUrl) ||
                    connectionType == 3 && "".equals(sslUrl) ||
                    connectionType == 4 && "".equals(bcastUrl) ||
                    connectionType == 2 && "".equals(httpUrl)) {
                connectionType = -1;
            }

            // Same normalization as the constructors. initialConnectionType is reset too, so
            // changeConnectionType measures rotation from this choice.
            this.connectionType = (connectionType < -1) ? Math.abs(connectionType + 2) : Math.max(0, connectionType);
            initialConnectionType = this.connectionType;
            this.requestedConnectionType = Math.max(-1, connectionType);

            reconnect();
        }
    }

    /**
     * Replaces endpoints and key from a parameter string, then reconnects. The key=value form is
     * used whenever it names any URL. Only when all five URLs are empty is the comma form tried,
     * and only its ten-entry layout is applied from there; otherwise the bean's values are copied.
     */
    public void setConnectionParameters(String connectionParameters) {
        boolean connectionParametersIsSet = false;
        SessionInfoBean sessionInfoBean = createSessionInfoBean(connectionParameters);

        if (CommonUtils.isEmpty(sessionInfoBean.getConnDefaultUrl()) &&
                CommonUtils.isEmpty(sessionInfoBean.getConnAltUrl()) &&
                CommonUtils.isEmpty(sessionInfoBean.getConnHttpUrl()) &&
                CommonUtils.isEmpty(sessionInfoBean.getConnSSLUrl()) &&
                CommonUtils.isEmpty(sessionInfoBean.getConnBCastUrl())) {
            // Index 8 of the combined layout is the key.
            Object[] params = getSessionParameters(connectionParameters);
            if (params.length >= 9) {
                this.defaultUrl = (String) params[0];
                this.defaultPort = ((Integer) params[1]).intValue();

                this.altUrl = (String) params[2];
                this.altPort = ((Integer) params[3]).intValue();

                this.httpUrl = (String) params[4];
                this.httpPort = ((Integer) params[5]).intValue();

                this.loginKey = ((String) params[8]);
                // keyIsPassword is cleared on this path as well as on the bean path below.
                this.keyIsPassword = false;

                connectionParametersIsSet = true;
            }
        }

        if (!connectionParametersIsSet) {
            this.defaultUrl = sessionInfoBean.getConnDefaultUrl();
            this.defaultPort = sessionInfoBean.getConnDefaultPort();
            this.defaultCM = sessionInfoBean.getConnDefaultCM();

            this.altUrl = sessionInfoBean.getConnAltUrl();
            this.altPort = sessionInfoBean.getConnAltPort();
            this.altCM = sessionInfoBean.getConnAltCM();

            this.httpUrl = sessionInfoBean.getConnHttpUrl();
            this.httpPort = sessionInfoBean.getConnHttpPort();
            this.httpCM = sessionInfoBean.getConnHttpCM();

			this.sslUrl = sessionInfoBean.getConnSSLUrl();
			this.sslPort = sessionInfoBean.getConnSSLPort();
			this.sslCM = sessionInfoBean.getConnSSLCM();

			this.bcastUrl = sessionInfoBean.getConnBCastUrl();
			this.bcastPort = sessionInfoBean.getConnBCastPort();
			this.bcastCM = sessionInfoBean.getConnBCastCM();

        	this.loginKey = sessionInfoBean.getKey();
			this.keyIsPassword = false;
		}

        reconnect();
    }


    /**
     * Applies optional settings from props: an auth key prefix, application name and version,
     * mapping and analytics configuration, the category symbol sets, exchange-ID mappings, a
     * broker file and the symbols without 52-week prices. Later calls replace the category sets
     * and the exchange-ID map but only add to the 52-week set.
     */
    public void setAdditionalParameters(Properties props) {
        // An absent auth.key sets authKey back to null, which stops the sender threads from
        // writing the prefix.
        authKey = props.getProperty("auth.key", null);
        String s = props.getProperty("app.name", null);
        if (!CommonUtils.isEmpty(s))
            appName = s;
        s = props.getProperty("app.ver", null);
        if (!CommonUtils.isEmpty(s))
            appVersion = s;

        // configure MD mapping
        McMDMapping.configureFileName(props);

        // configure C-ID mapping
        McCIDMapping.loadProperties(props);

        // configure black-scholes analytics value provider
        BlackScholesAnalyticsValueProvider.configure(props);

        // extract ETF symbols
        Set[] sets = {etfSymbols, cefSymbols, canEtfSymbols};
        String[] keys = {"etfs", "cefs", "canetfs"};

        // Each set is cleared first, so a property absent from props empties its set. An input of
        // "SPY, QQQ" yields SPY and QQQ after trimming.
        for (int i = 0; i < sets.length; i++) {
            sets[i].clear();

            if (props == null)
                continue;

            String syms = props.getProperty(keys[i], "");

            StringTokenizer st = new StringTokenizer(syms, ",");
            while (st.hasMoreTokens()) {
                String sym = st.nextToken();
                if (sym != null && !"".equals(sym)) {
                    sets[i].add(sym.trim());
                }
            }
        }

        // exchange ID mapping properties
        String[] exchIDsProps = {"map.exchid.t", "map.exchid.v", "map.exchid.a", "map.exchid.c", "map.exchid.p", "map.exchid.o"};
        // Cleared in place because the type 0 mapping provider holds this same instance; only keys
        // present in props are put back.
        exchangeIdProperties.clear();

        for (String exchIDsProp : exchIDsProps) {
            String property = props.getProperty(exchIDsProp);
            if (property != null) {
                exchangeIdProperties.put(exchIDsProp, property);
            }
        }

        // broker file details
        String brokerIdenumFile = props.getProperty("brokeridenum", "");
        if (!CommonUtils.isEmpty(brokerIdenumFile)) {
            BrokerUtils.loadBrokerMap(brokerIdenumFile);
        }

        // symbols without 52-week prices list
        String syms = props.getProperty("symbolswo52wflags", "");
        // This set is never cleared here, so symbols from earlier calls stay in it.
        if (!CommonUtils.isEmpty(syms)) {
            StringTokenizer st = new StringTokenizer(syms, ",");
            while (st.hasMoreTokens()) {
                String sym = st.nextToken();
                if (sym != null && !"".equals(sym)) {
                    wo52wSymbols.add(sym.trim());
                }
            }
        }
    }

    /**
     * Restarts the connection as far as the current state allows. A waiting state is ticked at
     * once, and a live CommunicationState is closed and replaced. UserNotAuthorizedState and
     * PermanentlyTerminatedState are left as they are, so a rejected login is not retried from
     * here.
     */
    public void reconnect() {
        if (sessionState instanceof WaitBetweenConnectionsState)
            ((WaitBetweenConnectionsState) sessionState).onTimerTick();
        else if (sessionState instanceof CommunicationState) {
            sessionState.close();
            setSessionState(new CommunicationState(this));
        } else if (!(sessionState instanceof UserNotAuthorizedState) &&
                !(sessionState instanceof PermanentlyTerminatedState)) {
            setSessionState(new CommunicationState(this));
        }
    }

    /**
     * Offers every endpoint whose URL is not "". A null URL counts as available because only the
     * empty string is excluded.
     */
    public Set getAvailableConnectionTypes() {
        Set availableConnectionTypes = new HashSet();

        if (!"".equals(defaultUrl))
            availableConnectionTypes.add(0);
        if (!"".equals(altUrl))
            availableConnectionTypes.add(1);
        if (!"".equals(httpUrl))
            availableConnectionTypes.add(2);
        if (!"".equals(sslUrl))
            availableConnectionTypes.add(3);
        if (!"".equals(bcastUrl))
            availableConnectionTypes.add(4);

        return availableConnectionTypes;
    }

    /**
     * One McOptionChains per upper-cased symbol. A hit calls clone() on the cached instance and
     * returns that same instance, the pattern every cache in this class follows.
     */
    public OptionChains getOptionChainsFor(RawSymbolName symbol) {
        String requestString = symbol.toString();
        String keyString = requestString.trim().toUpperCase(Locale.US);

        if (optionChainsCache.containsKey(keyString)) {
            McOptionChains existingOptionChains =
                    (McOptionChains) optionChainsCache.get(keyString);
            existingOptionChains.clone();
            return existingOptionChains;
        } else {
            McOptionChains newOptionChains = new McOptionChains(this, symbol);
            optionChainsCache.put(keyString, newOptionChains);
            return newOptionChains;
        }
    }

    public ActiveRecordMonitor getActiveRecordMonitor() {
        return activeRecordMonitor;
    }

    public ActiveRecord getActiveRecordFor(RawSymbolName symbol) {
        return getActiveRecord(symbol, false);
    }

    /**
     * Upper-casing with Locale.US keeps the key independent of the default locale, so lower-case i
     * always becomes I. With onlyExisting true, a miss returns null instead of creating a record.
     */
    public ActiveRecord getActiveRecord(RawSymbolName symbol, boolean onlyExisting) {
        String requestString = symbol.toString();
        String keyString = requestString.trim().toUpperCase(Locale.US);

        if (activeRecords.containsKey(keyString)) {
            McActiveRecord existingActiveRecord =
                    (McActiveRecord) activeRecords.get(keyString);
            // Existing records are shared: clone() is called on the cached instance, and that
            // instance itself is returned.
            existingActiveRecord.clone();

            return existingActiveRecord;
        } else if (!onlyExisting) {
            McActiveRecord newActiveRecord =
                    new McActiveRecord(this, keyString, activeRecordMonitor, !wo52wSymbols.contains(keyString));
            // The category is applied before the record becomes visible in the map.
            applySymbolCategory(keyString, newActiveRecord);
            activeRecords.put(keyString, newActiveRecord);
            return newActiveRecord;
        } else {
            return null;
        }
    }

    /**
     * Writes the category field for configured symbols, checking canEtfSymbols first, then
     * etfSymbols, then cefSymbols. A symbol in two sets gets the value of the earlier one: 38,
     * then 34, then 37. Symbols in no set keep whatever the record itself supplies.
     */
    private void applySymbolCategory(String symbol, McActiveRecord newActiveRecord) {
        if (canEtfSymbols.contains(symbol)) {
            newActiveRecord.putPairs(new Pair[]{
                    new Pair(StandardActiveFields.category, Integer.valueOf(38))
            });
        } else if (etfSymbols.contains(symbol)) {
            newActiveRecord.putPairs(new Pair[]{
                    new Pair(StandardActiveFields.category, Integer.valueOf(34))
            });
        } else if (cefSymbols.contains(symbol)) {
            newActiveRecord.putPairs(new Pair[]{
                    new Pair(StandardActiveFields.category, Integer.valueOf(37))
            });
        }
    }

    /**
     * useSnapshot selects the snapshot cache; both paths create the record when none is cached.
     */
    public ActiveRecord getActiveRecordFor(RawSymbolName symbol, boolean useSnapshot) {
        if (!useSnapshot) {
            return getActiveRecordFor(symbol);
        } else {
            return getSnapshotRecord(symbol, false);
        }
    }

    public ActiveRecord getActiveRecordFor(RawSymbolName symbol, boolean useSnapshot, boolean onlyExisting) {
        if (!useSnapshot) {
            return getActiveRecord(symbol, onlyExisting);
        } else {
            return getSnapshotRecord(symbol, onlyExisting);
        }
    }

    /**
     * Returns a cached snapshot record if there is one. Otherwise it wraps the live record of the
     * same symbol in a new snapshot record, or, unless onlyExisting is set, creates a standalone
     * one. Each new record gets its category before it is cached.
     */
    private ActiveRecord getSnapshotRecord(RawSymbolName symbol, boolean onlyExisting) {
        String requestString = symbol.toString();
        String keyString = requestString.trim().toUpperCase(Locale.US);
        if (snapshotRecords.containsKey(keyString)) {
            McSnapshotRecord existingSnapshotRecord =
                    (McSnapshotRecord)
                            snapshotRecords.get(keyString);
            existingSnapshotRecord.clone();

            return existingSnapshotRecord;
        } else if (activeRecords.containsKey(keyString)) {
            McActiveRecord theActiveRecord =
                    (McActiveRecord) activeRecords.get(keyString);
            McSnapshotRecord newSnapshotRecord = new McSnapshotRecord(theActiveRecord);
            applySymbolCategory(keyString, newSnapshotRecord);
            snapshotRecords.put(keyString, newSnapshotRecord);
            return newSnapshotRecord;
        } else if (!onlyExisting) {
            McSnapshotRecord newSnapshotRecord =
                    new McSnapshotRecord(this, keyString, activeRecordMonitor, !wo52wSymbols.contains(keyString));
            applySymbolCategory(keyString, newSnapshotRecord);
            snapshotRecords.put(keyString, newSnapshotRecord);
            return newSnapshotRecord;
        } else {
            return null;
        }
    }

    /**
     * The key joins the upper-cased symbol, the start time only when it is set and non-zero, the
     * aggregation code, the interval and the interval count. For symbol ibm with no start,
     * interval 5 and 100 intervals, it is "IBM" + code + "5100".
     */
    public ActiveRecord getHistoricRecordFor(RawSymbolName symbol,
                                             Aggregation aggregation, int interval, DateTime starting, int numIntervals) {
        String keyString = symbol.toString().trim().toUpperCase(Locale.US)
                + ((starting != null && starting.getTotalMilliseconds() != 0) ? starting.toString() : "")
                + Aggregation.toCode(aggregation) + interval + numIntervals;

        if (historicRecords.containsKey(keyString)) {
            McHistoricRecord existingHistoricRecord =
                    (McHistoricRecord) historicRecords.get(keyString);
            existingHistoricRecord.clone();

            return existingHistoricRecord;
        } else {
            McHistoricRecord newHistoricRecord =
                    new McHistoricRecord(this, symbol, starting,
                            aggregation, interval, numIntervals, keyString);
            historicRecords.put(keyString, newHistoricRecord);

            return newHistoricRecord;
        }
    }

    /**
     * Always builds a new countable snapshot record and never caches it. It wraps the live record
     * when there is one, else the cached snapshot record, else starts fresh, and always carries
     * the snapshot URL template.
     */
    public ActiveRecord getCountableSnapshotRecordFor(RawSymbolName symbol) {
        String requestString = symbol.toString();
        String keyString = requestString.trim().toUpperCase(Locale.US);

        McCountableSnapshotRecord result;
        if (activeRecords.containsKey(keyString)) {
            McActiveRecord theActiveRecord = (McActiveRecord) activeRecords.get(keyString);
            result = new McCountableSnapshotRecord(theActiveRecord, snapshotUrlTemplate);
        } else if (snapshotRecords.containsKey(keyString)) {
            McSnapshotRecord snapshotRecord = (McSnapshotRecord) snapshotRecords.get(keyString);
            result = new McCountableSnapshotRecord(snapshotRecord, snapshotUrlTemplate);
        } else {
            result =  new McCountableSnapshotRecord(this, keyString, activeRecordMonitor, !wo52wSymbols.contains(keyString), snapshotUrlTemplate);
        }
        applySymbolCategory(keyString, result);
        return result;
    }

    /**
     * These casts require the live record to implement LiveFormatDef, ErgonomicName and
     * TimeZoneOffset; any other record type throws ClassCastException.
     */
    public LiveFormatDef getFormatDefinitionFor(RawSymbolName symbol) {
        LiveFormatDef result = (LiveFormatDef) getActiveRecordFor(symbol);
        return result;
    }

    public ErgonomicName getErgonomicNameFor(RawSymbolName symbol) {
        ErgonomicName result = (ErgonomicName) getActiveRecordFor(symbol);
        return result;
    }

    public TimeZoneOffset getTimeZoneOffsetFor(RawSymbolName symbol) {
        TimeZoneOffset result = (TimeZoneOffset) getActiveRecordFor(symbol);
        return result;
    }

    /**
     * Same as the one-argument lookups, with useSnapshot choosing the snapshot cache instead.
     */
    public LiveFormatDef getFormatDefinitionFor(RawSymbolName symbol, boolean useSnapshot) {
        ActiveRecord result = null;
        if (useSnapshot) {
            result = getSnapshotRecord(symbol, false);
        } else {
            result = getActiveRecordFor(symbol);
        }
        return (LiveFormatDef) result;
    }

    public ErgonomicName getErgonomicNameFor(RawSymbolName symbol, boolean useSnapshot) {
        ActiveRecord result = null;
        if (useSnapshot) {
            result = getSnapshotRecord(symbol, false);
        } else {
            result = getActiveRecordFor(symbol);
        }
        return (ErgonomicName) result;
    }

    public TimeZoneOffset getTimeZoneOffsetFor(RawSymbolName symbol, boolean useSnapshot) {
        ActiveRecord result = null;
        if (useSnapshot) {
            result = getSnapshotRecord(symbol, false);
        } else {
            result = getActiveRecordFor(symbol);
        }
        return (TimeZoneOffset) result;
    }

    public static String getProtocolNum() {
        return protocolNumber;
    }

    /**
     * Static and synchronized, so two callers anywhere in the JVM never receive the same value.
     */
    public static synchronized int GetAndIncrementClientData() {
        return clientDataCounter++;
    }

    /**
     * The key must be present; the check runs through Debug.requireTrue, as in the other remove
     * methods.
     */
    final void removeActiveRecord(String keyString) {
        Debug.requireTrue(activeRecords.containsKey(keyString));
        activeRecords.remove(keyString);
    }

    final void removeSnapshotRecord(String keyString) {
        Debug.requireTrue(snapshotRecords.containsKey(keyString));
        snapshotRecords.remove(keyString);
    }

    final void removeHistoricRecord(String keyString) {
        Debug.requireTrue(historicRecords.containsKey(keyString));
        historicRecords.remove(keyString);
    }

    /**
     * Adds an already built series to the symbol's list unless an equal one is there. Intraday
     * series count as equal when minutes and showAllSessions match; any other aggregation counts
     * as equal on the aggregation alone. A null or absent list is replaced by a new list holding
     * only this series.
     */
    protected final void registerTimeSeries(RawSymbolName symbol,
                                            Aggregation aggregation,
                                            int aggregationFrequency,
                                            boolean showAllSessions,
                                            McTimeSeries timeSeries) {
        String requestString = symbol.toString();
        String keyString = requestString.trim().toUpperCase(Locale.US);

        if (timeSeriesLists.containsKey(keyString)) {
            FastVector timeSeriesList =
                    (FastVector) timeSeriesLists.get(keyString);
            if (timeSeriesList != null) {
                // Check if identical time series already exists
                for (int i = 0; i < timeSeriesList.size(); ++i) {
                    McTimeSeries curSeries = (McTimeSeries) timeSeriesList.elementAt(i);
                    if (curSeries.getAggregation() == aggregation) {
                        if (aggregation == Aggregation.intraday) {
                            if ((curSeries.getIntradayMinutesAggregation() ==
                                    aggregationFrequency) &&
                                    (curSeries.getShowAllSessions() == showAllSessions)) {
                                // Do not add the same time series to collection
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                }

                // Finally, we can add the time series to collection
                timeSeriesList.add(timeSeries);
            } else {
                timeSeriesList = new FastVector();
                timeSeriesList.add(timeSeries);
                timeSeriesLists.put(keyString, timeSeriesList);
            }
        } else {
            // This is the first time series for this symbol
            FastVector timeSeriesList = new FastVector();
            timeSeriesList.add(timeSeries);
            timeSeriesLists.put(keyString, timeSeriesList);
        }
    }

    /**
     * Removes the first series matching by the registerTimeSeries rules. The list stays in the map
     * even when it becomes empty.
     */
    final void removeTimeSeries(String keyString,
                                Aggregation aggregation,
                                int aggregationFrequency,
                                boolean showAllSessions) {
        // Check whether time series list for the symbol exists at all
        Debug.requireTrue(timeSeriesLists.containsKey(keyString));

        // This should never happen
        FastVector timeSeriesList =
                (FastVector) timeSeriesLists.get(keyString);
        Debug.assertTrue(timeSeriesList != null);

        // Look through the list to find match to requested time series.
        // There should be exactly one such
        for (int i = 0; i < timeSeriesList.size(); ++i) {
            McTimeSeries curSeries =
                    (McTimeSeries) timeSeriesList.elementAt(i);
            if (curSeries.getAggregation() == aggregation) {
                if (aggregation == Aggregation.intraday) {
                    if ((curSeries.getIntradayMinutesAggregation() ==
                            aggregationFrequency) &&
                            (curSeries.getShowAllSessions() == showAllSessions)) {
                        // We found match
                        timeSeriesList.removeElementAt(i);
                        return;
                    }
                } else {
                    // We found match
                    timeSeriesList.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Removes the book with the given depth ID from the symbol's list; the key must be present,
     * and an emptied list stays in the map.
     */
    final void removeMarketDepth(String keyString, byte depthID) {
        // Check whether depth list for the symbol exists at all
        Debug.requireTrue(marketDepthLists.containsKey(keyString));

        // This should never happen
        FastVector depthList =
                (FastVector) marketDepthLists.get(keyString);
        Debug.assertTrue(depthList != null);

        // Look through the list to find match to requested market depth.
        // There should be exactly one such
        for (int i = 0; i < depthList.size(); ++i) {
            McMarketDepth curDepth =
                    (McMarketDepth) depthList.elementAt(i);
            if (curDepth.getID() == depthID) {
                depthList.removeElementAt(i);
                return;
            }
        }
    }

    final void removeSymbolInfo(String keyString) {
        Debug.requireTrue(symbolInfoCache.containsKey(keyString));
        symbolInfoCache.remove(keyString);
    }

    final void removeOptionChains(String keyString) {
        Debug.requireTrue(optionChainsCache.containsKey(keyString));
        optionChainsCache.remove(keyString);
    }

    /**
     * Calls each status listener on a copy of the list, logging and skipping any exception so one
     * failing listener does not stop the rest.
     */
    protected final void notifyServerConnectionEstablished() {
        // Iterate over a copy of the listeners list
        ArrayList listeners_copy = new ArrayList(serverStatusListeners);
        for (Iterator it = listeners_copy.iterator(); it.hasNext();) {
            ServerStatusListener listener = (ServerStatusListener) it.next();
            try {
                listener.onServerConnectionEstablished();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Same copy-and-guard loop as notifyServerConnectionEstablished, for the authorized-connection
     * callback.
     */
    protected final void notifyAuthorizedConnectionEstablished() {
        // Iterate over a copy of the listeners list
        ArrayList listeners_copy = new ArrayList(serverStatusListeners);
        for (Iterator it = listeners_copy.iterator(); it.hasNext();) {
            ServerStatusListener listener = (ServerStatusListener) it.next();
            try {
                listener.onAuthorizedServerConnectionEstablished();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Status listeners hear about the drop before communication listeners get onDisconnected.
     */
    protected final void notifyConnectionTerminated() {
        // Notify server status listeners about new state
        ArrayList listeners_copy = new ArrayList(serverStatusListeners);
        for (Iterator it = listeners_copy.iterator(); it.hasNext();) {
            ServerStatusListener listener = (ServerStatusListener) it.next();
            try {
                listener.onServerConnectionTerminated();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
        // Then notify communication listeners
        listeners_copy = new ArrayList(communicationListeners);
        for (Iterator it = listeners_copy.iterator(); it.hasNext();) {
            CommunicationEventsListener listener = (CommunicationEventsListener) it.next();
            try {
                listener.onDisconnected();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * The explanation is passed unchanged to every status listener.
     */
    protected final void notifyPermanentlyTerminated(String explanation) {
        // Iterate over a copy of the listeners list
        ArrayList listeners_copy = new ArrayList(serverStatusListeners);
        for (Iterator it = listeners_copy.iterator(); it.hasNext();) {
            ServerStatusListener listener = (ServerStatusListener) it.next();
            try {
                listener.onServerConnectionPermanentlyTerminated(explanation);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * No duplicate check here, unlike addServerStatusListener.
     */
    final void addCommunicationListener(CommunicationEventsListener eventListener) {
        Debug.requireTrue(eventListener != null);
        communicationListeners.add(eventListener);
    }

    /**
     * The listener must be registered; removing an unknown one fails the requirement check.
     */
    final void removeCommunicationListener(CommunicationEventsListener eventListener) {
        Debug.requireTrue(eventListener != null);
        Debug.requireTrue(communicationListeners.contains(eventListener));
        communicationListeners.remove(eventListener);
    }

    /**
     * Queues the packet on the current server connection only in CommunicationState; in any other
     * state it is dropped without notice. packet[0] is read for the log, so the array must not be
     * empty.
     */
    final void sendPacket(byte[] packet) {
        logger.trace("Sending packet, code = " + Byte.toString(packet[0]));

        if (sessionState instanceof CommunicationState) {
            CommunicationState communicationState =
                    (CommunicationState) sessionState;
            communicationState.serverConnection.sendPacket(packet);
        }
    }

    /**
     * Unsubscribes through DbcApi only while communicating over a DbcApiServerConnection with a
     * DbcApi instance; in every other case nothing is sent.
     */
    final void unsubscribeRecord(String keyString, boolean downloadOnly) {
        // Unsubscribe only through an active DbcApi server connection
        if (sessionState instanceof CommunicationState) {
            CommunicationState communicationState =
                    (CommunicationState) sessionState;
            if (communicationState.getServerConnection() instanceof DbcApiServerConnection) {
                DbcApiServerConnection serverConn =
                        (DbcApiServerConnection) communicationState.getServerConnection();
                if (dbcApi != null) {
                    dbcApi.Unsubscribe(keyString, downloadOnly);
                }
            }
        }
    }

    /**
     * The SegmentedFile is registered under the request id before the request is queued, so a
     * reply can always find it. Packet: code 58, int request id, then the file name via
     * IOHelpers.writeString.
     */
    final void requestFileData(int requestID, String fileName) {
        // Create segmented file object
        SegmentedFile file = new SegmentedFile();

        // Associate file object with requestID
        segmentedFiles.put(requestID, file);

        ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
        DataOutputStream packetStream = new DataOutputStream(packetBuffer);

        try {
            packetStream.writeByte(58);

            packetStream.writeInt(requestID);
            IOHelpers.writeString(packetStream, fileName);

            sendPacket(packetBuffer.toByteArray());
        } catch (Exception e) {
            throw new PackagedException(e);
        }
    }

    /**
     * synchronized so the decrement and the read form one step across threads.
     */
    public synchronized int getNextTimeSalesSequenceNumber() {
        return --timeSalesSequence;
    }

    /**
     * Indexes the provider under every field it offers, replacing any earlier provider for that
     * field.
     */
    public void registerProvider(AdditionalRecordFieldValuesProvider provider) {
        additionalProviders.add(provider);
        ActiveField[] fields = provider.getAllProvidedFields();
        for (ActiveField field : fields) {
            providerByField.put(field, provider);
        }
    }

    /**
     * Drops each field entry whatever provider it now points to, so unregistering an earlier
     * provider also removes fields that a later one took over.
     */
    public void unregisterProvider(AdditionalRecordFieldValuesProvider provider) {
        additionalProviders.remove(provider);
        ActiveField[] fields = provider.getAllProvidedFields();
        for (ActiveField field : fields) {
            providerByField.remove(field);
        }
    }

    public AdditionalRecordFieldValuesProvider findProviderFor(ActiveField field) {
        return (AdditionalRecordFieldValuesProvider) providerByField.get(field);
    }

    public boolean isProvided(ActiveField field) {
        return providerByField.containsKey(field);
    }

    /**
     * Passes keyString, listener and exchangeOnly to subscribeListener of every registered
     * provider, in registration order.
     */
    public void announceDispose(String keyString, ActiveRecordListener listener, boolean exchangeOnly) {
        for (Iterator iterator = additionalProviders.iterator(); iterator.hasNext();) {
            AdditionalRecordFieldValuesProvider provider = (AdditionalRecordFieldValuesProvider) iterator.next();
            provider.subscribeListener(keyString, listener, exchangeOnly);
        }
    }

    /**
     * Unlike reconnect, leaves a live CommunicationState untouched, and does start a new one from
     * UserNotAuthorizedState or PermanentlyTerminatedState.
     */
    public synchronized void forceReconnect() {
        logger.info("FORCE RECONNECT! (SessionState: " + sessionState + ")");

        if (sessionState instanceof WaitBetweenConnectionsState) {
            ((WaitBetweenConnectionsState) sessionState).onTimerTick();
        } else if (!(sessionState instanceof CommunicationState))
            setSessionState(new CommunicationState(this));
    }

    /**
     * In automatic mode, moves connectionType to the entry after the current one in
     * connectionTypeOrder. It wraps to the first entry, through the sentinel 5, when the current
     * one is last or absent, and recurses past endpoints whose URL is "". With order {0, 1, 3, 2,
     * 4}, endpoint 3 moves to 2 and endpoint 4 wraps to 0. Returns true when the result differs
     * from initialConnectionType; a pinned type always returns false.
     */
    public boolean changeConnectionType() {
        if (requestedConnectionType == -1) {
            int newConnectionType = 5;

            for (int i = 0; i < connectionTypeOrder.length; i++) {
                if (connectionTypeOrder[i] == connectionType) {
                    if (i < (connectionTypeOrder.length - 1)) {
                        newConnectionType = connectionTypeOrder[i + 1];
                    }
                    break;
                }
            }

            connectionType = newConnectionType;
            if (connectionType > 4)
                connectionType = connectionTypeOrder[0];

            if ((connectionType == 0 && "".equals(defaultUrl)) ||
                (connectionType == 1 && "".equals(altUrl)) ||
                (connectionType == 3 && "".equals(sslUrl)) ||
                (connectionType == 4 && "".equals(bcastUrl)) ||
                (connectionType == 2 && "".equals(httpUrl)))

                return changeConnectionType();

            if (connectionType != initialConnectionType)
                return true;
        }

        return false;
    }

    /**
     * Replaces the state without closing the old one; callers close it first when needed, as
     * reconnect does.
     */
    final void setSessionState(SessionState sessionState) {
        this.sessionState = sessionState;
        logger.info("New session state: " + sessionState.toString());
    }

    public TimeBeaconProvider getTimeBeacon() {
        return timeBeacon;
    }

    /**
     * Created on first use and reused afterwards.
     */
    public SymbolConverter getSymbolConverter() {
        // created on demand
        if (symbolConverter == null)
            symbolConverter = new McSymbolConverter(this);
        return symbolConverter;
    }

    /**
     * Creates providers lazily by type: 0 gets McMDMapping with the shared exchange-ID properties,
     * 1 gets McCIDMapping, and any other value gets McMapping. The int key is boxed to an Integer
     * for the Hashtable.
     */
    public MappingProvider getMappingProviderFor(int mappingType) {
        MappingProvider provider = (MappingProvider) mappingProviders.get(mappingType);
        if (provider == null) {
            if (mappingType == 0)
                provider = new McMDMapping(this, mappingType, exchangeIdProperties);
            else if (mappingType == 1)
                provider = new McCIDMapping(this, mappingType);
            else
                provider = new McMapping(this, mappingType);
            mappingProviders.put(mappingType, provider);
        }
        return provider;
    }

    public BrokerHistoryProvider getBrokerHistoryFor(BrokerHistoryFilter filter) {
        return new McBrokerHistory(this, filter);
    }

    public PortfolioType[] getAvailablePortfolioTypes() {
        return new PortfolioType[]{PortfolioTypes.sharedPortfolioType, PortfolioTypes.nfsPortfolioType, PortfolioTypes.nfsSymlistType};
    }

    public PortfolioTypesProvider getPortfolioTypesProvider() {
        return this;
    }

    /**
     * Each portfolio type gets one adapter, created on first request and reused afterwards; an
     * unknown type returns null.
     */
    public PortfolioAdapter getPortfolioAdapterFor(PortfolioType type) {
        if (type == PortfolioTypes.sharedPortfolioType) {
            if (sharedListAdapter == null)
                sharedListAdapter = new SharedListAdapter();
            return sharedListAdapter;
        } else if (type == PortfolioTypes.nfsSymlistType) {
            if (nfsListAdapter == null)
                nfsListAdapter = new NfsListAdapter();
            return nfsListAdapter;
        } else if (type == PortfolioTypes.nfsPortfolioType) {
            if (nfsPortfolioAdapter == null)
                nfsPortfolioAdapter = new NfsPortfolioAdapter();
            return nfsPortfolioAdapter;
        }
        return null;
    }

    public OpinionInfoProvider getOpinionInfoFor(String symbol) {
        return new OpinionInfoProvider();
    }

    public SymbolCategoryProvider getSymbolCategoryProvider() {
        if (symbolCategoryProvider == null)
            symbolCategoryProvider = new SymbolCategoryProvider(this);
        return symbolCategoryProvider;
    }

    /**
     * Configured sets take precedence in the same order as applySymbolCategory. Otherwise the
     * category field of a cached live or snapshot record is returned, or null. The symbol is used
     * as given, so it must already be trimmed and upper-cased to find a record.
     */
    public Integer getSymbolCategory(String symbol) {
        if (canEtfSymbols.contains(symbol))
            return 38;
        if (etfSymbols.contains(symbol))
            return 34;
        if (cefSymbols.contains(symbol))
            return 37;

        ActiveRecord record = null;
        if (activeRecords.containsKey(symbol))
            record = (McActiveRecord) activeRecords.get(symbol);
        else if (snapshotRecords.containsKey(symbol))
            record = (McSnapshotRecord) snapshotRecords.get(symbol);

        if (record != null)
            return (Integer) record.readField(StandardActiveFields.category);
        return null;
    }

    /**
     * On a hit, the entry is removed and put back so it moves to the end of the insertion order.
     * On a miss with 30 entries, the first key, the one used longest ago, is evicted. With entries
     * s1..s30, a new symbol drops s1; asking for s1 instead would have moved it behind s30.
     */
    public synchronized DividendInfoProvider getDividendInfoFor(String symbol) {
        FSMLDividendInfo info = (FSMLDividendInfo) dividendInfoCache.get(symbol);
        if (info != null) {
            dividendInfoCache.remove(symbol);
        } else {
            // drop the eldest entry once the cache holds 30 items
            Set keys;
            if (dividendInfoCache.size() == 30 && (keys = dividendInfoCache.keySet()) != null && keys.size() > 0)
                dividendInfoCache.remove(keys.iterator().next());
            info = new FSMLDividendInfo(symbol);
        }
        dividendInfoCache.put(symbol, info);
        return info;
    }

    /**
     * Same 30-entry least-recently-used scheme as getDividendInfoFor.
     */
    public synchronized EarningsInfoProvider getEarningsInfoFor(String symbol) {
        FSMLEarningsInfo info = (FSMLEarningsInfo) earningsInfoCache.get(symbol);
        if (info != null) {
            earningsInfoCache.remove(symbol);
        } else {
            // drop the eldest entry once the cache holds 30 items
            Set keys;
            if (earningsInfoCache.size() == 30 && (keys = earningsInfoCache.keySet()) != null && keys.size() > 0)
                earningsInfoCache.remove(keys.iterator().next());
            info = new FSMLEarningsInfo(symbol);
        }
        earningsInfoCache.put(symbol, info);
        return info;
    }

    /**
     * Packet: code 20, the symbol string, then the chain type byte.
     */
    public void sendRequestOptionChain(String symbol, byte chainType) {
        ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
        DataOutputStream packetStream = new DataOutputStream(packetBuffer);

        try {
            packetStream.writeByte(20);
            IOHelpers.writeString(packetStream, symbol);
            packetStream.writeByte(chainType);
            sendPacket(packetBuffer.toByteArray());
        } catch (Exception e) {
            throw new PackagedException(e);
        }
    }

    /**
     * Packet: code 37 followed by the symbol string.
     */
    public void sendRequestOptionInfo(String symbol) {
        ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
        DataOutputStream packetStream = new DataOutputStream(packetBuffer);

        try {
            packetStream.writeByte(37);
            IOHelpers.writeString(packetStream, symbol);
            sendPacket(packetBuffer.toByteArray());
        } catch (Exception e) {
            throw new PackagedException(e);
        }
    }

    /**
     * Packet: code 39 followed by the symbol string.
     */
    public void sendRequestOptionList(String symbol) {
        ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
        DataOutputStream packetStream = new DataOutputStream(packetBuffer);

        try {
            packetStream.writeByte(39);
            IOHelpers.writeString(packetStream, symbol);
            sendPacket(packetBuffer.toByteArray());
        } catch (Exception e) {
            throw new PackagedException(e);
        }
    }

    /**
     * Builds the login request: code 7, username, key, a short with the number of name/value
     * pairs, then the pairs. Nine pairs are always written, and CLIENTIP, SYMBOLMAP and
     * REVERSESYMBOLMAP add one each when present, so with a client IP and no map files the count
     * is 10. Any exception yields an empty array.
     */
    static byte[] buildLoginPacket(String clientIp, String username, String key, boolean keyIsPwd,
                                   String symbolMap, String reverseSymbolMap,
                                   String applicationName, String applicationVersion) {
        int paramCount = 9;
        try {
            ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
            DataOutputStream packetStream = new DataOutputStream(packetBuffer);
            packetStream.writeByte(7);
            IOHelpers.writeString(packetStream, username);
            IOHelpers.writeString(packetStream, key);

            // Count optional parameters
            if (clientIp != null)
                paramCount++;
            if (symbolMap != null && !"".equals(symbolMap))
                paramCount++;
            if (reverseSymbolMap != null && !"".equals(reverseSymbolMap))
                paramCount++;
            // The count must equal the pairs written below, so adding or removing a pair means
            // changing paramCount to match.
            packetStream.writeShort(paramCount);

            IOHelpers.writeString(packetStream, "KEYISPWD");
            IOHelpers.writeString(packetStream, keyIsPwd ? "1" : "0");
            IOHelpers.writeString(packetStream, "REALM");
            IOHelpers.writeString(packetStream, "3");
            IOHelpers.writeString(packetStream, "PROTOCOL");
            IOHelpers.writeString(packetStream, protocolNumber);
            logger.info("Client Protocol # = " + protocolNumber);
            logger.info("IMAF is disabled.");
            IOHelpers.writeString(packetStream, "AUTOALIGN");
            IOHelpers.writeString(packetStream, "1");
            IOHelpers.writeString(packetStream, "COMPRESS");
            IOHelpers.writeString(packetStream, "1");
            IOHelpers.writeString(packetStream, "CID");
            IOHelpers.writeString(packetStream, "1");
            if (symbolMap != null && !"".equals(symbolMap)) {
                IOHelpers.writeString(packetStream, "SYMBOLMAP");
                IOHelpers.writeString(packetStream, symbolMap);
            }
            if (reverseSymbolMap != null && !"".equals(reverseSymbolMap)) {
                IOHelpers.writeString(packetStream, "REVERSESYMBOLMAP");
                IOHelpers.writeString(packetStream, reverseSymbolMap);
            }
            IOHelpers.writeString(packetStream, "NEWSDEL");
            IOHelpers.writeString(packetStream, ", ");
            if (clientIp != null) {
                IOHelpers.writeString(packetStream, "CLIENTIP");
                IOHelpers.writeString(packetStream, clientIp);
            }
            IOHelpers.writeString(packetStream, "APPNAME");
            IOHelpers.writeString(packetStream, applicationName);
            IOHelpers.writeString(packetStream, "APPVERSION");
            IOHelpers.writeString(packetStream, applicationVersion);
            packetStream.flush();
            packetStream.close();
            return packetBuffer.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    protected final String getAdditionalParam(String name) {
        if (additionalParams == null)
            return null;
        Object value = additionalParams.get(name);
        if (value == null)
            return null;
        return (String) value;
    }

    /**
     * Uses these defaults: not updatable, all sessions shown, not gapless, tick filter 0.
     */
    protected final TimeSeries createDefaultTimeSeries(RawSymbolName symbol, Aggregation aggregation, int interval) {
        return fetchTimeSeries(symbol, aggregation, interval, false, true, false, 0);
    }

    /**
     * Returns an existing series for the upper-cased symbol when the parameters match; otherwise
     * creates one and adds it to the symbol's list. Intraday series match on interval,
     * showAllSessions and gaplessIntraday, and tick series on the tick filter type. Any other
     * aggregation matches on the aggregation alone, so a daily request with a different interval
     * reuses the cached daily series.
     */
    @Override
    protected TimeSeries fetchTimeSeries(RawSymbolName symbol, Aggregation aggregation, int interval, boolean updatable,
                                          boolean showAllSessions, boolean gaplessIntraday, int tickFilterType) {
        String requestString = symbol.toString();
        String keyString = requestString.trim().toUpperCase(Locale.US);

        if (timeSeriesLists.containsKey(keyString)) {
            FastVector timeSeriesList = (FastVector) timeSeriesLists.get(keyString);
            if (timeSeriesList == null) {
                McTimeSeries newTimeSeries = new McTimeSeries(this, symbol, aggregation, interval, updatable,
                        showAllSessions, gaplessIntraday, tickFilterType);
                FastVector newList = new FastVector();
                newList.add(newTimeSeries);
                timeSeriesLists.put(keyString, newList);
                return newTimeSeries;
            }

            // Reuse an existing time series with the same parameters
            for (int i = 0; i < timeSeriesList.size(); ++i) {
                McTimeSeries curSeries = (McTimeSeries) timeSeriesList.elementAt(i);
                if (curSeries.getAggregation() == aggregation) {
                    if (aggregation == Aggregation.intraday) {
                        if (curSeries.getIntradayMinutesAggregation() == interval
                                && curSeries.getShowAllSessions() == showAllSessions
                                && curSeries.getGaplessIntraday() == gaplessIntraday) {
                            curSeries.clone();
                            return curSeries;
                        }
                    } else {
                        // For aggregations other than tick, only the aggregation has to match.
                        if (aggregation != Aggregation.tick) {
                            curSeries.clone();
                            return curSeries;
                        }
                        if (curSeries.getTickFilterType() == tickFilterType) {
                            curSeries.clone();
                            return curSeries;
                        }
                    }
                }
            }

            McTimeSeries newTimeSeries = new McTimeSeries(this, symbol, aggregation, interval, updatable,
                    showAllSessions, gaplessIntraday, tickFilterType);
            timeSeriesList.add(newTimeSeries);
            return newTimeSeries;
        }

        // This is the first time series for this symbol
        McTimeSeries newTimeSeries = new McTimeSeries(this, symbol, aggregation, interval, updatable,
                showAllSessions, gaplessIntraday, tickFilterType);
        FastVector timeSeriesList = new FastVector();
        timeSeriesList.add(newTimeSeries);
        timeSeriesLists.put(keyString, timeSeriesList);
        return newTimeSeries;
    }

    public TimeSalesProvider getTimeSalesFor(TimeSalesRequestData requestData) {
        return new McTimeSales(this, requestData);
    }

    /**
     * Returns the book for the depth ID derived from type, exchange and level, creating it when
     * the symbol has none with that ID; two requests that map to the same ID share one book.
     */
    public MarketDepthProvider getMarketDepthFor(String symbol, int type, int exchange, int level) {
        String keyString = symbol.trim().toUpperCase(Locale.US);

        // make sure MD mapping is loaded for Canadian market depth
        if (MarketDepthCode.isCanadianMarketDepth(type))
            getMappingProviderFor(0).getMappingFor(0);

        byte depthID = MarketDepthCode.mapDepthType(type, exchange, level);

        if (marketDepthLists.containsKey(keyString)) {
            FastVector depthList = (FastVector) marketDepthLists.get(keyString);
            if (depthList == null) {
                McMarketDepth newDepth = new McMarketDepth(this, symbol, depthID, type, exchange, level);
                FastVector newList = new FastVector();
                newList.add(newDepth);
                marketDepthLists.put(keyString, newList);
                return newDepth;
            }

            for (int i = 0; i < depthList.size(); ++i) {
                McMarketDepth curDepth = (McMarketDepth) depthList.elementAt(i);
                if (curDepth.getID() == depthID) {
                    curDepth.clone();
                    return curDepth;
                }
            }

            McMarketDepth newDepth = new McMarketDepth(this, symbol, depthID, type, exchange, level);
            depthList.add(newDepth);
            return newDepth;
        }

        McMarketDepth newDepth = new McMarketDepth(this, symbol, depthID, type, exchange, level);
        FastVector depthList = new FastVector();
        depthList.add(newDepth);
        marketDepthLists.put(keyString, depthList);
        return newDepth;
    }

    /**
     * One McSymbolInfo per upper-cased symbol; a new one is built with the symbol as passed, not
     * with the key.
     */
    public SymbolInfoProvider getSymbolInfoFor(String symbol) {
        String keyString = symbol.trim().toUpperCase(Locale.US);

        if (symbolInfoCache.containsKey(keyString)) {
            McSymbolInfo existingSymbolInfo = (McSymbolInfo) symbolInfoCache.get(keyString);
            existingSymbolInfo.clone();
            return existingSymbolInfo;
        } else {
            McSymbolInfo newSymbolInfo = new McSymbolInfo(this, symbol);
            symbolInfoCache.put(keyString, newSymbolInfo);
            return newSymbolInfo;
        }
    }

    /**
     * Registers the collection and then issues the initial request, all under the newsCollections
     * lock: 0 none, 1 streaming on, 2 streaming off, 3 checkCapacity, 4 requestArchive. Other
     * values only trip the debug assertion.
     */
    public NewsCollection createNewsCollectionFor(NewsFilter filter, int maxStories, int initialRequest, boolean streaming) {
        McNewsCollection collection;
        synchronized (newsCollections) {
            if (Debug.parametersChecked) {
                Debug.requireTrue(filter != null);
                Debug.requireTrue(maxStories > 0);
            }

            collection = new McNewsCollection(this, filter, maxStories, streaming);
            newsCollections.add(collection);

            switch (initialRequest) {
                case 0:
                    break;
                case 1:
                    collection.setStreaming(true);
                    break;
                case 2:
                    collection.setStreaming(false);
                    break;
                case 3:
                    collection.checkCapacity();
                    break;
                case 4:
                    collection.requestArchive();
                    break;
                default:
                    if (Debug.parametersChecked)
                        Debug.assertTrue(false);
                    break;
            }
        }
        return collection;
    }

    /**
     * Linear search by collection ID; returns null when none matches.
     */
    public NewsCollection getNewsCollectionFor(long collectionID) {
        synchronized (newsCollections) {
            for (int i = 0; i < newsCollections.size(); i++) {
                McNewsCollection collection = (McNewsCollection) newsCollections.elementAt(i);
                if (collection.getCollectionID() == collectionID)
                    return collection;
            }
            return null;
        }
    }

    final void removeNewsCollection(NewsCollection collection) {
        synchronized (newsCollections) {
            newsCollections.removeElement(collection);
        }
    }

    /**
     * Counts collections whose type is neither 1 nor 2.
     */
    public int numberOfStreamingNonFilteredCollections() {
        int count = 0;
        synchronized (newsCollections) {
            for (int i = 0; i < newsCollections.size(); i++) {
                McNewsCollection collection = (McNewsCollection) newsCollections.elementAt(i);
                if (collection.getType() != 1 && collection.getType() != 2)
                    count++;
            }
        }
        return count;
    }

    /**
     * Creates the server info once and requests its services. Observers are attached only on that
     * first call, so observers passed in later calls are ignored.
     */
    public NewsServerInfo getServerInfo(NewsServerInfoObserver[] observers) {
        McNewsServerInfo result;
        synchronized (newsServerInfoLock) {
            if (newsServerInfo == null) {
                newsServerInfo = new McNewsServerInfo(this);
                for (int i = 0; i < observers.length; i++)
                    newsServerInfo.addObserver(observers[i]);
                newsServerInfo.requestServices();
            }
            result = newsServerInfo;
        }
        return result;
    }

    public NewsStory getStory(String storyID) {
        return new McNewsStory(this, storyID);
    }

    public WaterfallProvider getWaterfallProvider(Collection symbols) {
        return new McWaterfallProvider(symbols);
    }

    //----  Communication listeners notification  ----
    final void notifyQuotesSnapshotDelta(SnapshotData data) {
        // Adds the symbol to the field map before dispatch, so listeners read it like any other
        // field. Iterates the live list by index, re-reading its size on each pass.
        data.fields.put(StandardActiveFields.symbol, data.symbol);
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onQuotesSnapshotDelta(data);
            } catch (Exception e) {
                logger.error("SD exception for symbol " + data.symbol + ": " + e);
            }
        }
    }

    /**
     * Iterates a copy, so listeners may register or unregister while onConnected runs.
     */
    final void notifyConnected() {
        ArrayList listeners_copy = new ArrayList(communicationListeners);
        for (Iterator it = listeners_copy.iterator(); it.hasNext();) {
            CommunicationEventsListener listener = (CommunicationEventsListener) it.next();
            try {
                listener.onConnected();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyQuotesSnapshot(SnapshotData data) {
        data.fields.put(StandardActiveFields.symbol, data.symbol);
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onQuotesSnapshot(data);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyQuotesError(String symbol, String error) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onQuotesError(symbol, error);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyBarsWithClientDataError(int clientData, int code, String error) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onBarsWithClientDataError(clientData, code, error);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyBarsSet(int clientData, String symbol, short barType, BarData[] bars) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onBarsSet(clientData, symbol, barType, bars);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyTimeAndSales(int clientData, String symbol, BarData[] bars, boolean moreData) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onTimeAndSales(clientData, symbol, bars, moreData);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyBarsError(String symbol, short barType, String error) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onBarsError(symbol, barType, error);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifySymbolInfo(int clientData, String symbol, SessionInfo[] sessions, ConstDateTime[] times,
                                DSTRule dstRule, Split[] splits) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onSymbolInfo(clientData, symbol, sessions, times, dstRule, splits);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyNewsServicesList(NewsService[] services) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onNewsServicesList(services);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Listeners get the stories first, and only after every listener has run is release() called
     * on each story.
     */
    final void notifyNewsStories(int collectionID, McNewsStory[] stories) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onNewsStories(collectionID, stories);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
        // A failure releasing one story is logged and the remaining stories are still released.
        for (NewsStory story : stories) {
            try {
                story.release();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyNewsBody(long storyID, NewsBody body) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onNewsBody(storyID, body);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyNewsURL(int clientData, String url) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onNewsURL(clientData, url);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyNewsStoryNotAvailable(int clientData, String storyID) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onNewsStoryNotAvailable(clientData, storyID);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyOptionInfo(String symbol, OptionInfo[] infos) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onOptionInfo(symbol, infos);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyOptionList(String symbol, OptionData[] options) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onOptionList(symbol, options);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyOptionChain(String symbol, int chainType, OptionData[] options, boolean moreToCome) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onOptionChain(symbol, chainType, options, moreToCome);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyTimeBeacon(DateTime time) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onTimeBeacon(time);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyFileDataReceived(int requestID, byte[] data) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onFileDataReceived(requestID, data);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyMarketDepthReset(String symbol, byte depthID) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onMarketDepthReset(symbol, depthID);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifyMarketDepthError(String symbol, byte depthID, String error) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onMarketDepthError(symbol, depthID, error);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * The listener receives depthID before data, the reverse of this method's parameter order.
     */
    final void notifyMarketDepth(String symbol, MarketDepthData data, byte action, byte depthID) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onMarketDepth(symbol, depthID, data, action);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    final void notifySymbolConverted(String symbol, String convertedSymbol) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onSymbolConverted(symbol, convertedSymbol);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * The listener receives clientData before symbol, the reverse of this method's parameter
     * order.
     */
    final void notifyBrokerHistoryReceived(String symbol, int clientData, BrokerHistoryInfo[] infos, boolean complete) {
        for (int i = 0; i < communicationListeners.size(); i++) {
            CommunicationEventsListener listener = (CommunicationEventsListener) communicationListeners.get(i);
            try {
                listener.onBrokerHistoryReceived(clientData, symbol, infos, complete);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }


    //----  Server packet handlers  ----
    // CommunicationState.onRawPacket decodes each server packet (the layouts are
    // written beside each case there) and hands the decoded values to these handlers on the event
    // queue. The handlers route them to the records, series, ticks, news and depth books, which
    // are all registered communication listeners and pick out their own symbol or request id.
    //
    // Wire format (protocol 257), as the decoders read it. str = u8 length + bytes
    // (IOHelpers.readString), time = int seconds (IOHelpers.toDateTime), all big-endian.
    //   server -> client: [int32 length, high byte set = zlib block][block]; a block holds frames
    //                     [u16 length][packet]; packet byte 0 is the code
    //   client -> server: [auth key bytes before the login only][int32 length][packet]
    //    1 authorized (client answers 66 + 8 zero bytes)   2 not authorized (logged only)
    //    4 short quote limit        5 str message, int error (McDbcApi error codes end the session)
    //    6 ping (client answers 6)  13 short n, n x (str name, str value | "<BIGSTRING>" u16 + bytes)
    //   16/59 snapshot (realtime/delayed): str symbol, str base code, then the fixed fields and the
    //         version blocks in parseSnapshot's order
    //   18/60 delta: str symbol, u8 n, n x (u8 tag, value by tag; parseSnapshotDelta)
    //   -1/-2 broadcast delta (realtime/delayed, prices as doubles; parseBroadcastDelta)
    //   -3 str from, str to (forward roll, logged)     17/19 str symbol, str message
    //   20 str symbol, byte chain type, byte 1 = last part, short n, n x (str symbol, time expiry,
    //      double strike, byte type)
    //   21 str symbol, str converted symbol
    //   32 int request, str symbol, byte n (1), n x (byte start h, m, end h, m, int, byte days),
    //      int n, n x int yyyymmdd holidays, str zone, short offset, short DST offset,
    //      5 bytes DST start (month, week, day, hour, minute), 5 bytes DST end,
    //      int n, n x (time, int from, int to) splits
    //   33 str symbol, short interval, short n, n x bar      67 int request, then as 33
    //      bar = time, double open, high, low, close, double volume, double open interest
    //   34 str symbol, short scheme id, str scheme     68 int error, int request, str message
    //   36 headline (McNewsStory.readFrom)            37 str headline, time, int source, int story
    //   57 int request, byte, short n, n x headline (McNewsStory.readFrom)
    //   49 short source, int story, int n, n bytes body   58/61 int request, str message/address
    //   40 str symbol, short n, n x (str root, double, double, short m, m x (short, short))
    //   41 str symbol, short n, n x (str symbol, time expiry, double strike, byte type)
    //   45 str symbol, int n, n x tick          70 int request, str symbol, int n, byte 1 = last, ticks
    //      tick = time, byte 'T' (double price, int size, int volume, str exchange)
    //                 or 'Q' (double bid, double ask, int bid size, int ask size, str, str)
    //   74 as 70, each tick: time, int flags (bit 0 trade), time exchange, int seq, int line,
    //      5 bytes, then the 'T' or 'Q' values, a trade adding double + 6 qualifier bytes and a
    //      quote 2 x 6 qualifier bytes
    //   62 int file, int n, n bytes (n = 0 ends the file)    63 int n, n x (str name, str title)
    //   64 int request, str symbol, str, short, byte, byte 1 = last, int n, n x (int broker,
    //      9 doubles)
    //   69 int, time                           71 str server name, str server address
    //   77 byte status, str symbol             78 byte status, str symbol, str name, byte
    //   79 short n, str symbol, n x (time, str exchange, byte flags (low 5 bits action, 32: str
    //      market maker follows, 64: u8 order follows), byte type (low 6 bits depth id, 64: bid),
    //      int size, double price, [str market maker], [u8 order])

    /**
     * True when an "auth.key" prefix is set; the sender threads write it before the login packet.
     */
    static boolean getAuthKey(McSession session) {
        return session.authKey != null;
    }

    // code 1: the login was accepted, so every listener (re)sends its subscription or request
    static void handleAuthorized(McSession session) {
        session.notifyConnected();
    }

    // codes 16 and 59: a full snapshot
    static void handleSnapshot(McSession session, SnapshotData data) {
        session.notifyQuotesSnapshot(data);
    }

    // codes 18, 60, -1 and -2: the fields of a snapshot that changed
    static void handleSnapshotDelta(McSession session, SnapshotData data) {
        // The delta layouts carry no status words: a delta with a trade time is a trade (status6
        // bit 8, as time and sales, the trade tick cache and market depth read it), any other none.
        data.fields.put(StandardActiveFields.status6, Integer.valueOf(data.fields.containsKey(StandardActiveFields.tradeTime) ? 8 : 0));
        session.notifyQuotesSnapshotDelta(data);
    }

    // codes 17 and 19: a message about a symbol, such as an unknown symbol or the symbol limit
    static void handleSymbolMessage(McSession session, String symbol, String message) {
        session.notifyQuotesError(symbol, message);
    }

    // code 20: one part of an option chain; moreToCome is true until the last part
    static void handleOptionChain(McSession session, String symbol, byte chainType, OptionData[] options, boolean moreToCome) {
        session.notifyOptionChain(symbol, chainType, options, moreToCome);
    }

    // code 21: the answer to a symbol conversion request, an empty name when there is none
    static void handleSymbolInfo(McSession session, String symbol, String convertedSymbol) {
        session.notifySymbolConverted(symbol, convertedSymbol);
    }

    // code 32: trading sessions, holidays, DST rule and splits of a symbol
    static void handleSessionInfo(McSession session, int requestId, String symbol, SessionInfo[] sessions,
                                  ConstDateTime[] dates, DSTRule dstRule, Split[] splits) {
        session.notifySymbolInfo(requestId, symbol, sessions, dates, dstRule, splits);
    }

    // codes 33 and 67: bars; code 33 carries no request id and passes Integer.MIN_VALUE
    static void handleBars(McSession session, int requestId, String symbol, short barInterval, BarData[] bars) {
        session.notifyBarsSet(requestId, symbol, barInterval, bars);
    }

    // code 68, and code 67 when its bars cannot be read
    static void handleBarError(McSession session, int requestId, int errorCode, String message) {
        session.notifyBarsWithClientDataError(requestId, errorCode, message);
    }

    // code 34: the data scheme of a chart symbol; no listener asks for it, so it is only logged
    static void handleChartInfo(McSession session, String symbol, short schemeId, String scheme) {
        logger.info("Chart info for " + symbol + ": scheme " + schemeId + " = " + scheme);
    }

    // codes 36 and 37 (streamed, request id -1) and 57 (the answer to a headline request)
    static void handleNewsStories(McSession session, int requestId, McNewsStory[] stories) {
        session.notifyNewsStories(requestId, stories);
    }

    // code 49: the body of a story, by its packed id
    static void handleNewsBody(McSession session, long storyId, NewsBody body) {
        session.notifyNewsBody(storyId, body);
    }

    // code 58: the server has no body for the story asked for with this request id
    static void handleNewsMessage(McSession session, int requestId, String message) {
        session.notifyNewsStoryNotAvailable(requestId, message);
    }

    // code 61: the story asked for with this request id is found at this address
    static void handleNewsInfo(McSession session, int requestId, String url) {
        session.notifyNewsURL(requestId, url);
    }

    // code 63: the news services the server offers
    static void handleNewsServices(McSession session, NewsService[] services) {
        session.notifyNewsServicesList(services);
    }

    // code 40: option roots and maturities of a symbol
    static void handleOptionInfo(McSession session, String symbol, OptionInfo[] options) {
        session.notifyOptionInfo(symbol, options);
    }

    // code 41: the option list of an underlying symbol
    static void handleOptionData(McSession session, String symbol, OptionData[] options) {
        session.notifyOptionList(symbol, options);
    }

    // codes 45, 70 and 74: ticks; continuation is true while more packets follow for the request
    static void handleTimeAndSales(McSession session, int requestId, String symbol, BarData[] ticks, boolean continuation) {
        session.notifyTimeAndSales(requestId, symbol, ticks, continuation);
    }

    // code 62: a whole file asked for through requestFileData
    static void handleFileData(McSession session, int fileId, byte[] data) {
        session.notifyFileDataReceived(fileId, data);
    }

    // code 64: one part of a broker history
    static void handleBrokerHistory(McSession session, String symbol, int requestId, BrokerHistoryInfo[] infos, boolean complete) {
        session.notifyBrokerHistoryReceived(symbol, requestId, infos, complete);
    }

    // code 69: the server clock
    static void handleServerTime(McSession session, DateTime time) {
        session.notifyTimeBeacon(time);
    }

    // code 77: the status byte of a symbol, applied to its records as a change of the status field
    static void handleStatusByte(McSession session, String symbol, byte status) {
        Hashtable fields = new Hashtable();
        // Masking turns the signed byte into 0..255, so a status byte of -1 is stored as 255.
        fields.put(StandardActiveFields.SYMBOL_STATUS, Integer.valueOf(status & 0xFF));
        // The status travels as a delta carrying only that field, so every listener for the symbol
        // applies it like any other change.
        session.notifyQuotesSnapshotDelta(new SnapshotData(symbol, fields, false));
    }

    // code 78: the market status of a symbol with the server's name for it
    static void handleMarketStatus(McSession session, String symbol, byte status, String token) {
        logger.info("Market status for " + symbol + ": " + status + " (" + token + ")");
        // Reuses handleStatusByte; the token is only logged.
        handleStatusByte(session, symbol, status);
    }

    // code 79: one level of a depth book. The low five bits of marketCenterId are the update
    // action (1 delete, 2 add, 4 change, 8 close, 16 keyed by price; bits 32 and 64 only told the
    // decoder which strings follow); the type is the depth id of MarketDepthCode.
    static void handleMarketDepth(McSession session, String symbol, MarketDepthData data, byte marketCenterId, byte type) {
        // Example: 0x22, bit 32 plus action 2, is passed on as 2, an add.
        session.notifyMarketDepth(symbol, data, (byte) (marketCenterId & 0x1F), type);
    }

    /**
     * Every state can be closed, reports whether data can flow, and may describe the connection
     * for getServerPortDescription.
     */
    interface SessionState {
        void close();

        boolean isConnected();

        String getSessionDescription();
    }

    /**
     * State entered when the user cannot log on.
     */
    class UserNotAuthorizedState implements SessionState {
        protected String message;

        public UserNotAuthorizedState(String explanation) {
            this.message = explanation;
        }

        /**
         * This state holds no connection, so there is nothing to release.
         */
        public final void close() {
            // No action needed
        }

        @Override
        public String toString() {
            return "UserNotAuthorized, message = " + message;
        }

        public boolean isConnected() {
            return false;
        }

        public String getSessionDescription() {
            return null;
        }
    }

    /**
     * Also excluded from reconnect. The sender threads enter it when the CM lookup returns an
     * error code.
     */
    final class PermanentlyTerminatedState extends UserNotAuthorizedState {
        public PermanentlyTerminatedState(String explanation) {
            super(explanation);
        }

        @Override
        public final String toString() {
            return "PermanentlyTerminatedState, message = " + message;
        }

        @Override
        public final String getSessionDescription() {
            return null;
        }
    }


    /**
     * Callbacks a ServerConnection makes to its owner. onPacket receives plain or inflated blocks;
     * onRawPacket is fed only through forwardRawPacket.
     */
    static interface ServerConnectionListener {
        void onConnected();

        void onError(Exception error);

        void onRawPacket(byte[] packet);

        void onPacket(byte[] packet);
    }


    /**
     * Collects file segments in arrival order; getFileData joins them into one array.
     */
    final class SegmentedFile {
        List segments = new ArrayList();

        public SegmentedFile() {
        }

        /**
         * Works in two passes, first summing the lengths and then copying; null segments are
         * skipped, so [3 bytes, null, 2 bytes] gives 5 bytes.
         */
        public final byte[] getFileData() {
            int totalLength = 0;
            for (Iterator it = segments.iterator(); it.hasNext();) {
                byte[] segment = (byte[]) it.next();
                if (segment != null)
                    totalLength += segment.length;
            }

            int curIndex = 0;
            byte[] result = new byte[totalLength];
            for (Iterator it = segments.iterator(); it.hasNext();) {
                byte[] segment = (byte[]) it.next();
                if (segment != null) {
                    System.arraycopy(segment, 0, result, curIndex, segment.length);
                    curIndex += segment.length;
                }
            }

            return result;
        }
    }


    /**
     * Owns one socket to the server. The constructor starts the sender thread, which resolves the
     * address (asking the CM when one is set), connects, posts onSocketConnected to the event
     * queue, starts the receiver thread and then drains outgoingPackets. Errors from any thread go
     * through notifyError, which reports to the listener and stops the connection.
     */
    class ServerConnection implements SynchronizedTimerListener {
        private SynchronizedTimer timeoutTimer;
        protected MySenderThread senderThread;
        protected MyReceiverThread receiverThread;
        protected String cmAddress = null;
        protected String defaultAddress = null;
        protected int port = 0;
        protected String username = null;
        protected String loginKey = null;
        protected boolean keyIsPassword = true;
        protected boolean connecting = false;

        protected Socket socket;
        /**
         * Packets waiting for the sender thread, guarded by packetLock. The same lock carries the
         * wait and notify between sendPacket, close and the sender loop.
         */
        protected FastVector outgoingPackets = new FastVector();
        protected Object packetLock = new Object();

        /**
         * closed ends the sender loop and marks receiver errors as expected. stopRequested makes a
         * late onSocketConnected close at once. notifyListener set to false silences every
         * callback.
         */
        protected boolean closed = false;
        protected boolean stopRequested = false;
        protected boolean notifyListener = true;
        protected ServerConnectionListener listener;
        protected int connectionId;

        protected ServerConnection() {
        }

        /**
         * Starts the sender thread last, so connecting begins as soon as the object exists and
         * only after every field the thread reads is set.
         */
        public ServerConnection(ServerConnectionListener listener,
                                String cmAddress,
                                String defaultAddress,
                                int port,
                                String username,
                                String loginKey,
                                boolean keyIsPassword,
                                boolean connecting) {
            this.listener = listener;
            this.cmAddress = cmAddress;
            this.defaultAddress = defaultAddress;
            this.port = port;
            this.username = username;
            this.loginKey = loginKey;
            this.keyIsPassword = keyIsPassword;
            this.connecting = false;

            connectionId = serverConnectionCount++;
            logger.info("Server connection (S) #" + Integer.toString(connectionId) + " created.");

            senderThread = new MySenderThread();
            senderThread.start();
        }

        /**
         * Posts the error to the event queue, so it is handled on the same thread as packets and
         * connect results.
         */
        protected final void notifyError(final Exception error) {
            EventPoster.postToEventQueue(new Runnable() {
                public final void run() {
                    handleError(error);
                }
            });
        }

        /**
         * Reports to the listener only while notifications are on, then stops. Because stop turns
         * notifications off, a later error from another thread is not reported again.
         */
        protected final void handleError(Exception error) {
            if (notifyListener)
                listener.onError(error);

            stop();
        }

        /**
         * Runs on the event queue after the sender thread has connected. Broadcast is started for
         * DbcApi connections and the listener is told. A stop that arrived while connecting closes
         * the socket before login; otherwise the login timeout starts, the local IP is recorded
         * and the login packet is queued.
         */
        protected void onSocketConnected(Socket connectedSocket) {
            socket = connectedSocket;

            if (this instanceof DbcApiServerConnection && dbcApi != null && dbcApi.isInitialized())
                dbcApi.startBroadcast(socket);

            if (notifyListener)
                listener.onConnected();

            // Checked after the listener callback, because the listener may itself stop this
            // connection.
            if (stopRequested) {
                close();
                return;
            }

            startTimeoutTimer(10);

            localAddress = IOHelpers.getLocalIp(socket);

            sendPacket(buildLoginPacket(localAddress, username, loginKey, keyIsPassword, symbolMapFile, reverseSymbolMapFile, appName, appVersion));
        }

        protected final void forwardRawPacket(byte[] content) {
            if (notifyListener)
                listener.onRawPacket(content);
        }

        /**
         * A block whose length word had the high byte set is inflated before delivery; a failed
         * inflate is logged and the block dropped.
         */
        protected final void forwardCompressedPacket(byte[] content) {
            if (notifyListener) {
                try {
                    byte[] inflatedContent = CompressionUtil.inflate(content);
                    listener.onPacket(inflatedContent);
                } catch (Exception ex) {
                    logger.error("Exception during decompression has been thrown " + ex);
                }
            }
        }

        protected final void forwardPacket(byte[] content) {
            if (notifyListener)
                listener.onPacket(content);
        }

        /**
         * Turns off callbacks before closing, so the errors caused by closing the socket reach
         * nobody.
         */
        public void stop() {
            stopRequested = true;
            notifyListener = false;

            close();
        }

        /**
         * May be called from any thread; wakes the sender thread if it is waiting.
         */
        public void sendPacket(byte[] packet) {
            logger.trace("Send Packet, code = " + Byte.toString(packet[0]));
            synchronized (packetLock) {
                outgoingPackets.addElement(packet);
                packetLock.notify();
            }
        }

        public void setServerAddress(String serverAddress) {
        }

        /**
         * Cancels the login timer, marks the connection closed and wakes the sender so it exits.
         * It then closes the socket, which makes the receiver's blocking read fail; the receiver
         * sees closed and does not report that failure.
         */
        protected void close() {
            cancelTimer();
            synchronized (packetLock) {
                closed = true;
                packetLock.notify();
            }
            try {
                if (socket != null) {
                    logger.info("Socket (S) #" + Integer.toString(connectionId) + " closed.");

                    socket.close();
                    socket = null;
                }
            } catch (Exception e) {/*Do nothing*/}
        }

        //---- Login timeout related methods  ----
        protected final void startTimeoutTimer(int timeoutInSeconds) {
            // Registers this connection with a new timer for a tick after 10*1000 milliseconds;
            // onTimerTick then fails the connection unless stopTimeoutTimer has cancelled it
            // first.
            timeoutTimer = new SynchronizedTimer(
                    (long) 1000,
                    5);

            timeoutTimer.addListener(this, 10*1000);
        }

        public final void stopTimeoutTimer() {
            logger.info("Terminating timeout thread # " + Integer.toString(connectionId) + ".");
            cancelTimer();
        }

        /**
         * Cancels first so the timeout fires only once; the error is raised only while the session
         * is still in CommunicationState.
         */
        public void onTimerTick() {
            cancelTimer();

            if (sessionState instanceof CommunicationState) {
                logger.info("Terminating socket (S) # " + Integer.toString(connectionId) + " from timeout thread.");
                notifyError(new TimeoutException("Disconnect exception from timeout thread."));
            }
        }

        /**
         * synchronized so two concurrent cancels remove the listener only once.
         */
        private synchronized void cancelTimer() {
            if (timeoutTimer != null) {
                timeoutTimer.removeListener(this);
                timeoutTimer = null;
            }
        }

        public String getConnectionDescription() {
            return null;
        }

        //----  MySenderThread class  ----
        public class MySenderThread extends Thread {
            private DataOutputStream outputStream;

            protected MySenderThread() {
            }

            /**
             * Resolves the server address and connects with a 60-second read timeout. It then
             * hands the socket to the event queue, starts the receiver and sends queued packets
             * until the connection is closed or a write fails. Every failure is posted through
             * notifyError.
             */
            @Override
            public void run() {
                try {
                    Socket newSocket = null;

                    try {
                        StringBuffer elj_ip_address;
                        // Enable universal connect privilege
                        if (JVMProperties.isNetscape) {
                            netscape.security.PrivilegeManager privilegeManager =
                                    netscape.security.PrivilegeManager.getPrivilegeManager();
                            privilegeManager.enablePrivilege("UniversalConnect");
                        } else if (JVMProperties.isMicrosoft) {
                            com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
                        }

                        // With a CM address, the server address is asked for in a loop. A
                        // non-empty answer ends the loop, a closed connection returns, an error
                        // code ends the session permanently, and any other code retries after one
                        // second.
                        if ((cmAddress != null) && !"none".equalsIgnoreCase(cmAddress) && !"".equals(cmAddress)) {
                            elj_ip_address = new StringBuffer();

                            while (true) {
                                System.out.println("Getting ELJ IP address from CM: cm=" + cmAddress + "; port=" + port + "; username=" + username);

                                int cm_code = dbcApi.GetServerAddressFromCM(
                                        cmAddress, port, username, loginKey, elj_ip_address);

                                // Check if we retrieved ELJ IP address from CM
                                if (elj_ip_address.length() > 0) {
                                    System.out.println("ELJ IP address: " + elj_ip_address.toString());
                                    break;
                                }

                                // During socket sleep we may get stopped from another thread
                                // so, check if the thread is still supposed to run
                                if (closed)
                                    return;

                                // Analyze CM error code
                                if (McDbcApi.isErrorCode(cm_code)) {
                                    String explanation = LanguageManager.getInstance().getText(McDbcApi.getErrorMessage(cm_code));
                                    if (explanation == null)
                                        explanation = LanguageManager.getInstance().getText("err.generic");

                                    // This connection is stopped before the state changes, so no
                                    // error callback from it reaches the old state.
                                    ServerConnection.this.stop();

                                    setSessionState(
                                            new PermanentlyTerminatedState(explanation));
                                    notifyPermanentlyTerminated(explanation);
                                    Debug.logInfo("*** Server connection terminated as result of " + explanation + ".");
                                    return;
                                }

                                Debug.logInfo("Reconnect to server after few seconds [CM code=" + cm_code + "].");

                                // retry after a short delay
                                sleep(1000);
                            }
                        } else {
                            // Without a CM address, the configured address is used directly.
                            elj_ip_address = new StringBuffer(defaultAddress);
                        }

                        // Create socket and pass it to the dispatching object
                        newSocket = new Socket(elj_ip_address.toString(), port);
                        // A read that waits 60000 ms without data throws, which ends the receiver
                        // thread through notifyError.
                        newSocket.setSoTimeout(60000);
                    } catch (Exception e) {
                        if (newSocket != null) {
                            try {
                                newSocket.close();
                            } catch (Exception ex) { /*Do nothing*/ }
                        }

                        notifyError(e);
                        return;
                    }

                    // final copy for use in the anonymous class
                    final Socket socket = newSocket;
                    // onSocketConnected runs on the event queue while this thread goes on to open
                    // the streams.
                    EventPoster.postToEventQueue(new Runnable() {
                        public final void run() {
                            onSocketConnected(socket);
                        }
                    });

                    // Prepare communication channels
                    try {
                        outputStream = new DataOutputStream(socket.getOutputStream());

                        receiverThread = new MyReceiverThread(
                                new DataInputStream(socket.getInputStream()));
                        receiverThread.start();
                    } catch (Exception e) {
                        notifyError(e);
                        return;
                    }

                    // Sender thread loop
                    try {
                        while (true) {
                            FastVector packetsToSend = new FastVector();
                            // Takes every queued packet under the lock and writes them after
                            // releasing it, so sendPacket callers never wait on socket I/O.
                            synchronized (packetLock) {
                                // Thread is possibly stopped from another one
                                if (closed)
                                    break;

                                // wait releases packetLock until sendPacket or close calls notify.
                                // One wake-up may cover several queued packets, and all of them
                                // are taken below.
                                if (outgoingPackets.size() == 0) {
                                    // We expect that packet(s) will be added to
                                    // packet list while we are sleeping
                                    packetLock.wait();
                                }

                                // During socket sleep we may get stopped from another thread
                                // so, check if the thread is still supposed to run
                                if (closed)
                                    break;

                                // Copy data buffers to private space
                                for (int i = 0; i < outgoingPackets.size(); ++i)
                                    packetsToSend.addElement(outgoingPackets.elementAt(i));

                                // Remove copied packets form outgoing queue
                                outgoingPackets.removeAllElements();
                            }

                            // Send out all packets from the queue
                            for (int i = 0; i < packetsToSend.size(); ++i) {
                                byte[] curPacket = (byte[]) packetsToSend.elementAt(i);

                                // send auth header if defined
                                if (authKey != null && curPacket.length > 0 && curPacket[0] == 7) {
                                    outputStream.writeBytes(authKey);
                                }

                                // Frame: int32 length, then the packet bytes, flushed after each
                                // packet.
                                outputStream.writeInt(curPacket.length);
                                outputStream.write(curPacket);
                                outputStream.flush();
                            }

                            // Now wait for next portion of packets
                        }
                    } catch (Exception e) {
                        notifyError(e);

                        return;
                    }
                } finally {
                    logger.info("Sender thread (S) #" + Integer.toString(connectionId) + " exiting.");
                }
            }
        }

        //----  MyReceiverThread class  ----
        public final class MyReceiverThread extends Thread {
            private DataInputStream inputStream;

            public MyReceiverThread(DataInputStream inputStream) {
                this.inputStream = inputStream;
            }

            /**
             * Reads frames until a read fails: an int32 length whose high byte flags compression,
             * then that many bytes. Each block is posted to the event queue in reading order.
             */
            @Override
            public final void run() {
                try {
                    while (true) {
                        int length = inputStream.readInt();
                        // high byte of the length flags a compressed block
                        final boolean compressed = (length & 0xFF000000) != 0;
                        // 0x80000100 is a compressed block of 256 bytes; the mask keeps only the
                        // low 24 bits.
                        if (compressed)
                            length &= 0x00FFFFFF;

                        // A block over 200000 bytes ends the connection instead of being
                        // allocated.
                        if (length > 200000)
                            throw new Exception("Received packet block size is too large (" + length + ").");

                        final byte[] content = new byte[length];
                        inputStream.readFully(content);

                        EventPoster.postToEventQueue(new Runnable() {
                            public void run() {
                                if (compressed)
                                    forwardCompressedPacket(content);
                                else
                                    forwardPacket(content);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failure after close is the expected end of a closed socket and is not
                    // reported.
                    if (!closed)
                        notifyError(e);
                } finally {
                    logger.info("Receiver thread (S) #" + Integer.toString(connectionId) + " exiting.");
                }
            }
        }

        final class TimeoutException extends Exception {
            public TimeoutException(String msg) {
                super(msg);
            }
        }
    }

    /**
     * Connection that also listens to DbcApi. Status changes switch delivery between TCP and
     * broadcast, and data from DbcApi enters through onData like a plain block.
     */
    final class DbcApiServerConnection extends ServerConnection implements DbcApiEventsListener {
        private boolean broadcastMode = false;
        private boolean broadcastActivated = false;

        public DbcApiServerConnection(CommunicationState communicationState,
                                      String cm_address,
                                      String host,
                                      int connectionPort,
                                      String connectionUsername,
                                      String connectionKey,
                                      boolean keyIsPassword,
                                      boolean declaration) {
            super(communicationState,
                    cm_address, host, connectionPort, connectionUsername,
                    connectionKey, keyIsPassword, declaration);
        }

        /**
         * Detaches from DbcApi before the usual stop.
         */
        @Override
        public final void stop() {
            if (dbcApi != null) {
                dbcApi.removeListener();
            }

            super.stop();
        }

        @Override
        public final String getConnectionDescription() {
            return (broadcastMode ? "bcast " : "tcp ") + port;
        }

        /**
         * Status 3 activates broadcast only the first time, 5 deactivates it while it is active,
         * and 6 reactivates it while it is inactive; 1, 2, 4 and 7 are only printed. The
         * broadcastMode checks keep repeated statuses from resending the switch packet.
         */
        public final void onStatus(int status) {
            switch (status) {
                case 1:
                case 2:
                case 4:
                case 7:
                    System.out.println("DbcApi: " + status);
                    break;
                case 3:
                    if (!broadcastActivated) {
                        broadcastActivated = true;
                        broadcastMode = true;
                        setBroadcastActive(true);
                    }
                    break;
                case 5:
                    if (broadcastMode) {
                        broadcastMode = false;
                        setBroadcastActive(false);
                    }
                    break;
                case 6:
                    if (!broadcastMode) {
                        broadcastMode = true;
                        setBroadcastActive(true);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Notifies status listeners, then queues code 68 with the string from startBroadcast, or
         * "" when turning off. Last, it tells DbcApi to block UDP updates whenever broadcast is
         * off.
         */
        private void setBroadcastActive(boolean state) {
            System.out.println("DbcApi: " + (state ? "Activating" : "Deactivating") + " broadcast connection");

            notifyServerConnectionEstablished();

            ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
            DataOutputStream packetStream = new DataOutputStream(packetBuffer);

            try {
                packetStream.writeByte(68);
                if (state && dbcApi != null) {
                    IOHelpers.writeString(packetStream, dbcApi.startBroadcast(this.socket));
                    System.out.println("Activating broadcast on " + dbcApi.startBroadcast(this.socket));
                } else {
                    IOHelpers.writeString(packetStream, "");
                }
                packetStream.flush();
                sendPacket(packetBuffer.toByteArray());
            } catch (final Exception e) {
                // This should never happen
                throw new PackagedException(e);
            }
            if (dbcApi != null)
                dbcApi.SetBlockUDPUpdates(!state);
        }

        public final void onData(byte[] data) {
            forwardPacket(data);
        }

        /**
         * fromTime must be non-null; nothing is sent when dbcApi is null.
         */
        public final void subscribeRecord(String keyString,
                                          String cm_address, int port, int reqType, DateTime fromTime, int daysBack) {
            if (dbcApi != null) {
                // seconds since the DbcApi time base
                int dbc_time_t = (int) ((fromTime.getTotalMilliseconds() - 62135596800000L) / 1000);
                dbcApi.Subscribe(keyString, cm_address, port, reqType, dbc_time_t, daysBack);
            }
        }
    }

    /**
     * Connection for the SSL endpoint. It first tries a CONNECT tunnel through the system's HTTPS
     * proxy, asking the user for credentials on a 407 reply, and falls back to a direct socket
     * when no proxy is found or tunnelling fails.
     */
    final class SSLProxyServerConnection extends ServerConnection {
        protected SSLProxyServerConnection() {
            super();
        }

        public SSLProxyServerConnection(ServerConnectionListener listener,
                                        String cmAddress,
                                        String defaultAddress,
                                        int port,
                                        String username,
                                        String loginKey,
                                        boolean keyIsPassword,
                                        boolean connecting) {
            // Calls the no-argument super constructor so the plain sender thread is never started;
            // the fields are set here and the SSL sender thread is started in its place.
            super();
            this.listener = listener;
            this.cmAddress = cmAddress;
            this.defaultAddress = defaultAddress;
            this.port = port;
            this.username = username;
            this.loginKey = loginKey;
            this.keyIsPassword = keyIsPassword;
            this.connecting = false;

            connectionId = serverConnectionCount++;
            logger.info("Server connection (S) #" + Integer.toString(connectionId) + " created.");

            senderThread = new MySSLSenderThread();
            senderThread.start();
        }

        /**
         * Same as the base version, except that no DbcApi broadcast is started.
         */
        @Override
        protected final void onSocketConnected(Socket connectedSocket) {
            socket = connectedSocket;

            if (notifyListener)
                listener.onConnected();

            if (stopRequested) {
                close();
                return;
            }

            startTimeoutTimer(10);

            localAddress = IOHelpers.getLocalIp(socket);

            sendPacket(buildLoginPacket(localAddress, username, loginKey, keyIsPassword, symbolMapFile, reverseSymbolMapFile, appName, appVersion));
        }

        /**
         * Turns on system proxy use, asks the default ProxySelector for an HTTPS target and
         * returns the first proxy that has an address; a DIRECT entry has none and is skipped.
         * Null, also returned on any exception, means connect without a proxy.
         */
        InetSocketAddress getSSLProxyAddress() {
            try {
                logger.info("Getting Proxy address");
                // Sets a JVM-wide system property as a side effect.
                System.setProperty("java.net.useSystemProxies", "true");
                List proxies = ProxySelector.getDefault().select(new URI("https://www.verisign.com/"));
                for (Iterator it = proxies.iterator(); it.hasNext();) {
                    Proxy proxy = (Proxy) it.next();
                    logger.info("proxy hostname: " + proxy.type());
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    if (address == null) {
                        logger.info("No Proxy");
                        continue;
                    }
                    logger.info("proxy hostname : " + address.getHostName());
                    logger.info("proxy port : " + address.getPort());
                    return address;
                }
                logger.info("UnSecure Proxy Host : " + System.getProperty("http.proxyHost") + ", Port : "
                        + System.getProperty("http.proxyPort"));
                logger.info("Secure Proxy Host : " + System.getProperty("https.proxyHost") + ", Port : "
                        + System.getProperty("https.proxyPort"));
            } catch (Exception e) {
                logger.error("", e);
            }
            return null;
        }

        /**
         * Sends an HTTP/1.0 CONNECT for host:port, adding a Basic Proxy-authorization header when
         * both user and password are set, and reads the reply. Anything but a "200 connection
         * established" status line throws IOException carrying that line.
         */
        static void doTunnelHandshake(Socket tunnel, String host, int port, String proxyUser, String proxyPassword)
                throws IOException {
            logger.info("Do Tunnel Handshake");
            OutputStream out = tunnel.getOutputStream();
            logger.info("Do Tunnel Handshake 1");
            String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\r\n";
            if (proxyUser != null && proxyPassword != null) {
                String encodedCredentials = Base64.encode((proxyUser + ":" + proxyPassword).getBytes());
                msg = msg + "Proxy-authorization: Basic " + encodedCredentials + "\r\n";
            }
            String request = msg + "Host: " + host + " \r\nProxy-Connection: Keep-Alive\r\nPragma: No-Cache\r\n\r\n";
            byte[] requestBytes;
            try {
                requestBytes = request.getBytes("ASCII7");
            } catch (UnsupportedEncodingException e) {
                requestBytes = request.getBytes();
            }
            out.write(requestBytes);
            out.flush();
            logger.info("Do Tunnel Handshake 2");

            // Read the status line; the reply ends with an empty line
            byte[] reply = new byte[200];
            // Reads byte by byte until two line feeds in a row, ignoring carriage returns, so CR
            // LF CR LF ends the reply. Only the status line is kept, up to 200 bytes, because
            // headerDone is set at the first line feed.
            int replyLen = 0;
            int newlinesSeen = 0;
            int headerDone = 0;
            InputStream in = tunnel.getInputStream();
            while (newlinesSeen < 2) {
                int read = in.read();
                if (read < 0) {
                    throw new IOException("Unexpected EOF from proxy");
                }
                if (read == 10) {
                    headerDone = 1;
                    newlinesSeen++;
                    continue;
                }
                if (read != 13) {
                    newlinesSeen = 0;
                    if (headerDone == 0 && replyLen < reply.length) {
                        reply[replyLen++] = (byte) read;
                    }
                }
            }
            String replyStr;
            try {
                replyStr = new String(reply, 0, replyLen, "ASCII7");
                logger.info("Do Tunnel Handshake 3: " + replyStr);
            } catch (UnsupportedEncodingException e) {
                replyStr = new String(reply, 0, replyLen);
            }
            // Case-insensitive, so "HTTP/1.1 200 Connection Established" passes.
            if (replyStr.toLowerCase().indexOf("200 connection established") == -1) {
                throw new IOException("Unable to tunnel through proxy server. Proxy returns \"" + replyStr + "\"");
            }
        }

        //----  MySSLSenderThread class  ----
        public final class MySSLSenderThread extends ServerConnection.MySenderThread {
            private DataOutputStream outputStream;

            protected MySSLSenderThread() {
                super();
            }

            /**
             * Resolves the address like the base sender, then opens the tunnel or a direct socket,
             * and runs the same send loop.
             */
            @Override
            public final void run() {
                try {
                    Socket newSocket = null;
                    StringBuffer elj_ip_address = new StringBuffer();

                    try {
                        // Enable universal connect privilege
                        if (JVMProperties.isNetscape) {
                            PrivilegeManager.getPrivilegeManager();
                            PrivilegeManager.enablePrivilege("UniversalConnect");
                        } else if (JVMProperties.isMicrosoft) {
                            PolicyEngine.assertPermission(PermissionID.NETIO);
                        }

                        if ((cmAddress != null) && !"none".equalsIgnoreCase(cmAddress) && !"".equals(cmAddress)) {
                            while (true) {
                                logger.info("Getting ELJ IP address from CM: cm=" + cmAddress + "; port=" + port + "; username=" + username);

                                int cm_code = dbcApi.GetServerAddressFromCM(
                                        cmAddress, port, username, loginKey, elj_ip_address);

                                // Check if we retrieved ELJ IP address from CM
                                if (elj_ip_address.length() > 0) {
                                    logger.info("ELJ IP address: " + elj_ip_address.toString());
                                    break;
                                }

                                if (closed)
                                    return;

                                // Analyze CM error code
                                if (McDbcApi.isErrorCode(cm_code)) {
                                    String explanation = LanguageManager.getInstance().getText(McDbcApi.getErrorMessage(cm_code));
                                    if (explanation == null)
                                        explanation = LanguageManager.getInstance().getText("err.generic");

                                    SSLProxyServerConnection.this.stop();

                                    setSessionState(new PermanentlyTerminatedState(explanation));
                                    notifyPermanentlyTerminated(explanation);
                                    logger.info("*** Server connection terminated as result of " + explanation + ".");
                                    return;
                                }

                                logger.info("Reconnect to server after few seconds [CM code=" + cm_code + "].");
                                sleep(1000L);
                            }
                        } else {
                            elj_ip_address = new StringBuffer(defaultAddress);
                        }

                        logger.info("** Trying 443 proxy connection");
                        InetSocketAddress sslProxyAddress = getSSLProxyAddress();
                        if (sslProxyAddress == null)
                            throw new Exception("No Proxy");
                        logger.info("** Found Proxy Settings");

                        // A JVM-wide default Authenticator that supplies no credentials is
                        // installed for the handshake and removed in the finally block.
                        Authenticator.setDefault(new Authenticator() {
                            @Override
                            protected final PasswordAuthentication getPasswordAuthentication() {
                                return null;
                            }
                        });
                        try {
                            while (true) {
                                newSocket = new Socket(sslProxyAddress.getHostName(), sslProxyAddress.getPort());
                                newSocket.setSoTimeout(60000);
                                try {
                                    String proxyUser = proxyCredentials == null ? null : proxyCredentials.getName();
                                    String proxyPassword = proxyCredentials == null ? null : (String) proxyCredentials.getValue();
                                    doTunnelHandshake(newSocket, elj_ip_address.toString(), port, proxyUser, proxyPassword);
                                    logger.info("** Handshake finished");
                                    logger.info("** 443 proxy connection established");
                                    break;
                                } catch (Exception e) {
                                    // Proxy asks for authentication: request credentials and retry
                                    if (e.toString().indexOf("407") != -1) {
                                        try {
                                            newSocket.close();
                                        } catch (Exception ex) { /*Do nothing*/ }
                                        // Clearing the stored pair first means a dialog that
                                        // yields no credentials leaves null, which ends the proxy
                                        // attempt below instead of retrying with the rejected
                                        // pair.
                                        proxyCredentials = null;
                                        // The notifier is posted while this thread holds its own
                                        // monitor, so the notifier's notify cannot run before wait
                                        // has released it.
                                        synchronized (this) {
                                            EventPoster.postToEventQueue(new MyCredentialsNotifier(this));
                                            try {
                                                wait();
                                            } catch (InterruptedException ex) { /*Do nothing*/ }
                                        }
                                        if (proxyCredentials == null)
                                            throw new Exception("No Proxy credentials");
                                        continue;
                                    }
                                    // Any other handshake failure abandons the proxy and falls
                                    // through to the direct connection below.
                                    throw new Exception("Proxy exception");
                                }
                            }
                        } finally {
                            Authenticator.setDefault(null);
                        }
                    } catch (Exception e) {
                        // Every proxy failure, including a refused credentials dialog, ends here,
                        // and a direct connection to the same address and port is the last try.
                        logger.error("** 443 proxy connection failed", e);
                        if (newSocket != null) {
                            try {
                                newSocket.close();
                            } catch (Exception ex) { /*Do nothing*/ }
                        }
                        try {
                            logger.info("** Trying 443 direct connection");
                            newSocket = new Socket(elj_ip_address.toString(), port);
                            newSocket.setSoTimeout(60000);
                            logger.info("** 443 direct connection established");
                        } catch (Exception e1) {
                            logger.error("** 443 direct connection failed");
                            if (newSocket != null) {
                                try {
                                    newSocket.close();
                                } catch (Exception ex) { /*Do nothing*/ }
                            }
                            notifyError(e1);
                            return;
                        }
                    }

                    // final copy for use in the anonymous class
                    final Socket connectedSocket = newSocket;
                    EventPoster.postToEventQueue(new Runnable() {
                        public final void run() {
                            onSocketConnected(connectedSocket);
                        }
                    });

                    // Prepare communication channels
                    try {
                        outputStream = new DataOutputStream(connectedSocket.getOutputStream());

                        receiverThread = SSLProxyServerConnection.this.new MyReceiverThread(
                                new DataInputStream(connectedSocket.getInputStream()));
                        receiverThread.start();
                    } catch (Exception e) {
                        notifyError(e);
                        return;
                    }

                    // Sender thread loop
                    try {
                        while (true) {
                            FastVector packetsToSend = new FastVector();
                            synchronized (packetLock) {
                                // Unlike the base loop, this returns directly; the finally block
                                // still logs the exit.
                                if (closed)
                                    return;

                                if (outgoingPackets.size() == 0)
                                    packetLock.wait();

                                if (closed)
                                    return;

                                // Copy data buffers to private space
                                for (int i = 0; i < outgoingPackets.size(); ++i)
                                    packetsToSend.addElement(outgoingPackets.elementAt(i));

                                outgoingPackets.removeAllElements();
                            }

                            // Send out all packets from the queue
                            for (int i = 0; i < packetsToSend.size(); ++i) {
                                byte[] curPacket = (byte[]) packetsToSend.elementAt(i);

                                // send auth header if defined
                                if (authKey != null && curPacket.length > 0 && curPacket[0] == 7) {
                                    outputStream.writeBytes(authKey);
                                }

                                outputStream.writeInt(curPacket.length);
                                outputStream.write(curPacket);
                                outputStream.flush();
                            }
                        }
                    } catch (Exception e) {
                        notifyError(e);
                        return;
                    }
                } finally {
                    logger.info("Sender thread (S) #" + Integer.toString(connectionId) + " exiting.");
                }
            }
        }

        // Asks the user for proxy credentials and wakes up the waiting sender thread
        final class MyCredentialsNotifier implements Runnable {
            private MySSLSenderThread waitingThread;

            MyCredentialsNotifier(MySSLSenderThread waitingThread) {
                this.waitingThread = waitingThread;
            }

            /**
             * Runs on the event queue: shows the dialog, stores its result in the shared
             * proxyCredentials and wakes the waiting sender thread.
             */
            public final void run() {
                MySSLSenderThread thread = this.waitingThread;
                StringNameValuePair credentials = new LoginDialog("Specify Proxy Credentials", "", "").getCredentials();
                proxyCredentials = credentials;
                synchronized (thread) {
                    thread.notify();
                }
            }
        }
    }
}

//--- End of McSession class ---
