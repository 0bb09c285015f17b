/*
 * Holds the widget client's login state in static fields and runs its lifecycle: login,
 * initialization, workspace persistence and disposal. login hands the work to a background thread
 * running doLogin. doLogin authenticates and merges default, server and theme properties into
 * initProperties. It then builds the LiveChartState, picks a persistence manager and restores the
 * workspace; when a session description was obtained, it also opens the session and configures
 * data providers. Status changes go through setStatus, which notifies the registered listeners,
 * and dispose logs out and tears down the same services so that a later doLogin can run again. A
 * static initializer also installs a global AWT focus listener that reports focus moves between
 * widgets as HTML actions.
 */
package com.lanvofen.imaf;

import com.lanvofen.imaf.widget.IMAFWidgetComponent;
import com.lanvofen.jmaf.blackscholes.BlackScholesAnalyticsValueProvider;
import com.lanvofen.jmaf.blackscholes.BlackScholesModel;
import com.lanvofen.jmaf.blackscholes.InterestRates;
import com.lanvofen.jmaf.marketdepth.MarketDepthMapper;
import com.lanvofen.jmaf.news.NewsSession;
import com.lanvofen.jmaf.serverstatus.ServerStatusListener;
import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.session.ConnectionManagerSession;
import com.lanvofen.jmaf.session.ConnectionWatcherListenerBase;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.SessionInfoBean;
import com.lanvofen.jmaf.session.manager.JmafSessionManager;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAdditionalyProvidedActiveField;
import com.lanvofen.jmaf.tuple.WithAdditionalRecordFieldValuesProviderSupport;
import com.lanvofen.jmaf.util.BuildInformation;
import com.lanvofen.jmaf.util.CEFMapper;
import com.lanvofen.jmaf.util.ETFMapper;
import com.lanvofen.jmaf.util.SearchRelatedSymbolsMapper;
import com.lanvofen.livecharts.CCSField;
import com.lanvofen.livecharts.CCSProvider;
import com.lanvofen.livecharts.LCFilePersistenceManager;
import com.lanvofen.livecharts.LCPersistenceManager;
import com.lanvofen.livecharts.LCPersistenceManagerException;
import com.lanvofen.livecharts.LCServerPresistenceManager;
import com.lanvofen.livecharts.NewsDrivenFieldValueProvider;
import com.lanvofen.livecharts.applets.CompressionUtil;
import com.lanvofen.livecharts.applets.ImmutableLCSessionProperties;
import com.lanvofen.livecharts.applets.LinkGroup;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.apptools.logging.LoggingManager;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.MonsoonThemes;
import com.lanvofen.livecharts.detailedquotenew.InstrumentFields;
import com.lanvofen.livecharts.dialogs.SymbolLookupDialog;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.ClientIp;
import com.lanvofen.livecharts.runtime.DDEManager;
import com.lanvofen.livecharts.runtime.HtmlActionManager;
import com.lanvofen.livecharts.runtime.HtmlActionManager.HtmlAction;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LCStateChangeListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.LocalFileManager;
import com.lanvofen.livecharts.runtime.RTDManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.mqtest.MQTestServer;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Base64;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FontManager;
import com.lanvofen.util.PastedSymbolTransformer;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.RequestPoolExecutor;
import com.lanvofen.util.common.StringInputStream;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * All state and methods are static, so there is one login per class loader; the synchronized
 * static methods all lock the class object, so login, doLogin and dispose never overlap.
 */
public class ApplicationManager {
    private static final Logger logger = Logger.getLogger(ApplicationManager.class);
    /**
     * Ends with the platform separator, so file names can be appended directly.
     */
    private static final String tempDirPath = System.getProperty("java.io.tmpdir") + File.separator;
    /**
     * Maps theme ids to the resource URL of each theme's properties file.
     */
    private static final Map<String, Object> themeProperties = new HashMap<String, Object>();
    /**
     * Maps font size names to the resource URL of each font size properties file.
     */
    private static final Map<String, Object> fontSizeProperties = new HashMap<String, Object>();
    /**
     * Filled from the login response body and cleared again by each doLogin and by dispose;
     * getLoginProps hands out this same object.
     */
    private static LCSessionProperties loginProperties = new LCSessionProperties();
    /**
     * Rebuilt on each full login in layers: defaults, then server values, then the theme file;
     * each later layer overrides keys of the earlier ones.
     */
    private static LCSessionProperties initProperties = new LCSessionProperties();
    /**
     * Written only through setStatus, except in dispose, which resets it to NOTLOGGED without
     * notifying listeners.
     */
    private static IMAFStatus status = IMAFStatus.NOTLOGGED;
    /**
     * Listeners notified by setStatus; dispose empties it, so listeners must register again for
     * the next login.
     */
    private static Collection<IApplicationManagerListener> listeners = new LinkedList<IApplicationManagerListener>();
    /**
     * Set once authentication succeeds and cleared only by dispose; while true, doLogin returns at
     * once.
     */
    private static boolean loggedIn = false;
    /**
     * Guards dispose against running twice; login and doLogin clear it.
     */
    private static boolean disposed = false;
    /**
     * Created by a full doLogin and disposed and nulled by dispose; the listener and helper
     * methods below read it without null checks.
     */
    private static LiveChartState liveChartState;
    /**
     * Chosen in doLogin from the persistencemanager property and used by restoreWorkspace to load
     * the saved workspace.
     */
    protected static LCPersistenceManager persistenceManager;
    /**
     * Recreated by restoreWorkspace on each full login; the widget and connection getters and
     * collectors below read and update it in place.
     */
    private static LCSessionProperties workspaceProperties;
    /**
     * One shared instance, registered on each new session's server status facet.
     */
    private static ServerStatusListener serverStatusListener = new IMAFServerStatusListener();
    /**
     * Set only when configureDataProviders finds at least one usable CCS field, and stopped and
     * cleared by dispose.
     */
    private static CCSProvider ccsProvider;
    /**
     * Set only when newssf.activity-period is configured, and stopped and cleared by dispose.
     */
    private static NewsDrivenFieldValueProvider newsProvider;
    /**
     * Recovery file paths for the current user, set by restoreWorkspace when widget persistence is
     * permitted.
     */
    private static String successRecoveryPath;
    private static String failRecoveryPath;
    /**
     * Set by handleKickedOut; nothing shown here clears it, not even dispose.
     */
    private static boolean kickedOut = false;

