/*
 * Holds the charting client's shared runtime state: string parameters, the current symbol and link
 * group, portfolio, time zone, connection type, locales and the server session. Setters that
 * change state notify each registered LCStateChangeListener. URL helpers build server requests
 * from the web-server and credential parameters. A timer tick sends a heartbeat, checks for
 * backend-session inactivity and pings the host page. Failover asks the backup or main server for
 * new addresses and credentials, retrying on failure. Symbol filters decide which pads and pad
 * types accept a symbol, by its category and exchange.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.symbolcategory.SymbolCategorySession;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.BrowserPad;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LinkGroup;
import com.lanvofen.livecharts.dialogs.TimeCountdownDialog;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.web.LCPortfolioManager;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class LiveChartState implements SynchronizedTimerListener {

  private static final Logger logger = Logger.getLogger(LiveChartState.class);

  /**
   * The one shared instance; it stays null until create runs, and each create call replaces it.
   */
  private static LiveChartState instance;
  /**
   * Maps parameter names to string values: server addresses, credentials, the control id and
   * permission flags, all read back through the typed getters below.
   */
  private Map parameters = new HashMap();
  private Session session;
  private String symbol;
  private LinkGroup linkGroup = LinkGroup.linkall;
  private LCProperties properties = LCProperties.getInstance();
  /**
   * Registered change listeners; addListener keeps duplicates out.
   */
  private List listeners = new ArrayList();
  private String portfolio;
  private int timeZone = 0;
  private boolean connected = false;
  private URL documentBase;
  private LCPadContainer lcPadContainer;
  private SynchronizedTimer timer;
  /**
   * Starts at -10, which setConnectionType treats specially: it is the only negative value that a
   * later negative type may replace.
   */
  private int connectionType = -10;
  private boolean pageLinking;

  public static LiveChartState getInstance() {
    return instance;
  }

  /**
   * Disposes the previous instance first, which removes its timer listeners and disposes its
   * session, so two states never tick at once.
   */
  public static LiveChartState create(LCPadContainer lcPadContainer) {
    if (instance != null) instance.dispose();
    instance = new LiveChartState(lcPadContainer);
    return instance;
  }

  /**
   * Registers this state on its own timer with an argument of 60000, so onTimerTick drives the
   * heartbeat and inactivity checks.
   */
  private LiveChartState(LCPadContainer lcPadContainer) {
    this.lcPadContainer = lcPadContainer;
    this.timer = new SynchronizedTimer(20000l, 5);
    this.timer.addListener(this, 60000l);
  }

  /**
   * Stores the value and notifies listeners only when it differs from the stored one; the old
   * value passed to onParameterChanged is null for a new name.
   */
  public final synchronized void setParameter(String name, String value) {
    String p = (String) this.parameters.get(name);
    if (p == null || p.equals(value) == false) {
      this.parameters.put(name, value);
      for (Iterator i = this.listeners.iterator(); i.hasNext();) {
        LCStateChangeListener l = (LCStateChangeListener) i.next();
        l.onParameterChanged(this, name, p, value);
      }
    }
  }

  public final String getParameterOrDefault(String name, String defValue) {
    String p = (String) this.parameters.get(name);
    if (p != null) {
      return p;
    }
    else {
      return defValue;
    }
  }

  public final String getParameter(String name) {
    return this.getParameterOrDefault(name, null);
  }

  /**
   * A present value counts as true only for "true", "yes" or "1", ignoring case; any other present
   * value, such as "Y", gives false even when defValue is true.
   */
  public final boolean getBooleanParameterOrDefault(String name, boolean defValue) {
    String p = (String) this.parameters.get(name);
    boolean val = defValue;
    if (p != null) {
      val = ("true".equalsIgnoreCase(p) || "yes".equalsIgnoreCase(p) || "1".equalsIgnoreCase(p));
    }
    else {
      val = defValue;
    }
    return val;
  }

  /**
   * A missing parameter passes null to Integer.parseInt, which throws NumberFormatException, so it
   * returns defValue just like a non-numeric value.
   */
  public final int getIntParameter(String name, int defValue) {
    String p = (String) this.parameters.get(name);
    int val = defValue;
    try {
      val = Integer.parseInt(p);
    }
    catch (NumberFormatException e) {
      val = defValue;
    }
    return val;
  }

  /**
   * Whether the permission parameter (e.g. PERMISSION_ALLOW_FLAGS) is granted; absent means no.
   */
  public final boolean hasPermission(String permission) {
    return this.getBooleanParameterOrDefault(permission, false);
  }

  public final boolean getBooleanParameter(String name) {
    return this.getBooleanParameterOrDefault(name, false);
  }

  public LCPadContainer getLcPadContainer() {
    return lcPadContainer;
  }

  public String getApplicationName() {
    return (this.lcPadContainer == null) ? null : this.lcPadContainer.getApplicationName();
  }

  public void setDocumentBase(URL documentBase) {
    this.documentBase = documentBase;
  }

  public URL getDocumentBase() {
    return this.documentBase;
  }

  public Session getSession() {
    return this.session;
  }

  public String getSymbol() {
    return this.symbol;
  }

  public LinkGroup getLinkGroup() {
    return this.linkGroup;
  }

  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * Sets the symbol without notifying listeners, and ignores null or empty input.
   */
  public void setSymbolInternal(String symbol) {
    if (symbol == null || "".equals(symbol)) return;

    this.symbol = symbol;
  }

  /**
   * A null symbol is ignored, and so is a nolink group unless linking from unlinked pads is
   * enabled.
   */
  public final synchronized void linkSymbol(String symbol, LinkGroup linkGroup) {
	if (symbol == null || (linkGroup == LinkGroup.nolink && !LinkGroup.isLinkFromUnliked())) return;

    this.symbol = symbol;
    // Falls back to linkall when no group is given or grouping is unsupported, so the stored group
    // is never null.
    this.linkGroup = (linkGroup == null || !LinkGroup.isGroupingSupported()) ? LinkGroup.linkall : linkGroup;
    // Iterates over a copy, so a listener may add or remove listeners inside its callback.
    for (Iterator i = new ArrayList(this.listeners).iterator(); i.hasNext();) {
      LCStateChangeListener l = (LCStateChangeListener) i.next();
      l.onSymbolChange(this);
    }
  }

  /**
   * Does nothing for an empty portfolio or when the container has no portfolio manager; otherwise
   * it stores the portfolio and notifies listeners.
   */
  public synchronized void setPortfolio(String portfolio) {
	if (CommonUtils.isEmpty(portfolio)) return;
	@SuppressWarnings("unused")
	LCPortfolioManager mgr = this.lcPadContainer.getPortfolioManager();
	if (mgr == null) return;
	this.portfolio = portfolio;
	for (Iterator i = new ArrayList(this.listeners).iterator(); i.hasNext();) {
	  LCStateChangeListener l = (LCStateChangeListener) i.next();
	  l.onPortfolioChange(this);
	}
  }

  public String getPortfolio() {
	return this.portfolio;
  }

  /**
   * Calls onTimeZoneChange at once, so a new listener starts with the current zone; a listener
   * already present is neither added again nor notified.
   */
  public final synchronized void addListener(LCStateChangeListener l) {
	if (listeners.contains(l) == false) {
	  this.listeners.add(l);
	  l.onTimeZoneChange(this);
	}
  }

  public final synchronized void removeListener(LCStateChangeListener listener) {
    if (this.listeners.contains(listener) == true) {
      this.listeners.remove(listener);
    }
  }

  public LCProperties getProperties() {
    return this.properties;
  }

  public int getTimeZone() {
    return this.timeZone;
  }

  /**
   * Listeners are notified only when the zone actually changes.
   */
  public synchronized void setTimeZone(int timeZone) {
	if (this.timeZone == timeZone) return;
	this.timeZone = timeZone;
	for (Iterator i = new ArrayList(this.listeners).iterator(); i.hasNext();) {
	  LCStateChangeListener l = (LCStateChangeListener) i.next();
	  l.onTimeZoneChange(this);
	}
  }

  public boolean isConnected() {
    return this.connected;
  }

  /**
   * On connecting, records the connection type reported by the server-status facet; a type of -4
   * is kept only when PERMISSION_SAVE_AUTO_CONNECT_HTTP is granted.
   */
  public void setConnected(boolean connected) {
	this.connected = connected;
	if (this.connected && this.session != null) {
	  ServerStatusSession ssSession = (ServerStatusSession) this.session.getFacet(ServerStatusSession.class);
	  if (ssSession != null) {
		int connectionType = ssSession.getConnectionType();
		if ((connectionType != -4) || this.getBooleanParameterOrDefault("PERMISSION_SAVE_AUTO_CONNECT_HTTP", false)) {
	      this.connectionType = connectionType;
		}
	  }
	}
  }
  
  /**
   * Delegates with isTransient true and errorResponse and backup false, so the result always
   * carries credentials and is resolved against PARAM_WEB_SERVER.
   */
  public final String buildUrl(String query, String path, boolean errorResponse, boolean backup) {
	return buildUrlWithCredentials(query, path, true, false, false);
  }

  /**
   * For example, query "failover" with server "S" and path "ctrl=c" gives
   * "S/failover?username=u&key=p&cbid=b&version=1&ctrl=c" when backup is true; errorResponse
   * selects the backup server.
   */
  public final String buildUrlWithCredentials(String query, String path, boolean isTransient,boolean errorResponse, boolean backup) {
	String queryUrl = this.resolveServerUrl(query, errorResponse);
	if (isTransient) {
	  // Uses "&" when the resolved URL already has a query string, so "S/x?a=1" becomes
	  // "S/x?a=1&username=...".
	  queryUrl += (queryUrl.indexOf('?') >= 0) ? "&" : "?";
	  queryUrl +=
		  "username=" + this.getParameterOrDefault("PARAM_USERNAME", "") + "&"
		  + "key=" + this.getParameterOrDefault("PARAM_PASSWORD", "") + "&"
		  + "cbid=" + this.getParameterOrDefault("PARAM_COBRAND_ID", "")
		  + ((backup == true) ? "&version=1" : "");
	}
	// An empty path adds nothing, so the heartbeat's empty query leaves only the credentials.
	if (CommonUtils.isEmpty(path) != true) {
	  queryUrl += ((queryUrl.indexOf('?') >= 0) ? "&" : "?") + path;
	}
	return (queryUrl);
  }

  public final String resolveUrl(String url) {
	return this.resolveServerUrl(url, false);
  }

  /**
   * URLs that start with http, https or file, in any case, are returned unchanged; other queries
   * are resolved relative to the configured server.
   */
  private String resolveServerUrl(String query, boolean errorResponse) {
	String lc = query.toLowerCase();
	if (lc.startsWith("http://") || lc.startsWith("https://") || lc.startsWith("file://"))
	  return (query);

	// errorResponse switches the base from PARAM_WEB_SERVER to PARAM_BACKUP_WEB_SERVER.
	String parameter = (errorResponse != true) ? "PARAM_WEB_SERVER" : "PARAM_BACKUP_WEB_SERVER";
	String server = this.getParameterOrDefault(parameter, null);
    // Joins with exactly one slash: a server of "S" or "S/" with a query of "x" or "/x" always
    // gives "S/x".
    if (server.endsWith("/") != true) server += "/";    
    if (query.startsWith("/") == true) query = query.substring(1);

    query = server + query;

	return (query);
  }
  
  /**
   * Removes both timer listeners and clears the timer, which onTimerTick checks before doing any
   * work, and then disposes the session.
   */
  public final void dispose() {
	if (null != this.timer) {
	  this.timer.removeListener(this);
	  if(null != this.keepAliveListener) {
	      this.timer.removeListener(this.keepAliveListener);
	  }
	  this.timer = null;
	}

	if (null != this.session) {
	  this.session.dispose();
	  this.session = null;
	}
  }

  /**
   * True from startFailover until a reply ends the failover; while it is set, heartbeat ticks are
   * skipped and further startFailover calls return at once.
   */
  private boolean failoverInProgress;
  /**
   * Selects which server the next failover request goes to; scheduleRetry flips it after every
   * third attempt.
   */
  private boolean useBackupSite = true;
  private int failoverAttempts = 0;


  /**
   * Runs on each timer tick: it sends the heartbeat, then either checks for inactivity or, when a
   * page heartbeat was requested, pings the host page.
   */
  public synchronized void onTimerTick() {
	if (this.failoverInProgress == true)
	  return;

	if (this.timer == null)
	  return;

	try {
      String query = "";
      // The heartbeat reply is handled as action 0, which can replace PARAM_CONTROL with a new
      // session id.
      String url   = this.buildUrl("heartbeat", query, true, false);
      this.requestAsync(url, 0);
      // dispose is not synchronized, so the timer may have been cleared while the request was
      // being started; stop here if it was.
      if (this.timer == null) return;
      // Without a pending page heartbeat, the tick only checks whether the inactivity timeout has
      // passed.
      if (this.needsPageHeartbeat == false) {
    	boolean sessionTimeout = false;
		final LiveChartState state = this;
		if(!inactivityDialogShown && hasBackendSessionTimeout()) {
		    // lastActivityTime starts at -1, so no timeout can fire until a page heartbeat or a
		    // continued session has recorded an activity time.
		    if(lastActivityTime > 0) {    
		        sessionTimeout = System.currentTimeMillis() - lastActivityTime > getBackendSessionTimeout();
		    }
		}
		
		// The countdown dialog is built and shown on the Swing event thread via invokeLater.
		if (sessionTimeout ) {
		  Runnable r =
			  new Runnable() {
				public final void run() {		  
				    long countDown = 60000L;
				    if (state.lcPadContainer != null) {					
				        // The countdown length comes from backendsess.inactivecountdowntime and
				        // defaults to 60000 ms.
				        countDown = state.lcPadContainer.getInitialProperties().getLong("backendsess.inactivecountdowntime", 60000l);
				    }
				    LanguageManager lngMgr = LanguageManager.getInstance();
					TimeCountdownDialog dialog = new TimeCountdownDialog(lngMgr.getText("mapplet.closingapp"), "mapplet.closeinactive" , countDown, lngMgr.getText("mapplet.continuesess"), lngMgr.getText("mapplet.closeapp"));
					// The flag stops further ticks from scheduling another dialog while this one
					// is open.
					inactivityDialogShown = true;
					boolean continueSession = dialog.showRelativeTo(GuiUtil.getMainComponent());
					inactivityDialogShown = false;
					// Continuing resets the activity clock; declining or letting the countdown run
					// out calls exitApplication.
					if(continueSession) {
					    lastActivityTime = System.currentTimeMillis();
					}else {					    
					    state.lcPadContainer.exitApplication(true, false, true);
					}
				  
				}
			  };
		  SwingUtilities.invokeLater(r);
		}
      }else {
		  // With a pending page heartbeat, the configured URL and JavaScript pings each run on
		  // their own thread, so the tick never blocks on them.
		  if (this.lcPadContainer != null) {
			if (this.getBooleanParameterOrDefault("PERMISSION_ALLOW_PAGE_HEART_BEAT", false) == true) {
			  TradeIndicators browserWindow = this.lcPadContainer.getBrowserWindow();
			  if (browserWindow != null) {
			    logger.info("pinging host page...");
			  }
			}
			LCSessionProperties props = this.lcPadContainer.getInitialProperties();
			if(props != null) {
			    // An empty backendsess.heartbeat.url skips the URL ping; an IOException from it is
			    // only logged.
			    String heartbeatUrl = props.getProperty("backendsess.heartbeat.url");
			    if(!CommonUtils.isEmpty(heartbeatUrl)) {			        
			        new Thread(new Runnable(){
			            public final void run() {
			                logger.info("pinging " + heartbeatUrl + " ...");
			                try {
			                    CommonUtils.pingUrl( new URL(heartbeatUrl));
			                } catch (IOException e) {
			                    logger.info("error pinging " + heartbeatUrl , e);    
			                }catch (Exception e) {
                                logger.info("" , e);
                            }
			            }
			        }).start();
			    }
			    
			    // The JavaScript ping evaluates backendsess.heartbeat.js through the container and
			    // logs any non-null result.
			    final String jsExpression = props.getProperty("backendsess.heartbeat.js");
			    if(!CommonUtils.isEmpty(jsExpression)) {
			        new Thread(new Runnable(){
			            public final void run() {
                            logger.info("pinging JS...");
			                try {
                                Object res = lcPadContainer.evalJavaScript(jsExpression);
                                if(res != null) {
                                    logger.info("JS ping result: " + res);
                                }
                            }catch (Exception e) {
                                logger.info("error pinging JS" , e);
                                logger.info("" , e);
                            }
			            }
			        }).start();
			    }
			}

		  }
	
		  // The page heartbeat counts as user activity and is cleared until setNeedsPageHeartbeat
		  // requests another.
		  this.needsPageHeartbeat = false;
		  lastActivityTime = System.currentTimeMillis();
      }

      
	}catch (Exception e) {
	  logger.error("", e);
	}
  }

  /**
   * Set only while the inactivity dialog is open.
   */
  private boolean inactivityDialogShown;

  /**
   * Last time activity was recorded, in milliseconds since the epoch, or -1 before any.
   */
  private long lastActivityTime = -1;

  /**
   * Does nothing unless "enabled" is true and the timer still exists; the listener is registered
   * with "interval", which defaults to 600000, and dispose removes it.
   */
  public void setExternalKeepAlive(LCSessionProperties keepAliveProps) {    
      if(keepAliveProps.getBoolean("enabled", false)) {
          if(timer == null) {
              return;
          }
          logger.info("Setting external keep alive timer");
          keepAliveListener = new KeepAliveTimerListener();
          timer.addListener(keepAliveListener, keepAliveProps.getInt("interval", 600000));
      }
  }
  
  private SynchronizedTimerListener keepAliveListener;

  /**
   * Fetches the URL on a new thread and hands the body to handleResponse with the given action id:
   * 0 for heartbeat, 1 for failover, 2 for keep-alive.
   */
  private void requestAsync(final String request, final int actionId) {
	Thread t =
		new Thread(
			new Runnable() {
			  public final void run() {
				try {					
				    StringBuffer buff = CommonUtils.fetchUrlContent(request);
				    // A null body or any exception is reported as "error", which for failover
				    // leads to a retry.
				    handleResponse(actionId, (buff != null) ? buff.toString() : "error");
				}
				catch (Exception e) {
				  logger.error("", e);
				  handleResponse(actionId, "error");
				}
			  }
			});
	t.start();
  }

  /**
   * Runs on the request thread; action 2 has no branch here, so keep-alive replies are ignored.
   */
  private void handleResponse(int actionId, String response) {
	final LiveChartState state = this;
	if (actionId == 1) {
	  logger.debug("Received failover response");

	  // An "error_e" reply ends the failover and shows the session-expired message; any other
	  // error schedules another attempt.
	  if (null == response || response.startsWith("error") ) {
		if(null != response && response.startsWith("error_e")) {
		    logger.warn("Your session has expired. Please, save your workspace locally and login again.");
		    state.lcPadContainer.showMessage("Your session has expired. Please, save your workspace locally and login again.", 1);
		    
		    failoverInProgress = false;
		}else {					    
		    state.scheduleRetry();
		}
		return;
	  }

	  // A successful reply is "ok:" followed by four more lines: status parameters, main server,
	  // backup server and "user,password,control".
	  if (response.startsWith("ok:\n")) {
		String[] parts = CommonUtils.split(response, "\n");
		// Any other line count is treated as a failure and retried.
		if (parts.length != 5) {
		  state.scheduleRetry();
		  return;
		}

		failoverInProgress = false;

		// Credentials are replaced only when the last line has exactly three comma-separated
		// parts; the servers are always replaced.
		String[] userParts = CommonUtils.split(parts[4], ",");
		if (userParts.length == 3) {
		  state.setParameter("PARAM_USERNAME", userParts[0]);
		  state.setParameter("PARAM_PASSWORD", userParts[1]);
		  state.setParameter("PARAM_CONTROL", userParts[2]);
		}
		state.setParameter("PARAM_WEB_SERVER", parts[2]);
		state.setParameter("PARAM_BACKUP_WEB_SERVER", parts[3]);
		String webPath = state.getParameterOrDefault("PARAM_WEB_SERVER", null);
		String username = state.getParameterOrDefault("PARAM_USERNAME", null);
		String password = state.getParameterOrDefault("PARAM_PASSWORD", null);


		LiveChartState state2 = state;

		if(state2.lcPadContainer != null) {
		    TradeIndicators browserWindow = state2.lcPadContainer.getBrowserWindow();
		    if (browserWindow != null) {
		        logger.info("updating location of independent broswer windows...");
		    }

		    logger.info("updating location of pad broswer windows...");
		    // Every browser pad rebuilds its URL template from its properties and reloads, so it
		    // picks up the new server.
		    LCPad[] allPads = state2.lcPadContainer.getAllPads();
		    for (int i=0; i < allPads.length; i++) {
		        LCPad lcPad = allPads[i];
		        if(lcPad instanceof BrowserPad) { 
		            BrowserPad bp = (BrowserPad)lcPad;
		            bp.padProperties = bp.getProperties();
		            boolean hasSymbol = ((LCPadInfo) bp.getLCPadContainer().getPadInfos().get(bp.getType())).getProperties().getBoolean("hassymbol", false);					            
		            bp.urlTemplate = BrowserPad.buildUrlTemplate(bp.getType(), bp.padProperties, hasSymbol);        
		            bp.loadUrl(bp.resolveUrl(false));
		        }
		    }
		}
		// The new status parameters are applied to the server-status facet on the event queue
		// rather than on this request thread.
		final String statusInitParams = parts[1];
		EventPoster.postToEventQueue(new Runnable() {
		    public final void run() {
		        if (state.getSession() != null) {
		            ServerStatusSession ssSession = (ServerStatusSession) state.getSession().getFacet(ServerStatusSession.class);
		            if (ssSession != null) {					                
                     ssSession.setConnectionParameters(statusInitParams);
		            }
		        }
		    }
		});
	  }

	}
	else
	if (actionId == 0) {
	  // For example, "ok:" followed by a 40-character id stores only the first 32 characters as
	  // PARAM_CONTROL; shorter ids are kept whole.
	  if (null != response && response.startsWith("ok:"))
	  {
		//parsing session from response "ok:iwdueljg32?4323&6565.."
		String sessionId = response.substring(3);
		// Only take the first 32 characters
		if(null != sessionId && sessionId.length() > 32)
			sessionId = sessionId.substring(0, 32);

		state.setParameter("PARAM_CONTROL", sessionId);
	  }
	}
  }

  //Failover page code here
  public final boolean startFailover() {

	// Returns true at once if a failover is already running; otherwise it restarts at attempt 0 on
	// the backup site and returns whether the first request was sent.
	if (this.failoverInProgress == true) {
	  return (true);
	}

	this.failoverInProgress = true;

	//Failover
	this.useBackupSite = true;
	this.failoverAttempts = 0;

	return (this.sendFailoverRequest());
  }

  /**
   * Counts the attempt and sends the failover request, with the control id and credentials, to the
   * selected site as action 1.
   */
  private boolean sendFailoverRequest() {

	try {
	  this.failoverAttempts++;

	  String server = useBackupSite ? "backup" : "main";
	  logger.info("Sending failover request #" + this.failoverAttempts + " to " + server + " site");

	  String ctrl = this.getParameterOrDefault("PARAM_CONTROL", null);
	  String query = this.buildUrlWithCredentials("failover", "ctrl=" + ctrl, true, useBackupSite, true);

	  ctrl = this.getParameterOrDefault("PARAM_CONTROL", null);
	  // Builds the same request for the other site as well; if both resolve to the same URL, a
	  // failover cannot help, so it ends and returns false.
	  String failQuery = this.buildUrlWithCredentials("failover", "ctrl=" + ctrl, true, !useBackupSite, true);
	  if (query.equalsIgnoreCase(failQuery) == true) {
		this.failoverInProgress = false;
		return (false);
	  }

	  this.requestAsync(query, 1);

	  return (true);
	}
	catch (Exception e) {
	  logger.error("", e);
	  this.failoverInProgress = false;
	}

	return (false);
  }

  /**
   * Called on the request thread after a failed reply; it waits before the next attempt.
   */
  private void scheduleRetry() {
	// With attempts counted from 1, attempts 1 to 3 go to the backup site; after the third fails
	// the site flips to main for attempts 4 to 6, then flips back.
	if ((this.failoverAttempts % 3) == 0) {
	  this.useBackupSite = !this.useBackupSite;
	}

	synchronized (this) {
	  try {
		// wait releases this monitor for up to 5000 ms, so synchronized methods such as
		// onTimerTick can run during the pause.
		this.wait(5000l);
		this.sendFailoverRequest();
	  }
	  catch (InterruptedException e) {
		logger.error("", e);
	  }
	}
  }

  public int getConnectionType() {
	return (this.connectionType);
  }

  /**
   * Pushes the new type to the server-status facet when a session exists.
   */
  public void setConnectionType(int connectionType) {
	if (this.connectionType == connectionType)
	  return;

	// A negative type may replace the initial -10 or any non-negative type, but never another
	// negative type: from -3, a change to -5 is ignored.
	if ((this.connectionType < 0) && (connectionType < 0) && (this.connectionType != -10)) {
	  return;
	}

	this.connectionType = connectionType;
  	if (this.session != null) {
	  ServerStatusSession ssSession = (ServerStatusSession) this.session.getFacet(ServerStatusSession.class);
	  if (ssSession != null) {
		ssSession.setConnectionType(this.connectionType);
	  }
	}
  }

  /**
   * Returns null when there is no session or no server-status facet.
   */
  public Set getAvailableConnectionTypes() {
    if(session != null) {
      ServerStatusSession ssSession = (ServerStatusSession) this.session.getFacet(ServerStatusSession.class);
      if(ssSession != null) {
        return ssSession.getAvailableConnectionTypes();
      }
    }
    return null;
  }

  public boolean isPageLinking() {
	return (this.pageLinking);
  }

  public void setPageLinking(boolean pageLinking) {
	this.pageLinking = pageLinking;
  }

  /**
   * Each non-empty comma-separated name is set to "true", so "A,,B" grants A and B.
   */
  public void setPermissions(String value) {
	String[] components = CommonUtils.splitByComma(value);
	int i, len = components.length;
	for (i = 0; i < len; i++) {
	  String str = components[i];
	  if (CommonUtils.isEmpty(str) == true) continue;
	  this.setParameter(str, "true");
	}
  }

  /**
   * Position i of the string given to setAdditionalParameters sets the name at index i.
   */
  private static String[] additionalParameterNames =
	  {"PERMISSION_SHOW_USERNAME", "PERMISSION_ALLOW_SAVE", "PERMISSION_ALLOW_CLOSE", "PERMISSION_ALLOW_PAGE_HEART_BEAT", "PARAM_PERMISSION_ALLOW_DOUBLE_LOGIN_MESSAGE"};

  /**
   * For example, "101" sets PERMISSION_SHOW_USERNAME to "1", PERMISSION_ALLOW_SAVE to "0" and
   * PERMISSION_ALLOW_CLOSE to "1"; characters past the fifth are ignored.
   */
  public void setAdditionalParameters(String value) {
	if (CommonUtils.isEmpty(value) == true)
	  return;
	// each character sets the parameter at the same position
	int i, len = value.length();
	for (i = 0; i < len; i++) {
	  if (i < additionalParameterNames.length) {
		this.setParameter(additionalParameterNames[i], value.substring(i, i + 1));
	  }
	}
  }

  /**
   * Empty values are skipped, so existing values are kept.
   */
  public final void setParameterIfPresent(String parameter, String value) {
	if (CommonUtils.isEmpty(value) == true) return;
	this.setParameter(parameter, value);
  }

  /**
   * Accepts any symbol when there is no container, rejects pad names with no pad info, and
   * otherwise applies the pad's category and exchange filters.
   */
  public final boolean acceptsSymbolForPad(String symbol, String padName) {
    if(lcPadContainer != null) {         
      LCPadInfo padInfo = (LCPadInfo)lcPadContainer.getPadInfos().get(padName);
      if(padInfo == null) {
        return false;
      }
        LCSessionProperties sessProps = padInfo.getProperties();
        return isSymbolAccepted(symbol, sessProps.getProperty("symbolfilter", ""), sessProps.getBoolean("acceptifinsymbolfilter", false), sessProps.getProperty("symbofilterexch", ""), sessProps.getBoolean("acceptifinsymbolfilterexch", false), true);
    }
    return true;
  }

  /**
   * Returns false when there is no session or no active-record facet; otherwise the category
   * filter is checked first, then the exchange filter if one is set.
   */
  public final boolean isSymbolAccepted(String symbol, String symbolFilter, boolean acceptOnFilterMatch,String symbolExchFilter, boolean acceptOnSymbolFilterMatch, boolean acceptIfNoFilter) {
      boolean accepted = false;    
      if(this.session != null) {
          
          SymbolCategorySession catSession = (SymbolCategorySession)this.session.getFacet(SymbolCategorySession.class);
          // Integer.MIN_VALUE marks a category that could not be found, which matchesCategory then
          // resolves to acceptIfNoFilter.
          int symbolCategory = Integer.MIN_VALUE;
          if(catSession != null) {                
              symbolCategory = catSession.getSymbolCategoryProvider().getCategory(symbol, null, false);
          }
          
          ActiveRecordSession arSession = (ActiveRecordSession)this.session.getFacet(ActiveRecordSession.class);
          if(arSession != null) {
              // The looked-up record supplies the exchange and is disposed before the method
              // returns.
              ActiveRecord ar = arSession.getActiveRecordFor(new RawSymbolName(symbol), false, true);
              
              accepted = matchesCategory(symbolCategory, symbolFilter, acceptOnFilterMatch, acceptIfNoFilter);
              if(accepted) {              
                  if(CommonUtils.isEmpty(symbolExchFilter) == false) {
                      boolean found = false;
                      if(CommonUtils.isEmpty(symbolExchFilter) == false) {
                          String exchange = null;
                          if(ar != null) {
                              exchange = (String) ar.readField(StandardActiveFields.exchange);
                          }
                          boolean emptyExchange = CommonUtils.isEmpty(exchange);
                          
                          
                          // For example, with the filter "X,[EMPTY]", an empty exchange matches
                          // through "[EMPTY]" and exchange "X" matches directly.
                          String[] filterParts = CommonUtils.splitByComma(symbolExchFilter);
                          for (int i = 0; i < filterParts.length; i++) {
                            String part = filterParts[i];
                            if (part.equals(exchange) || (emptyExchange && part.equals("[EMPTY]"))) {
                              found = true;
                              break;
                            }
                          }
                          // A match gives acceptOnSymbolFilterMatch; no match gives its opposite,
                          // or acceptIfNoFilter when the record had no exchange at all.
                          if(!found) {
                              found = exchange  == null ? acceptIfNoFilter : !acceptOnSymbolFilterMatch;
                          }else {
                              found = acceptOnSymbolFilterMatch;
                          }
                      }else {
                          found = !acceptOnSymbolFilterMatch;
                      }
                      accepted = found;                  
                  }
              }
              
              if(ar != null) {
                  ar.dispose();
              }
          }
      }  
      
      return accepted;
  }

  /**
   * Returns Integer.MIN_VALUE when there is no session or no category facet.
   */
  public final int getSymbolCategory(String symbol) {
      if(session == null) return Integer.MIN_VALUE;
      SymbolCategorySession catSession = (SymbolCategorySession)this.session.getFacet(SymbolCategorySession.class);
      if(catSession != null) {
          return catSession.getSymbolCategoryProvider().getCategory(symbol, null, false);
      }      
      return Integer.MIN_VALUE;
  }
  
  
  
  /**
   * With filter "3,7" and loginState true, category 7 gives true and category 5 gives false; an
   * empty filter also gives !loginState.
   */
  private static boolean matchesCategory(int symbolCategory, String filter, boolean loginState, boolean noFilter) {
      try {            
              
              if(CommonUtils.isEmpty(filter) != true) {
                  boolean found = false;
                  
                  if(symbolCategory != Integer.MIN_VALUE) {
                      String[] parts = CommonUtils.splitByComma(filter);
                      for (int i = 0; i < parts.length; i++) {
                          String part = parts[i];
                          int  cat = Integer.parseInt(part);
                          if(cat == symbolCategory) {
                              found = true;
                              break;
                          }
                      }
                  }else {
                      // A non-empty filter cannot be checked against an unknown category, so
                      // noFilter decides.
                      return noFilter;
                  }
                      
                  if(found) {
                      return loginState;
                  }
              }
          } catch (Exception e) {
              // A filter part that is not a number throws, and noFilter decides; parts are parsed
              // in order, so a match found before a bad part still returns loginState.
              return noFilter;
          }
      return !loginState;
  }
  
  
  /**
   * Same as matchesCategory, except that an unknown category or an unparsable filter always gives
   * true.
   */
  private static boolean matchesCategoryLenient(int symbolCategory, String filter, boolean loginState, boolean noFilter) {
      try {            
              
              if(CommonUtils.isEmpty(filter) != true) {
                  boolean found = false;
                  
                  if(symbolCategory != Integer.MIN_VALUE) {
                      String[] parts = CommonUtils.splitByComma(filter);
                      for (int i = 0; i < parts.length; i++) {
                          String part = parts[i];
                          int  cat = Integer.parseInt(part);
                          if(cat == symbolCategory) {
                              found = true;
                              break;
                          }
                      }
                  }else {
                      return true;
                  }
                      
                  if(found) {
                      return loginState;
                  }
              }
          } catch (Exception e) {
              return true;
          }
      return !loginState;
  }

  public boolean isNeedsPageHeartbeat() {
	return (this.needsPageHeartbeat);
  }

  public void setNeedsPageHeartbeat(boolean needsPageHeartbeat) {
	this.needsPageHeartbeat = needsPageHeartbeat;
  }

  /**
   * Reads backendsess.inactiveexittimeout in milliseconds; returns -1 when there is no container,
   * no properties or no value, which disables the inactivity check.
   */
  public long getBackendSessionTimeout() {
      LCSessionProperties lcProps = lcPadContainer != null ? lcPadContainer.getInitialProperties() : null;
      if(lcProps != null) {
          return lcProps.getLong("backendsess.inactiveexittimeout", -1l);
      }
      return -1;
  }
  
  /**
   * Gets if the backend session timeout exists
   * @return true if greater than 0
   */
  public final boolean hasBackendSessionTimeout() {
      return getBackendSessionTimeout() > 0;
  }

  private boolean needsPageHeartbeat = false;
  
  /**
   * Defaults to English alone, and reverts to it when setAvailableLocales gets no entries.
   */
  private Locale[] availableLocales = new Locale[] {Locale.ENGLISH};

  private Locale activeLocale = Locale.ENGLISH;
    
    /**
     * @return the availableLocales
     */
    public Locale[] getAvailableLocales() {
        return availableLocales;
    }
  
    /**
     * @param localesStr comma-separated locales to make available
     */
    public void setAvailableLocales(String localesStr) {
        // Each comma-separated entry is passed through LanguageManager.localeForCountry before
        // being parsed into a Locale.
        String[] res = CommonUtils.split(localesStr, ",");
        availableLocales = new Locale[res.length];
        for (int i = 0; i < res.length; i++) {
            availableLocales[i] = CommonUtils.parseLocale(LanguageManager.localeForCountry(res[i]));
        }
        if(availableLocales.length == 0) {
            availableLocales = new Locale[] {Locale.ENGLISH};
        }
    }
    
    /**
     * @return the activeLocale
     */
    public Locale getActiveLocale() {
        return activeLocale;
    }
    
    /**
     * @param activeLocal the activeLocale to set
     */
    public void setActiveLocale(String activeLocal) {
     if(!CommonUtils.isEmpty(activeLocal)) {
         this.activeLocale = CommonUtils.parseLocale(activeLocal);
     }    
    }
    
    /**
     * Compares against Locale.toString, so the input must match its form, such as "en" or "en_US".
     */
    public final boolean supportsLocale(String localeStr) {
        if(availableLocales == null || localeStr == null) {
            return false;
        }
        for (int i = 0, len = availableLocales.length; i < len; i++) {
            if(localeStr.equals(availableLocales[i].toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the pad types that can accept a symbol and whose category filter passes the lenient
     * check; returns null rather than an empty set.
     */
    public Set getPadTypesForCategory(int category) {
        Set supportedTypes = new HashSet();
        Collection padInfos = getLcPadContainer().getPadInfos().values();
        for (Iterator iterator = padInfos.iterator(); iterator.hasNext();) {
            LCPadInfo lcPadInfo = (LCPadInfo) iterator.next();
            String type = lcPadInfo.getType();
            if (lcPadInfo.getBooleanProperty("canacceptsymbol")) {
                boolean accepted = lcPadContainer == null ? true : false;
                if(!accepted) {
                    LCPadInfo padInfo = (LCPadInfo)lcPadContainer.getPadInfos().get(type);
                    if(padInfo == null) {
                        accepted = false;
                    }else {
                        LCSessionProperties sessProps = padInfo.getProperties();
                        // Uses the lenient check, so a pad is kept when the category is unknown or
                        // its filter cannot be parsed.
                        accepted = matchesCategoryLenient(category, sessProps.getProperty("symbolfilter", ""), sessProps.getBoolean("acceptifinsymbolfilter", false), true);
                    }
                }
                if(accepted) {
                  supportedTypes.add(type);
                }
            }
        }
        return supportedTypes.isEmpty() ? null : supportedTypes;
    }
    
    /**
     * Second timer listener that calls the keep.alive URL from the default session properties, at
     * the interval set in setExternalKeepAlive.
     */
    final class KeepAliveTimerListener implements SynchronizedTimerListener {
        private LiveChartState owner = LiveChartState.this;
        
        public final void onTimerTick() {
            try {                
                if(owner.lcPadContainer != null) {
                    LCSessionProperties lcProps = owner.lcPadContainer.getDefaultSessionProperties();
                    String url = lcProps.getProperty("keepalive.url" , "");
                    // The URL is expanded from the session properties by LCUtil.buildUrl, and no
                    // request is sent if the result is empty.
                    url  = LCUtil.buildUrl(url, lcProps);            
                    if(!CommonUtils.isEmpty(url)) {
                        owner.requestAsync(url, 2);                
                    }
                }            
            } catch (Exception e) {
                logger.error("" , e);
            }
        }

    }
}
