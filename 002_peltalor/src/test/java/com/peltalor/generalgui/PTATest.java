package com.peltalor.generalgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.api.Session;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.demo.DemoPriceFeed;
import com.peltalor.api.demo.DemoSession;
import com.peltalor.eetrader.ui.toolbar.ToolbarRegistry;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.lockscreen.LockButton;
import com.peltalor.login.LoginHandler;
import com.peltalor.stas.sessionServer.LocalDemoHub;
import com.peltalor.stas.sessionServer.StasSessionServer;
import com.peltalor.swingext.desktop.DesktopController;
import com.peltalor.util.ApplicationType;
import com.peltalor.util.config.Config;
import com.peltalor.util.logging.LogFiles;

import standin.pdd.PddServer;

/**
 * The PTA desktop against the hub (in-process on a free loopback port, over a quoted demo session)
 * and the PDD price server stand-in: the login window, the main frame, the lock screen and a price
 * alarm.
 */
public class PTATest {

	private static StasSessionServer hub;
	private static DemoPriceFeed feed;
	private static PddServer pdd;
	/**
	 * Written by the login thread and polled by the test thread, hence volatile; it stays null if
	 * login throws.
	 */
	private static volatile PTA pta;
	private static boolean loginEnabledWithoutPassword;
	private static Window loginWindow;

