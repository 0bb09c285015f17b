package com.lanvofen.jmaf.session;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * multipurpose class used by the session classes to determine when to
 * force connection type change and/or reconnect
 *
 */
public final class ConnectionWatcher 
{
    /**
     * Index into problems where the current analysis begins. Problems before it have already been
     * reported or skipped.
     */
    private int analysisStart = 0;
    private List problems = new Vector();
    private boolean analysisEnabled = true;
    /**
     * Number of problems of one category needed before listeners are told. With 2, two
     * ConnectExceptions report, while one ConnectException and one UnknownHostException do not.
     */
    private int threshold = 2;
    private List listeners = new ArrayList();

    public ConnectionWatcher()
    {
        this(2);
    }

    /**
     * A threshold of zero or less makes the first recorded problem reportable.
     */
    public ConnectionWatcher(int threshold)
    {
        this.threshold = threshold;
    }

    public final synchronized void addListener(ConnectionWatcherListener l)
    {
        // Null listeners are ignored. A listener added twice is notified twice.
        if (l != null)
            listeners.add(l);
    }

    /**
     *
     * @return true if a problem has been detected and there are listeners
     * to report it to.
     */
    public final synchronized boolean recordProblem(Exception e,
                                                    boolean hasConnected)
    {
        // Recorded even while analysis is disabled. analysisStart does not move, so these problems
        // count once analysis is enabled again, unless resetAnalysisStart is called first.
        problems.add(new ConnectionAttemptProblem(this, e, hasConnected));

        if (!analysisEnabled)
            return false;

        String msg = getProblemMessage();

        if (msg != null)
        {
            for (Iterator iter = listeners.iterator(); iter.hasNext(); )
            {
                ConnectionWatcherListener l = (ConnectionWatcherListener) iter.next();
                // Runs on the caller's thread while this watcher's lock is held.
                l.onConnectionProblem(this, msg);
            }

            // Move the start past the reported problems, so the next report needs a fresh
            // threshold of problems.
            resetAnalysisStart();
        }

        // With no listeners this returns false, even when a problem was found.
        return msg != null ? listeners.size() > 0 : false;
    }

    /**
     * Begin a new analysis at the current location in the problems.
     */
    /**
     * Records a failed attempt (see recordProblem) and tells whether the session should simply
     * try again. It should not when the failure completed a pattern of problems that was just
     * reported to the listeners.
     */
    public final boolean shouldRetry(Exception e, boolean hasConnected)
    {
        return !recordProblem(e, hasConnected);
    }

    public final void resetAnalysisStart() 
    {
        analysisStart = problems.size();
    }

    /**
     * 
     * @return Returns the analysisEnabled.
     */
    public final boolean isAnalysisEnabled() 
    {
        return analysisEnabled;
    }
    /**
     * 
     * @param analysisEnabled The analysisEnabled to set.
     */
    public final void setAnalysisEnabled(boolean analysisEnabled) 
    {
        this.analysisEnabled = analysisEnabled;
    }

    /**
     * @return A message describing the connection problem, or null
     * if no problem is detected.
     */
    private String getProblemMessage() 
    {
        // Fewer than threshold new problems cannot fill any category, so the scan is skipped.
        if (problems.size() >= analysisStart + threshold)
        {
            // Count the number of ConnectionExceptions of different types
            // and established state (i.e. whether the connection was
            // established before the error).
            int connectExceptions = 0;
            int noRouteToHostExceptions = 0;
            int unknownHostExceptions = 0;
            int securityExceptions = 0;
            int eofAfterConnected = 0;
            int socketTimeoutsAfterConnected = 0;
            int others = 0;

            // Checks all the problems back to the last record of
            // connection success.
            for (Iterator iter = problems.listIterator(analysisStart);
                iter.hasNext(); )
            {
                ConnectionAttemptProblem p =
                        (ConnectionAttemptProblem) iter.next();

                Exception e = p.exception;

                // A problem with a null exception counts in no category.
                if (e != null) 
                {
                    // Each problem counts in at most one category. An EOFException or
                    // SocketTimeoutException from before the connection was established counts as
                    // others.
                    if (e instanceof ConnectException) 
                    {
                        connectExceptions++;
                    }
                    else if (e instanceof NoRouteToHostException) 
                    {
                        noRouteToHostExceptions++;
                    }
                    else if (e instanceof UnknownHostException) 
                    {
                        unknownHostExceptions++;
                    }
                    else if (e instanceof AccessControlException) 
                    {
                        securityExceptions++;
                    }
                    else if (e instanceof EOFException && p.connected) 
                    {
                        eofAfterConnected++;
                    }
                    else if (e instanceof SocketTimeoutException) 
                    {
                    	if (p.connected) 
                        {
                    		socketTimeoutsAfterConnected++;
                        }
                        else 
                        {
							others++;
                        }
                    }
                    else 
                    {
						others++;
                    }    
				}

				// Counts are checked after every problem, so the first category to reach threshold
				// wins. The description comes from the problem that tipped it, which need not be
				// the newest.
				if (connectExceptions >= threshold) 
                {
                    return p.getDescription();
                }
                if (noRouteToHostExceptions >= threshold) 
                {
                    return p.getDescription();
                }
                if (unknownHostExceptions >= threshold) 
                {
                    return p.getDescription(); 
                }
                if (securityExceptions >= threshold) 
                {
                    return p.getDescription();
                }
                if (eofAfterConnected >= threshold) 
                {
                    return p.getDescription(); 
                }
                if (socketTimeoutsAfterConnected >= threshold) 
                {
                    return p.getDescription(); 
                }
				if (others >= threshold)
                {
                    return p.getDescription(); 
                }
            }
        }

        return null;
    }

    /**
     * One recorded attempt: its exception, which may be null, and whether the connection had been
     * established before it.
     */
    public class ConnectionAttemptProblem
    {
        boolean connected = false;
        Exception exception = null;

        public ConnectionAttemptProblem(ConnectionWatcher watcher,
                                        Exception exception,
                                        boolean connected)
        {
            new Date();
            this.exception = exception;
            this.connected = connected;
        }

        public final String getDescription()
        {
            // No exception gives an empty description.
            String msg = exception == null ?
                                    "" : exception.getMessage();

            // Without a message the exception's class is used. Class.toString gives, for example,
            // "class java.io.EOFException".
            if (msg == null)
                msg = exception.getClass().toString();

            return msg;
        }
    }
}
