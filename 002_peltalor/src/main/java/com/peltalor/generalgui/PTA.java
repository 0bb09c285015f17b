/*
 * Runs the desktop front end from start to exit. main sets up the configuration, copies any server
 * and price-feed addresses from the settings into the login lists, and blocks in the login window.
 * After a successful login, start reads the user's settings and builds the main frame on the event
 * thread. The frame offers settings, price alarms, the lock screen and the trading tools. Alarms
 * arriving from the monitor are written to a list shown in the frame, newest first. Every exit
 * path runs through logoff, which optionally cancels orders and then closes the session, the logs
 * and the frame.
 */
package com.peltalor.generalgui;

import com.peltalor.api.Configurable;
import com.peltalor.api.Exchange;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFeedFactory;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.eetrader.ui.toolbar.ToolbarRegistry;
import com.peltalor.generalgui.branding.Branding;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.lockscreen.LockScreenManager;
import com.peltalor.generalgui.ui.settings.ApiSettingsScreen;
import com.peltalor.generalgui.ui.settings.GUISettings;
import com.peltalor.generalgui.ui.settings.PriceAlarm;
import com.peltalor.generalgui.ui.settings.PriceAlarmMonitor;
import com.peltalor.generalgui.ui.settings.SessionLoggingSettings;
import com.peltalor.login.LoginHandler;
import com.peltalor.stas.sessionServer.SDemoPriceFeedFactory;
import com.peltalor.swingext.desktop.DesktopContext;
import com.peltalor.swingext.desktop.DesktopController;
import com.peltalor.util.ApplicationType;
import com.peltalor.util.Settings;
import com.peltalor.util.config.Config;
import com.peltalor.util.logging.LogFiles;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;

import org.apache.log4j.Logger;

/**
 * The PTA trading desktop: logs in through the login window and opens the main frame with the
 * lock screen, the settings and the price alarms. The hub and PDD price server addresses may be
 * given as settings "server" (a Server tab line such as socket://127.0.0.1:4444), "priceFeedIP"
 * and "priceFeedPort"; "edition" Demo starts the demo edition.
 */
public class PTA implements PriceAlarmMonitor.PriceAlarmListener, PropertyChangeListener {

	private static final Logger logger = Logger.getLogger(PTA.class);
	private static final String VERSION = "1.0";
	public static final String EDITION_SETTING = "edition";
	/** Logout order action of the Advanced tab that cancels the working orders. */
	private static final int CANCEL_ORDERS = 1;

	private final LoginHandler loginHandler;
	/**
	 * Taken from the shared SessionContext when the object is built; logoff closes this same
	 * session.
	 */
	private final Session session = SessionContext.getInstance().getSession();
	/**
	 * Filled only on the event thread, with new alarm lines inserted at index 0.
	 */
	private final DefaultListModel alarmLog = new DefaultListModel();
	private JFrame mainFrame;
	private LockScreenManager lockScreenManager;

	public PTA(LoginHandler loginHandler) {
		this.loginHandler = loginHandler;
	}

	public static void main(String[] args) throws Exception {
		// Must run first, because applyAddressSettings and login read and write the configuration
		// nodes it sets up.
		Config.init(ApplicationType.PTA, VERSION, Settings.get(EDITION_SETTING, ""));
		applyAddressSettings();
		PTA pta = login();
		// A null result means the login window closed without a login, so the logs are shut down
		// and the process ends without opening a frame.
		if (pta == null) {
			LogFiles.getInstance().shutdown();
			System.exit(0);
		}
		pta.start();
	}

	/**
	 * Shows the login window (the calling thread waits) with the price feed of the edition: the
	 * demo feed in the demo edition, else the feed over the hub connection.
	 *
	 * @return null when the login window was closed without a login
	 */
	static PTA login() {
		PriceFeedFactory factory = PriceFeedFactory.getPriceFeedFactory();
		List<PriceFeedFactory> priceFeeds = new ArrayList<PriceFeedFactory>();
		// The feed factory from PriceFeedFactory is used when there is one; when it returns null,
		// the demo factory is used instead.
		priceFeeds.add(factory != null ? factory : new SDemoPriceFeedFactory());

		LoginHandler loginHandler = new LoginHandler(priceFeeds, true);
		return loginHandler.doLogin() ? new PTA(loginHandler) : null;
	}

