/*
 * Keeps at most one wrapper around a native interface-address call. createInstance makes it once,
 * on Windows only, getInstance returns it or null, and destroyInstance drops it so that a later
 * createInstance can try again.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.clientip.JniClientIp;
import com.lanvofen.util.common.CommonUtils;

import com.lanvofen.logging.Logger;

/**
 * The client's network interface address, read through the native ClientIp library (Windows
 * only). Without the library there is no instance.
 */
public final class ClientIp {

    private static final Logger logger = Logger.getLogger(ClientIp.class);

    /**
     * Null before a successful createInstance and after destroyInstance, so callers of getInstance
     * must check for null.
     */
    private static ClientIp instance = null;

    private final JniClientIp jni;

    private ClientIp(JniClientIp jni) {
        this.jni = jni;
    }

    /**
     * Loads the library and makes the instance; on failure (or off Windows) there is none.
     */
    public static synchronized void createInstance() {
        if (instance != null || !CommonUtils.isWindowsOS())
            return;
        try {
            instance = new ClientIp(new JniClientIp());
        } catch (Throwable t) {
            logger.error("ClientIp library not available", t);
            instance = null;
        }
    }

    public static synchronized ClientIp getInstance() {
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    public String getInterfaceIP() {
        return jni.getInterfaceIP();
    }
}
