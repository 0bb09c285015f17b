/*
 * Runs one client session against a host connection and an optional price feed. login hands a
 * background task the job of parsing the host list, opening a socket connection, starting the
 * registered lifecycle components, checking any new password against the host's rules and sending
 * the login request. Host messages arrive through static, shared message handlers, so each
 * listener first checks that the message came on the session's current connection. A login success
 * fills in session info and entitlements and moves to state 2. The first download-complete message
 * then links reference data and orders, connects the price feed and moves to state 3; close tears
 * all of this down.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Exchange;
import com.peltalor.api.Fill;
import com.peltalor.api.Tradable;
import com.peltalor.api.PasswordValidationException;
import com.peltalor.api.OrderBook;
import com.peltalor.api.AuthRequest;
import com.peltalor.api.LoginStateEvent;
import com.peltalor.api.BrokerInterventionManager;
import com.peltalor.api.ExchangeGateway;
import com.peltalor.api.TradingContext;
import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.PositionAdjustment;
import com.peltalor.api.OrderQueue;
import com.peltalor.api.CryptoException;
import com.peltalor.api.SessionInfo;
import com.peltalor.api.PriceInjectionModel;
import com.peltalor.api.common.AbstractSession;
import com.peltalor.api.common.ConnectivityStatusMgr;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.NameTranslator;
import com.peltalor.api.common.SessionMessage;
import com.peltalor.api.common.Task;
import com.peltalor.api.common.StartOfDayTrade;
import com.peltalor.api.common.apiDingo.APIDingoPlayer;
import com.peltalor.api.common.apiDingo.DingoMessage;
import com.peltalor.api.common.prices.PriceLibrary;
import com.peltalor.api.japi.server.PasswordConfigurations;
import com.peltalor.api.japi.server.Permissions;
import com.peltalor.stas.AccountEventMessage;
import com.peltalor.stas.AccountEventReceiver;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.DownloadCompleteMessage;
import com.peltalor.stas.EncryptionType;
import com.peltalor.stas.ForcedLogoutMessage;
import com.peltalor.stas.LoginFailedMessage;
import com.peltalor.stas.LoginSucceededMessage;
import com.peltalor.stas.LogoffMessage;
import com.peltalor.stas.OrderMessage;
import com.peltalor.stas.ReportDownloadCompleteMessage;
import com.peltalor.stas.ReportDownloadRequest;
import com.peltalor.stas.StasClientSocketConnection;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionListener;
import com.peltalor.stas.StasConstants;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasOrderTypeConfig;
import com.peltalor.stas.UnlockUserRequest;
import com.peltalor.stas.UserAttribute;
import com.peltalor.stas.UserAttributes;
import com.peltalor.stas.sessionServer.StasDemoPriceFeed;
import com.peltalor.util.ApplicationType;
import com.peltalor.util.Dispatcher;
import com.peltalor.util.HostAddress;
import com.peltalor.util.ServerEnvironment;
import com.peltalor.util.SessionTimer;
import com.peltalor.util.UserSessionTimer;
import com.peltalor.util.config.Config;
import com.peltalor.util.dingo.MessageLogger;
import com.peltalor.util.logging.LogSettings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Represents a single session with a single price feed and a single STAS connection.
 */
public class JSession  extends AbstractSession implements StasConnectionListener {
    /** Used for order id changes */
    public static final String ORDERID_PROPERTY_CHANGE = "orderIdPropertyChange";

    /** log4j */
    private static Logger logger = Logger.getLogger(JSession.class);

	public static final String NG_HOST_SYSTEM = "NG";

	/**
	 * Joins the parts of the last-login text built by buildLastLoginMessage; its length is also
	 * used to cut off the trailing copy.
	 */
	public static final String LOGIN_INFO_MESSAGE_SAPERATOR = "--";

    /** API Strings stored in a resource bundle */
    private static ResourceBundle api_bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");

    /**
     * Static, so the reloaded bundle is used by every session for all later getString calls,
     * including the progress and error texts below.
     */
    public static void reloadResourceBundle()
    {
        api_bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");
    }
    /**
     * One translator per session, handed out unchanged by getNameTranslator.
     */
    private NameTranslator nameTranslator = new NameTranslator();
    
    /** Listens for and reacts to the STAS download complete message */
    protected DownloadCompleteEvent downloadCompleteEvent = null;
    
    /**
     * Created lazily by requestReportDownload. Its constructor registers it with the shared
     * handler, and it unregisters itself after a completion message arrives on the current
     * connection.
     */
    private ReportDownloadCompleteListener reportDownloadCompleteListener = null;

    /** The STAS connection */
    protected com.peltalor.stas.AbstractStasConnection stasConnection;
    
    /** The login parameters used to authenticate with the STAS Connection */
    protected AuthRequest loginParams;
    
    /** Object which holds Traders, Accounts, Commodities */
    private JRefDataManager refDataManager;
    
    /** Manages all orders added to the system */
    protected JOrderManager orderManager;
    
    /** Tells us if the host or price feed connections are active */
    private ConnectivityStatusMgr connectivityStatusMgr;
    
    /** Handed to the price feed once the download is complete */
    protected OrderBook orderBook;
    
    /** Creates Strategy objects */
    protected JStrategyCreator strategyCreator;
    
    /** True when download is complete */
    protected boolean downloadComplete = false;

    /**
     * Filled while the session is built. startComponents starts the entries in list order, and
     * stopComponents stops them from close.
     */
    private final List<LifecycleComponent> lifecycleComponents = new ArrayList<LifecycleComponent>();
    
    /** True if this is a live session */
    protected boolean live;
    
    /**
     * Created on first request, and only while entitlement 26 is present. Until then the getter
     * returns null.
     */
    private AlgoBrokerInterventionManager algoBrokerInterventionManager;

    /**
     * Opened again on each login by initMessageLogger. It stays null if the log file cannot be
     * created, and logJapiMessage writes through it.
     */
    MessageLogger japiLogger;
    /**
     * Guards startComponents, so a second login without an intervening close does not register the
     * same listeners twice.
     */
    private boolean started = false;
    
    /**
     * Set at login and subtracted when the download completes, which gives the logged download
     * time in milliseconds.
     */
    long loginStartTime = 0;

    /** The price feed used by this session */
    OrderQueue priceFeed;
    
    /** Current connection state: 2 while connecting or downloading, 3 once ready, 4 when disconnected */
    protected int connectionState;
    
    /**
     * Created on first use by getDingoPlayer and kept for the life of the session.
     */
    private APIDingoPlayer dingoPlayer;

    /**
     * Null until the first successful login and null again after close. While it is null, the name
     * and id getters return null and isFeatureEnabled returns false.
     */
    protected JSessionInfo sessionInfo;
    protected String systemName;
    
    /**
     * Counts tradables discarded before the download completes, so that they produce a single
     * warning afterwards instead of one each.
     */
    private int pendingDiscardCount;
    
