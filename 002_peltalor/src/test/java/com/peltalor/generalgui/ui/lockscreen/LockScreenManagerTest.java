/*
 * Tests the lock screen against a Session built as a dynamic proxy. The proxy hands out a
 * SessionTimer and a last user name, and records each AuthRequest. It answers authenticate by
 * calling every registered SessionListener at once with a login state event. A LockScreenManager
 * is created, then the test finds its dialog and tries closing the window, a wrong password and
 * the right one, checking the recorded requests at the end.
 */
package com.peltalor.generalgui.ui.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.peltalor.api.AuthRequest;
import com.peltalor.api.LoginStateEvent;
import com.peltalor.api.Session;
import com.peltalor.api.SessionListener;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.util.ApplicationType;
import com.peltalor.util.SessionTimer;
import com.peltalor.util.config.Config;

/**
 * The lock screen locks after the session timer's idle time and unlocks only when the session
 * accepts the password (it reports 0 failed attempts); a refused password keeps it locked.
 */
public class LockScreenManagerTest {

	/**
	 * Every AuthRequest passed to authenticate, in call order.
	 */
	private static final List<AuthRequest> requests = new ArrayList<AuthRequest>();
	/**
	 * Filled through addSessionListener; authenticate answers only through these, so the lock
	 * screen must register before it sends a password.
	 */
	private static final List<SessionListener> listeners = new ArrayList<SessionListener>();
	/**
	 * Returned by the proxy as the session timer; its idle time is what brings up the lock, and it
	 * is stopped after the class runs.
	 */
	private static final SessionTimer timer = new SessionTimer(300, 300);

	@BeforeClass
	public static void installSession() {
		Config.init(ApplicationType.PTA, "test", "Test");
		// The session's side of an unlock: a right password is answered with 0 failed attempts
		// (event type 5), a wrong one with an error (type 6).
		Session session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Session.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getSessionTimer":
						return timer;
					case "getLastUserName":
						return "TRADER1";
					case "addSessionListener":
						listeners.add((SessionListener) args[0]);
						return null;
					case "authenticate":
						AuthRequest req = (AuthRequest) args[0];
						requests.add(req);
						// Only the exact text secret is accepted.
						boolean ok = "secret".equals(req.password);
						for (SessionListener l : listeners)
							l.stateChanged(new LoginStateEvent(proxy, ok ? 5 : 6, 0, 0, ok ? "0" : "Wrong password", 0));
						// The call itself always returns true; acceptance or refusal reaches the
						// lock screen only through the event.
						return Boolean.TRUE;
					default:
						// Primitive boolean methods get FALSE because a proxy that returns null
						// for a primitive result throws NullPointerException; every other method
						// gets null.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		// Installed before the manager is created so that it finds this session.
		SessionContext.getInstance().setSession(session);
	}

	@AfterClass
	public static void stopTimer() {
		timer.stop();
	}

	@Test(timeout = 20000)
	public void locksWhenIdleAndUnlocksWithTheSessionsAuthentication() throws Exception {
		// Not kept in a variable; its lock dialog is found among the open windows once the timer's
		// idle time has passed.
		new LockScreenManager(null);

		// waitForDialog polls up to 200 times at 50 ms, about 10 seconds.
		JDialog lock = waitForDialog(JPasswordField.class);
		JPasswordField password = find(lock, JPasswordField.class);

		// Closing the lock window does not unlock: it stays until Unlock or Exit.
		EventQueue.invokeAndWait(() -> lock.dispatchEvent(new WindowEvent(lock, WindowEvent.WINDOW_CLOSING)));
		assertTrue("still locked after closing the window", lock.isShowing());

		// A wrong password: the session refuses, an error is shown and the screen stays locked.
		unlockWith(lock, password, "wrong");
		// The refusal shows a message box, found as a dialog holding a JOptionPane; it is disposed
		// so it is no longer a showing window.
		JDialog error = waitForDialog(JOptionPane.class);
		EventQueue.invokeAndWait(() -> error.dispose());
		assertTrue(lock.isShowing());

		unlockWith(lock, password, "secret");
		// Polls for up to 5 seconds for the dialog to close.
		for (int i = 0; i < 100 && lock.isShowing(); i++)
			Thread.sleep(50);
		assertTrue("unlocked", !lock.isShowing());

		// One request for the wrong password and one for the right one, so closing the window sent
		// none; the user name comes from getLastUserName.
		assertEquals(2, requests.size());
		assertEquals("TRADER1", requests.get(1).userName);
		assertEquals("secret", requests.get(1).password);
	}

	private static void unlockWith(JDialog lock, JPasswordField password, String text) throws Exception {
		EventQueue.invokeAndWait(() -> {
			password.setEditable(true);
			password.setText(text);
			findButton(lock, "Unlock").doClick();
		});
	}

	private static JDialog waitForDialog(Class<?> content) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find((Container) w, content) != null)
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with " + content.getSimpleName());
	}

	private static AbstractButton findButton(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = findButton((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return (T) child;
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
