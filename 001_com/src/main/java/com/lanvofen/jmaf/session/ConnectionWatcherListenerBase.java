/*
 * Reacts to a reported connection problem by starting a new thread. That thread waits about a
 * second, asks the session for its ConnectionManagerSession facet and, if one is present, changes
 * the connection type and then forces a reconnect.
 */
package com.lanvofen.jmaf.session;

import com.lanvofen.util.Debug;

/**
 * base, generic handler for connection watch problems
 * 
 */
public final class ConnectionWatcherListenerBase 
    implements ConnectionWatcherListener 
{
	Session session;

	public ConnectionWatcherListenerBase(Session session) 
    {
		this.session = session;
	}

	public final void onConnectionProblem(ConnectionWatcher source,
	                                String problemMessage) 
    {
		// The work runs on a separate thread because recordProblem calls listeners while holding
		// the watcher's lock, so waiting here would block it.
		Thread reconnector = new Thread(new Runnable() 
        {
			public final void run() 
            {
				// Wait a second before switching the connection type and reconnecting
				synchronized (this) 
                {
					try 
                    {
						// Waiting on the Runnable's own monitor gives the delay; an interrupt is
						// only logged and the reconnect still proceeds.
						this.wait(1000);
					}
					catch (InterruptedException e) 
                    {
						Debug.logUnwrapped(e);
					}
				}

        ConnectionManagerSession facet = (ConnectionManagerSession)
                session.getFacet(ConnectionManagerSession.class);

        // Without a connection manager facet the report is dropped silently.
        if (facet != null)
        {
          facet.changeConnectionType();
          facet.forceReconnect();
        }
      }
		});

		reconnector.start();
	}
}
