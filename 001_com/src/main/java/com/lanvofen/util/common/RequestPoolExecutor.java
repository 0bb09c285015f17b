/*
 * Holds one process-wide ThreadPoolExecutor fed by a queue of at most 100 waiting requests. The
 * first initialize call fixes the thread counts and the idle timeout in seconds, and getInstance
 * falls back to two threads and 30 seconds. disposeInstance shuts the pool down and clears the
 * instance, so a later call builds a new one.
 */
package com.lanvofen.util.common;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.Disposable;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestPoolExecutor implements Disposable {

    private static final Logger logger = Logger.getLogger( RequestPoolExecutor.class );


    private ThreadPoolExecutor executor = null;
    private ArrayBlockingQueue workQueue = new ArrayBlockingQueue( 100 );

    private static RequestPoolExecutor instance;

    private RequestPoolExecutor( int minThreads, int maxThreads, long timeout ) {
        executor = new ThreadPoolExecutor( minThreads, maxThreads, timeout, TimeUnit.SECONDS, workQueue );
    }

    public static void initialize( int minThreads, int maxThreads, long timeout ) {
        // Later calls are ignored while an instance exists.
        if( instance == null ) {
            instance = new RequestPoolExecutor( minThreads, maxThreads, timeout );
        }
    }

    public static RequestPoolExecutor getInstance() {
        if (instance == null) {
            initialize(2, 2, 30);
        }
        return instance;
    }

    /**
     * Execute a request
     *
     * @param request
     */
    public final void execute( Runnable request ) {
        try {
            // When all threads are busy and 100 requests are waiting, the pool rejects the
            // request. The exception is logged and the request is dropped.
            executor.execute( request );
        } catch(Exception e) {
            logger.error( "Error executing request: ", e );
        }
    }

    public static void disposeInstance() {
        if( instance != null ) {
            instance.dispose();
            instance = null;
        }
    }

    public void dispose() {
        try {
            // Queued requests that have not started are discarded; shutdown then lets running ones
            // finish and refuses new ones.
            workQueue.clear();
            if( executor != null ) {
                executor.shutdown();
            }
        } catch(Exception e) {
            logger.error( "Error disposing executor: ", e );
        }
    }
}