	/**
	 * Addresses given as settings go into the lists of the login window's Server and Price feed
	 * tabs, as the first entry.
	 */
	static void applyAddressSettings() {
		String server = Settings.get(LoginHandler.SERVER_NAME_SETTING);
		if (server != null) {
			// The key is the setting name with "0" appended, so the given server always overwrites
			// the first slot of the list.
			Config.getSystemNode().node(LoginHandler.SERVER_NAMES_NODE).put(LoginHandler.SERVER_NAME_SETTING + 0, server);
		}
		String ip = Settings.get(LoginHandler.FEED_IP_SETTING);
		String port = Settings.get(LoginHandler.FEED_PORT_SETTING);
		if (ip != null && port != null) {
			Preferences price = Config.getSystemNode().node(LoginHandler.PRICE_SERVER_NAMES_NODE);
			price.put(LoginHandler.FEED_IP_SETTING + 0, ip);
			price.put(LoginHandler.FEED_PORT_SETTING + 0, port);
			// The stored count is raised to at least 1 so the slot just written is counted. For
			// example, an absent or zero count becomes 1, while a count of 3 stays 3.
			price.putInt(LoginHandler.FEED_COUNT, Math.max(1, price.getInt(LoginHandler.FEED_COUNT, 0)));
		}
	}