	@BeforeClass
	public static void logIn() throws Exception {
		File tmp = Files.createTempDirectory("pta-test").toFile();
		// Set before Config.init runs, pointing the preferences root and the log directory at
		// folders under the fresh temporary directory.
		System.setProperty("java.util.prefs.userRoot", new File(tmp, "prefs").getPath());
		System.setProperty(LogFiles.LOG_DIRECTORY_SETTING, new File(tmp, "logs").getPath());

		int port = LocalDemoHub.freePort();
		DemoSession demo = new DemoSession();
		// Seed 1 makes the demo prices the same on every run.
		feed = new DemoPriceFeed(demo.getMarketManager(), new Random(1), 50);
		demo.setPriceFeed(feed);
		feed.start();
		hub = new StasSessionServer(demo, port);
		hub.startServer();
		// Blocks until the hub accepts connections, so the login below does not race the server
		// start.
		LocalDemoHub.awaitListening(port);
		pdd = new PddServer(0);
		pdd.start();

		System.setProperty(LoginHandler.SERVER_NAME_SETTING, "socket://127.0.0.1:" + port);
		System.setProperty(LoginHandler.FEED_IP_SETTING, "127.0.0.1");
		System.setProperty(LoginHandler.FEED_PORT_SETTING, String.valueOf(pdd.getPort()));
		Config.init(ApplicationType.PTA, "1.0", "");
		PTA.applyAddressSettings();

		// The test thread only clicks the window and then waits for pta, so login and start run
		// here. The daemon flag keeps a hung login from holding the JVM open.
		Thread main = new Thread(() -> {
			try {
				PTA p = PTA.login();
				p.start();
				pta = p;
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		main.setDaemon(true);
		main.start();

		// The login window is told apart as the showing JFrame that holds a visible password
		// field.
		loginWindow = waitForWindow(w -> w instanceof JFrame && find((Container) w, JPasswordField.class) != null);
		AbstractButton login = findButton((Container) loginWindow, "Login");
		// JPasswordField is itself a JTextField, so the filter skips it to reach the user name
		// field.
		EventQueue.invokeAndWait(() -> find((Container) loginWindow, JTextField.class, f -> !(f instanceof JPasswordField)).setText("DEMO"));
		// The server and price server checks run in the background; then only the password is missing.
		Thread.sleep(3000);
		loginEnabledWithoutPassword = login.isEnabled();
		EventQueue.invokeAndWait(() -> find((Container) loginWindow, JPasswordField.class).setText("secret1"));
		waitFor(login::isEnabled);
		EventQueue.invokeAndWait(login::doClick);
		// pta is assigned only after both login and start return, so this waits for the whole
		// start-up.
		waitFor(() -> pta != null);
	}

	@AfterClass
	public static void logOff() throws Exception {
		// Each resource is checked for null because logIn may have failed part way.
		if (pta != null)
			pta.logoff();
		if (hub != null)
			hub.dispose();
		if (feed != null)
			feed.disconnect();
		if (pdd != null)
			pdd.close();
	}

	@Test
	public void theLoginWindowLogsInToTheHubAndOpensTheMainFrame() {
		assertFalse("Login without a password", loginEnabledWithoutPassword);
		Session session = SessionContext.getInstance().getSession();
		assertEquals("DEMO", session.getLoginName());
		assertEquals(3, session.getState());
		JFrame frame = pta.getMainFrame();
		assertTrue(frame.isShowing());
		assertFalse(loginWindow.isShowing());
		assertEquals(frame, DesktopController.getInstance().getMainFrame().getComponent());
		assertTrue(ToolbarRegistry.getInstance().getWindows().contains(frame));
	}

	@Test(timeout = 30000)
	public void theLockButtonLocksAndThePasswordUnlocks() throws Exception {
		LockButton lock = find(pta.getMainFrame(), LockButton.class);
		// invokeLater rather than invokeAndWait, so the test thread is not held if the click opens
		// a modal dialog.
		EventQueue.invokeLater(lock::doClick);
		Window dialog = waitForWindow(w -> w instanceof JDialog && find((Container) w, JPasswordField.class) != null);
		EventQueue.invokeAndWait(() -> {
			find((Container) dialog, JPasswordField.class).setText("secret1");
			findButton((Container) dialog, "Unlock").doClick();
		});
		waitFor(() -> !dialog.isShowing());
	}

	@Test(timeout = 30000)
	public void aPriceAboveTheHighLimitRaisesTheAlarm() throws Exception {
		Session session = SessionContext.getInstance().getSession();
		Tradable tradable = session.getPriceSource().getTradable("XDEM/IDX/MAR27");
		// The listener does nothing; the subscription is made only so prices for the tradable
		// arrive.
		tradable.subscribePrices(e -> {
		});
		// The alarm watches the last traded price: a market order trades.
		session.getOrderManager().placeOrder(new OrderSpecification(Side.BUY, tradable, session.getPriceSource().getTraderAccount("DEMO1"),
				tradable.getExchange().getOrderType(1), null, null, 1, false, 0, null, "t"));
		waitFor(() -> tradable.getPrice(5) != null);
		Price price = tradable.getPrice(5);
		// The limit is 10 below the price, printed with the tick table's number of decimals;
		// Locale.ROOT keeps a point as the separator. With 2 decimals and a price of 105.5 the
		// limit is "95.50", which the price already exceeds.
		String limit = String.format(Locale.ROOT, "%." + tradable.getTickTable().getDecimals() + "f", price.getValue() - 10);
		assertTrue(pta.setAlarm(tradable, limit, ""));
		waitFor(() -> pta.getAlarmLog().getSize() > 0);
		assertTrue(String.valueOf(pta.getAlarmLog().getElementAt(0)).contains(" above "));
	}

	/**
	 * Checks up to 300 times at 50 ms, about 15 seconds, then asserts once more so that a late
	 * success still passes.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Same 15 second limit; returns the first showing window that passes the test, in
	 * Window.getWindows order.
	 */
	private static Window waitForWindow(Predicate<Window> test) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && test.test(w))
					return w;
			Thread.sleep(50);
		}
		throw new AssertionError("no such window");
	}

	private static AbstractButton findButton(Container c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private static <T> T find(Container c, Class<T> type) {
		return find(c, type, t -> true);
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && child.isVisible() && test.test((T) child))
				return (T) child;
			if (child instanceof Container) {
				T t = find((Container) child, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
