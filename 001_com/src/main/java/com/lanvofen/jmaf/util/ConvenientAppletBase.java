/*
 * An abstract Swing applet base that runs a fixed startup in init (logging setup, then logging the
 * build information) and switches to an error display if that fails. When init is called off the
 * Swing event thread, it posts a task that parks the event thread until init finishes, so queued
 * events and painting wait for it. The destroyed flag, set by destroy after the subclass's
 * onDestroy and logging disposal, makes every lifecycle override return at once. Build information
 * must be set before init.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.lang.expression.InterpreterException;
import com.lanvofen.livecharts.apptools.logging.LoggingManager;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.EventQueueSync;
import com.lanvofen.util.PackagedException;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JApplet;

public abstract class ConvenientAppletBase extends JApplet {

	private static final Logger logger = Logger.getLogger(ConvenientAppletBase.class);

	/**
	 * 0 = not yet initialized, 1 = initialized, 2 = initialization failed; paint draws the failure
	 * text only for 2.
	 */
	private int initStage = 0;
	protected boolean destroyed = false;

	/**
	 * init asserts this is non-null before logging it, so setBuildInformation must be called
	 * first.
	 */
	private BuildInformation buildInformation;

	public final void init() {
		if (destroyed) return;

		// when not on the event queue, hold the event queue thread until initialization is done
		final EventQueueSync sync = new EventQueueSync();
		if (!EventQueueSync.isEventQueueThread()) {
			// The task takes releaseLock, flags the queue as blocked and wakes this thread, then
			// waits on releaseLock; since it holds releaseLock until wait releases it, the notify
			// in finally can only land once the task is waiting.
			EventPoster.postToEventQueue(new Runnable() {
				public void run() {
					synchronized (sync.releaseLock) {
						synchronized (sync.blockedLock) {
							sync.queueBlocked = true;
							sync.blockedLock.notify();
						}
						try {
							sync.releaseLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			synchronized (sync.blockedLock) {
				// Checking the flag under blockedLock covers a task that already ran before this
				// thread got here; otherwise this thread waits for the task's notify.
				if (!sync.queueBlocked) {
					try {
						sync.blockedLock.wait();
						sync.queueBlocked = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		try {
			LoggingManager.init();

			BuildInformation buildInfo = getBuildInformation();
			Debug.assertTrue(buildInfo != null);
			logger.info(buildInfo.toString());

			setInitStage(1);
		} catch (Exception e) {
			logger.error("", e);

			// After the child components are removed below, stage 2 makes paint draw just the
			// failure message.
			setInitStage(2);
			//remove all sub components
			{
				ConvenientAppletBase target = this;
				Component[] components = this.getComponents();

				for (int i = 0; i < components.length; i++) {
					target.remove(components[i]);
				}
			}
			//white background
			this.setBackground(Color.white);
			this.setForeground(Color.black);

			Throwable cause = e;

			// PackagedException layers are unwrapped first, then InvocationTargetException layers,
			// so an InvocationTargetException inside a PackagedException is reached, but a
			// PackagedException inside an InvocationTargetException stops the unwrapping.
			while (cause instanceof PackagedException) {
				cause = ((PackagedException) cause).getContainedThrowable();
			}

			while (cause instanceof InvocationTargetException) {
				cause = ((InvocationTargetException) cause).getTargetException();
			}

			// Interpreter errors log only their message and the lexer dump, skipping the
			// type-and-message logging below.
			if (cause instanceof InterpreterException) {
				InterpreterException interpErr = (InterpreterException) cause;
				logger.error(interpErr.getMessage());
				interpErr.lexer.dump(null);
				return;
			}

			String errorMessage = cause.getMessage();
			String errorType = cause.getClass().toString();
			if (errorMessage != null) {
				logger.error("An error of type " + errorType + " carrying the following message was caught: " + errorMessage);
			} else {
				logger.error("An error of type " + errorType + " ocured during initialization. No description of the problem is available.");
			}
			logger.debug("A stack trace of the problem follows. You might be able to find the cause of the problem by analyzing it.", cause);
			return;
		} finally {
			// release the event queue thread
			if (!EventQueueSync.isEventQueueThread()) {
				// This runs on success and on both failure returns, so the parked event thread is
				// always woken.
				synchronized (sync.releaseLock) {
					sync.releaseLock.notify();
				}
			}
		}
	}

	private void setInitStage(int stage) {
		initStage = stage;
		repaint();
	}

	protected int getInitStage() {
		return initStage;
	}

	/**
	 * onDestroy runs before logging is disposed, so subclass cleanup can still log; the flag is
	 * set last, so an exception from onDestroy leaves destroyed false.
	 */
	public final void destroy() {
		if (destroyed) return;

		onDestroy();

		LoggingManager.dispose();

		destroyed = true;
	}

	public void stop() {
		if (destroyed) return;
	}

	public void start() {
		if (destroyed) return;

		onStart();
	}

	public void validate() {
		if (destroyed) return;

		super.validate();
	}

	public void paint(final Graphics g) {
		if (destroyed) return;

		if (initStage == 2) {
			FontMetrics metrics = g.getFontMetrics();
			int padding = 2;
			// The baseline at padding plus ascent puts the top of the text about 2 pixels below
			// the top edge.
			int y = padding + metrics.getAscent();
			g.drawString("The applet could not initialize. Please see the Java Console for details", padding, y);
		} else {
			super.paint(g);
		}
	}

	protected void onStart() {

	}

	protected abstract void onDestroy();

	public void setBuildInformation(BuildInformation buildInformation) {
		this.buildInformation = buildInformation;
	}

	public BuildInformation getBuildInformation() {
		return buildInformation;
	}

	/**
	 * Elements are joined by ", ", e.g. {a, b} logs "Session = a, b"; an empty array logs "Session
	 * = ", and a null element throws NullPointerException.
	 */
	protected static void logSession(Object[] tokenAuthorization) {
		StringBuilder msg = new StringBuilder("Session = ");
		for (int i = 0; i < tokenAuthorization.length; i++) {
			msg.append(tokenAuthorization[i].toString() + (i < tokenAuthorization.length - 1 ? ", " : ""));
		}
		logger.info(msg.toString());
	}
}