    /**
     * Messages queued per exchange code until that exchange closes. The map is concurrent, and
     * each list is locked on itself while an event is added.
     */
    private ConcurrentHashMap<String, List<EOSSessionEvent>> pendingEosEvents = new ConcurrentHashMap<String, List<EOSSessionEvent>>();
    
    /**
     * Set only when the host requires session extension with a positive timeout. Otherwise it
     * keeps its earlier value, which starts as null.
     */
    private SessionTimer userInfo;

    /**
     * Starts from a builder seeded with the server time. It can then be replaced through
     * setPasswordConfigurations, and its duration changed through updatePasswordSetting.
     */
    private PasswordConfigurations passwordConfigurations;
    
    /**
     * Created fresh for each password check, and used as the monitor that awaitPasswordResponse
     * waits on for the host's answer.
     */
    private com.peltalor.api.japi.server.PasswordConfigReceiver serverHandler;
    
    /**
     * Built after the wait from whatever configurations are current at that moment.
     */
    private com.peltalor.api.japi.server.PasswordValidator passwordValidator;
    /**
     * Creates a JSession.
     * @param live true if connecting to the LIVE server
     */
    public JSession(boolean live) {
        // Delegates to the two-argument constructor with false as the second argument.
        this(live, false);
    }
    
    /**
     * Creates a JSession.
     * @param live true if connecting to the LIVE server
     */
    public JSession(boolean live, boolean persistRefData) {

        // The order, reference data and strategy collaborators are built first, each given this
        // session. initializeSession then registers the type handlers and receivers, and the
        // strategy creator registers its listeners last.
        this.live = live;
        
        orderManager = new JOrderManager(this);
    	strategyCreator = new JStrategyCreator(this);
        orderBook = new JOrderBook(this);
        refDataManager = new JRefDataManager(this);
        initializeSession();
        strategyCreator.registerListeners(this);
        	
    }

    /**
     * Creates a test JSession for testing purposes.
     */
    public JSession() {
        // Test-only construction: live stays false, and no order manager or strategy creator is
        // built. getOrderManager and getExchangeGateway therefore return null.
        orderBook = new JOrderBook(this);
        refDataManager = new JRefDataManager(this);
        initializeSession();
    }
    
    /**
     * Registers everything the session needs to process host messages. The components added to the
     * lifecycle list are only listening between startComponents and stopComponents. The receivers
     * constructed directly here are not kept in that list.
     */
    protected void initializeSession() {
        initTradables();
        JCurrency.register(this);
        JOrderInfo.register(this);
        JFill.register(this);
        JTraderPosition.register(this);
        JUserMessage.register(this);
        JNotificationSubscriber.register(this);

        RemotePrismStrategy.register(this);

        // The report updater and the three login-outcome receivers subscribe to their message
        // types only when the components are started at login.
        addLifecycleComponent(new ReportUpdater(this));
        addLifecycleComponent(new LoginFailedReceiver());
        addLifecycleComponent(new LoginSuccededReceiver());
        addLifecycleComponent(new ForcedLogoutReceiver());
        // These receivers are handed the session and not stored in any field or list here.
        new com.peltalor.stas.receivers.session.OrderStatusReceiver(this);
        new com.peltalor.stas.receivers.session.TradeReceiver(this);
        new com.peltalor.stas.receivers.session.PositionReceiver(this);
        new com.peltalor.stas.receivers.session.PriceReceiver(this);
        new com.peltalor.stas.receivers.session.StrategyReceiver(this);

        addLifecycleComponent(new AccountEventReceiver(this));
        // the host's answer to an unlock: unlocked (5, with the failed attempts) or refused (6)
        UnlockUserRequest.MESSAGE_HANDLER.addListener(new StasMessageListener<UnlockUserRequest>() {
            @Override
            public void newObject(UnlockUserRequest answer, StasConnection connection) {
                // The unlock handler is static and shared, so only answers that arrive on this
                // session's current connection become login-state events.
                if (connection == stasConnection) {
                    fire(answer.getReason() == null
                            ? new LoginStateEvent(JSession.this, 5, getState(), 0, String.valueOf(answer.getFailedAttempts()), 0)
                            : new LoginStateEvent(JSession.this, 6, getState(), 6, answer.getReason(), 0));
                }
            }
        });
    }

    /**
     * Registers the reference-data types. The user-attribute and order-type-config receivers join
     * the lifecycle list, so they listen only while the components are started.
     */
    private void initTradables() {
        JRefDataManager.registerCommodities(this);
        JRefDataManager.registerExchanges(this);
        JOrderType.register(this);
        JTraderAccount.register(this);
        JRefDataManager.registerContractDates(this);
        JOption.register(this);
    	addLifecycleComponent(UserAttribute.createReceiver(this));
    	addLifecycleComponent(StasOrderTypeConfig.createReceiver(this));
    }

    /**
     * A component added after startComponents has run is not started until the next start that
     * follows a close, because the started flag blocks a second pass.
     */
    public void addLifecycleComponent(LifecycleComponent e) {
    	getLifecycleComponents().add(e);
    }    

    @Override
    public boolean login(AuthRequest loginParams, HashMap serverOptions) {
    	initMessageLogger();
        loginStartTime = System.currentTimeMillis();
    	this.loginParams = loginParams;
    	runTask(new STASLoginInBackground());
    	return true;
    }
    
    /**
     * FileOutputStream opened without append truncates japi.log, so each login starts a fresh file
     * in the configured log directory.
     */
    public void initMessageLogger() {
    	LogSettings logHandler = LogSettings.getInstance();
    	File dir = new File(logHandler.getLogDirectory());
    	logHandler.registerLog("japi");
    	try {
    		japiLogger = new MessageLogger(new FileOutputStream(new File(dir, "japi.log")), "japi");
    	}
    	catch(FileNotFoundException e) {
    		logger.error("Unable to create japi message logger", e);
    	}
    }
    
    /**
     * Returns this application's order manager
     */
    @Override
    public JOrderManager getOrderManager() {
        return orderManager;
    }
    
    @Override
	public BrokerInterventionManager getBrokerInterventionManager(){
    	// 26 is the algo broker intervention entitlement
    	if( algoBrokerInterventionManager == null && isFeatureEnabled( 26 )){
    		algoBrokerInterventionManager = new AlgoBrokerInterventionManager( this );
    	}
    	
    	return algoBrokerInterventionManager;
    }

    /**
     * Returns the refdata manager
     */
    @Override
    public JRefDataManager getRefDataManager() {
        return refDataManager;
    }