	/**
	 * After a successful login: reads the user's settings, opens the main frame and closes the
	 * login window.
	 */
	public void start() throws Exception {
		loginHandler.progressReadingPrefs();
		Preferences user = Config.getUserNode();
		GUISettings.setNode(user.node("settings"), Config.getSystemNode().node("settings"));
		// This object is registered as a listener before the stored alarms are restored, so it is
		// already listening when they come back.
		PriceAlarmMonitor.getInstance().addListener(this);
		PriceAlarm.restoreFromSettings();

		loginHandler.progressOpeningApp();
		// invokeAndWait builds the frame on the event thread and blocks until it exists, so the
		// login window is closed only after the main frame is up.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				createMainFrame();
			}
		});
		loginHandler.closeLogin();
		loginHandler.showLoginMessaageDialog();
	}

	void createMainFrame() {
		mainFrame = new JFrame(Branding.getTitle() + " - " + session.getLoginName());
		mainFrame.setIconImage(Branding.getBrandInfo().getIconImage());
		// The close box does nothing by itself. The listener below asks for confirmation, and
		// Cancel leaves the application running.
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (JOptionPane.showConfirmDialog(mainFrame, "Log off and close?", Branding.getTitle(),
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
					logoffAndExit();
			}
		});

		// Created before the menus because the Lock action and the toolbar button use it. The
		// listener lets a log-off from the lock screen reach propertyChange.
		lockScreenManager = new LockScreenManager(mainFrame);
		lockScreenManager.addPropertyChangeListener(this);

		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu("File");
		file.add(new AbstractAction("Settings...") {
			public void actionPerformed(ActionEvent e) {
				showSettings();
			}
		});
		file.add(new AbstractAction("Price alarm...") {
			public void actionPerformed(ActionEvent e) {
				showPriceAlarm();
			}
		});
		file.add(new AbstractAction("Lock") {
			public void actionPerformed(ActionEvent e) {
				lockScreenManager.lock();
			}
		});
		file.addSeparator();
		file.add(new AbstractAction("Log off") {
			public void actionPerformed(ActionEvent e) {
				logoffAndExit();
			}
		});
		menuBar.add(file);
		JMenu tools = new JMenu("Tools");
		menuBar.add(tools);
		mainFrame.setJMenuBar(menuBar);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		JButton lockButton = lockScreenManager.createLockButton();
		lockButton.setText("Lock");
		toolBar.add(lockButton);
		toolBar.addSeparator();
		addTools(tools, toolBar);

		mainFrame.getContentPane().add(toolBar, BorderLayout.NORTH);
		JPanel alarms = new JPanel(new BorderLayout());
		alarms.add(new JLabel("Price alarms"), BorderLayout.NORTH);
		alarms.add(new JScrollPane(new JList(alarmLog)));
		mainFrame.getContentPane().add(alarms, BorderLayout.CENTER);
		mainFrame.setSize(640, 400);

		// The frame becomes the desktop's main context and joins the toolbar registry before it is
		// shown; the registry drops it when it is closed.
		DesktopController.getInstance().setMainContext(new DesktopContext(mainFrame));
		ToolbarRegistry.getInstance().register(mainFrame);
		mainFrame.setLocationRelativeTo(null);
		mainFrame.setVisible(true);
	}

	/**
	 * The trading tools of the Tools menu and the toolbar.
	 */
	void addTools(JMenu tools, JToolBar toolBar) {
		com.peltalor.tools.TradingTools.addTo(tools, toolBar);
	}

	public JFrame getMainFrame() {
		return mainFrame;
	}

	ListModel getAlarmLog() {
		return alarmLog;
	}

	/**
	 * The settings screen over the session's settings; OK keeps the changes, Cancel drops them.
	 */
	void showSettings() {
		// The screen edits one configurable, the session logging settings. load fills it first;
		// commit or abort then decides the outcome.
		List<Configurable> settings = Collections.<Configurable> singletonList(new SessionLoggingSettings());
		ApiSettingsScreen screen = new ApiSettingsScreen(settings);
		screen.load();
		if (JOptionPane.showConfirmDialog(mainFrame, screen, "Settings", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			screen.commit();
		else
			screen.abort();
	}

	/**
	 * Sets the high and low price alarm of a tradable; an empty field clears that limit.
	 */
	void showPriceAlarm() {
		JComboBox tradables = new JComboBox();
		// Every tradable of every exchange goes into one combo, in exchange order and then
		// tradable order.
		ListModel exchanges = session.getPriceSource().getExchanges();
		for (int i = 0; i < exchanges.getSize(); i++) {
			ListModel t = ((Exchange) exchanges.getElementAt(i)).getTradables();
			for (int j = 0; j < t.getSize(); j++)
				tradables.addItem(t.getElementAt(j));
		}
		JTextField high = new JTextField(10);
		JTextField low = new JTextField(10);
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		panel.add(new JLabel("Tradable"));
		panel.add(tradables);
		panel.add(new JLabel("Alarm above"));
		panel.add(high);
		panel.add(new JLabel("Alarm below"));
		panel.add(low);
		// Cancel, or OK with nothing selected (for example when no exchange has tradables), leaves
		// all alarms as they were.
		if (JOptionPane.showConfirmDialog(mainFrame, panel, "Price alarm", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION || tradables.getSelectedItem() == null)
			return;
		Tradable tradable = (Tradable) tradables.getSelectedItem();
		setAlarm(tradable, high.getText(), low.getText());
	}

	/**
	 * @return false when a limit is not a price of the tradable
	 */
	boolean setAlarm(Tradable tradable, String highText, String lowText) {
		Price highLimit = parse(tradable, highText);
		Price lowLimit = parse(tradable, lowText);
		// parse returns null for both an empty field and text it cannot read, so the text decides.
		// An empty field clears that limit, while non-empty unreadable text aborts with no change.
		// For example, high "abc" with low "" gives the error, and two empty fields clear both
		// limits.
		if ((highLimit == null && highText.trim().length() > 0) || (lowLimit == null && lowText.trim().length() > 0)) {
			JOptionPane.showMessageDialog(mainFrame, "Not a price of " + tradable + ".", "Price alarm", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		PriceAlarm alarm = PriceAlarm.getOrCreateAlarm(tradable);
		alarm.setHighLimit(highLimit, true);
		alarm.setLowLimit(lowLimit, true);
		return true;
	}

	private static Price parse(Tradable tradable, String text) {
		// Without a tick table no text can be read, so any non-empty limit leads to the error in
		// setAlarm.
		if (text == null || text.trim().length() == 0 || tradable.getTickTable() == null)
			return null;
		try {
			return tradable.getTickTable().parse(text.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void alarmOn(final PriceAlarm alarm, final int alarmType, final Price price) {
		// A HIGH_ALARM shows the high limit and a LOW_ALARM shows the low limit. Any other type is
		// reported with the price's volume.
		final String text = alarm.getTradable() + ": " + price + (alarmType == PriceAlarm.HIGH_ALARM ? " above " + alarm.getHighLimit()
				: alarmType == PriceAlarm.LOW_ALARM ? " below " + alarm.getLowLimit() : " volume " + price.getVolume());
		logger.info("Price alarm " + text);
		// The alarm may arrive on another thread, so the list model is changed only on the event
		// thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				alarmLog.add(0, text);
			}
		});
	}

	/**
	 * Only the firing of an alarm is logged; switching one off or changing it adds nothing to the
	 * list.
	 */
	public void alarmOff(PriceAlarm alarm) {
	}

	public void alarmChanged(PriceAlarm alarm) {
	}

	/**
	 * Log off from the lock screen.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// The lock manager may send other properties; only its log-off event ends the application.
		if (LockScreenManager.LOGOFF_EVENT.equals(evt.getPropertyName()))
			logoffAndExit();
	}

	private void logoffAndExit() {
		logoff();
		System.exit(0);
	}

	/**
	 * Applies the logout order action chosen at login, closes the session and the logs.
	 */
	void logoff() {
		try {
			// Orders are cancelled only when the logout order action chosen at login is
			// CANCEL_ORDERS.
			if (loginHandler.getLogoutOrderAction() == CANCEL_ORDERS) {
				session.getOrderManager().cancelAllOrders();
				// The cancels go out from the order queue: wait a little for them before closing.
				for (int i = 0; i < 50 && session.getOrderManager().getActiveOrders().getSize() > 0; i++)
					Thread.sleep(100);
			}
		} catch (Exception e) {
			// Any failure, an interrupted sleep included, is only logged, so the session is still
			// closed below.
			logger.error("Cancelling the orders at logoff", e);
		}
		// The steps run in this order: detach from the alarm monitor, close the session, shut down
		// the logs, then dispose the frame.
		PriceAlarmMonitor.getInstance().removeListener(this);
		session.close();
		LogFiles.getInstance().shutdown();
		// The frame is null when log-off happens before createMainFrame has run.
		if (mainFrame != null)
			mainFrame.dispose();
	}
}
