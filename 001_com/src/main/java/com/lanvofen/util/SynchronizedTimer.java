/*
 * Runs timed callbacks on the event queue, driven by one background thread per timer. A daemon
 * TimerThread sleeps for the interval and calls advanceTime, which adds the interval to
 * elapsedTime and flags each listener whose due time has come. Only one MyRunnable is posted at a
 * time, and it calls the flagged listeners when it runs. The listeners list is both the shared
 * state and the lock for all these paths. The thread starts when the first listener is added and
 * stops, with elapsedTime reset, when the last one is removed.
 */
package com.lanvofen.util;

import com.lanvofen.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class SynchronizedTimer
{
    static final Logger LOG = Logger.getLogger(SynchronizedTimer.class);
    /**
     * Shared timer that ticks every 50 ms at minimum thread priority.
     */
    public static final SynchronizedTimer DEFAULT = new SynchronizedTimer(50, Thread.MIN_PRIORITY);

    private long interval;
    List listeners;
    /**
     * Sum of the intervals ticked since the thread was last started; listener due times are
     * measured against it.
     */
    private long elapsedTime;
    private TimerThread timerThread;
    private int priority;
    /**
     * True while a posted tick runnable has not yet run; it stops advanceTime from posting a
     * second one.
     */
    boolean tickPending;
    private MyRunnable tickRunnable;

    public SynchronizedTimer(long interval, int priority)
    {
        this.listeners = new ArrayList();
        this.elapsedTime = 0;
        this.timerThread = null;
        this.tickPending = false;
        this.tickRunnable = new MyRunnable(this);
        this.interval = interval;
        this.priority = priority;
    }

    public final void addListener(SynchronizedTimerListener listener, long period)
    {
        synchronized (listeners)
        {
            boolean runTimer2 = listeners.isEmpty();
            // The first due time counts from the current elapsedTime and is checked only once per
            // interval. With interval 50 and period 120 added at 0, the listener fires at 150,
            // then at 250 (due 240).
            ListenerNode node = new ListenerNode(listener, period, elapsedTime + period);
            // Adding the same listener twice creates two nodes, and each one fires.
            listeners.add(node);
            if (runTimer2)
            {
                timerThread = new TimerThread();
                timerThread.start();
            }
        }
    }

    public final void removeListener(SynchronizedTimerListener listener)
    {
        synchronized (listeners)
        {
            for (int i = 0, len = listeners.size(); i < len; ++i)
            {
                ListenerNode node;
                // Nodes are matched by identity, and only the first node for the listener is
                // removed.
                if ((node = (ListenerNode) listeners.get(i)).listener == listener)
                {
                    listeners.remove(i);
                    break;
                }
            }

            if (listeners.isEmpty())
            {
                TimerThread oldTimerThread = timerThread;
                if (timerThread != null)
                {
                    TimerThread threadTemp;
                    (threadTemp = timerThread).running = false;
                    timerThread = null;
                }
                if (oldTimerThread != null)
                {
                    oldTimerThread.interrupt();
                }
                // Resetting to zero makes a listener added later count from a new start.
                elapsedTime = 0;
            }
        }
    }

    public final void invokeAfter(long interval, Runnable runnable)
    {
        // The listener removes itself after its first tick, so the task runs once, after at least
        // the given interval rounded up to whole ticks.
        addListener(new InvokeAfterListener(this, runnable), interval);
    }

    /**
     * Advances the elapsed time by one interval, marks the listeners that are due and posts the tick runnable once.
     */
    private void advanceTime()
    {
        synchronized (listeners)
        {
            elapsedTime += interval;
            for (Object item : listeners)
            {
                ListenerNode node = (ListenerNode) item;
                if (elapsedTime >= node.nextTime)
                {
                    node.fired = true;
                    if (!tickPending)
                    {
                        tickPending = true;
                        EventPoster.postToEventQueue(tickRunnable);
                    }
                    // nextTime moves by one period per tick. When the period is shorter than the
                    // interval, for example period 20 with interval 50, the node stays due and
                    // fires once on every tick.
                    node.nextTime += node.period;
                }
            }
        }
    }

    final class ListenerNode
    {
        SynchronizedTimerListener listener;
        long period;
        long nextTime;
        boolean fired = false;

        ListenerNode(SynchronizedTimerListener listener, long period, long nextTime)
        {
            this.listener = listener;
            this.period = period;
            this.nextTime = nextTime;
        }
    }

    final class TimerThread extends Thread
    {
        boolean running = false;
        private SynchronizedTimer timer;

        TimerThread()
        {
            timer = SynchronizedTimer.this;
            // A daemon thread, so a running timer does not keep the JVM alive.
            setDaemon(true);
            setPriority(SynchronizedTimer.this.priority);
        }

        public final void run()
        {
            running = true;
            while (running)
            {
                try
                {
                    // An interrupt from removeListener ends the sleep early; the exception is
                    // ignored, and the running check decides what happens next.
                    Thread.sleep(timer.interval);
                }
                catch (Exception e)
                {
                    // woken early; the running flag is checked below
                }
                if (running)
                {
                    timer.advanceTime();
                }
            }
        }
    }

    static final class InvokeAfterListener implements SynchronizedTimerListener
    {
        private Runnable task;
        private SynchronizedTimer timer;

        InvokeAfterListener(SynchronizedTimer timer, Runnable task)
        {
            this.timer = timer;
            this.task = task;
        }

        public final void onTimerTick()
        {
            try
            {
                this.task.run();
            }
            finally
            {
                // The listener is removed whether or not the task throws.
                this.timer.removeListener(this);
            }
        }
    }

    /**
     * Calls the listeners of a SynchronizedTimer that have fired since the last run.
     */
    static final class MyRunnable implements Runnable
    {
        private SynchronizedTimer timer;

        MyRunnable(SynchronizedTimer synchronizedTimer)
        {
            this.timer = synchronizedTimer;
        }

        public final void run()
        {
            synchronized (timer.listeners)
            {
                // Iterating over a copy lets a listener remove itself or others during
                // onTimerTick, as InvokeAfterListener does. This thread already holds the monitor,
                // so removeListener can run here, and the contains check skips nodes removed
                // earlier in this pass.
                List listenerListClone = new ArrayList();
                listenerListClone.addAll(timer.listeners);
                for (int list = 0, cloneList = listenerListClone.size(); list < cloneList; ++list)
                {
                    SynchronizedTimer.ListenerNode listenerNode;
                    if ((listenerNode = (SynchronizedTimer.ListenerNode) listenerListClone.get(list)).fired &&
                        timer.listeners.contains(listenerNode))
                    {
                        // The flag is cleared before the call, so a listener that throws is not
                        // called again until it is due anew. Exceptions are logged, and the
                        // remaining listeners still run.
                        listenerNode.fired = false;

                        try
                        {
                            listenerNode.listener.onTimerTick();
                        }
                        catch (Exception e)
                        {
                            SynchronizedTimer.LOG.error("Error while executing onTimerTick", e);
                        }
                    }
                }
                // Cleared under the lock, so the next due tick posts a fresh runnable.
                timer.tickPending = false;
            }
        }
    }
}
