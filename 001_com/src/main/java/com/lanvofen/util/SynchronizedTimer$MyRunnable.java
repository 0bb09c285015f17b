package com.lanvofen.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls the listeners of a SynchronizedTimer that have fired since the last run.
 */
final class SynchronizedTimer$MyRunnable implements Runnable
{
    private SynchronizedTimer timer;

    SynchronizedTimer$MyRunnable(SynchronizedTimer synchronizedTimer)
    {
        this.timer = synchronizedTimer;
    }

    /**
     * Callbacks run while holding the listener lock, so the timer thread waits for them. A
     * callback may still add or remove listeners because the lock is reentrant.
     */
    public final void run()
    {
        synchronized (timer.listeners)
        {
            List listenerListClone = new ArrayList();
            // Iterates a copy because callbacks can remove listeners. The contains check skips
            // nodes removed earlier in this pass.
            listenerListClone.addAll(timer.listeners);
            for (int list = 0, cloneList = listenerListClone.size(); list < cloneList; ++list)
            {
                SynchronizedTimer.ListenerNode listenerNode;
                if ((listenerNode = (SynchronizedTimer.ListenerNode) listenerListClone.get(list)).fired &&
                    timer.listeners.contains(listenerNode))
                {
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
            // Cleared last, still under the lock, so the next due node posts a fresh runnable.
            timer.tickPending = false;
        }
    }
}
