/*
 * Receives the message a ConnectionWatcher builds once a run of problems reaches its threshold.
 */
package com.lanvofen.jmaf.session;

public interface ConnectionWatcherListener
{
    public void onConnectionProblem(ConnectionWatcher source,
                                    String problemMessage);
}
