package com.lanvofen.util;

/**
 * A listener interface for ticks of a SynchronizedTimer.
 */
public interface SynchronizedTimerListener
{

    /**
     * Called from the timer's posted runnable with the listener lock held. Exceptions are caught
     * and logged by the timer.
     */
    void onTimerTick();
}