    static {
        // Keys are theme ids; the same ids can be passed to MonsoonThemes.getTheme.
        themeProperties.put("black", ResourceManager.getResourceUrl("data/black.properties"));
        themeProperties.put("white", ResourceManager.getResourceUrl("data/white.properties"));
        themeProperties.put("green", ResourceManager.getResourceUrl("data/green.properties"));
        themeProperties.put("gray", ResourceManager.getResourceUrl("data/gray.properties"));
        themeProperties.put("blue", ResourceManager.getResourceUrl("data/blue.properties"));
        themeProperties.put("blackprof", ResourceManager.getResourceUrl("data/blackprof.properties"));
        // Font size names from tiny to xxlarge; getActiveFontSize falls back to medium.
        fontSizeProperties.put("tiny", ResourceManager.getResourceUrl("data/font_tiny.properties"));
        fontSizeProperties.put("small", ResourceManager.getResourceUrl("data/font_small.properties"));
        fontSizeProperties.put("medium", ResourceManager.getResourceUrl("data/font_medium.properties"));
        fontSizeProperties.put("large", ResourceManager.getResourceUrl("data/font_large.properties"));
        fontSizeProperties.put("xlarge", ResourceManager.getResourceUrl("data/font_xlarge.properties"));
        fontSizeProperties.put("xxlarge", ResourceManager.getResourceUrl("data/font_xxlarge.properties"));
        // Registered once for the whole JVM with only the focus event mask, so only focus events
        // reach eventDispatched.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            // The widget id of the last reported focus target; it is shared across all windows.
            private String lastWidgetName = null;
            
            ////////////////////////////////////////////////////////////////////////////////////////////
            // AWTEventListener Implementation:
            ////////////////////////////////////////////////////////////////////////////////////////////
            
            public final void eventDispatched(final AWTEvent event) {
                // FOCUS_LOST events also arrive under this mask and are skipped by the id check.
                final int id = event.getID();
                
                if (event instanceof FocusEvent && id == FocusEvent.FOCUS_GAINED) {
                    Object source = event.getSource();
                    // The loop body runs at most once, since every path ends in a break; a source
                    // that is not a Component is ignored.
                    for (;;) {
                        if (!(source instanceof Component)) {
                            break;
                        }
                        
                        final Component component = (Component) source;
                        String componentId;
                        // Fires only when the focused component maps to a widget id that differs
                        // from the last one, so focus moving within one widget is not reported
                        // twice.
                        if ((componentId = GuiUtil.getWidgetId(component)) != null && !componentId.equals(lastWidgetName)) {
                            // Passes the new id and the previous id, or an empty string on the
                            // first report.
                            HtmlActionManager.getInstance().invokeAction(component, HtmlAction.widgetfocusgained, componentId, (lastWidgetName != null) ? lastWidgetName : "");
                            lastWidgetName = componentId;
                        }
                        
                        break;
                    }
                }
            }
        }, AWTEvent.FOCUS_EVENT_MASK);
    }

    /**
     * Login into the server, download the necessary initialization information to the user's disk and load it.
     *
     * @param strServerUrl  The server's url.
     * @param strPerforceId The user name.
     * @param strAuth       The password or auth string.
     * @param bFullInit     ignored.
     * @param useMquiParams ignored.
     */
    public static synchronized void login(String strServerUrl, String strPerforceId, String strAuth, boolean bFullInit, boolean useMquiParams) {
        // login in background thread
        loginInBackground(strServerUrl, strPerforceId, strAuth, false, false, null, null);
    }
    
    
    /**
     * appName and appVersion are marked unused; the thread passes its own Runnable fields of the
     * same names instead, and those stay null.
     */
    private static synchronized void loginInBackground(final String serverUrl, final String username, final String password,
                                                       final boolean fullInit, final boolean mquiEnabled,
                                                       @SuppressWarnings("unused") final String appName,
                                                       @SuppressWarnings("unused") final String appVersion) {
        // Clears the disposed flag so that a dispose after this login is not skipped.
        disposed = false;
        GuiUtil.setMquiEnabled(mquiEnabled);
        // The thread calls the synchronized doLogin, so it blocks until the caller's lock on the
        // class is released and then runs the login off the caller's thread.
        new Thread(new Runnable() {
            private String appName = null;
            private String appVersion = null;
            
            public void run() {
                // Called from login, fullInit is false here, so doLogin stops right after
                // authentication and reports READY.
                doLogin(serverUrl, username, password, fullInit, appName, appVersion);
            }
        }).start();
    }

    /**
     * Login into the server, download the necessary initialization information to the user's disk and load it.
     */
    public static synchronized void doLogin(final String serverUrl, final String username, final String password,
                                            final boolean fullInit, final String appName, final String appVersion) {
        // If the user has previously logged in successfully, don't log in again 
        if (loggedIn) return;
        
        // Ensures one slash before the Login path, e.g. srv becomes srv/ and the URL starts
        // srv/Login?browser=false&.
        String newServerUrl = serverUrl;
        if (!newServerUrl.endsWith("/")) newServerUrl += "/";

        // Don't display browser from webapi login call (a pop-up error box will be displayed instead)
        String authUrl = newServerUrl + "Login?browser=false&";

        // With a password, the username and password are sent as query parameters; without one,
        // the username value is sent as an auth token. String.valueOf turns a null username into
        // the text null.
        if (password != null) {
            authUrl += "username=" + CommonUtils.urlEncode(String.valueOf(username)) + "&password=" + CommonUtils.urlEncode(password);
        } else {
            authUrl += "auth=" + CommonUtils.urlEncode(String.valueOf(username));
        }

        // An IOException while fetching or parsing the response reports AUTHENTICATION_ERROR with
        // the exception message and ends the login.
        try {
            // Login into the server and fetch the login information
            setStatus(IMAFStatus.AUTHENTICATING, null);
            // The response body is read as a properties file; its login.* keys drive everything
            // below.
            final StringBuffer buf = CommonUtils.fetchUrlContent(authUrl);
            // Cleared first so keys from an earlier login cannot leak into this one.
            loginProperties.clear();
            loginProperties.load(new StringInputStream(buf.toString()));
        } catch (IOException e) {
            setStatus(IMAFStatus.AUTHENTICATION_ERROR, e.getMessage());
            return;
        }

        // A missing login.success key counts as failure.
        if (!loginProperties.getBoolean("login.success", false)) {
            // Login failed - show a dialog box and exit.
            setStatus(IMAFStatus.AUTHENTICATION_ERROR, "Wrong username/password!");
            return;
        }

        // This is set before initialization finishes. Later failures do not clear it, so further
        // doLogin calls return at once until dispose resets it. A new login can be disposed again.
        loggedIn = true;
        disposed = false;

        // Short path used by login: no state, properties or session are built, only READY is
        // reported.
        if (!fullInit) {
            try {
                // setStatus updates the status before notifying listeners, so a listener that
                // throws IllegalArgumentException leads to dispose, which logs out and resets the
                // state.
                setStatus(IMAFStatus.READY, null);
            } catch (IllegalArgumentException e) {
                dispose();
            }
            return;
        }

        // Null when called from loginInBackground, so app.name and app.ver are then not added
        // below.
        String appVer = appVersion;
        String appNa = appName;
        // JMAF
        SessionInfoBean sInfo = null;
        // Without login.sess no session info is built, sInfo stays null, and the session block
        // further down is skipped.
        String sessionAlias = loginProperties.getProperty("login.sess");
        // The session class comes from the login response, with McSession as the fallback.
        String sessionClass = CommonUtils.stringOrDefault(loginProperties.getProperty("login.sessionclass"), "com.lanvofen.jmafkit.marketcenter.McSession");
        if (!CommonUtils.isEmpty(sessionAlias)) {
            try {
                // The class must offer a static createSessionInfoBean(String) method; it is called
                // reflectively with the session alias.
                Class<?> sessionFacerClass = Class.forName(sessionClass);
                Method creator = sessionFacerClass.getMethod("createSessionInfoBean", new Class[]{String.class});
                sInfo = (SessionInfoBean) creator.invoke(null, new Object[]{sessionAlias});
                // Any failure here is only logged and leaves sInfo null, so login continues
                // without a session and with null credentials in the state.
                sInfo.setKeyPassword(false);
            } catch (Exception e) {
                logger.error("", e);
            }
        }

        // Create an new LCPadContainer instance and add that to the LiveChartState instance.
        IMAFPadContainer container = new IMAFPadContainer();
        // Build information is read from the bundled buildinfo resource.
        container.setBuildInformation(new BuildInformation("data/buildinfo.properties"));

        // The new state wraps the container; the credentials and server addresses that follow are
        // needed before any URL is built with buildUrl.
        liveChartState = LiveChartState.create(container);
        liveChartState.setParameter("PARAM_USERNAME", sInfo != null ? sInfo.getUsername() : null);
        liveChartState.setParameter("PARAM_PASSWORD", sInfo != null ? sInfo.getKey() : null);
        liveChartState.setParameter("PARAM_WEB_SERVER", loginProperties.getProperty("login.webserver"));
        liveChartState.setParameter("PARAM_BACKUP_WEB_SERVER", loginProperties.getProperty("login.backupwebserver"));
        liveChartState.setParameter("PARAM_COBRAND_ID", loginProperties.getProperty("login.cbid"));
        // Keeps the workspace in step with the state's symbol and reports symbol changes to HTML
        // actions; the other callbacks do nothing.
        liveChartState.addListener(new LCStateChangeListener() {
            
            // Reads the symbol from the static liveChartState rather than the lcState argument.
            public final void onSymbolChange(final LiveChartState lcState) {
                final String symbol = liveChartState.getSymbol();
                final LCSessionProperties properties = getWorkspaceProperties();
                properties.setProperty("symbol", symbol);
                
                Collection<String> widgetIds = new HashSet<String>();
                
                // Each key's text before its first dot is taken as a widget id, and keys with no
                // dot are skipped; the set drops duplicates such as the several keys of one
                // widget.
                for (Object rawKey : properties.getSubProperties("widget.").keySet()) {
                    int index;
                    String key = (String) rawKey;
                    if ((index = key.indexOf(".")) != -1)
                        widgetIds.add(key.substring(0, index));
                }
                
                for (String id : widgetIds) {
                    // Widgets count as unlinked unless widget.<id>.unlinked is false, so only
                    // widgets explicitly set to false get the new symbol; for example,
                    // widget.7.unlinked=false makes widget.7.symbol follow the state.
                    boolean unlinked = properties.getBoolean("widget." + id + ".unlinked", true);
                    if (!unlinked)
                        properties.setProperty("widget." + id + ".symbol", symbol);
                }
                
                // HTML:
                final HtmlActionManager htmlActionManager = HtmlActionManager.getInstance();
                HtmlAction symbolChangeAction = HtmlAction.statesymbolchanged;
                // The HTML action is sent only if one is registered and the container has a main
                // component; the link group is passed as text or empty.
                if (htmlActionManager.hasAction(symbolChangeAction)) {
                    final Component mainComponent = liveChartState.getLcPadContainer().getMainComponent();
                    if (mainComponent != null) {
                        final LinkGroup linkGroup = liveChartState.getLinkGroup();
                        htmlActionManager.invokeAction(mainComponent, symbolChangeAction, symbol, (linkGroup != null) ? linkGroup.toString() : "");
                    }
                }
            }
            
            public final void onParameterChanged(final LiveChartState lcState, final String paramName, final String oldValue, final String newValue) {
            }
            
            public final void onPortfolioChange(final LiveChartState lcState) {
            }
            
            public final void onTimeZoneChange(final LiveChartState lcState) {
            }
        });
        
        // Clear the default intial properties that may have been set from the previous login.
        initProperties.clear();

        // Read in the default initial properties from the Jar file.
        LCSessionProperties defaultProps = new LCSessionProperties(ResourceManager.getResourceStream("data/font_default.properties"));
        // First layer of initProperties: the bundled font defaults.
        initProperties.addAll(defaultProps);

        // Any failure while fetching or parsing the server parameters sets INITPARAMS_ERROR but
        // does not stop the login; the defaults stay in place and READY is still reported at the
        // end.
        try {
            final LCSessionProperties serverProps = new LCSessionProperties();

            setStatus(IMAFStatus.DOWNLOADING_INITPARAMS, null);
            // The version parameter asks the server for the #VERSION2; format.
            final StringBuffer buf = CommonUtils.fetchUrlContent(liveChartState.buildUrl("/initparams?version=" + CommonUtils.urlEncode("#VERSION2;"), null, true, false));
            final String res = buf.toString();

            // A VERSION2 body is "#VERSION2;" followed by Base64 of compressed bytes. It is
            // inflated by CompressionUtil.inflate, read as ASCII, then parsed. Any other body is
            // parsed as plain properties.
            if (res != null && res.startsWith("#VERSION2;")) {
                // The timings below cover Base64 decoding with inflation, and property parsing,
                // separately.
                logger.info("Incoming inital settings are in VERSION2.");

                final long startTime = System.currentTimeMillis();
                // Strips the marker prefix before Base64 decoding; the remaining text must be
                // valid Base64 of compressed data, or the exception ends this block.
                final byte[] deflated = Base64.decode(res.substring("#VERSION2;".length()));
                // The inflated bytes are read as ASCII text.
                final String newString = new String(CompressionUtil.inflate(deflated), "ASCII");
                final long timeDiff = System.currentTimeMillis() - startTime;
                final long startTime2 = System.currentTimeMillis();

                logger.info("Decoding and decompressing " + res.length() + " characters in " + timeDiff + " millis.");

                // parse the properties.
                LCSessionProperties extra = new LCSessionProperties(new StringInputStream(newString), true);
                // This one key is moved out of the server properties into a state parameter,
                // defaulting to empty, and removed so it is not merged into initProperties.
                liveChartState.setParameter("EKNECY", extra.getProperty("EKNECY", ""));
                extra.remove("EKNECY");
                serverProps.addAll(extra);

                final long timeDiff2 = System.currentTimeMillis() - startTime2;
                logger.info("Creating initial properties in " + timeDiff2 + " millis.");
            } else {
                // A body without the marker is parsed directly as plain properties.
                serverProps.load(new StringInputStream(res));
            }

            // Now override the default values (font_default.properties) with values from the Server.
            initProperties.addAll(serverProps);
        } catch (Exception e) {
            // serverProps is merged only after a successful parse, so a failure leaves
            // initProperties holding just the defaults.
            setStatus(IMAFStatus.INITPARAMS_ERROR, e.getMessage());
        }

        // Configure debugging.
        Debug.configure(initProperties);
        
        // Configure logging.
        LoggingManager.getInstance().reconfigure(initProperties.getSubProperties("logging."));
        
        // Debugging, logging and fonts are configured from the merged properties before the theme
        // layer is added.
        FontManager.getInstance().configure(initProperties);

        // Now load the theme properties.
        final String theme = initProperties.getProperty("theme", MonsoonThemes.defaultTheme.getId());
        // An unknown theme id goes to MonsoonThemes.getTheme; the id defaults to the default
        // theme's id.
        final String initialThemeFile = MonsoonThemes.getTheme(theme).getFileName();
        // Last layer: the theme file's keys override both the defaults and the server values.
        LCSessionProperties ucs = new LCSessionProperties(ResourceManager.getResourceStream(initialThemeFile));

        // Overwrite anything that's left over in this last properties var.
        initProperties.addAll(ucs);

        // Setup the new default pad properties.
        container.loadPadInfos(initProperties);
        // Pad infos and locales are read from the fully merged properties, so they see theme
        // overrides.
        liveChartState.setAvailableLocales(initProperties.getProperty("lang.available"));

        // In intranet mode the intranet keys replace both values; the auto type defaults to the
        // plain connection type.
        String defConnType = initProperties.getProperty("connectiontype");
        String autoConnType = initProperties.getProperty("defaultautoconnectiontype", defConnType);
        if ("intranet".equals(initProperties.getProperty("connectionlocation", "internet"))) {
            defConnType = initProperties.getProperty("connectiontypeintranet");
            autoConnType = initProperties.getProperty("defaultautoconnectiontypeintranet", defConnType);
        }
        // A differing auto type replaces the default only when the default is missing or starts
        // with a minus sign.
        if (autoConnType != null && !autoConnType.equals(defConnType) && (defConnType == null || defConnType.startsWith("-"))) {
            defConnType = autoConnType;
        }
        // Only a value starting with a minus sign is kept; anything else becomes -1. For example,
        // connectiontype=-2 with no auto type gives -2, but connectiontype=-2 with
        // defaultautoconnectiontype=3 switches to 3 above and so stores -1.
        liveChartState.setParameter("DEFAULT_AUTO_CONNECT", (defConnType == null || !defConnType.startsWith("-")) ? String.valueOf(-1) : defConnType);
        liveChartState.setParameter("PERMISSION_SAVE_AUTO_CONNECT_HTTP", (initProperties.getBoolean("saveautohttp", false)) ? "true" : "false");
        liveChartState.setParameter("PERMISSION_TICK_DISPLAY", initProperties.getBoolean("tickdisplay", true) ? "true" : "false");
        liveChartState.setParameter("PARAM_COBRAND_DOMAIN", loginProperties.getProperty("login.cobranddomain", ""));
        liveChartState.setParameter("PARAM_COBRAND_PROTOCOL", loginProperties.getProperty("login.cobrandprotocol", "http"));
        liveChartState.setParameter("PARAM_COBRAND_LANGUAGE", loginProperties.getProperty("login.language", ""));
        // Permissions, extra login parameters, page linking and keep-alive settings come from the
        // merged init properties and the login response, with empty or true defaults.
        liveChartState.setPermissions(initProperties.getProperty("permissions", ""));
        liveChartState.setAdditionalParameters(loginProperties.getProperty("login.params", ""));
        liveChartState.setPageLinking(initProperties.getBoolean("pagelinking", true));
        liveChartState.setExternalKeepAlive(initProperties.getSubProperties("keepalive."));

        // Create and initialize the persistence manager. The Persistence manager is used
        // to store or retrieve state from a persistent data store (either the file system
        // or on the server).
        if ("server".equalsIgnoreCase(initProperties.getProperty("persistencemanager", "file"))) {
            // Chosen only for persistencemanager=server, matched without regard to case; anything
            // else, including a missing key, uses a local file.
            persistenceManager = new LCServerPresistenceManager(liveChartState);
        } else {
            // One session file per user in the temp directory; with no session info the user part
            // is empty.
            String filePath = tempDirPath + "imaf_widgets_" + CommonUtils.stringOrDefault(sInfo != null ? sInfo.getUsername() : null, "") + ".session";
            persistenceManager = new LCFilePersistenceManager(new File(filePath));
        }

        // Load workspace properties
        restoreWorkspace();

        // Set the merged default properties.
        final LCSessionProperties mergedDefaultProps = initProperties.getSubProperties(".");
        // Workspace values override the merged init values for the properties handed to
        // LCProperties.
        mergedDefaultProps.addAll(workspaceProperties.getSubProperties("."));
        LCProperties.getInstance().setProperties(mergedDefaultProps);
        // User-defined pad defaults are kept in the workspace under global.dflt. and written back
        // by collectWorkspaceProperties.
        PadUtils.setUserDefinedDefaultProperties(workspaceProperties.getSubProperties("global.dflt."));

        // Only ClassNotFoundException is caught here; any other exception from the session setup
        // leaves doLogin without reaching the READY status at its end.
        try {
            // JMAF
            if (sInfo != null) {
                // Initialize all sessions of JMAF.
                final Session session = JmafSessionManager.openSession(Class.forName(sessionClass), new Object[]{sInfo});
                // The session must be set on the state before configureDataProviders and the DDE
                // and RTD checks below, which read it from there.
                liveChartState.setSession(session);

                // Listen for server status changes.
                final ServerStatusSession serverStatusSession = (ServerStatusSession) session.getFacet(ServerStatusSession.class);
                // getFacet is assumed to return a server status facet; its result is used without
                // a null check.
                serverStatusSession.addServerStatusListener(serverStatusListener);
                // App name and version are added to initProperties before they are passed on as
                // additional server status parameters.
                if (!CommonUtils.isEmpty(appNa)) initProperties.put("app.name", appNa);
                if (!CommonUtils.isEmpty(appVer)) initProperties.put("app.ver", appVer);
                serverStatusSession.setAdditionalParameters(initProperties);

                // Work out which connection types we have, and whether we should auto connect or not.
                int internetConnType;
                // When the workspace has the key, the state's current connection type is used only
                // if the stored value cannot be read as a number.
                if (workspaceProperties.containsKey("connectiontype")) {
                    // Use the value from the workspace.
                    internetConnType = workspaceProperties.getInt("connectiontype", liveChartState.getConnectionType());
                } else {
                    // The key is absent in this branch, so this yields -1.
                    internetConnType = workspaceProperties.getInt("connectiontype", -1);
                }

                int intranetConnType;
                if (workspaceProperties.containsKey("connectiontypeintranet")) {
                    // Use the value from the workspace.
                    intranetConnType = workspaceProperties.getInt("connectiontypeintranet", liveChartState.getConnectionType());
                } else {
                    intranetConnType = workspaceProperties.getInt("connectiontypeintranet", -1);
                }
                // Both saved types are kept as parameters so collectWorkspaceProperties can write
                // back the one not in use.
                liveChartState.setParameter("DEFAULT_INTERNET_CONNECTION", internetConnType + "");
                liveChartState.setParameter("DEFAULT_INTRANET_CONNECTION", intranetConnType + "");

                int typeFromWorkspace;
                int typeFromProperties;
                // The connection location decides which saved type and which configured auto type
                // apply.
                if ("intranet".equals(initProperties.getProperty("connectionlocation", "internet"))) {
                    typeFromWorkspace = intranetConnType;
                    typeFromProperties = initProperties.getInt("defaultautoconnectiontypeintranet", typeFromWorkspace);
                } else {
                    typeFromWorkspace = internetConnType;
                    typeFromProperties = initProperties.getInt("defaultautoconnectiontype", typeFromWorkspace);
                }

                // The configured auto type is used only when the workspace holds none; for
                // example, workspace -1 and configured 2 gives 2, but workspace 3 and configured 2
                // keeps 3.
                if (typeFromProperties != typeFromWorkspace) {
                    if (typeFromWorkspace < 0) typeFromWorkspace = typeFromProperties;
                }

                liveChartState.setConnectionType(typeFromWorkspace);

                // Watch the connection state.
                ConnectionManagerSession connectionManagerSession = (ConnectionManagerSession) session.getFacet(ConnectionManagerSession.class);
                // Connection watching is added only if the session offers that facet.
                if (connectionManagerSession != null) {
                    connectionManagerSession.getConnectionWatcher().addListener(new ConnectionWatcherListenerBase(session));
                }

                // Menus, local files, mappers and the paste and search rules are all loaded from
                // the merged init properties.
                LCPopupMenu.loadSymbolMenuItems(initProperties.getSubProperties("symbolmenu."));
                LCPopupMenu.loadTradeMenu(initProperties.getSubProperties("trademenu."));

                // Initialize the local/extras files manager:
                LocalFileManager.initialize(initProperties);

                // ETF mapper
                ETFMapper.load(initProperties);
                
                // CEF mapper
                CEFMapper.load(initProperties);
                
                // Search Assist mapper
                SearchRelatedSymbolsMapper.loadRules(initProperties);
                
                // Pasted text transformer
                PastedSymbolTransformer.loadRules(initProperties);

                // MarketDepth widget mapper
                MarketDepthMapper.load(liveChartState, initProperties.getSubProperties("mdmap."));

                // Pool sizes default to 2 and 2 with a timeout of 30.
                RequestPoolExecutor.initialize(initProperties.getInt("requestexecutor.corepoolsize", 2),
                                               initProperties.getInt("requestexecutor.maxpoolsize", 2),
                                               initProperties.getLong("requestexecutor.timeout", 30L));

                // Needs the session set on the state above.
                configureDataProviders();

                // Client IP lookup runs in its own thread, only on Windows and unless
                // clientip.disabled is true.
                if (CommonUtils.isWindowsOS() && !liveChartState.getLcPadContainer().getDefaultSessionProperties().getBoolean("clientip.disabled", false)) {
                    new Thread(new Runnable() {
                        public void run() {
                            ClientIp.createInstance();
                        }
                    }).start();
                }

                // DDE and RTD each start on their own thread, only when the session exists and the
                // matching permission parameter is true.
                if ((liveChartState.getSession() != null) && liveChartState.getBooleanParameterOrDefault("PERMISSION_DDE", false)) {
                    new Thread(new Runnable() {
                        public void run() {
                            DDEManager.initialize(liveChartState.getSession());
                        }
                    }).start();
                }

                // Every RTD limit defaults to 0 when its rtd.* key is missing.
                if ((liveChartState.getSession() != null) && liveChartState.getBooleanParameterOrDefault("PERMISSION_RTD", false)) {
                    new Thread(new Runnable() {
                        public void run() {
                            RTDManager.start(liveChartState.getSession(),
                                             initProperties.getInt("rtd.refresh_count_limit", 0),
                                             initProperties.getInt("rtd.refresh_time_limit", 0),
                                             initProperties.getInt("rtd.max_total_links", 0),
                                             initProperties.getInt("rtd.max_num_timeseries", 0),
                                             initProperties.getInt("rtd.max_historic_index", 0),
                                             initProperties.getInt("rtd.max_active_records", 0));
                        }
                    }).start();
                }

                // Start the MQ testing server.
                MQTestServer.start2();
            }
        } catch (ClassNotFoundException e) {
            logger.error("", e);
        }

        // Reached also after INITPARAMS_ERROR or a session class that could not be loaded, so
        // listeners can see an error status followed by READY.
        setStatus(IMAFStatus.READY, null);
    }

    /**
     * Registers extra field value providers on the session and sets field lists from
     * initProperties; it needs liveChartState and its session to be set.
     */
    private static void configureDataProviders() {
        Session session = liveChartState.getSession();
        // The provider setup below runs only if the session has this facet; the field lists after
        // it are set either way.
        WithAdditionalRecordFieldValuesProviderSupport facet = (WithAdditionalRecordFieldValuesProviderSupport) session.getFacet(WithAdditionalRecordFieldValuesProviderSupport.class);
        if (facet != null) {
            ArrayList<CCSField> ccsFields = new ArrayList<CCSField>();
            // v2 entries carry one more field than the older format.
            boolean haveV2 = initProperties.containsKey("ccs.fields.v2");
            // ccs.fields.v2 wins over ccs.fields; with neither, no CCS fields are built.
            String ccs = initProperties.getProperty("ccs.fields.v2", initProperties.getProperty("ccs.fields", ""));
            long timeout = initProperties.getLong("ccs.timeout", 5000L);
            // The default time to live is 20 × 60 × 1000 = 1,200,000 ms, that is 20 minutes.
            long maxKeptDuringSymbolInactivityTimeInMillis = initProperties.getLong("ccs.timetolive", 20L * 60L * 1000L);
            int cyclesToSkipBetweenActivitiesCheck = initProperties.getInt("ccs.cyclestoskipbetweensymboldeletions", 20);
            // Entries are separated by semicolons and their fields by commas; a comma inside a
            // list is written as an asterisk.
            StringTokenizer st = new StringTokenizer(ccs, ";");
            while (st.hasMoreTokens()) {
                String line = st.nextToken().trim();
                // Blank entries are skipped.
                if (!"".equals(line)) {
                    // StringTokenizer skips empty tokens, so two adjacent commas do not leave an
                    // empty field, and the following fields shift left.
                    StringTokenizer st2 = new StringTokenizer(line, ",");
                    String fieldName = st2.nextToken();
                    String source = st2.nextToken();
                    // For example, the entry last,src,a*b,1000,java.lang.Double,1 yields the list
                    // a,b, refresh time 1000 and type 1.
                    String listInAlphabetFoundInCCSProperties = CommonUtils.replaceAll(CommonUtils.stringOrDefault(st2.nextToken(), ""), "*", ",");
                    String listInAlphabetManuallyProvided = listInAlphabetFoundInCCSProperties;
                    
                    // In v2 the manually provided list is the next field; otherwise it equals the
                    // list found in the CCS properties.
                    if (haveV2) {
                        listInAlphabetManuallyProvided = CommonUtils.replaceAll(CommonUtils.stringOrDefault(st2.nextToken(), ""),"*", ",");
                    }
                    
                    // An empty manual list falls back to the found list.
                    if (CommonUtils.isEmpty(listInAlphabetManuallyProvided)) {
                        listInAlphabetManuallyProvided = listInAlphabetFoundInCCSProperties;
                    }

                    // A non-numeric refresh time or type, or a missing field, throws out of this
                    // method and so out of doLogin.
                    int refreshTime = Integer.parseInt(st2.nextToken());
                    String clazz = st2.nextToken(); // value class name
                    int type = Integer.parseInt(st2.nextToken());
                    // The last field is optional and defaults to empty.
                    String afterEmptyLevelValue = st2.hasMoreTokens() ? st2.nextToken() : "";
                    // An entry whose value class cannot be loaded is dropped without a log
                    // message.
                    try {
                        ccsFields.add(new CCSField(refreshTime, fieldName, source, listInAlphabetFoundInCCSProperties, listInAlphabetManuallyProvided, Class.forName(clazz), type, afterEmptyLevelValue));
                    } catch (ClassNotFoundException e) {
                        // ignore this field if we cannot determine the right class
                    }
                }
            }

            // The CCS fields and the provider are registered only when at least one entry survived
            // parsing.
            if (ccsFields.size() > 0) {
                StandardActiveFields.setCCSFields(ccsFields.toArray(new StandardActiveField[ccsFields.size()]));
                // The same parsed fields are passed both as standard fields and as provider
                // fields.
                ccsProvider = new CCSProvider(liveChartState, ccsFields.toArray(new ActiveField[ccsFields.size()]), timeout, maxKeptDuringSymbolInactivityTimeInMillis, cyclesToSkipBetweenActivitiesCheck);
                facet.registerProvider(ccsProvider);
            }

            // The news provider is built only when newssf.activity-period is set to something
            // other than -1; the other news settings have defaults of 5000, 360, 60 and 60.
            int activityPeriod = initProperties.getInt("newssf.activity-period", -1);
            LCSessionProperties newsGroups = initProperties.getSubProperties("newssf.groups.");
            long newsTimeout = initProperties.getLong("newssf.timeout", 5000L);
            int refreshTime = initProperties.getInt("newssf.refresh", 360);
            int clearingTime = initProperties.getInt("newssf.clearing-refresh", 60);
            int cyclesToWait = initProperties.getInt("newssf.cycles-to-wait-for-collection-cleanup", 60);
            if (activityPeriod != -1) {
                newsProvider = new NewsDrivenFieldValueProvider(
                    new StandardAdditionalyProvidedActiveField[]{
                        StandardActiveFields.newsStoryFlag,
                        StandardActiveFields.newsStoryTime,
                        StandardActiveFields.newsStoryService,
                        StandardActiveFields.newsStoryIndicator
                    },
                    newsGroups,
                    (NewsSession) session.getFacet(NewsSession.class),
                    activityPeriod,
                    newsTimeout,
                    refreshTime,
                    clearingTime,
                    cyclesToWait
                );
                facet.registerProvider(newsProvider);
            }

            // Interest rates must be loaded before the Black-Scholes provider is registered for
            // all model output fields.
            InterestRates.load(initProperties);
            facet.registerProvider(new BlackScholesAnalyticsValueProvider(BlackScholesModel.getAllOutputFields(), (ActiveRecordSession) session.getFacet(ActiveRecordSession.class)));
        }

        // Each list is applied only when at least one name resolves to a known field;
        // parseFieldList returns null otherwise.
        ArrayList<ActiveField> listRemovedFields;
        if ((listRemovedFields = parseFieldList("fieldstoremove")) != null && listRemovedFields.size() > 0) {
            StandardActiveFields.setExcludedFields(listRemovedFields.toArray(new ActiveField[listRemovedFields.size()]));
        }
        
        if ((listRemovedFields = parseFieldList("fieldstoremovefromrtd")) != null && listRemovedFields.size() > 0) {
            StandardActiveFields.setExcludedRTDFields(listRemovedFields.toArray(new ActiveField[listRemovedFields.size()]));
        }
        
        // Default instrument fields are set from initProperties in all cases.
        InstrumentFields.setDefaultFields(initProperties);
        
        ArrayList<ActiveField> listVarPrecisionFields;
        if ((listVarPrecisionFields = parseFieldList("varprecisionfields")) != null && listVarPrecisionFields.size() > 0) {
            StandardActiveFields.setVariablePrecisionFields(listVarPrecisionFields.toArray(new ActiveField[listVarPrecisionFields.size()]));
        }
    }
    
    /**
     * Splits a comma-separated property into known fields; unknown names are dropped, and an empty
     * property or a list with no known names gives null rather than an empty list.
     */
    private static ArrayList<ActiveField> parseFieldList(String propertyName) {
        ArrayList<ActiveField> fieldList = null;        
        // A missing property reads as empty, which leads to null.
        String listString = initProperties.getProperty(propertyName, "");
        
        if (!CommonUtils.isEmpty(listString)) {
            fieldList = new ArrayList<ActiveField>();
            listString = listString.trim();
            String[] fields = CommonUtils.splitByComma(listString);
            
            for (String fieldName : fields) {
                ActiveField field;
                // Names that StandardActiveFields cannot find are skipped.
                if ((field = StandardActiveFields.findField(fieldName)) != null) {
                    fieldList.add(field);
                }
            }
            
            if (fieldList.size() == 0) {
                fieldList = null;
            }
        }
        
        return fieldList;
    }
    
    /**
     * Dispose of any connected or loaded resources.
     */
    public static synchronized void dispose() {
        // disposed makes repeated calls no-ops until the next login clears it.
        if (disposed) return;

        // Teardown order: log out, clear listeners and properties, reset the flags, then stop the
        // helper services and providers and dispose the state.
        logger.info("Disposing Application Manager!!!");
        logger.info("Sending logout request...");

        // An IOException while logging out is only logged, and the rest of the teardown still
        // runs.
        try {
            // The logout URL is built from the current LiveChartState, so no request is sent if
            // none exists.
            if (LiveChartState.getInstance() != null) {
                CommonUtils.fetchUrlContent(LiveChartState.getInstance().buildUrl("/logout", null, true, false));
            }

            // Listeners are still registered at this point, so they receive LOGGEDOUT before the
            // list is cleared.
            setStatus(IMAFStatus.LOGGEDOUT, null);
            logger.info("Logout request sent!");
        } catch (IOException e) {
            logger.error("", e);
        }

        // Invalidate the local shared language manager instance
        AlertManager.reset();
        // Alerts and the shared language manager are reset so the next login starts fresh.
        LanguageManager.getInstance().invalidate();

        // Clears the list while holding its own monitor.
        synchronized (listeners) {
            listeners.clear();
        }

        // Both property sets are emptied in place, which callers holding getLoginProps' object
        // also see.
        loginProperties.clear();
        initProperties.clear();

        // loggedIn is cleared so the next doLogin runs again; status goes to NOTLOGGED without a
        // listener call.
        disposed = true;
        loggedIn = false;
        status = IMAFStatus.NOTLOGGED;

        // Helper services started in doLogin are stopped whether or not they were started.
        ClientIp.destroyInstance();
        RTDManager.stop();
        DDEManager.shutdown();
        LocalFileManager.dispose();
        SymbolLookupDialog.closeExisting();

        // Stops the MQ test server that doLogin started.
        MQTestServer.stopServer();

        // Providers exist only if configureDataProviders created them; each is stopped and
        // cleared.
        if (ccsProvider != null) {
            ccsProvider.stop();
            ccsProvider = null;
        }

        if (newsProvider != null) {
            newsProvider.stop();
            newsProvider = null;
        }

        // Release any extra files held by the local manager.
        LocalFileManager.dispose();

        // The state is disposed last among these and nulled, so later calls that read
        // liveChartState need a new login first.
        if (liveChartState != null) {
            liveChartState.dispose();
            liveChartState = null;
        }
        
        // Logging is disposed at the very end, after the messages logged above.
        LoggingManager.dispose();
    }

    /**
     * Loads the saved workspace into a fresh workspaceProperties, preferring a failed-save
     * recovery file over the persistence manager, and falling back to the last successful recovery
     * file when loading fails.
     */
    private static void restoreWorkspace() {
        // A fresh empty set is in place even when persistence is not permitted, so getters that
        // read workspaceProperties work after every full login.
        workspaceProperties = new LCSessionProperties();

        // Without PERMISSION_ALLOW_WIDGET_PERSISTENCE the workspace stays empty and no recovery
        // paths are set.
        if (!LiveChartState.getInstance().getBooleanParameterOrDefault("PERMISSION_ALLOW_WIDGET_PERSISTENCE", false)) {
            return;
        }

        boolean shouldLoad = true;
        String currentUser = liveChartState.getParameter("PARAM_USERNAME");
        // Recovery files live in the temp directory and are named per user, e.g.
        // success_<user>.recovery; with no user the name part is empty.
        successRecoveryPath = tempDirPath + "success" + "_" + CommonUtils.stringOrDefault(currentUser, "") + ".recovery";
        failRecoveryPath = tempDirPath + "fail" + "_" + CommonUtils.stringOrDefault(currentUser, "") + ".recovery";

        // check if recovery file exists
        File failRecoveryFile = new File(failRecoveryPath);
        // A result other than null means a fail recovery file is present.
        LCSessionProperties lastFailedSession = LCFilePersistenceManager.loadFromFile(failRecoveryFile);

        // When a failed save left a recovery file, its content becomes the workspace, is saved as
        // the new success file, and the fail file is deleted; the persistence manager is then not
        // consulted.
        if (lastFailedSession != null) {
            // Load fail recovery session as current workspace session
            logger.warn("Last workspace save failed! Loading session from recovery file!");
            shouldLoad = false;
            workspaceProperties.addAll(lastFailedSession);

            // Recovery file becomes latest workspace configuration (move fail config to success config)
            LCFilePersistenceManager recoveryPM = new LCFilePersistenceManager(new File(successRecoveryPath), true);
            recoveryPM.save(lastFailedSession);

            LCFilePersistenceManager.deleteFile(failRecoveryFile);
        }

        // Normal path: load from the persistence manager chosen in doLogin.
        if (shouldLoad) {

            try {
                final LCSessionProperties workspace = workspaceProperties;
                // The load runs as a privileged action.
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        try {
                            persistenceManager.load(workspace);
                        } catch (LCPersistenceManagerException e) {
                            // Rethrown from run, which declares no checked exceptions, so
                            // LCPersistenceManagerException is unchecked and reaches the outer
                            // catch.
                            throw e;
                        } catch (Exception e) {
                            // Any other exception is printed and ignored, leaving whatever was
                            // loaded so far.
                            e.printStackTrace();
                        }

                        return null;
                    }
                });

            } catch (LCPersistenceManagerException e) {
                // Try to load previos success recovery file
                LCSessionProperties prevCleanSession = LCFilePersistenceManager.loadFromFile(new File(successRecoveryPath));
                // When the success recovery file can be read, it fills the workspace; otherwise
                // the workspace stays empty, which is the default workspace.
                if (prevCleanSession != null) {
                    logger.warn("Workspace from recovery file will be loaded.");
                    workspaceProperties.addAll(prevCleanSession);
                } else {
                    logger.warn("Default workspace will be loaded.");
                }
            }
        }
    }

    /**
     * Callers get a read-only view over the live init properties.
     */
    public static LCSessionProperties getInitProperties() {
        return new ImmutableLCSessionProperties(initProperties);
    }

    /**
     * Returns the live object, which doLogin and dispose clear and refill.
     */
    public static LCSessionProperties getLoginProps() {
        return loginProperties;
    }

    public static IMAFStatus getStatus() {
        return status;
    }

    /**
     * Not synchronized; the list is a plain LinkedList, and setStatus iterates over a copy of it.
     */
    public static void addListener(IApplicationManagerListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IApplicationManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Updates the status before notifying, so listeners already see the new value from getStatus.
     */
    private static void setStatus(IMAFStatus newStatus, String message) {
        // READY is logged as Ready; other statuses log their own message.
        logger.info(newStatus == IMAFStatus.READY ? "Ready" : newStatus.getMessage());
        IMAFStatus oldStatus = status;
        status = newStatus;
        try {
            // Iterates over a copy so that listeners may add or remove listeners during the
            // callback; a ConcurrentModificationException while copying is ignored and skips this
            // notification.
            LinkedList<IApplicationManagerListener> targetList = new LinkedList<IApplicationManagerListener>(listeners);
            for (IApplicationManagerListener listener : targetList) {
                listener.onStatusChanged(oldStatus, status, message);
            }
        } catch (ConcurrentModificationException e) {
            // ignore it
        }
    }

    public static LCSessionProperties getDefaultSessionProperties() {
        // initProperties is final-like here, so this branch depends on the field never being
        // nulled.
        if (initProperties == null) {
            return new LCSessionProperties();
        }

        // Returns a copy, so changes by callers do not touch initProperties.
        return initProperties.copy();
    }

    public static LCSessionProperties getWorkspaceProperties() {
        return workspaceProperties;
    }

    /**
     * Writes each widget's current properties and the current connection types into
     * workspaceProperties and returns that same object; it needs a full login so liveChartState
     * and workspaceProperties exist.
     */
    public static LCSessionProperties collectWorkspaceProperties() {
        final IMAFPadContainer container = (IMAFPadContainer) liveChartState.getLcPadContainer();
        final List<IMAFWidgetComponent> widgets = container.getAllWidgets();

        for (final IMAFWidgetComponent widget : widgets) {
            final String prefix = "widget." + widget.getId() + ".";
            // The widget's old keys are removed first so properties the widget no longer has do
            // not remain.
            workspaceProperties.removeKeysWithPrefix(prefix);
            workspaceProperties.addAllWithPrefix(widget.getProperties(), prefix);
        }

        // The type in use goes under the current location's key, and the other key keeps the value
        // remembered at login; e.g. in intranet mode the current type is stored as
        // connectiontypeintranet.
        if ("intranet".equals(initProperties.getProperty("connectionlocation", "internet"))) {
            workspaceProperties.setInt("connectiontype", liveChartState.getIntParameter("DEFAULT_INTERNET_CONNECTION", -1));
            workspaceProperties.setInt("connectiontypeintranet", liveChartState.getConnectionType());
        } else {
            workspaceProperties.setInt("connectiontype", liveChartState.getConnectionType());
            workspaceProperties.setInt("connectiontypeintranet", liveChartState.getIntParameter("DEFAULT_INTRANET_CONNECTION", -1));
        }
        
        // Pad defaults are replaced as a whole under global.dflt., which doLogin reads back on the
        // next login.
        workspaceProperties.removeKeysWithPrefix("global.dflt.");
        workspaceProperties.addAllWithPrefix(PadUtils.getUserDefinedDefaultProperties(), "global.dflt.");

        return workspaceProperties;
    }

    /**
     * Same per-widget replacement as in collectWorkspaceProperties, for one widget.
     */
    public static void saveWidgetProperties(IMAFWidgetComponent widget) {
        final String prefix = "widget." + widget.getId() + ".";
        workspaceProperties.removeKeysWithPrefix(prefix);
        workspaceProperties.addAllWithPrefix(widget.getProperties(), prefix);
    }

    /**
     * Order of precedence: the workspace theme, then the init theme, then the default theme id.
     */
    public static String getActiveTheme() {
        String activeTheme = workspaceProperties.getProperty("theme");
        if (activeTheme == null) {
            activeTheme = initProperties.getProperty("theme", MonsoonThemes.defaultTheme.getId());
        }

        return activeTheme;
    }

    /**
     * Same precedence for font size, with medium as the last fallback.
     */
    public static String getActiveFontSize() {
        String activeFontSize = workspaceProperties.getProperty("font_size");
        if (activeFontSize == null) {
            activeFontSize = initProperties.getProperty("font_size", "medium");
        }

        return activeFontSize;
    }

    /**
     * Not synchronized; the flag makes KICKEDOUT reported at most once, since nothing shown here
     * resets it.
     */
    public static void handleKickedOut() {
        if (!kickedOut) {
            kickedOut = true;
            setStatus(IMAFStatus.KICKEDOUT, null);
        }
    }

}