    @Override
    public void close() {
        // Background tasks and message listeners are stopped first, so no handler runs while the
        // connection and the cached data are being torn down.
        stopBackgroundTasks();

        stopComponents();

        if (stasConnection != null) {
            // getLoginName reads sessionInfo, so the logoff must be sent before sessionInfo is
            // cleared further down.
            LogoffMessage logoffMsg = new LogoffMessage(getLoginName());
            stasConnection.send(logoffMsg);
            stasConnection.close();
            stasConnection = null;
        }
        
        if (priceFeed != null) {
            priceFeed.disconnect();
            priceFeed = null;
        }
        // Reference data, orders, session info, user attributes and permissions are cleared so
        // that a later login starts empty. The last two are process-wide instances.
        refDataManager.clear();
        orderManager.reset();
        sessionInfo = null;
        UserAttributes.getInstance().clear();
        Permissions.getInstance().clearAll();
    }

    /**
     * Returns an array of toString representations of the stas hosts
     */
    @Override
    public String[] getStasHosts() {
    	// Requires that login has already stored loginParams. A null server list yields an empty
    	// array instead of an error.
    	if(loginParams.servers == null)
    		return new String[0];
        return loginParams.servers.toArray( new String[ loginParams.servers.size() ] );
    }

    /** Returns 1 when a price feed is set, otherwise 0 */
    @Override
    public int getPriceFeedStatus() {
        if (priceFeed == null) 
        	return 0;
        return 1;
    }

    @Override
    public void setPriceFeed(OrderQueue pricefeed) {
        // The connectivity manager is only replaced when the new feed implements it, so passing
        // null leaves the old one in place. Each non-null feed gets its own new listener.
        this.priceFeed = pricefeed;
        if (pricefeed instanceof ConnectivityStatusMgr) {
            this.connectivityStatusMgr = (ConnectivityStatusMgr)pricefeed;
        }
        if (pricefeed != null) {
        	pricefeed.addPropertyChangeListener(new PriceFeedListener());
        }
    }

    @Override
    public boolean isPriceFeedEnabled() {
        return true;
    }

    @Override
    public OrderQueue getPriceFeed() {
        return priceFeed;
    }

    @Override
    public String[] getPriceFeedNames() {
    	// Returns a one-entry placeholder array when no feed is set, so callers always get at
    	// least one name.
    	if (priceFeed == null) 
    		return new String[] {"No Pricefeed"};
    	return priceFeed.getNames();
    }

    @Override
    public String getUserName() {
        // Falls back to the login name when the host sent no user name. Returns null before the
        // first login.
        String userName = null;
        if (sessionInfo!=null) {
            userName = sessionInfo.getUserName();
            if (userName==null)
                userName = getLoginName();
        }
        return userName;
    }

    public static int getPricesVersion() {
    	return PriceLibrary.getVersion();
    }
    
    @Override
    public String getLoginName() {
        // Falls back to the user name stored in session info, not to getUserName, so the two
        // getters cannot call each other in a loop.
        String loginName = null;
        if (sessionInfo!=null) {
            loginName = sessionInfo.getLoginName();
            if (loginName==null)
                loginName = sessionInfo.getUserName();
        }
        return loginName;
    }

    @Override
    public String getSessionId() {
        return sessionInfo == null? null : sessionInfo.getSessionId();
    }

    @Override
    public TradingContext getTradingContext() {
        return null;
    }

    @Override
    public ExchangeGateway getExchangeGateway() {
        return strategyCreator;
    }

    @Override
    public boolean isFeatureEnabled(int featureId) {
        return sessionInfo!=null? sessionInfo.hasEntitlement(featureId): false;
    }
    
    // ------------------
    // Stas Listeners
    // ------------------

