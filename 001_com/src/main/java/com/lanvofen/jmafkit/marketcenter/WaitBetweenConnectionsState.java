/*
 * Holds the McSession between connections. The timed constructor registers this object on its own
 * SynchronizedTimer, and the first tick cancels that timer and swaps in a CommunicationState, but
 * only if the session still points at this state. close only cancels the timer. Both close and
 * onTimerTick synchronize on this object, so a tick and a close cannot interleave.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;

/**
 * Session state between two connections. Created with a number of seconds, it connects again by
 * itself once they have passed. Created without one, it waits until the session is told to
 * connect (reconnect, forceReconnect or setConnectionType), which then calls onTimerTick.
 */
final class WaitBetweenConnectionsState implements McSession.SessionState, SynchronizedTimerListener {
    private final McSession session;
    private final int seconds;
    private SynchronizedTimer timer;

    public WaitBetweenConnectionsState(McSession session) {
        this.session = session;
        // Zero seconds marks the untimed wait: no timer is created, so cancelTimer has nothing to
        // remove.
        this.seconds = 0;
    }

    public WaitBetweenConnectionsState(McSession session, int seconds) {
        this.session = session;
        this.seconds = seconds;
        timer = new SynchronizedTimer(1000L, Thread.NORM_PRIORITY);
        // The multiplication is done in long, so 5 seconds gives 5000 ms and large counts cannot
        // overflow int.
        timer.addListener(this, seconds * 1000L);
    }

    /**
     * Ends the wait: a new communication state opens a connection. A tick that comes after the
     * session has left this state (a second trigger, or a close) changes nothing.
     */
    public synchronized void onTimerTick() {
        cancelTimer();
        if (session.sessionState == this) {
            session.setSessionState(new CommunicationState(session));
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.removeListener(this);
            // Clearing the field makes a second cancel, from close or a late tick, do nothing.
            timer = null;
        }
    }

    public synchronized void close() {
        cancelTimer();
    }

    public boolean isConnected() {
        return false;
    }

    public String getSessionDescription() {
        return null;
    }

    @Override
    public String toString() {
        return seconds > 0 ? "WaitBetweenConnections, " + seconds + " s" : "WaitBetweenConnections";
    }
}
