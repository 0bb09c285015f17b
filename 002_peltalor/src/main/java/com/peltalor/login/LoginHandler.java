/*
 * Runs the application's Swing login window and drives a login attempt from form input to session
 * result. The constructor can load preset environments from a resource bundle named by a setting.
 * doLogin builds a tabbed form and blocks its caller until the window is closed, Cancel is pressed
 * or loginSucceeded fires. A Login press or the end of the auto-login countdown calls
 * performLogin, which starts a worker thread in run(). That thread builds an AuthRequest from the
 * panels, checks access and licence, sets up and tests the price feed, and calls session.login.
 * The session reports back through stateChanged; loginInProgress, windowClosed and succeeded are
 * shared between the event thread, the worker thread and the waiting caller.
 */
package com.peltalor.login;

import com.peltalor.api.ApiBundles;
import com.peltalor.api.PriceFeedFactory;
import com.peltalor.api.Session;
import com.peltalor.api.PriceFeedAddress;
import com.peltalor.api.LoginStateEvent;
import com.peltalor.api.SessionListener;
import com.peltalor.api.AuthRequest;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderQueue;
import com.peltalor.api.japi.JOrderManager;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.pdd.PDDFactory;
import com.peltalor.api.pdd.PddConnector;
import com.peltalor.api.pdd.PddSubscriptionTester;
import com.peltalor.eetrader.ui.toolbar.ToolbarRegistry;
import com.peltalor.generalgui.branding.Branding;
import com.peltalor.generalgui.dingostuff.ProMarkDingoLogger;
import com.peltalor.generalgui.ui.comp.JTabbedIconPane;
import com.peltalor.generalgui.ui.comp.LinkButton;
import com.peltalor.generalgui.ui.comp.LinkStatusPanel;
import com.peltalor.generalgui.ui.comp.LogoPanel;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.swingext.BasicAction;
import com.peltalor.swingext.ButtonIcons;
import com.peltalor.swingext.DialogPane;
import com.peltalor.swingext.GuiUtils;
import com.peltalor.swingext.MessageLabel;
import com.peltalor.swingext.desktop.DialogPlacement;
import com.peltalor.util.BundleLoader;
import com.peltalor.util.PddEnvironment;
import com.peltalor.util.Resources;
import com.peltalor.util.Settings;
import com.peltalor.util.Utils;
import com.peltalor.util.config.Config;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.dingo.MessageLogger;
import com.peltalor.util.help.HelpManager;
import com.peltalor.util.help.HelpSets;
import com.peltalor.util.help.OracleHelpManager;
import com.peltalor.util.interconnect.Bus;
import com.peltalor.util.license.LicenceInfo;
import com.peltalor.util.logging.LogFiles;
import com.peltalor.util.translation.Translations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class LoginHandler implements SessionListener, ActionListener, Runnable {

	/**
	 * Price feed taken from the selected factory in setUpPriceFeed, reset to null on each setup,
	 * and handed to the session only after validatePDDSubscription passes.
	 */
	private OrderQueue pricefeed;
	/**
	 * Created anew by setUpPriceFeed when a factory is selected, then waited on and closed in
	 * validatePDDSubscription.
	 */
	private PddSubscriptionTester pricefeedSubscTest;
	private static final Logger logger =  Logger.getLogger(LoginHandler.class);
	private static final int SSL = 1;
	public static final int TYPE1=1,TYPE2=0;
	/**
	 * True after any setEnvironment call with a non-null argument, even in demo mode where the
	 * environment field itself is left unchanged.
	 */
	private boolean isSystemConfiguration;
	/**
	 * getParams uses DEFAULT_STAS_HANDSHAKE_TIMEOUT for both the connect and the response timeout
	 * of the request.
	 */
	public static final int DEFAULT_STAS_HANDSHAKE_INTERVAL = 5;
	public static final int DEFAULT_STAS_HANDSHAKE_TIMEOUT  = 15;
	public static final int DEFAULT_PDD_HANDSHAKE_INTERVAL = 5;
	public static final int DEFAULT_PDD_HANDSHAKE_TIMEOUT  = 15;	
	/**
	 * getParams picks one of these two IDs from SessionContext.isJTrader.
	 */
	private static final String PROMARK_APPLICATION_ID = "PATSPRO";
	private static final String JTRADER_APPLICATION_ID = "PATSGUI";
	
	public static final String USER_NAME_SETTING    = "userName";
	public static final String ON_LOGOUT_SETTING    = "onLogout";
			

	public static final String SERVER_NAMES_NODE        = "servers";
	public static final String PRICE_SERVER_NAMES_NODE = "price";
	public  static final String SERVER_NAME_SETTING    = "server";
	public static final String FEED_IP_SETTING        = "priceFeedIP";
	public static final String FEED_PORT_SETTING      = "priceFeedPort";
	/**
	 * FEED_SELECTED_SETTINGS and FEED_SELECTED hold the same string, so both names address one
	 * preference key.
	 */
	public static final String FEED_SELECTED_SETTINGS  = "priceFeedSelected";
	public static final String FEED_ADAPTER            = "priceFeedAdapter";
	public static final String FEED_PASSWORD           = "priceFeedPasswd";
	public static final String FEED_COUNT              = "priceFeedCount";
	public static final String FEED_SELECTED           = "priceFeedSelected";
	public static final String FEED_SELECTED_SERVER    = "selectedServer";

	public static final String REPORTS_REQUIRED_SETTING = "reportsRequired";
	/**
	 * Both auto-login keys are read from systemLoginNode in createMainPanel, and only when the
	 * form is already complete.
	 */
	private static final String AUTO_LOGIN_SETTING         = "autoLogin";
	private static final String AUTO_LOGIN_DELAY_SETTING    = "autoLoginDelay";
	/**
	 * Bus topic that setEnvironment posts the new environment under.
	 */
	public static final String ENVIRONMENT_PROPERTY        = "eventProperty";	
	/**
	 * System property holding a help-set URL; a value that parses as a URL replaces the default
	 * help set in setHelpManagerInSessioContext.
	 */
	public static final String HELP_SET_PROPERTY           = "HelpSetUrl";

	/**
	 * Not final because reloadAllBundlesRelatedToLocaleChange fetches it again after the default
	 * locale changes.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
	private static ResourceBundle apiBundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");
	
	/**
	 * Static and set by the constructor; StartupParamsContainer.load reads every key from it, so
	 * it must be loaded before any container is filled.
	 */
	private static ResourceBundle loginConfigurationBundle = null;

	/**
	 * Shared by all instances; loadLoginStuff appends to it, so only resetLoginConfigVector starts
	 * it afresh.
	 */
	private static Vector<LoginHandler.StartupParamsContainer> loginConfigurations = new Vector<LoginHandler.StartupParamsContainer>();

	private static final String LOGIN_CONF_PROPERTY = "loginConfigurations";
	
	public static final Color UNACCEPTABLE_COLOR = new Color(255,255,180);
	protected boolean succeeded;
	protected BasicAction loginAction;
	protected JButton loginButton;
	protected CancelAction cancelAction;
	protected BasicAction stopAction;
	protected Preferences userSettingsNode;
	protected Preferences systemSettingsNode;
	protected Preferences systemLoginNode;

	protected JFrame dialogPane;
	protected JTabbedPane tabbedPane;
	protected LoginDetailsPanel loginDetailsPanel;
	protected ServerDetailsPanel serverDetailsPanel;
	protected PriceFeedDetailsPanel priceFeedDetailsPanel;
	protected AdvancedPanel advancedPanel;
	protected AboutPanel aboutPanel;



	/**
	 * Set by performLogin and cleared in loginFailed on the event thread; while true the Login
	 * action stays disabled and the info label shows progress.
	 */
	protected boolean loginInProgress;
	private MessageLabel infoLabel;
	private MessageLabel progressLabel;
	private JFrame loginWindow;

	/**
	 * Fires every second while auto-login counts down; actionPerformed lowers autoLoginDelay on
	 * each tick.
	 */
	private Timer loginDelayTimer;
	private boolean autoLogin;
	private int autoLoginDelay;

	private List<PriceFeedFactory> priceFeeds;


	/**
	 * Condition of the wait loop in doLogin; set by closing the window, by Cancel and by
	 * loginSucceeded, and once set it also suppresses warning and failure dialogs.
	 */
	private boolean windowClosed;
	private StartupParamsContainer environment;
	
	
	/**
	 * Starts from the branding setting and can be changed later with setOTPFieldEnable.
	 */
	private boolean OTPFieldEnable = false;
	public static final boolean DEFAULT_TRADE_SETTINGS = false; 
	
    private static final Icon AVAILABLE_CONN_ICON = LinkStatusPanel.linkImages[LinkStatusPanel.AVAILABLE];
    private static final Icon UN_AVAILABLE_CONN_ICON = LinkStatusPanel.linkImages[LinkStatusPanel.UNAVAILABLE];
    private static final long PDD_SUBSCRIPTION_TEST_TIMEOUT = 5000;
    
    /**
     * Both checker threads are replaced on each start, stopped before a login or a locale rebuild,
     * and restarted after a failure; their isOk results gate the Login action.
     */
    private ConnectionCheckThread serverThread;
    private ConnectionCheckThread priceThread;
    
    private boolean isStandalone = false;
    

	public LoginHandler(List<PriceFeedFactory> priceFeeds, boolean isStan) {
		// The user and system login nodes both come from Config.getLoginNode; the auto-login flags
		// are read through systemLoginNode.
		userSettingsNode 	=  Config.getLoginNode();
		systemSettingsNode  = Config.getSystemNode();
		systemLoginNode		= Config.getLoginNode();

		this.priceFeeds = priceFeeds;
		this.isStandalone = isStan;
		
		OTPFieldEnable = Branding.isOtpEnabled();
		// If the bundle cannot be loaded only a warning is logged, and the handler works without
		// preset environments.
		final String getConfiguration = Settings.get(LOGIN_CONF_PROPERTY, LOGIN_CONF_PROPERTY);
		if (getConfiguration != null) {
			try {
				loginConfigurationBundle = BundleLoader.load(getConfiguration);
				loadLoginStuff();				
			} catch (MissingResourceException mre) {
				logger.warn("could not load log in configurations", mre);
			}
		}
	}

	public boolean isStandaloneVersion(){
		return this.isStandalone;
	}
	
	/**
	 * Acts only while a login is in progress: it shows the reason, shuts down the log files and
	 * ends the JVM with status 1; at any other time it does nothing.
	 */
	public void forcedLogout(String reason){
		if (loginInProgress){
			final String[] msgArray = new String[]{
					bundle.getString("ForcedLogout"),
					MessageFormat.format(bundle.getString("ForcedLogoutReason"),reason )
			};
			JOptionPane.showMessageDialog(null,msgArray,"Alert",JOptionPane.ERROR_MESSAGE );
			
			logger.error("Doing forced log-out due to: " + reason);
			// Log files are shut down before System.exit, which does not return.
			com.peltalor.util.logging.LogFiles.getInstance().shutdown();
			System.exit(1);
		}
	} 

	public StartupParamsContainer getEnvironment() {
		return environment;
	}

	/**
	 * Outside demo mode the field is replaced, and the new value posted on the Bus, only when it
	 * changes: null to non-null, non-null to null, or another reference that is not equal. Passing
	 * the same object again posts nothing.
	 */
	public void setEnvironment(StartupParamsContainer environment) {
		
		if (!Config.isDemo() 
		 && ((this.environment == null && environment != null)
		 ||  (this.environment != null && environment == null)
		 ||  ((this.environment != environment) && !this.environment.equals(environment)))) {
			this.environment = environment;
			Bus.getInstance().post(ENVIRONMENT_PROPERTY,this.environment);
		}
		// Updated on every call, demo mode included, whether or not the environment was replaced.
		this.isSystemConfiguration =  environment!=null;
	}
	public boolean isSystemConfiguration(){
		return this.isSystemConfiguration;
	}
	/**
	 * One preset environment: a display name, server and report lists in an AuthRequest, and price
	 * feed addresses, all read by load for one index.
	 */
	public class StartupParamsContainer {
		public AuthRequest params;

		public String name;
		public ArrayList<PriceFeedAddress> priceFeeds; 
		

		
		/**
		 * Each list is read by counting minor up from 0 until a key is missing; the
		 * MissingResourceException ends the loop. For example, with environment.0.server.0 and
		 * environment.0.server.1 present and server.2 absent, two servers are read. A missing name
		 * throws out of load itself.
		 */
		public void load(int major) {
			name = loginConfigurationBundle.getString("environment." + major + ".name");

			params = new AuthRequest();
			params.servers = new ArrayList<String>();

			int minor = 0;
			try {
				while (true) {
					params.servers.add(loginConfigurationBundle.getString("environment." + major + ".server." + minor));
					minor++;
				}
			} catch (MissingResourceException ignored) {
			}
			
			
			// A feed needs both an IP and a port key at the same index; when either is missing the
			// loop ends, so an IP with no matching port is dropped.
			minor = 0;
			priceFeeds = new ArrayList<PriceFeedAddress>();
			try {
				String host, port;
				PriceFeedAddress priceFeed;
				while (true) {
					host = loginConfigurationBundle.getString(  "environment." + major + "."
																+ FEED_IP_SETTING + "." + minor);
					port = loginConfigurationBundle.getString(  "environment." + major + "."
																+ FEED_PORT_SETTING + "." + minor);
					priceFeed = new PriceFeedAddress(host, port);
					priceFeeds.add(priceFeed);
					minor++;
					// SSL flags are only read while price feeds are configured
					try {
						params.serverSsl = loginConfigurationBundle.getString("environment." + major + ".server.SSL").equalsIgnoreCase("true");
					} catch (MissingResourceException ignored) {
						params.serverSsl = false;
					}
					try {
						params.priceFeedSsl = loginConfigurationBundle.getString("environment." + major + ".priceFeed.SSL").equalsIgnoreCase("true");
					} catch (MissingResourceException ignored) {
						params.priceFeedSsl = false;
					}
				}
			} catch (MissingResourceException ignored) {
			}

			// Report entries follow the same pattern, environment.<major>.report.<minor>, ending
			// at the first missing index.
			minor = 0;
			try {
				while (true) {
					params.reports.add(loginConfigurationBundle.getString("environment." + major + ".report." + minor));
					minor++;
				}
			} catch (MissingResourceException ignored) {
			}
		}
		public String toString() {
			return name;
		}

	}
	
	/**
	 * Checks only that the vector reference is set, not whether it holds any environments.
	 */
	public boolean isPreConfigured(){
		return loginConfigurations != null;
	}
	
	public Vector<LoginHandler.StartupParamsContainer>getLoginConfigurations(){
		
		return loginConfigurations;
	}
	
	/**
	 * Fills containers for majors 0, 1, 2 and so on until load throws. add runs after load, so the
	 * container for the first missing index is discarded. Environments 0 and 1 give two entries;
	 * loading 2 fails at its name.
	 */
	private void loadLoginStuff() {
		int major = 0;
		try {
			while (true) {

				StartupParamsContainer startupParamsContainer = new StartupParamsContainer();
				startupParamsContainer.load(major++);
				loginConfigurations.add(startupParamsContainer);
			}
		} catch (MissingResourceException ignored) {
		}

	}

	/**
	 * Blocks the caller until windowClosed is set, then saves panel settings and returns
	 * succeeded. Calling it on the Swing event thread would stop the window's own events from
	 * being handled while it waits.
	 */
	public boolean doLogin() {
		succeeded = false;
		String title;

		try{
			setHelpManagerInSessioContext() ;
			title = Branding.getTitle();
			// The demo marker is added only when the branding title is not null.
			if ( (null != title) && DemoContext.INSTANCE.isDemo()) {
				 title += " [DEMO] ";
			}
			loginWindow = new JFrame(title);
			loginWindow.setIconImage(Branding.getBrandInfo().getIconImage());
	
			JPanel mainPanel = createMainPanel();
			loginWindow.getContentPane().add(mainPanel);
	
			WindowAdapter windowListener = new WindowAdapter () {
				// Focuses the first input field and posts INITIALIZATION_DONE on the Bus once the
				// window is shown.
				public void windowOpened(WindowEvent evt) {
					Component cmp = loginDetailsPanel.getFocusTarget();
					if (cmp != null)
						cmp.requestFocus();
					
					Bus.getInstance().post("INITIALIZATION_DONE");
				}
	
				// Sets windowClosed, flushes the audit trail and wakes the waiting doLogin before
				// the listener removes itself and disposes the window.
				public void windowClosing(WindowEvent evt) {
					windowClosed = true;
					com.peltalor.util.audit.AuditTrail.flush();
					synchronized (LoginHandler.this) { LoginHandler.this.notify();  }
					evt.getWindow().removeWindowListener(this);
					evt.getWindow().dispose();
				}
			};
			loginWindow.addWindowListener(windowListener);
	
			// With auto-login on, fields are locked so the countdown logs in with the stored
			// values.
			if (this.autoLogin) {
				enableComponents(false);
			}
			
			resizeDialog();

			loginWindow.setResizable(false);
			DialogPlacement.placeDialog(loginWindow);
			loginWindow.setVisible(true);
			
			// Runs after the window is shown, because the button has no root pane until it sits in
			// a window.
			setLoginButtonToDefault();
			
			ToolbarRegistry.getInstance().register(loginWindow);
			
			// wait(100) has a timeout, so the loop also sees windowClosed set without a notify; an
			// interrupt is logged and waiting goes on.
			synchronized (LoginHandler.this) {
				while (!windowClosed) {
					try { wait(100); } catch (InterruptedException interupted)  {
						logger.error("Interrupted while waiting for windowClosed.",interupted);					
					}
				}
			}
			// Preferences are saved whether the login succeeded or was cancelled.
			updateSettings();
		} catch (Throwable ex) {
			ex.printStackTrace();
			logger.error("Login Exception ", ex);
			DialogPane.showMessageDialog(null,
			bundle.getString("LoginException"),
			bundle.getString("LoginFailedTitle"),
					JOptionPane.ERROR_MESSAGE);
			succeeded = false;
		}
		
		return succeeded;
	}

	/**
	 * Also called again to rebuild the window on a locale change. createLoginPanel must run before
	 * isComplete, which returns false while the panels are null.
	 */
	public JPanel createMainPanel() {

		loginAction = new LoginAction();
		JPanel loginTabPanel = createLoginPanel();
		JPanel base = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 0));

		loginButton = new JButton(loginAction);
		loginButton.setMnemonic(bundle.getString("LoginMnemonic").charAt(0));
		buttonPanel.add(loginButton);
		if (isComplete()) {
			autoLogin      = systemLoginNode.getBoolean(AUTO_LOGIN_SETTING, false);
			autoLoginDelay = systemLoginNode.getInt(AUTO_LOGIN_DELAY_SETTING, 0);
			if (autoLogin) {
				// A repeating one-second timer with this handler as listener, so actionPerformed
				// runs the countdown.
				loginDelayTimer = new Timer(1000, this);
				loginDelayTimer.setRepeats(true);
				loginDelayTimer.start();
				stopAction = new StopAction();
				JButton stopAutoLogin = new JButton(stopAction);
				stopAutoLogin.setMnemonic(bundle.getString("StopMnemonic").charAt(0));
				buttonPanel.add(stopAutoLogin);
				
			}
		}
		
		cancelAction = new CancelAction();
		JButton l_oCancelButton = new JButton(cancelAction);
	    // The pressed-look icon is used as the normal icon and the plain one as the rollover icon.
	    Icon image = ButtonIcons.getCancelIcon();
	    l_oCancelButton.setIcon(ButtonIcons.getPressedIcon(image));
	    l_oCancelButton.setRolloverIcon(image);
		
		l_oCancelButton.setMnemonic(bundle.getString("LoginCancelMnemonic").charAt(0));
		buttonPanel.add(l_oCancelButton);

		base.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		base.add(loginTabPanel);
		JPanel buttonWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER,
				0, 0));
		buttonWrapper.add(buttonPanel);
		base.add(buttonWrapper, BorderLayout.SOUTH);
		return base;
	}
	
	/**
	 * Disposes the window and clears the reference, so a second call does nothing.
	 */
	public void closeLogin(){
		if( loginWindow != null ){
			loginWindow.dispose();
			loginWindow = null;
		}
	}
	
	/**
	 * Fetches the static bundles again and asks each listed class to reload its own resources. It
	 * relies on ResourceBundle.clearCache and Locale.setDefault having run first, as in
	 * repaintAndValidateLoginWindow, so getBundle returns the new locale.
	 */
	public void reloadAllBundlesRelatedToLocaleChange(){
		bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
		apiBundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");
		
		JSession.reloadResourceBundle();
		PDDFactory.reload(); 
		GuiUtils.reload();
		LinkStatusPanel.reload();
		Resources.clear();
		ApiBundles.reload();
		OrderData.reloadBundle();
		JOrderManager.reloadResources();
		LoginDetailsPanel.reloadBundle();
		ServerDetailsPanel.reloadBundle();
		PriceFeedDetailsPanel.reloadBundle();
		AdvancedPanel.reloadBundle();
		AboutPanel.reloadBundle();
		Translations.setBundle(BundleLoader.load("languages.translations"));
		
	}
	
	
	/**
	 * Replaces the shared vector before reloading so environments are not appended twice; it reads
	 * from the loginConfigurationBundle already loaded.
	 */
	private void resetLoginConfigVector() {
		loginConfigurations = new Vector<LoginHandler.StartupParamsContainer>();
		loadLoginStuff();
	}
	
	private void disableHelpForLoginComponents(){
		HelpManager helpManager = SessionContext.getInstance().getHelpManager();
		helpManager.disableHelp(loginDetailsPanel);
		helpManager.disableHelp(serverDetailsPanel);
		helpManager.disableHelp(priceFeedDetailsPanel);
		helpManager.disableHelp(advancedPanel);
		helpManager.disableHelp(aboutPanel);
	}

	/**
	 * Help is detached from the old panels and their input saved before the rebuild, so the new
	 * panels can load it again. The checker threads are stopped here because createMainPanel
	 * starts new ones. Resizing is allowed only around pack and then turned off again.
	 */
	public void repaintAndValidateLoginWindow(Locale locale){
		if( loginWindow != null ){

			disableHelpForLoginComponents(); 
			updateSettings();
			
			ResourceBundle.clearCache();
			Locale.setDefault(locale);	
			setHelpManagerInSessioContext();
			resetLoginConfigVector();
			reloadAllBundlesRelatedToLocaleChange();

			stopConnectionCheckingThread(); 
			
			loginWindow.getContentPane().removeAll();
			loginWindow.getContentPane().add(createMainPanel());
			loginWindow.setResizable(true);
			loginWindow.repaint();
			loginWindow.revalidate();
			loginWindow.pack();

			loginWindow.setResizable(false);
			setLoginButtonToDefault();
			requestInitialFocus();
		}
	}
	
	/**
	 * Gives focus to the field the login panel names, if any.
	 */
	private void requestInitialFocus(){
		Component cmp = loginDetailsPanel.getFocusTarget();
		if (cmp != null)
			cmp.requestFocus();
	}

	/**
	 * Makes Enter trigger the Login button whenever the button already sits in a root pane.
	 */
	private void setLoginButtonToDefault() {
		JRootPane root = SwingUtilities.getRootPane(loginButton);
		if( root != null )
			root.setDefaultButton(loginButton);
	}
	
	/**
	 * A help-set URL from the system property wins; if the property is empty, missing or not a
	 * valid URL, the default help set is used.
	 */
	private void setHelpManagerInSessioContext() {
		
		String prop = System.getProperty(HELP_SET_PROPERTY);
		URL url = null;
		if( (prop != null) && (prop.length() > 0) ){
			try{
				url = new URL(System.getProperty(HELP_SET_PROPERTY));
			}catch( MalformedURLException e ){
				logger.error("exception when get url from given prop:"+prop, e);
			}		
		}

		if( url != null ){
			SessionContext.getInstance().setHelpManager(new OracleHelpManager(url, Branding.getBrandInfo()));
		}		
		else{
			String helpsetpath = HelpSets.defaultHelpSet();
			SessionContext.getInstance().setHelpManager(new OracleHelpManager(helpsetpath, Branding.getBrandInfo()));
		}
	}


	/**
	 * Throws IllegalStateException until a login has succeeded; loadOldStylePreferences depends on
	 * this.
	 */
	public String getLoginName() {
		if (succeeded)
			return loginDetailsPanel.getUserName();
		else
			throw new IllegalStateException("Cannot get user name when not logged in");
	}

	public int getLogoutOrderAction() {
		if (succeeded)
			return advancedPanel.getLogoutOrderAction();
		else
			throw new IllegalStateException("Cannot get logout order action when not logged in");
	}

	/**
	 * The labels are created before updateLoginActionState and setInfoMessage run, since
	 * setInfoMessage does nothing while infoLabel is null; loginAction must already exist, as
	 * createMainPanel ensures.
	 */
	protected JPanel createLoginPanel() {
		JPanel result;

		result  = new JPanel(new BorderLayout());
		tabbedPane = new JTabbedIconPane();
		result.add(tabbedPane, BorderLayout.CENTER);
		addDisplayTabs();

		JPanel info = new JPanel(new BorderLayout());
		info.add(Box.createVerticalStrut(10),BorderLayout.NORTH);
		info.add(new JSeparator(SwingConstants.HORIZONTAL),BorderLayout.CENTER);
		JPanel  j2 = new JPanel(new BorderLayout());
		infoLabel = new MessageLabel();
		infoLabel.setBorder(BorderFactory.createEmptyBorder(5, 3, 4, 3));
		progressLabel = new MessageLabel();
		progressLabel.setBorder(BorderFactory.createEmptyBorder(5, 3, 4, 3));
		j2.add(infoLabel,BorderLayout.CENTER);
		j2.add(progressLabel,BorderLayout.SOUTH);
		if (LinkButton.isLinkEnabled()) {
			LinkButton website = new LinkButton();
			website.setForeground(Color.black);
			website.setFont(website.getFont().deriveFont(12.0f));
			j2.add(website, BorderLayout.LINE_END);
		}
		info.add(j2,BorderLayout.SOUTH);
		
		result.add(info, BorderLayout.SOUTH);
		



		updateLoginActionState();
		setInfoMessage();
		
		return result;
	}

	protected JPanel createImagePanel() {
		return new LogoPanel();
	}

	protected LoginDetailsPanel createLoginDetailsPanel() {
		return new LoginDetailsPanel(this);
	}

	protected ServerDetailsPanel createServerDetailsPanel() {
		return new ServerDetailsPanel(this);
	}


	protected AdvancedPanel createAdvancedPanel() {
		return new AdvancedPanel(this);
	}
	
	protected AboutPanel createAboutPanel() {
		return new AboutPanel(this);
	}
    
    
	/**
	 * Tabs are added in the order login, server, price feed, advanced, about, which fixes the
	 * indices 0 to 4 that setTabIcon takes. Connection icons start as available only in demo mode,
	 * and checker threads are started only outside demo.
	 */
	protected void addDisplayTabs() {

		boolean demo = DemoContext.INSTANCE.isDemo();
		HelpManager helpManager = SessionContext.getInstance().getHelpManager();

		loginDetailsPanel = createLoginDetailsPanel();
		helpManager.enableHelp(loginDetailsPanel, loginDetailsPanel.getHelpId());
		tabbedPane.addTab(bundle.getString("Login"), loginDetailsPanel);

		
		serverDetailsPanel = createServerDetailsPanel();
		helpManager.enableHelp(serverDetailsPanel, serverDetailsPanel.getHelpId());
		tabbedPane.addTab(bundle.getString("ServerTab"),
				demo ? AVAILABLE_CONN_ICON : UN_AVAILABLE_CONN_ICON,
				serverDetailsPanel);

		// This panel is built directly rather than through a factory method, and receives the list
		// of price feed factories.
		priceFeedDetailsPanel = new PriceFeedDetailsPanel(this, priceFeeds);
		helpManager.enableHelp(priceFeedDetailsPanel, priceFeedDetailsPanel.getHelpId());
		tabbedPane.addTab(bundle.getString("PriceFeedTab"),
				demo ? AVAILABLE_CONN_ICON : UN_AVAILABLE_CONN_ICON,
				priceFeedDetailsPanel);

		advancedPanel = createAdvancedPanel();
		helpManager.enableHelp(advancedPanel, advancedPanel.getHelpId());
		tabbedPane.addTab(bundle.getString("AdvancedTab"), advancedPanel);
		
		
		aboutPanel = createAboutPanel();
		helpManager.enableHelp(aboutPanel, aboutPanel.getHelpId());
		tabbedPane.addTab(bundle.getString("AboutTab"), aboutPanel);

		
		if(!demo){
			startConnectionCheckingThread();
		}
	}
	
	/**
	 * index is a tab position as laid out by addDisplayTabs.
	 */
	public void setTabIcon(int index, boolean isAvailableConnection){
		tabbedPane.setIconAt(index, isAvailableConnection ? AVAILABLE_CONN_ICON : UN_AVAILABLE_CONN_ICON);
	}

	/**
	 * Each call makes new threads and overwrites the references to earlier ones.
	 */
	private void startConnectionCheckingThread(){
		serverThread = new ServerCheckThread(this);
		priceThread = new ConnectionCheckThread(this);
		serverThread.start();
		priceThread.start();
	}
	
	private void stopConnectionCheckingThread(){
		if(serverThread != null)
			serverThread.stopChecking();
		if(priceThread != null)
			priceThread.stopChecking();
	}
	
	/**
	 * Demo mode saves only the login and advanced panels.
	 */
	protected void updateSettings() {
		loginDetailsPanel.savePreferences();
		advancedPanel.savePreferences();
		if(!Config.isDemo()){
			serverDetailsPanel.savePreferences();
			priceFeedDetailsPanel.savePreferences();
		}
	}

	/**
	 * The server and price feed panels are null-checked, unlike the login and advanced panels; the
	 * Login action state is recomputed afterwards.
	 */
	protected void enableComponents(boolean enabled) {

		loginDetailsPanel.setFieldsEditable(enabled);
		if (serverDetailsPanel != null)
			serverDetailsPanel.setEditable(enabled);
		if (priceFeedDetailsPanel != null)
			priceFeedDetailsPanel.setEditable(enabled);
		advancedPanel.setEditable(enabled);
		updateLoginActionState();
		cancelAction.setEnabled(enabled);
	}

	/**
	 * Demo mode skips the server panel; otherwise the login, server and advanced panels must all
	 * exist and report valid input.
	 */
	protected boolean isComplete() {
		
		if(Config.isDemo()){
			return loginDetailsPanel != null && loginDetailsPanel.isInputValid()
					&& advancedPanel != null && advancedPanel.isInputValid();
		}
		
		return loginDetailsPanel != null && 
			loginDetailsPanel.isInputValid()
			&& serverDetailsPanel != null && serverDetailsPanel.isInputValid()
			&& advancedPanel != null && advancedPanel.isInputValid();
	}

	/**
	 * isEnabled is read before getLoginActionState updates it, so the message is refreshed only
	 * when the enabled state changes, or always in demo mode.
	 */
	protected void updateLoginActionState() {
		if (loginAction.isEnabled() != getLoginActionState() || DemoContext.INSTANCE.isDemo())
			setInfoMessage();
	}

	
	private boolean isTradeSettingOk(){
		return advancedPanel == null || advancedPanel.hasTradeSettings();
	}
	
	/**
	 * With no server checker thread the connection counts as fine; the price feed check instead
	 * needs a thread unless in demo mode.
	 */
	private boolean isConnectionOk(){
		return serverThread == null || serverThread.isOk();
	}
	
	private boolean isPDDConnectionOk(){
		if(Config.isDemo()){
			return true;
		}
		
		return priceThread != null && priceThread.isOk();
	}
	
	/**
	 * Has a side effect: it sets loginAction enabled to the computed value before returning it.
	 */
	private boolean getLoginActionState() {
		boolean enabled = (
			!loginInProgress &&
			isComplete() &&
			isTradeSettingOk()&&
			isConnectionOk() &&
			isPDDConnectionOk()
		)
		;
		loginAction.setEnabled(enabled);
		return enabled;
	}

	/**
	 * Empty outside demo mode. A negative day count gives the expired text, a positive one the
	 * count text, and zero the expires-today text; for example, 3 days on a non-trial licence
	 * formats LicenseExpDays with 3.
	 */
	private String getExpiryMessage() {
		String text = "";
		if (DemoContext.INSTANCE.isDemo()) {
			LicenceInfo linfo = DemoContext.INSTANCE.getLicence();
			long daysRemaining = linfo.getDaysRemaining();
			boolean trial = linfo.isTrial();
			
			if (daysRemaining < 0)
				text = trial ? bundle.getString("TrialLicenseExpired") : bundle.getString("LicenseExpired");
			else if (daysRemaining > 0)
				text = MessageFormat.format(trial ?
	                bundle.getString("TrialLicenseExpDays") : bundle.getString("LicenseExpDays"), Long.valueOf(daysRemaining));
			else
				text = trial ? bundle.getString("TrialLicenseExpToday") : bundle.getString("LicenseExpToday");
		}
		return text;
	}
	
	/**
	 * The first matching case wins: an expired demo licence without a demo login turns the text
	 * red and disables Login; then the in-progress text; then the auto-login countdown; then
	 * missing trade settings, shown in red; finally, when Login is enabled, the press-login
	 * prompt. The colour goes back to black on each call.
	 */
	protected void setInfoMessage() {

		if (infoLabel != null) {
			infoLabel.setForeground(Color.black);
			
			String msg = getExpiryMessage();
			if (DemoContext.INSTANCE.isDemo() && DemoContext.INSTANCE.isExpired() && !loginDetailsPanel.isDemoLogin()) {
				infoLabel.setForeground(Color.red);
				loginAction.setEnabled(false);
			} else if (loginInProgress) {
				msg = bundle.getString("LoginInProgress");
			} else if (autoLoginDelay > 1) {
				msg = MessageFormat.format(bundle.getString("AutoLoginCountPlural"), 
					Utils.formatDuration(autoLoginDelay));
			} else if (autoLoginDelay == 1) {
				msg = bundle.getString("AutoLoginCountSingle");
			} else if (!isTradeSettingOk()){
				final String tardeSettingMsg = bundle.getString("EnterTradeSetting");
				infoLabel.setText(tardeSettingMsg);
				infoLabel.setForeground(Color.red);
				return;
			} else if (loginAction.isEnabled()) {
				// When an expiry text exists it stays in the info label and the press-login prompt
				// moves to the progress label.
				String save = msg;
				msg = bundle.getString("PressLogin");
				if (save.length() > 0) {
					infoLabel.setText(save);
					progressLabel.setText(msg);
					return;
				}
			}
			infoLabel.setText(msg);
		}
	}
	/**
	 * Shows the message only while a login is in progress and clears the label otherwise; in
	 * loginFailed it runs after loginInProgress is cleared, so there it empties the label.
	 */
	protected void setInfoMessage(String message) {
		if (infoLabel != null) {
			String text ="";
			if (loginInProgress) {
				text = message;
			}
			infoLabel.setText(text);
		}
	}

	protected void resizeDialog() {
		if (loginWindow != null)
			loginWindow.pack();

	}

	/**
	 * Timer tick: with autoLoginDelay 3, the ticks show 2 (plural text), then 1 (single text), and
	 * at 0 performLogin runs.
	 */
	public void actionPerformed(java.awt.event.ActionEvent evt) {
		autoLoginDelay--;
		setInfoMessage();
		if (autoLoginDelay <= 0)
			performLogin();
	}

	/**
	 * Cancels the auto-login countdown; the button disables itself so it cannot be used twice.
	 */
	protected class StopAction extends BasicAction {
		private static final long serialVersionUID = 9059075646452508572L;
		
		protected StopAction() {
			super(bundle.getString("Stop"),null);
			putValue(SHORT_DESCRIPTION, bundle.getString("StopButtonTip"));
		}

		public void actionPerformed(ActionEvent evt) {
		    setEnabled(false);
			// Fields are unlocked only if a countdown was actually running.
			if (loginDelayTimer != null) {
				loginDelayTimer.stop();
				loginDelayTimer = null;
				autoLogin=false;
				autoLoginDelay=0;
				enableComponents(true);
			}
			setInfoMessage();
		}
	}

	/**
	 * Order matters: checker threads stop, pending table edits are committed so getParams reads
	 * them, the timer stops, and the form is locked before the worker thread starts. It always
	 * returns true.
	 */
	protected boolean performLogin() {
		stopConnectionCheckingThread();
		stopEditing();
		if (loginDelayTimer != null) {
			loginDelayTimer.stop();
			loginDelayTimer = null;
		}
		autoLogin=false;
		autoLoginDelay=0;
		loginInProgress = true;
		if (stopAction != null)
			stopAction.setEnabled(false);
		setInfoMessage();
		enableComponents(false);
		new Thread(this, "performLoginThread").start();
		return true;
	}

	/**
	 * Timeouts entered in seconds are turned into milliseconds, so 5 becomes 5000. Addresses go to
	 * both the feed and the subscription tester only when a feed exists and at least one address
	 * is listed.
	 */
	private void setUpPriceFeed(AuthRequest params) throws IOException{
		if (priceFeedDetailsPanel != null) {
			PriceFeedFactory factory = this.priceFeedDetailsPanel.getSelectedFactory();
			pricefeed = null;
			if (factory != null) {
				pricefeed = factory.getPriceFeed();
				pricefeedSubscTest = new PddSubscriptionTester(new Object());
				List<PriceFeedAddress> addresses = this.priceFeedDetailsPanel.getAddresses();
				
				
				PriceFeedAddress.setConnectTimeout( this.priceFeedDetailsPanel.getConnectTimeout() * 1000 );
				PriceFeedAddress.setReadTimeout(this.priceFeedDetailsPanel.getResponseTimeout() * 1000);
				if (pricefeed != null && addresses.size() > 0) {						
					pricefeed.setLogStream(params.priceLog);
					pricefeed.setAddresses(addresses.toArray(new PriceFeedAddress[addresses.size()]));  
					((PddConnector)pricefeedSubscTest).setAddresses(addresses.toArray(new PriceFeedAddress[addresses.size()]));  
				}
			}
		}
	}
	
	
	/**
	 * Commits any cell still being edited in the server and price feed tables.
	 */
	private void stopEditing(){
		if(priceFeedDetailsPanel != null)
			priceFeedDetailsPanel.stopEditing();
		if(serverDetailsPanel != null)
			serverDetailsPanel.stopEditing();
	}

	/**
	 * Worker thread body. The listener is registered before session.login so state events reach
	 * stateChanged. A failed access or licence check returns at once, and any throwable is
	 * reported through loginFailed with code -1.
	 */
	public void run() {
		try {
			Session session = SessionContext.getInstance().getSession();
			session.addListener(this);
			AuthRequest params = getParams();
			Config.setUserName(params.userName);
			LoginValidator loginValidator = new LoginValidator(this, params.userName);

			if (!loginValidator.checkAccess()) {
				return;
			}
			if (!loginValidator.checkLicence()) {
				return;
			}
			loadLoggerPreferences();
			setUpPriceFeed(params);
			
			if( validatePDDSubscription() ){
				session.setPriceFeed(pricefeed);
				session.login(params, null);
				// The previous PTA log is set aside before a new one is opened for the message
				// logger.
				backUpPreviousLog("PTA");
				SessionContext.getInstance().setMessageLogger(new MessageLogger(getLog("PTA.log"), "promark"));
				ProMarkDingoLogger.install();
			}

		} catch (Throwable th) {
			logger.error("exception when user trying to login:", th);
			loginFailed(th.getMessage(), -1);
		}
	}

	/**
	 * Skipped in demo mode. The environment is live only if the live setting equals TRUE in any
	 * case. The thread waits on the tester's lock for up to the subscription timeout, returning
	 * sooner if notified, then reads isAvailable. The tester is closed in finally on every path.
	 */
	private boolean validatePDDSubscription() throws IOException {
		if(Config.isDemo()){
			return true;
		}

		logger.info("Checking PDD subscriptions ...");
		
		Object mutex = pricefeedSubscTest.getLock();
		String live = Settings.get("live");
		boolean isLive = live != null && live.equalsIgnoreCase("TRUE");
		
		this.pricefeedSubscTest.setEnvironment( isLive ? PddEnvironment.LIVE : PddEnvironment.TEST);
		
		synchronized (mutex) {
			try{
				mutex.wait( PriceFeedAddress.getSubscriptionTimeout());
				
				boolean available = pricefeedSubscTest.isAvailable();
				logger.debug("Is subscr available?: "+available);
				
				if(!available){
					logger.error("PDD subscriptions not available. Check PDD setting!");
					loginFailed("PDD server setting is not correct!", 0);
					return false;
				}
				logger.info("PDD subscriptions available.");
			}catch(InterruptedException ex){
				logger.error("Interrupted while waiting for subscription test", ex);
				loginFailed("PDD server setting is not correct!", 0);
				return false;
			}finally{
				pricefeedSubscTest.close();
			}
		}
		return true;
	}

	/**
	 * Builds the request from the current panel values. Opening the comms and price logs here
	 * rotates the previous files on each call.
	 */
	private AuthRequest getParams() {
		AuthRequest params = new AuthRequest();
		params.applicationType = Config.getApplication();
		params.userName = loginDetailsPanel.getUserName();
		params.password = loginDetailsPanel.getPassword();

		if (serverDetailsPanel != null) {
			params.hasServers = serverDetailsPanel.getServerCount()>0;
			params.serverCount = serverDetailsPanel.getServerCount();
			params.serverSettings = serverDetailsPanel.getServerSettings();
		}
		if(priceFeedDetailsPanel != null){
	        params.priceFeedConnectTimeout = this.priceFeedDetailsPanel.getConnectTimeout();
	        params.priceFeedResponseTimeout = this.priceFeedDetailsPanel.getResponseTimeout();
		}
		
		params.logoutOrderAction = advancedPanel.getLogoutOrderAction();
		params.confirmPassword   = loginDetailsPanel.getConfirmPassword();

		params.otp = loginDetailsPanel.getOtp();

		if( SessionContext.getInstance().isJTrader() )
			params.applicationId = JTRADER_APPLICATION_ID;
		else 
			params.applicationId = PROMARK_APPLICATION_ID;

		
		params.version = AdvancedPanel.VERSION_STRING;


		// The certificate comes from the system certificate setting, falling back to the
		// ssl-certificate setting with its default.
		if( serverDetailsPanel != null && serverDetailsPanel.isSslEnabled() ){
			params.sslCertificate      = Settings.get("com.peltalor.generalgui.system.certificate");
			if( params.sslCertificate == null )
				params.sslCertificate = Settings.get("ssl-certificate", "Super TAS");
			
			params.clientCertificate   = Settings.get("client-certificate", "");
		}

		params.tradeSettings = advancedPanel.getTradeSettings();
		

		params.stasLogStream = getStasLog();
		params.priceLog = getPriceLog();

		
		// Demo mode sends an empty server list; otherwise the server panel, which must then exist,
		// supplies it.
		if( Config.isDemo() ){
			params.servers = new ArrayList<String>();
		}	else{
			params.servers = serverDetailsPanel.getServers();
		}
		// newPassword is taken from the confirm-password field.
		params.newPassword = params.confirmPassword;
		params.tradeOptions = advancedPanel.getTradeOptions();
		params.advancedFlags = advancedPanel.getAdvancedFlags();
		params.keepAlive = "Y";
		params.sendHeartbeat = "Y";
		params.connectTimeout = DEFAULT_STAS_HANDSHAKE_TIMEOUT;
		params.responseTimeout = DEFAULT_STAS_HANDSHAKE_TIMEOUT;
		return params;
	}
		
	/**
	 * Default logging levels are written only when the logging node has no keys, so existing user
	 * settings are kept; a storage failure is only logged.
	 */
	private void loadLoggerPreferences(){
		Preferences root = Config.getUserNode();
		
		if(root != null){
			Preferences session_preload = root.node("session_preload");
			Preferences loggingNode = session_preload.node("logging");

			try{
				String[] keys = loggingNode.keys();
				if(keys == null || keys.length == 0){
					loggingNode.putInt("promark", 1);
					loggingNode.putInt("japi", 1);
					loggingNode.putInt("priceFeed", 0);
					loggingNode.putInt("stas", 1);
				}
					
				if(loggingNode != null)
					MessageLogger.loadLogConfig(loggingNode);
				
			}catch(BackingStoreException e){
				logger.error(e.getMessage(), e);
			}			
		}
	}
	
	private OutputStream getStasLog() {
		backUpPreviousLog("comms");
		return getLog("comms.log");
	}

	private OutputStream getPriceLog() {
		backUpPreviousLog("prices");
		return getLog("prices.log");
	}

	/**
	 * The new backup number is one more than the count of files whose names contain name.bak. With
	 * comms.bak1 and comms.bak2 present, comms.log becomes comms.bak3. If the log file does not
	 * exist, the rename fails and nothing changes.
	 */
	private void backUpPreviousLog(String logName){
		File logDir = new File(LogFiles.getInstance().getLogDirectory());
		
		int maxBackup = 1;
		File[] files = logDir.listFiles();
		
		if(files != null && files.length > 0)
			for(File f : files)
				if(f.getName().contains(logName + ".bak"))
					++ maxBackup;
		
		
		
		File logFile = new File(logDir, logName +".log");
		logFile.renameTo(new File(logDir, logName + ".bak" + (maxBackup)));
	}
	
	/**
	 * Sets the backup limit to 5 on each call and returns null if the file cannot be opened, so
	 * callers may receive a null stream.
	 */
	private OutputStream getLog(String name) {
		LogFiles logFiles = LogFiles.getInstance();
		logFiles.setMaxBackups(5);
		String filename = logFiles.getLogPath(name);
		try {
			return new FileOutputStream(filename);
		} catch (FileNotFoundException ex) {
			logger.error("Could not create log file " + filename, ex);
			return null;
		}
	}

	/**
	 * Event types 2, 3 and 7 go to progress, warning and info handlers, and type 4 fails the
	 * login. Only type 0 goes on to the result code: codes 4 and 6 fail the login; code 3 shows
	 * any message and then succeeds. Other types and codes are ignored.
	 */
	public void stateChanged(LoginStateEvent evt) {
		int code= evt.getResult();
		if (evt.getType() == 2)
			progress(evt.getMessage());
		if (evt.getType() == 3)
			loginWarning(evt.getMessage());
		
		if (evt.getType() == 7)
			loginSucessInfo(evt.getMessage());
		
		if (evt.getType() == 4) {
			loginFailed(evt.getMessage(),evt.getErrorCode());
			return;
		}
		if (evt.getType() != 0)
			return;
		if (code == 4) {
			loginFailed(evt.getMessage(),evt.getErrorCode());
			
		}else if(code == 6){
			loginFailed(evt.getMessage(),evt.getErrorCode());
		}
		else if (code == 3) {
			if (evt.getMessage() != null) {
				this.displayLoginMessage(evt.getMessage());
			}
			loginSucceeded();
		}
	}
	/**
	 * Holds the last message from a type 7 event for getLoginSucessInfoMessage.
	 */
	private String loginSucessInfoMessage = "";
	
	private void loginSucessInfo(String message) {
		
		loginSucessInfoMessage = message;

	}

	public void progress(String msg) {
		
		progressLabel.setText(msg);
	}

	public void progressReadingPrefs() {
		progress(apiBundle.getString("ProgressReadingPrefs"));
	}

	public void progressOpeningApp() {
		progress(apiBundle.getString("ProgressOpeningApp"));
	}

	/**
	 * Only builds the dialog; showLoginMessaageDialog shows it later.
	 */
	protected void displayLoginMessage(final String message) {
		this.createLoginMesssageDialog(new String[]{message});
	}
	
	
	/**
	 * Shown on the event thread; a null message is replaced by the default text.
	 */
	protected void passwordChangeFailed (final String message) {
		
		EventQueue.invokeLater(new Runnable() {   
			public void run() {
				String[] msgArray = new String[]{
						bundle.getString("PasswordChangeFailed"),
						((message == null)? bundle.getString("PasswordChangeNoMessage") : message)};
				
				DialogPane.showMessageDialog(dialogPane,
						msgArray,
						bundle.getString("PasswordChangeTitle"), JOptionPane.ERROR_MESSAGE );
			}
		});

	}
	
	protected void passwordChanged () {
		
		EventQueue.invokeLater(new Runnable() {   
			public void run() {
				String[] msgArray = new String[2];
				msgArray[0] = bundle.getString("PasswordChange");
				
				DialogPane.showMessageDialog(dialogPane,
						msgArray,
						bundle.getString("PasswordChangeTitle"), JOptionPane.ERROR_MESSAGE );
			}
		});

	}	
	/**
	 * The most recently built message dialog; each new message replaces it.
	 */
	private JDialog loginMessaageDialog = null;
	
	/**
	 * Skipped once the window has closed; a null message becomes the default text.
	 */
	protected void loginWarning ( final String message) {

		EventQueue.invokeLater(new Runnable() {   
			public void run() {
				if (windowClosed)
					return;
				
				String msg = bundle.getString("LoginNoMessage");
				if(message != null)
					msg = message;
				createLoginMesssageDialog(new String[]{msg});
			}
		});
	}
	
	/**
	 * Builds a non-modal dialog with the branding title but does not show it.
	 */
	private void createLoginMesssageDialog(String[] msg) {
		
		DialogPane pane = new DialogPane(
				msg,
				JOptionPane.INFORMATION_MESSAGE, -1);
		loginMessaageDialog = pane.createDialog(dialogPane, Branding.getTitle());
	}
	
	/**
	 * The listener is removed at once on the calling thread so no further events arrive. The
	 * dialog and form reset run later on the event thread, while checker threads restart right
	 * away outside demo mode.
	 */
	protected void loginFailed ( final String message, final int errorCode) {

		SessionContext.getInstance().getSession().removeListener(this);
		
		EventQueue.invokeLater(new Runnable() {   
			public void run() {
				
				if (windowClosed)
					return;
				
				String[] msgArray = new String[]{
						bundle.getString("LoginFailed"),
						((message == null)? bundle.getString("LoginNoMessage") : message)};
				
				DialogPane.showMessageDialog(dialogPane,
						msgArray,
						bundle.getString("LoginFailedTitle"),  JOptionPane.ERROR_MESSAGE );
						
				
				loginInProgress = false;
				setInfoMessage(message != null ? message:"");
				enableComponents(true);
				progressLabel.setText("");
			}
		});
		if(!Config.isDemo()){
			startConnectionCheckingThread();
		}
	}

	public void dispose() {
		SessionContext.getInstance().getSession().removeListener(this);
	}

	/**
	 * Repeated success events are ignored. Setting windowClosed and notifying lets doLogin return
	 * true; the window itself is not disposed here.
	 */
	protected void loginSucceeded() {
		if(succeeded){
			return;
		}
		succeeded = true;
		windowClosed = true;
		synchronized (this) {
			notify();
		}
	}

	protected class CancelAction extends BasicAction {
		private static final long serialVersionUID = -4503574179214256202L;

		public CancelAction() {
			super(bundle.getString("LoginCancel"), null);
		}
		
		/**
		 * Marks failure, flushes the audit trail, disposes the window and wakes doLogin so it
		 * returns false.
		 */
		public void actionPerformed(java.awt.event.ActionEvent evt) {
			succeeded = false;
			windowClosed = true;
			com.peltalor.util.audit.AuditTrail.flush();
			if (loginWindow != null) {
				loginWindow.dispose();
				loginWindow=null;
			}
			synchronized (LoginHandler.this) {
				LoginHandler.this.notify();
			}
		}
	}


	protected class LoginAction extends BasicAction {
		private static final long serialVersionUID = 3402669530558950205L;
		
		protected LoginAction() {
			super(bundle.getString("Login"), null);
			putValue(SHORT_DESCRIPTION, bundle.getString("LoginButtonTip"));
		}

		/**
		 * Reached from the button or, as the default button, from Enter.
		 */
		public void actionPerformed(ActionEvent evt) {

			
			performLogin();
		}
	}

	public String getLoginSucessInfoMessage() {
		return loginSucessInfoMessage;
	}
	
	public JFrame getDialogPane(){
		return dialogPane;
	}
	
	/**
	 * Shows the last built message dialog modally, if there is one.
	 */
	public void showLoginMessaageDialog() {
		
		if( loginMessaageDialog != null ){
			loginMessaageDialog.setModal(true);
			loginMessaageDialog.setVisible(true);
		}
		
	}

	void reloadPreferences() {
		loginDetailsPanel.loadPreferences();
		
	}

	/**
	 * Each key's dots become slashes; the last part is the preference key and the rest the node
	 * path, so ui.colors.background=blue is stored as key background under node ui/colors. Keys
	 * without a dot are skipped. getLoginName throws IllegalStateException unless a login has
	 * succeeded.
	 */
	public void loadOldStylePreferences(String falePath) throws IOException {
		FileInputStream fis = new FileInputStream(falePath);
		PropertyResourceBundle prb = new PropertyResourceBundle(fis);
		Enumeration<String> keys = prb.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = prb.getString(key);
			key = key.replaceAll("\\.", "/");
			
			int lastIndex = key.lastIndexOf('/');
			if (lastIndex != -1) {
				String n = key.substring(0, lastIndex);
				String k = key.substring(lastIndex + 1, key.length());
				
				try {
					Config.setUserName(getLoginName());
				} catch (BackingStoreException e) {
					logger.error("Cannot load preferences", e);
				}
				Preferences node = Config.getUserNode().node(n);
				node.put(k, value);
			}
		}
	}

	public boolean isOTPFieldEnable() {
		return OTPFieldEnable;
	}

	/**
	 * Shows or hides the one-time password field and recomputes whether Login is enabled.
	 */
	public void setOTPFieldEnable(boolean enable) {

		OTPFieldEnable = enable;
		loginDetailsPanel.setOtpVisible(enable);
		updateLoginActionState();
	}

}