    @Override
    public void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
        String errorMsg = null;
        String statusMsg = null;
        switch (newState) {
        case CONNECTED:
            // Stas reconnected.
            connectionState = isDownloadComplete()? 3: 2;
            statusMsg = "Connected ...";
            break;
        case CONNECTING:
            connectionState = 2;
            break;
        case CLOSED:
            // Stas disconnected
        	if (downloadCompleteEvent == null) {
        		downloadCompleteEvent = new DownloadCompleteEvent();
        		DownloadCompleteMessage.MESSAGE_HANDLER.addListener(downloadCompleteEvent);
        	}
            connectionState = 4;
            if (oldState == ConnectionState.CONNECTED) {
                errorMsg = "Host connection has been lost";
            }
            break;
        default:
            break;
        }
        fireConnectionStatus(connectionState, getPriceFeedIds(), errorMsg, 0);
        if (statusMsg != null) {
        	setProgressText(statusMsg);
        }
    }

	/**
	 * Returns an empty array when no feed is set, otherwise a single-element array holding the
	 * feed's id.
	 */
	protected int[] getPriceFeedIds() {
		int pids[] = new int[0];
		if( priceFeed != null ){
			pids = new int[] { priceFeed.getId() };
		}
		
		return pids;
	}
    
    @Override
    public void messagesReceived(int messageCount) {
        // Reports progress only while downloading, and only on exact multiples of 1000. Counts of
        // 1000 and 2000 update the text, while 1500 does not.
        if (connectionState == 2) {
            if (messageCount % 1000 == 0) {
                String msg = api_bundle.getString("ProgressDownloading");
                setProgressText(msg + " (" +messageCount + ")");
                if ( logger.isEnabledFor(Level.DEBUG)) {
                    logger.log(Level.DEBUG, "Message count = " + messageCount);
                }
            }
        }
    }

    /**
     * Sends on the background task runner without the readiness check that sendOrder performs.
     */
    public void sendMessage(final StasMessage m) {
    	runTask(new Task() {
			@Override
			public void runInBackground() {
				stasConnection.send(m);
			}
    	});
    }
 
    public void requestReportDownload() 
    {
    	// The completion listener registers itself in its constructor, which runs before the
    	// request is sent, so the completion message cannot arrive unobserved.
    	runTask(new Task() {
			@Override
			public void runInBackground() {
			 	if( reportDownloadCompleteListener == null )
		    		reportDownloadCompleteListener = new ReportDownloadCompleteListener();
    			
		        ReportDownloadRequest downloadReports = new ReportDownloadRequest();
		        stasConnection.send(downloadReports);
			}
    	});
    }
    
    /**
     * The version is stamped on the caller's thread, but readiness is checked when the task runs.
     * An order queued while the session was ready can still be rejected if the host drops before
     * sending.
     */
    public void sendOrder(final OrderMessage m, final JOrder order) {
        // set the version before sending message.
        m.setVersion(getVersion());
       	runTask(new Task() {
			@Override
			public void runInBackground() {
		    	if (!isConnectedAndReady()) {
		    		order.reject(api_bundle.getString("HOST_NOT_CONNECTED"));
		    	} else {
		    		stasConnection.send(m);
		    	}
			}
       	});
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    public StasConnection getStasConnection() {
        return stasConnection;
    }

    public APIDingoPlayer getDingoPlayer() {
        if (dingoPlayer==null)
            dingoPlayer = new APIDingoPlayer(this);
        return dingoPlayer;
    }
    
    /**
     * Idempotent until stopComponents resets the flag. Synchronized so that two concurrent logins
     * cannot both start the components.
     */
    protected synchronized void startComponents() {
    	if (started) { 
    		return;
    	}
    	started = true;

    	for (LifecycleComponent c : getLifecycleComponents()) {
    		c.start();
    	}
    }
    
    /**
     * Clearing the flag lets the next login start the same components again.
     */
    private synchronized void stopComponents() {
    	for (LifecycleComponent c : getLifecycleComponents()) {
    		c.stop();
    	}
    	started = false;
    }
    
    public ConnectivityStatusMgr getConnectivityStatusMgr() {
    	return connectivityStatusMgr;
    }

    @Override
    public void loadState(Preferences node) throws BackingStoreException {
        super.loadState(node);
        stateLoaded = true;
        fireSessionEvent("STATE_LOADED");
    }

    @Override
    public boolean isStateLoaded() {
        return stateLoaded;
    }

    @Override
    public String getSessionKey() {
        return "J:" + getJapiVersion();
    }

    @Override
    public void setSessionValue(int featureId) {
        // Ignored before login or after close, because there is no session info to store the
        // entitlement in.
        if (sessionInfo != null) {
            sessionInfo.setEntitlement(featureId);
        }
    }

    @Override
    public int getStasPort() {
        // Returns -1 when there is no connection or when the connection is not a client socket.
        if (stasConnection != null && stasConnection instanceof StasClientSocketConnection) {
            return ((StasClientSocketConnection) stasConnection).getPort();
        }
        return -1;
    }

    @Override
    public boolean isReportDownloadEnabled() {
        return loginParams != null && loginParams.downloadReports;
    }

    public boolean isConnected() {
        return stasConnection != null && stasConnection.getState() == ConnectionState.CONNECTED;
    }

    /**
     * Needs both a CONNECTED socket and an inherited status of 3, meaning the download has
     * finished. A connected session that is still downloading is not ready.
     */
    public boolean isConnectedAndReady() {
        return isConnected() && getStatus() == 3;
    }

    public void logJapiMessage(DingoMessage message) {
        try {
            // Assumes initMessageLogger succeeded. The full original message bytes are written,
            // labelled with the header tag.
            japiLogger.writeMessage(message.getOriginalMessage(), 0, message.getOriginalMessage().length, message.getHeader().getTag());
        } catch (IOException e) {
            logger.error("Could not log japi log " + message.toString());
        }
    }

    /** Reads the japi version from the maven properties, without any qualifier after '-' */
    private static String getJapiVersion() {
        // Any failure while loading the properties is logged and yields "N/A", the same result as
        // a missing resource.
        try {
            InputStream resourceAsStream = JSession.class.getClassLoader()
                    .getResourceAsStream("META-INF/maven/com.peltalor.GUI/japi/pom.properties");
            if (resourceAsStream == null) {
                return "N/A";
            }
            Properties properties = new Properties();
            properties.load(resourceAsStream);
            String property = properties.getProperty("version", "N/A");
            // A version without '-' is returned unchanged. "2.5-rc-1" splits on every '-', and
            // element 0 gives "2.5".
            if (!property.contains("-")) {
                return property;
            }
            return property.split("-")[0];
        } catch (Exception e) {
            logger.error("Could not find japi version", e);
            return "N/A";
        }
    }
    
    /**
     * Self-registering, one-shot listener for report download completion. It hands each message to
     * handleReportDownloadComplete, and unregisters only after a message from the session's
     * current connection.
     */
    private class ReportDownloadCompleteListener implements StasMessageListener<ReportDownloadCompleteMessage> {
    	
    	ReportDownloadCompleteListener() {
    		ReportDownloadCompleteMessage.MESSAGE_HANDLER.addListener(this);
    	}
    	
		@Override
		public void newObject(ReportDownloadCompleteMessage message, StasConnection connection) {		
			handleReportDownloadComplete(message);
            if( connection != getStasConnection() )
                return;
            
            ReportDownloadCompleteMessage.MESSAGE_HANDLER.removeListener(this);
		} 
    }
    
    
    /**
     * <p>
     * Listens for Stas Messages that indicate that the download of existing instruments, orders and positions is complete.
     * </p>
     */
    protected class DownloadCompleteEvent implements StasMessageListener<DownloadCompleteMessage> {

        @Override
        public void newObject(DownloadCompleteMessage message, StasConnection connection) {
            if (logger.isDebugEnabled()) {
                logger.debug("Download completed message received.");
            }
            
        	// The handler is shared by every session, so completions on any other connection are
        	// ignored.
        	if( connection != stasConnection ){
        		return;
        	}
            
        	try {
        		// downloadComplete is still false only on the first completion, so the feed is
        		// connected once and not again after a reconnect. A failure to connect is logged,
        		// and processing of the download continues.
        		if (priceFeed!=null && !downloadComplete) {
        			priceFeed.setOrderBook( orderBook );
        			priceFeed.connect( live? ServerEnvironment.LIVE: ServerEnvironment.TEST );
        		}
        	} catch (IllegalStateException e) {
        		logger.error("Cannot connect to price feed", e);
        	} catch (IOException e) {
        		logger.error("Cannot connect to price feed", e);
        	}
                    
            setProgressText(api_bundle.getString("ProgressLinking"));
            
            // Reference data is linked first, then the downloaded orders, and only after that are
            // pending orders and then pending fills processed.
            refDataManager.linkReferenceData();
       
            orderManager.linkOrders(true);
            orderManager.processPendingOrders();        
            orderManager.processPendingFills();
            
            onDownloadCompleteMessage(message);
            // The state is set to ready before the status event, so listeners that query the
            // session during the event see state 3.
            connectionState = 3;
            fireConnectionStatus(3, null, null, 0);
            
            logger.info("JAPI Time downloading: " + ( System.currentTimeMillis() - loginStartTime) ); 
            
            // Unregistering and clearing the field lets a later CLOSED state change or login
            // register a fresh listener for the next download.
            DownloadCompleteMessage.MESSAGE_HANDLER.removeListener(this);
            downloadCompleteEvent = null;
            // Reports are requested only on the first completion, and only when the login asked
            // for them. downloadComplete is set afterwards for this reason.
            if( !downloadComplete && loginParams.downloadReports ){
            	requestReportDownload();
            }
            downloadComplete = true;
            // Dispatching is switched on only after linking has finished.
            stasConnection.setDispatching(true);
            
            if (pendingDiscardCount>0) {
                showDiscardedWarning(pendingDiscardCount);
                pendingDiscardCount = 0;
            }
            
            // For all existing JTraderPositions initialize the initial Trade Position
            ListModel accountsModel = refDataManager.getTraderAccounts();
            // Each position of every downloaded account is handed to its tradable to initialise.
            for(int i = 0; i < accountsModel.getSize(); ++i ){
                JTraderAccount account = (JTraderAccount) accountsModel.getElementAt( i );
                for( JTraderPosition position : account.getPositions().values() ){
                	position.getTradable().initialisePosition(position);
                }
            }
            
            // Subscribe for notifications
            JNotificationSubscriber.subscribe( JSession.this );
        }

		public StasConnection getConnection() {
			return stasConnection;
		}
    }
    
    /**
     * Forwards every property change of the price feed as a connection status that carries the
     * current host state. An error text is added only for an Integer change from 3 to 4. A change
     * from 2 to 4, for example, reports no error.
     */
    private class PriceFeedListener implements PropertyChangeListener {

    	@Override
    	public void propertyChange(PropertyChangeEvent evt) {
    		
    		String errorMsg = null;
            Object o = evt.getNewValue();
            Object oldValue = evt.getOldValue();
            // a change from state 3 to state 4 means the price connection was lost
            if( oldValue != null && oldValue instanceof Integer && ((Integer) oldValue).intValue() == 3 &&
            	o != null && o instanceof Integer && ((Integer) o).intValue() == 4 ){
            	errorMsg = "Price connection has been lost";
            }

            fireConnectionStatus(connectionState, getPriceFeedIds(), errorMsg, 0);
    	}
    }
 
    /**
     * Listens and reacts to the receipt of a {@link LoginFailedMessage}
     */
    private class LoginFailedReceiver implements LifecycleComponent, StasMessageListener<LoginFailedMessage> {
        
    	/**
    	 * Subscribes to login failures only between start and stop. The connection filtering is
    	 * done in handleLoginFailed.
    	 */
    	LoginFailedReceiver() {
        }
        
    	@Override
    	public void newObject(LoginFailedMessage message, StasConnection connection) {
            handleLoginFailed(connection, message);
        }

        @Override
        public void start() {
            LoginFailedMessage.MESSAGE_HANDLER.addListener(this);
        }

        @Override
        public void stop() {
            LoginFailedMessage.MESSAGE_HANDLER.removeListener(this);
        }

        public StasConnection getConnection() {
            return stasConnection;
        }
    }
    
    protected void handleLoginFailed(StasConnection connection, LoginFailedMessage message) {

    	if( connection != getStasConnection()){
    		return;
    	}    	
        String msg = message.getReason();
        connectionState = 4;
        fireConnectionStatus(4, null, msg, 1);
        if (isDownloadComplete()) {
            forceLogout(msg);
        }
    	connection.close();

        onLoginFailedMessage(message);
    }    
    
    private class LoginSuccededReceiver implements LifecycleComponent, StasMessageListener<LoginSucceededMessage> {

        /**
         * Subscribes to login successes only between start and stop, and hands them to
         * handleLoginSucceeded.
         */
        LoginSuccededReceiver() {
        }
        
    	@Override
    	public void newObject(LoginSucceededMessage message, StasConnection connection) {
            handleLoginSucceeded(connection, message);
        }

        @Override
        public void start() {
            LoginSucceededMessage.MESSAGE_HANDLER.addListener(this);
        }

        @Override
        public void stop() {
            LoginSucceededMessage.MESSAGE_HANDLER.removeListener(this);
        }

        public StasConnection getConnection() {
            return stasConnection;
        }
    }
    
    @Override
    public void disableSession( String sessionKey ){
    	// Does nothing for an unknown key. The found info is expected to be a JSessionInfo.
    	JSessionInfo sInfo = (JSessionInfo) findSessionInfo( sessionKey );
    	if( sInfo != null ){
    		sInfo.setActive(false);
    	} 
    }
    
    protected void handleLoginSucceeded(StasConnection connection, LoginSucceededMessage message) {
    	
    	int timeout = message.getSessionTimeout();
    	int gracefulTimeout = message.getGracefulTimeout();
    	boolean sendExtendUserSessionReq = message.isExtendSessionRequired();
    	if(sendExtendUserSessionReq == true && timeout > 0){
    		userInfo = new UserSessionTimer(timeout, gracefulTimeout,sendExtendUserSessionReq);
    	}
    	completeLogin(connection, message);
        try {
			Config.setUserName(loginParams.userName);
			Config.performProfileMigration();
		} catch (Throwable e) {
			logger.error("exception when performProfileMigration or set username:", e);
		}
    }
    
    protected JSessionInfo completeLogin(StasConnection connection, LoginSucceededMessage message) {
    	// Returns null for a stale connection or for a product-check rejection, which closes the
    	// connection. Otherwise it returns the newly filled session info. The negotiated version
    	// and the GUI settings are recorded before the checks.
    	if( connection != stasConnection ){
    		return null;
    	}

    	StasConstants.UserGui gui = message.getUserGui();
    	setNegotiatedVersion(message.getNegotiatedVersion(getVersion()));

        
        boolean isMobileJTraderUser = (message.isMobileJTraderUser() == true);

    	boolean noGUI = (gui == StasConstants.UserGui.NOGUI);
    	boolean isPTAUser = (loginParams.applicationType == ApplicationType.PTA);
    	
    	// A user without a GUI counts as a mobile user only when logging in from the JTRADER
    	// application type.
    	if (noGUI) {//if there is no gui check if this is JTrader login
    		isMobileJTraderUser = (loginParams.applicationType == ApplicationType.JTRADER);
    	}
    	
		com.peltalor.util.config.Config.setGuiTypeProperty(isMobileJTraderUser);
        com.peltalor.util.config.Config.setUserGui(gui.getGuiId());

    	// A PTA login needs a GUI-enabled user, except in demo mode.
    	if (isPTAUser && noGUI && !com.peltalor.util.config.Config.isDemo()) {
    		reportError("ErrorPTANotEnabled", connection);
    		return null;
    	}
    	// A PROMARK login is refused for a mobile user who has a GUI.
    	if (!noGUI && isMobileJTraderUser && loginParams.applicationType == ApplicationType.PROMARK) {
    		reportError("ErrorPromarkNotEnabled", connection);
    		return null;
    	}

    	// PROMARK needs risk monitoring and IQTRADER needs the IQ trader flag. Both refusals show
    	// the same error text.
    	if (((!message.isRiskMonitoringEnabled() && (loginParams.applicationType == ApplicationType.PROMARK)) ||
    			(!message.isIqTraderEnabled() && (loginParams.applicationType == ApplicationType.IQTRADER)))) {
    		reportError("ErrorPromarkNotEnabled", connection);
    		return null;
    	}

        JSessionInfo sInfo = new JSessionInfo();
        // sessionInfo is assigned only on the first successful login after creation or close; a
        // reconnect keeps it. The object built here is always filled in and returned.
        if (sessionInfo==null)
            sessionInfo = sInfo;
        // The host's login message and the last-login summary are shown only when they are
        // non-empty.
        String loginMessage = message.getLoginMessage();
        if( loginMessage != null && !loginMessage.isEmpty() ){
            showLoginMessage(loginMessage);
        }
        
        String lastLoginMessage = buildLastLoginMessage( message );        
        if( lastLoginMessage != null && !lastLoginMessage.isEmpty() ){
            showLastLoginInfo(lastLoginMessage);
        }    	

        sInfo.setLoginName(message.getLoginName());
        sInfo.setUserName(message.getUserName());
        sInfo.setUserId(message.getUserId());
        sInfo.setActive(true);
        applyClientSettings(message.getClientSettings());
        // State 2 marks the download phase that follows login, until the download-complete message
        // sets 3.
        connectionState = 2;
        setUserProperties(message.getUserProperties());
        // Entitlement 27 is granted to reportable users and to GUI-less users who have risk
        // monitoring.
        if (message.isReportable() || (noGUI && message.isRiskMonitoringEnabled())) {
        	sInfo.addEntitlement(27);
        }
        
        applyEntitlements( message, sInfo );       
       
        // The download is reset before the account number is set for the coming download.
        refDataManager.resetDownload();
        
        String accountNumber = message.getAccountNumber();
        if (accountNumber != null) {
            refDataManager.setAccountNumber(accountNumber);
        }
        
        // Compression and keep-alive can only be switched on for configurable connections. Other
        // connection types ignore these flags.
        if( message.isCompressionEnabled() && stasConnection instanceof com.peltalor.stas.ConfigurableStasConnection ){
        	((com.peltalor.stas.ConfigurableStasConnection) stasConnection).enableCompression();
        }
        if( message.isKeepAliveEnabled() && stasConnection instanceof com.peltalor.stas.ConfigurableStasConnection ){
        	((com.peltalor.stas.ConfigurableStasConnection) stasConnection).enableKeepAlive();
        }       
        setSystemName(message.getSystemName());
        logger.info("Login succeeded");
        setProgressText("Login Succeeded ...");
        
        onLoginSucceededMessage(message);
        return sInfo;
    }

	private String buildLastLoginMessage( LoginSucceededMessage m )
	{
        StringBuilder lastLoginMessage = new StringBuilder();
        String errorMessages[] = new String[ 3 ];
        if( m.getLastLoginLocation() != null && !m.getLastLoginLocation().isEmpty() ){
        	errorMessages[0] = MessageFormat.format( api_bundle.getString( "lastLoginLocationMessage" ), m.getLastLoginLocation() );
        }
        if( m.getLastLoginDate() != null && !m.getLastLoginDate().isEmpty() ){
        	errorMessages[1] = MessageFormat.format( api_bundle.getString( "lastLoginDateMessage" ), m.getLastLoginDate() );
        }
        if( m.getUnsuccessfulLoginCount() > 0 ){
        	errorMessages[2] = MessageFormat.format( api_bundle.getString( "unSuccessfulLoginCountMessage" ), Integer.valueOf( m.getUnsuccessfulLoginCount() ) );
        }
        
        for( String s : errorMessages ){
        	if( s != null && !s.isEmpty() ){
        		lastLoginMessage.append( s );
        		lastLoginMessage.append( LOGIN_INFO_MESSAGE_SAPERATOR );
        	}
        }

        if( lastLoginMessage.length() > 0 ){
        	return lastLoginMessage.toString().substring( 0, lastLoginMessage.length() - LOGIN_INFO_MESSAGE_SAPERATOR.length() );
        }
        return null;
	}
    
    
    private void applyEntitlements(LoginSucceededMessage m, JSessionInfo sInfo)
	{
		sInfo.addEntitlement( 0 );
        sInfo.addEntitlement( 13 );
        sInfo.addEntitlement( 12 );
        sInfo.addEntitlement( 11 );
        sInfo.addEntitlement( 10 );
        sInfo.addEntitlement( 6 );
        sInfo.addEntitlement( 5 );
        sInfo.addEntitlement( 28 );
        sInfo.addEntitlement( 46 );
        
        if (m.isMassCancelEnabled()) {
            sInfo.addEntitlement( 4 );
            sInfo.addEntitlement( 22 );
        }
        if (m.isAutoHedgerEnabled()) {
            sInfo.addEntitlement( 1 );
        }

        if (m.isPromarkReportsEnabled()) {
            sInfo.addEntitlement( 21 );
        }       
        
        if (m.isAllocationsEnabled()) {
        	sInfo.addEntitlement( 23 );
        }

        if (m.isCspanOrderStrategiesEnabled()) {
            sInfo.addEntitlement( 9 );
        }

        if (m.isTimePriceEnabled()) {
            sInfo.addEntitlement( 16 );
        }

        if (m.isRfqEnabled()) {
            sInfo.addEntitlement( 25 );
        }
        
        if (m.isImpliedCommandsEnabled()) {
            sInfo.addEntitlement( 29 );
        }
        
        if (m.isHalfTimeTakingEnabled()) {
            sInfo.addEntitlement( 30 );
        }
        
        if (m.isPinSpinnerEnabled()) {
            sInfo.addEntitlement( 31 );
        }

        if (m.isNoTradeRegionEnabled()) {
            sInfo.addEntitlement( 32 );
        }
        
        if( m.isMarketMakerEnabled() ){
            sInfo.addEntitlement( 33 );
        }
        if( m.isSpreadMarketEnabled() ){
            sInfo.addEntitlement( 34 );
        }
        
        if( m.isRiskMonitoringEnabled() ){
        	sInfo.addEntitlement( 36 );
        }
        if( m.isOnscreenMarketMakerEnabled() ){
        	sInfo.addEntitlement( 37 );
        }
        if( m.isAlgoSpreadMarketEnabled() ){
        	sInfo.addEntitlement( 38 );
        }
        
        if( m.isAdvancedPrismEnabled() ){
        	sInfo.addEntitlement( 47 );
        }
        
        // setSessionValue writes to the sessionInfo field, not to sInfo. On a reconnect that field
        // keeps the earlier object, so these values land there, while on a first login both are
        // the same object.
        if(m.isAlgoBrokerInterventionEnabled()){
        	sInfo.addEntitlement(26);
        	// set the other entitlements on the session as well
	       setSessionValue(0);
	       setSessionValue(9);
	       setSessionValue(27);
	       setSessionValue(22);
	       setSessionValue(28);
	       setSessionValue(4);
	       setSessionValue(13);
	       setSessionValue(12);
	       setSessionValue(11);
	       setSessionValue(10);
	       setSessionValue(46);
		}
 	}
    
    private void reportError(String errorBundleString,	StasConnection connection) {
        // Marks the session disconnected, reports the localized error and closes the connection.
        // completeLogin then returns null.
        String errorMsg = api_bundle.getString(errorBundleString);
        connectionState = 4;
        fireConnectionStatus(4, null, errorMsg, 1);
    	connection.close();
		
	}

	private class ForcedLogoutReceiver implements LifecycleComponent, StasMessageListener<ForcedLogoutMessage> {

    	ForcedLogoutReceiver() {
    	}

    	@Override
    	public void newObject(ForcedLogoutMessage message, StasConnection connection) {
    		if( connection != stasConnection ){
        		return;
        	}
    		
            String dropType = message.getDropType();

            forceLogout( dropType );
        }

        @Override
        public void start() {
            ForcedLogoutMessage.MESSAGE_HANDLER.addListener(this);
        }

        @Override
        public void stop() {
            ForcedLogoutMessage.MESSAGE_HANDLER.removeListener(this);
        }

        public StasConnection getConnection() {
            return stasConnection;
        }
    }

    @Override
    public PriceInjectionModel getPriceInjectionModel() {
        // Returns null until login has stored its parameters.
        return loginParams !=null? loginParams.priceInjectionModel: null;
    }

    @Override
    public String getLoginLabel() {
    	return loginParams != null ? loginParams.loginLabel : null;
    }

    @Override
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void addEosEvent(String exchCode, StasMessageListener listener, StasMessage obj) {
		// putIfAbsent keeps a single list per exchange code even when several threads add at once.
		// The add itself is guarded by the list's own lock.
		pendingEosEvents.putIfAbsent(exchCode, new LinkedList<EOSSessionEvent>());
		List<EOSSessionEvent> list = pendingEosEvents.get(exchCode);
		synchronized (list) {
			list.add(new EOSSessionEvent(listener, obj));
		}
	}
    
    @Override
    public void onExchangeClosed(final String exchange) {
    	super.onExchangeClosed(exchange);
    	Executors.newSingleThreadExecutor().submit(new Runnable() {
    		
			@Override
			public void run() {
				for (EOSSessionEvent event : pendingEosEvents.remove(exchange)) {
    				event.listener.newObject(event.object, getStasConnection());
    			}
			}
    	});
    }

    /**
     * Pairs a listener with the message it should receive later.
     */
    private class EOSSessionEvent {
    	private StasMessageListener listener;
    	private StasMessage object;
    	EOSSessionEvent(StasMessageListener listener, StasMessage object) {
    		this.listener = listener;
    		this.object = object;
    	}
    }
    
    public void onAccountEvent(final AccountEventMessage event) {
    	// Added events add the account they carry, and any other event removes the account by its
    	// id.
    	if (event.isAdded()) {
        		addAccount(event.getAccount());
        } else {
        		removeAccount(event.getAccountId());
        }
    }   
    
	/**
	 * <p>
	 * Connects to the STAS server and sends the login request.
	 * </p>
	 */
    private class STASLoginInBackground implements Task {
    	
		@Override
		public void runInBackground() {
        	List<String> hosts = loginParams.servers;
            ArrayList<HostAddress> addresses = new ArrayList<HostAddress>();
            // Entries that fail to parse are logged and skipped, as are entries that parse to
            // null. The connection receives only the addresses that parsed.
            for (String hStr : hosts) {
                try {
                    HostAddress address = HostAddress.parse(hStr);
                    if (address != null) {
                        addresses.add(address);
                    }
                } catch (UnknownHostException e) {
                    logger.error("Unknown STAS IP Address " + hStr, e);
                } catch (NumberFormatException e) {
                    logger.error("Unknown STAS Port " + hStr, e);
                }
            }
            
            // SSL is used exactly when an SSL certificate was supplied.
            boolean secure = (loginParams.sslCertificate != null);

            // This local logger records STAS traffic and only exists when a log stream was
            // supplied. It shadows the class logger, which is why the class logger is qualified
            // further down.
            MessageLogger logger = null;
            if (loginParams.stasLogStream != null) {
            	logger = new MessageLogger(loginParams.stasLogStream, "stas");
            }
            // The timeouts are configured in seconds and passed in milliseconds. A connectTimeout
            // of 10 becomes 10000.
            stasConnection = new StasClientSocketConnection(logger, JSession.this, 
                    addresses, secure, live, loginParams.connectTimeout*1000, loginParams.responseTimeout*1000, 2000);
           
            if (priceFeed instanceof StasDemoPriceFeed) {
                ((StasDemoPriceFeed)priceFeed).setConnection(stasConnection);
            }
            // Registers the download listener unless a disconnect has already re-armed one, so two
            // listeners are not added.
            if (downloadCompleteEvent == null) {
        		downloadCompleteEvent = new DownloadCompleteEvent();
        		DownloadCompleteMessage.MESSAGE_HANDLER.addListener(downloadCompleteEvent);
            }
            fireConnectionStatus(2, null, "Connecting...", 0);
            
        	setProgressText("Connecting ...");
        	// Components start before the connection does, so the login success or failure reply
        	// has a listener when it arrives.
        	startComponents();
            stasConnection.start();
            try {
            	// The new password is checked before the login is sent. A validation failure shows
            	// the error and skips the login, while a send failure closes the connection.
            	if( stasConnection instanceof StasClientSocketConnection ){
            		validateNewPassword();
            		((StasClientSocketConnection) stasConnection).login(loginParams.userName, loginParams.password, 
            				loginParams.newPassword, loginParams.clientName, 
                            loginParams.clientVersion, getSessionKey(), 
                            loginParams.licenseKey, false, loginParams.loginType, 
							loginParams.language,
							loginParams.machineName,
							loginParams.machineAddress );
            	}
			} catch (IOException e) {
				JSession.logger.error("Failed to send login", e);
				stasConnection.close();
			} catch (PasswordValidationException e) {
				showLoginError(e.getMessage());
			}
        }

		private void validateNewPassword() throws IOException, PasswordValidationException {
        	// A null or blank new password skips validation. Otherwise the host's rules are
        	// fetched, which blocks for up to twice the response timeout, and any errors are
        	// combined into the exception message.
        	if (loginParams.newPassword != null && ! loginParams.newPassword.trim().isEmpty()) {
    			initPasswordConfigurations();
    			String[] errorList = passwordValidator.validate(loginParams.newPassword);
    			if (errorList.length != 0) {
    				throw new PasswordValidationException(com.peltalor.api.japi.server.DefaultPasswordValidator.formatErrors(errorList));
    			}
    		}
		}
    }
    
    
    /**
     * Adds host order entries flagged as reports to the reference data. The current connection is
     * re-read from the session for each message.
     */
    private static class ReportUpdater implements LifecycleComponent, StasMessageListener<StasOrderInfo> {
        
    	private JSession session;
    	
    	public ReportUpdater(JSession session) {
            this.session = session;
        }
        
    	@Override
    	public void newObject(StasOrderInfo message, StasConnection connection) {
            if( connection != getConnection() )
                return;

            if( message.isReport() ){
            	session.getRefDataManager().addReport(message);
            }
        }

        @Override
        public void start() {
            StasOrderInfo.MESSAGE_HANDLER.addListener(this);
        }

        @Override
        public void stop() {
            StasOrderInfo.MESSAGE_HANDLER.removeListener(this);
        }

        public StasConnection getConnection() {
            return session.getStasConnection();
        }
    }
    
    @Override
    public void purgeObjects() {
    	logger.warn("Purging " + getExpiryDelegates().size() + " objects from the session");
    	
    	final Set<Exchange> exchangesInvolved = new HashSet<Exchange>();
    	for (ExpiryDelegate obj : getExpiryDelegates()) {
    		Exchange exchange = null;
    		if (obj instanceof Tradable) {
    			exchange = ((Tradable) obj).getExchange();
    		} else if (obj instanceof Order) {
    			exchange = ((Order) obj).getTradable().getExchange();
    		} else if (obj instanceof Fill) {
    			Tradable tradable = ((Fill) obj).getTradable();
    			if (tradable != null) {
    				exchange = tradable.getExchange();
    			}
    		}
    		if (exchange != null && !exchangesInvolved.contains(exchange)) {
    			exchangesInvolved.add(exchange);
    		}
    	}
    	
    	super.purgeObjects();

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                onExchangesInvolved(exchangesInvolved);
            }
        });
    }
    
    /**
     * Extension points that are empty by default. Subclasses override them to react to session
     * data and to login and download outcomes.
     */
    protected void onCommonEvent(SessionMessage event) {
        // override to handle session messages
    }
    
    protected void onExchangesInvolved(Set<Exchange> exchangesInvolved) {
        // override to handle the collection of exchanges involved when objects are purged from the session.
    }
    
    protected void onOrderData(OrderData event) {
        // override to handle order data
    }
    
    protected void onPositionAdjustment(PositionAdjustment event) {
        // override to handle position adjustments
    }
    
    protected void onStartOfDayTrade(StartOfDayTrade event) {
        // override to handle start of day trades
    }

    /**
     * Empty by default. Nothing in this class calls it.
     */
    protected void onStatusText(String statusText ) {
    	
    }

    protected void onLoginFailedMessage(LoginFailedMessage message) {
    	
    }

    protected void onLoginSucceededMessage(LoginSucceededMessage message) {
    	
    }

    protected void onDownloadCompleteMessage(DownloadCompleteMessage message) {
    	
    }
    
    /**
     * Before the download completes, discards are only counted. Three early discards, for example,
     * produce a single MultipleTradablesDiscarded warning with the count 3.
     */
    public void onTradableDiscarded() {
        if (isDownloadComplete()) {
            showDiscardedWarning(1);
        }
        else {
            pendingDiscardCount++;
        }
    }

    public void onProgress(String source, String message) {
    	
    }

    public void onWarning(String source, String message) {
    	
    }

    public void onError(String source, String message) {
    	
    }

    public void onInfo(String source, String message) {
    	
    }
    
    /**
     * A count of one uses the singular text, a larger count uses the formatted plural, and zero or
     * less shows nothing. The warning is shown on the Swing event thread.
     */
    private void showDiscardedWarning(int count) {
        String message;
        if (count == 1) {
            message = api_bundle.getString("SingleTradableDiscarded");
        }
        else if (count > 1) {
            message = MessageFormat.format(api_bundle.getString("MultipleTradablesDiscarded"), Integer.valueOf(count));
        }
        else {
            return;
        }
        final String messageToShow = message;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Dispatcher.showWarning(messageToShow, "JAPI");
            }
        });
    }
    

    /**
     * The password rules the host answered with.
     */
    public void setPasswordConfigurations(PasswordConfigurations configurations) {
        // Replaces the configurations that the validator is built from once awaitPasswordResponse
        // finishes waiting.
        passwordConfigurations = configurations;
    }

    /**
     * Applies only to the logged-in user, compared without regard to case. Needs login parameters
     * and configurations to be present.
     */
    public void updatePasswordSetting(String userName, int duration) {
		if (loginParams.userName.equalsIgnoreCase(userName)) {
			passwordConfigurations.setPasswordDuration(duration);
		}
	}

    /**
     * The receiver is created before the request goes out, so it is ready for the answer. The
     * default configuration is seeded with the server's current time. The cast relies on being
     * called only for socket connections.
     */
    private void initPasswordConfigurations() throws IOException {
		serverHandler = new com.peltalor.api.japi.server.PasswordConfigReceiver(this);
		String serverCurtime = ((StasClientSocketConnection)stasConnection).getServerTime();
		passwordConfigurations = 
				new PasswordConfigurations.PasswordConfigurationsBuilder(serverCurtime).createPasswordConfig();
		awaitPasswordResponse();
	}

	
	/**
	 * Waits at most responseTimeout × 2 seconds, so 5 gives 10000 ms, and returns early if the
	 * monitor is notified. If no answer arrives, the validator is built from the default
	 * configuration. With no connection, nothing is sent and the validator is left as it was.
	 */
	public void awaitPasswordResponse() throws IOException {
		if(stasConnection != null) {
			com.peltalor.stas.PasswordConfigRequest pwcfgRequest = new com.peltalor.stas.PasswordConfigRequest(loginParams.userName);
			synchronized (serverHandler) {
				// sent under the monitor, so the answer cannot come before the wait
				stasConnection.send(pwcfgRequest);
				try {
					serverHandler.wait(loginParams.responseTimeout * 2 * 1000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so that callers further up can still see it.
					Thread.currentThread().interrupt();
				} 
			}
			passwordValidator = new com.peltalor.api.japi.server.DefaultPasswordValidator(passwordConfigurations);
		}
	}

    /**
     * Returns the live list, so changes made through it affect which components start and stop.
     */
    public List<LifecycleComponent> getLifecycleComponents() {
        return lifecycleComponents;
    }

    public NameTranslator getNameTranslator() {
        return nameTranslator;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    /**
     * Null unless the host required session extension at login.
     */
    @Override
    public SessionTimer getSessionTimer() {
        return userInfo;
    }

    @Override
    public boolean unlockUser(AuthRequest request) {
        if (!isConnectedAndReady()) {
            logger.error("User unable to communicate to STAS.");
            return false;
        }
        // No encryption is used unless the connection is configurable, in which case its
        // encryption type is used for the request.
        EncryptionType encryptionType = EncryptionType.NO_ENCRYPTION;
        UnlockUserRequest apiUnlockUser;
        try {
            if (stasConnection instanceof com.peltalor.stas.ConfigurableStasConnection) {
                encryptionType = ((StasClientSocketConnection) stasConnection).getEncryptionType();
            }
            apiUnlockUser = new UnlockUserRequest(request.userName, request.password, request.clientName, encryptionType);
        } catch (CryptoException | IOException e) {
            logger.error("Ececption while performing unlock.", e);
            return false;
        }
        runTask(new Task() {
            @Override
            public void runInBackground() {
                stasConnection.send(apiUnlockUser);
            }
        });
        return true;
    }
}
