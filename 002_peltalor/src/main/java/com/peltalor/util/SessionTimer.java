/*
 * Runs an idle countdown on its own daemon executor and reports two milestones as property change
 * events. setElapsed is the only place that arms the timer: it cancels the pending task, backdates
 * start and schedules the warning or the timeout. A warning task arms the timeout before listeners
 * hear of the warning, so a listener that calls reset replaces that follow-up. The monitor guards
 * pending and start.
 */
package com.peltalor.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Counts a user's idle time and tells listeners when it reaches the warning time
 * ({@link #WAIT_TIMEOUT_EVENT}) and the timeout ({@link #IDLE_TIMEOUT_EVENT}). Times are in
 * milliseconds. The count runs from {@link #reset} until {@link #stop}.
 */
public class SessionTimer extends ObservableModel {

	public static final String WAIT_TIMEOUT_EVENT = "waitTimeOutEvent";
	public static final String IDLE_TIMEOUT_EVENT = "idleTimeOutEvent";

	private final long timeout;
	private final long warningTime;
	private final ScheduledExecutorService executor;
	/**
	 * Null before the first reset, after stop and after the timeout has fired; getElapsed reports
	 * 0 in those states.
	 */
	private ScheduledFuture<?> pending;
	/** Wall-clock time at which the idle count was zero. */
	private long start;

	public SessionTimer(long timeout, long warningTime) {
		this.timeout = timeout;
		// With timeout 60000 and warning 90000 the warning comes at 60000, and the timeout follows
		// at once.
		this.warningTime = Math.min(warningTime, timeout);
		this.executor = ScheduledExecutors.newExecutor("SessionTimer");
	}

	public long getTimeout() {
		return timeout;
	}

	public long getWarningTime() {
		return warningTime;
	}

	/**
	 * Idle time so far.
	 */
	public synchronized long getElapsed() {
		return pending == null ? 0 : System.currentTimeMillis() - start;
	}

	/**
	 * Starts the count again from zero.
	 */
	public void reset() {
		setElapsed(0);
	}

	/**
	 * Same as reset: the user is active again.
	 */
	public void restartTimer() {
		reset();
	}

	/**
	 * Sets the idle time counted so far; the next event comes when the warning time, or once that
	 * has passed the timeout, is reached.
	 */
	public synchronized void setElapsed(long elapsed) {
		cancel();
		start = System.currentTimeMillis() - elapsed;
		// With timeout 600000 and warning 540000, elapsed 0 arms the warning 540000 ms later, and
		// elapsed 570000 arms the timeout 30000 ms later.
		if (elapsed < warningTime) {
			pending = executor.schedule(new Fire(WAIT_TIMEOUT_EVENT), warningTime - elapsed, TimeUnit.MILLISECONDS);
		} else {
			pending = executor.schedule(new Fire(IDLE_TIMEOUT_EVENT), Math.max(0, timeout - elapsed), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Ends the warning period at once: only the timeout remains to come.
	 */
	public void expire() {
		setElapsed(Math.max(getElapsed(), warningTime));
	}

	public synchronized void stop() {
		cancel();
	}

	private void cancel() {
		if (pending != null) {
			pending.cancel(false);
			pending = null;
		}
	}

	private class Fire implements Runnable {
		private final String event;

		Fire(String event) {
			this.event = event;
		}

		@Override
		public void run() {
			synchronized (SessionTimer.this) {
				if (pending == null) {
					return;
				}
				// After the warning the count goes on to the timeout unless a listener resets it.
				if (WAIT_TIMEOUT_EVENT.equals(event)) {
					pending = executor.schedule(new Fire(IDLE_TIMEOUT_EVENT), Math.max(0, timeout - getElapsed()), TimeUnit.MILLISECONDS);
				} else {
					pending = null;
				}
			}
			// Fired outside the monitor, so listeners can call reset or stop while other threads
			// are not held up.
			firePropertyChange(event, null, null);
		}
	}
}
