/*
 * Links the native RTD server and a data source in both directions. Requests from the native
 * polling thread reach the On methods, which forward subscribe, refresh and unsubscribe calls to
 * the data source. The data source pushes values back through the notify methods, which publish
 * them through the native server. startRTDServer must succeed before any notify call, because
 * those calls use jniServer directly.
 */
package com.lanvofen.rtd;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Disposable;

public class JavaRTDServer implements Disposable {
    private static final Logger logger = Logger.getLogger(JavaRTDServer.class);

    private JniRtdServer jniServer;
    private IJmafRTDDataSource dataSource = null;

    public JavaRTDServer(IJmafRTDDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getListSeparator(){
        if(jniServer != null){
            return jniServer.getListSeparator();
        }
        // Before a start, or after a failed one, callers get a comma.
        return ",";
    }

    public void startRTDServer(){
        try{
            jniServer = new JniRtdServer();
            jniServer.start("MQ", "MarketQ3", 1000, this);
        } catch (Exception | UnsatisfiedLinkError ex){
            // Leaves the server in the not-started state, so isRTDServerStarted reports false.
            jniServer = null;
            logger.error("Failed to start RTD server", ex);
        }
    }

    public void OnSubscribe(String subscribeString, int handle) {
        dataSource.subscribe(subscribeString, handle, this);
    }

    public void OnRefresh(int[] handles) {
        dataSource.refresh(handles);
    }

    public void OnUnsubscribe(int handle) {
        dataSource.unsubscribe(handle);
    }

    public void OnUnsubscribeAll() {
        dataSource.unsubscribeAll();
    }

    public void notifyRTDServerInt(int handle, int value) {
        jniServer.PublishInt(handle, value);
    }

    public void notifyRTDServerLong(int handle, long value) {
        jniServer.PublishLong(handle, value);
    }

    public void notifyRTDServerShortString(int handle, String value) {
        jniServer.PublishShortString(handle, value);
    }

    public void notifyRTDServerString(int handle, String value) {
        jniServer.PublishString(handle, value);
    }

    public void notifyRTDServerDouble(int handle, double value) {
        jniServer.PublishDouble(handle, value);
    }

    public void notifyRTDServerBool(int handle, boolean value) {
        jniServer.PublishBool(handle, value);
    }

    public void notifyRTDServerDate(int handle, DateTime value) {
        jniServer.PublishDate(handle, value);
    }

    public void notifyRTDServerTime(int handle, DateTime value) {
        jniServer.PublishTime(handle, value);
    }

    public void notifyRTDServerEmpty(int handle) {
        jniServer.PublishEmpty(handle);
    }

    public boolean isRTDServerStarted() {
        if (jniServer != null && jniServer.IsConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Stop failures are swallowed, including when the server never started, so the data source is
     * disposed in every case.
     */
    public void dispose() {
        try {
            jniServer.stop("Java RTD Shutdown");
            jniServer = null;
        } catch (Exception e) {

        }

        dataSource.dispose();
    }

    /**
     * Reports 0 when the server is not started or when the native call throws an Error such as an
     * unsatisfied link.
     */
    public int getRTDVersion () {
       try {
          if (jniServer == null)
            return 0;
          return jniServer.getBusBuildNumber();
       }
       catch (java.lang.Error err) {
          return 0;
       }
    }
}
