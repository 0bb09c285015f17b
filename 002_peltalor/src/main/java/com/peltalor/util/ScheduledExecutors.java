/*
 * Builds a single-thread scheduled executor for each repeating task and runs the task on a daemon
 * thread with the given name. Both public schedule methods get their executor from newExecutor,
 * submit the task with millisecond times, and hand back the executor as the only handle. The
 * caller owns that executor and stops the task by shutting it down.
 */
package com.peltalor.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Repeating tasks, each on its own named daemon thread. The returned executor runs only that
 * task; shutting it down stops the task. Times are in milliseconds.
 */
public final class ScheduledExecutors {

	private ScheduledExecutors() {
	}

	/**
	 * Runs the task after the delay, then again each period after the previous run ends.
	 */
	public static ScheduledExecutorService schedule(Runnable task, String threadName, long delay, long period) {
		ScheduledExecutorService executor = newExecutor(threadName);
		// With a fixed delay, a slow run pushes later runs back: delay 0, period 1000 and a 300 ms
		// task start at 0, 1300 and 2600. A run that throws ends all later runs.
		executor.scheduleWithFixedDelay(task, delay, period, TimeUnit.MILLISECONDS);
		return executor;
	}

	/**
	 * Runs the task after the delay, then each period after the previous run started.
	 */
	public static ScheduledExecutorService scheduleAtFixedRate(Runnable task, String threadName, long delay, long period) {
		ScheduledExecutorService executor = newExecutor(threadName);
		// Start times stay on the grid 0, 1000, 2000. A run that overruns makes the next one start
		// late, never alongside it, because there is one thread.
		executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
		return executor;
	}

	public static ScheduledExecutorService createScheduledExecutor(Runnable task, String threadName, long delay, long period) {
		return scheduleAtFixedRate(task, threadName, delay, period);
	}

	/**
	 * Package-private so that SessionTimer can build its own executor and schedule one-shot tasks
	 * on it.
	 */
	static ScheduledExecutorService newExecutor(final String threadName) {
		return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, threadName);
				// A daemon thread lets the JVM exit while a task is still scheduled.
				t.setDaemon(true);
				return t;
			}
		});
	}
}
