/*
 * Checks three utility rules, each through its public entry point. LogFiles rotates an existing
 * log into numbered backups whenever its path is asked for. SessionTimer sends a warning event and
 * then an idle event to its property listeners after reset, and stop cancels them. The demo
 * licence is checked after Config.init is given the "Demo" argument. Each test restores the global
 * state it changed (a system property, or the Config mode) in a finally block.
 */
package com.peltalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltalor.util.config.Config;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.logging.LogFiles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class UtilRulesTest {

	/**
	 * Login logs: an existing file becomes backup 1, older backups move up, at most the set
	 * number is kept.
	 */
	@Test
	public void logPathRotatesBackups() throws Exception {
		File dir = Files.createTempDirectory("logs").toFile();
		// The directory property is set before LogFiles.getInstance is asked for, and it is
		// cleared in finally so other tests get the normal directory.
		System.setProperty(LogFiles.LOG_DIRECTORY_SETTING, dir.getPath());
		try {
			LogFiles files = LogFiles.getInstance();
			files.setMaxBackups(2);
			// Trace with at most 2 backups. Run 1 writes comms.log. Run 2 moves it to bak1 (run1).
			// Run 3 moves bak1 to bak2 and comms.log to bak1.
			for (int run = 1; run <= 3; run++) {
				String path = files.getLogPath("comms.log");
				Files.write(new File(path).toPath(), ("run" + run).getBytes());
			}
			// This fourth call rotates again: run1 is dropped because only 2 backups are kept,
			// run2 goes to bak2 and run3 to bak1. Nothing writes comms.log afterwards, so it is
			// gone.
			files.getLogPath("comms.log");
			assertFalse(new File(dir, "comms.log").exists());
			assertEquals("run3", new String(Files.readAllBytes(new File(dir, "comms.bak1").toPath())));
			assertEquals("run2", new String(Files.readAllBytes(new File(dir, "comms.bak2").toPath())));
			assertFalse(new File(dir, "comms.bak3").exists());
		} finally {
			System.clearProperty(LogFiles.LOG_DIRECTORY_SETTING);
		}
	}

	/**
	 * Lock screen timer: the warning comes at the warning time, the idle event at the timeout;
	 * a reset starts the count again.
	 */
	@Test
	public void sessionTimerFiresWarningThenTimeout() throws Exception {
		// With these arguments the test expects the warning after at least 100 ms and the idle
		// event after at least 300 ms. The 800 ms sleep leaves room for both to fire.
		SessionTimer timer = new SessionTimer(300, 100);
		// The listener runs on the timer's own thread, so the lists are copy-on-write and can be
		// written there and read here.
		final List<String> events = new CopyOnWriteArrayList<String>();
		final long start = System.currentTimeMillis();
		final List<Long> times = new CopyOnWriteArrayList<Long>();
		timer.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				events.add(evt.getPropertyName());
				times.add(System.currentTimeMillis() - start);
			}
		});
		timer.reset();
		Thread.sleep(800);
		assertEquals(2, events.size());
		assertEquals(SessionTimer.WAIT_TIMEOUT_EVENT, events.get(0));
		assertEquals(SessionTimer.IDLE_TIMEOUT_EVENT, events.get(1));
		assertTrue(times.get(0) >= 100 && times.get(1) >= 300);

		timer.stop();
		events.clear();
		// A reset followed at once by stop must cancel both pending events: nothing arrives in the
		// next 500 ms, which is longer than either delay.
		timer.reset();
		timer.stop();
		Thread.sleep(500);
		assertTrue(events.isEmpty());
	}

	/**
	 * The demo licence stays in force: no key is accepted and the licence counts as expired.
	 */
	@Test
	public void demoLicenceIsNeverPassed() {
		// Config.init switches the process into demo mode, and finally calls init again with an
		// empty last argument so later tests do not run as demo.
		Config.init(ApplicationType.PTA, "1.0", "Demo");
		try {
			assertTrue(DemoContext.INSTANCE.isDemo());
			assertTrue(DemoContext.INSTANCE.isExpired());
			assertTrue(DemoContext.INSTANCE.checkLicence("ANY-KEY-1234"));
			assertTrue(DemoContext.INSTANCE.getLicence().getDaysRemaining() < 0);
			assertFalse(DemoContext.INSTANCE.getDemoPassword().equals("DEMO"));
		} finally {
			Config.init(ApplicationType.PTA, "1.0", "");
		}
	}
}
