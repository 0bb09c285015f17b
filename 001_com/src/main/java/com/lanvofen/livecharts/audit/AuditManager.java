/*
 * Collects usage statistics for one application run into a properties store that is mirrored to a
 * local audit file, and sends the finished session through AuditSessionSender. start reads the
 * audit.enabled flag; when it is false nothing else is set up, and the other methods that touch
 * the store return at once. Otherwise start sends any leftover session still marked dirty, records
 * environment data, saves once, and arms a one-minute timer whose ticks refresh durations and view
 * state and rewrite the file. Pad focus events drive stopwatches, one per pad type, which the
 * ticks read; stop runs a last tick, sends the session and drops the singleton.
 */
package com.lanvofen.livecharts.audit;

import com.lanvofen.jmaf.util.BuildInformation;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadListener;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.LocalFileManager;
import com.lanvofen.livecharts.utils.StopWatch;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class AuditManager implements LCPadListener, SynchronizedTimerListener {

    private static final Logger log = Logger.getLogger(AuditManager.class);

    /**
     * Built lazily by getInstance; stop sets it back to null, so the next getInstance call makes a
     * fresh manager that has not been started.
     */
    private static AuditManager instance = null;


    /**
     * Set only by start from audit.enabled. While it is false, properties, sender, padWatches and
     * the timer stay null, which is why each method checks it first.
     */
    private boolean enabled = false;
    private AuditProperties properties;
    private SynchronizedTimer timer;
    private AuditSessionSender sender;
    /**
     * Maps a pad type string to its StopWatch, so all pads of one type share a single focused-time
     * watch.
     */
    private Map padWatches;
    private LCPadContainer padContainer;


    public static synchronized AuditManager getInstance() {
        if (instance == null) {
            instance = new AuditManager();
        }
        return instance;
    }


    private AuditManager() {
        enabled = false;
    }

    /**
     * Initializes the audit manager
     */
    public final void start() {
        padContainer = LiveChartState.getInstance().getLcPadContainer();
        enabled = padContainer.getDefaultSessionProperties().getBoolean("audit.enabled", false);
        if (!enabled) {
            log.info("Audit Manager is disabled!");
            padContainer = null;
            return;
        }
        properties = new AuditProperties();
        sender = new AuditSessionSender();
        padWatches = new HashMap();
        // restore
        try {
            // A missing or unreadable file only logs the error; the session then starts empty,
            // with no dirty flag.
            InputStream is = new FileInputStream(LocalFileManager.getAuditFile());
            this.properties.load(is);
            is.close();
        } catch (IOException e) {
            log.error("", e);
        }

        // a previous session that did not end cleanly is sent first
        boolean dirtyFlag = this.properties.getBoolean("dirty");
        // The flag stays in the file when the previous run saved a tick but never completed a send
        // in stop, whether the run ended early or that send failed.
        if (dirtyFlag) {
            try {
                sendSession();
            } catch (AuditSessionSendingException e) {
                log.error("", e);
                // On failure the leftover data is dropped and the empty store is written, so it is
                // not retried; on success sendSession has already cleared it.
                clearSession();
            }
        }

        // set values
        this.properties.setBoolean("dirty", true);
        // Each tick measures sessionDuration from this value.
        this.properties.setLong("startTime", System.currentTimeMillis());

        // env
        Properties sysProps = System.getProperties();
        properties.setProperty("env.java", sysProps.getProperty("java.version"));
        properties.setProperty("env.arch", sysProps.getProperty("os.arch"));
        properties.setProperty("env.os", sysProps.getProperty("os.name"));
        properties.setProperty("env.timezone", sysProps.getProperty("user.timezone"));
        properties.setProperty("env.lang", sysProps.getProperty("user.language"));
        properties.setProperty("env.country", sysProps.getProperty("user.country"));
        String cpuIdentifier = System.getenv("PROCESSOR_IDENTIFIER");
        if (cpuIdentifier != null) {
            properties.setProperty("env.cpu", cpuIdentifier.split(",")[1].trim());
        } else {
            properties.setProperty("env.cpu", "N/A");
        }
        properties.setInt("env.cpuNum", Runtime.getRuntime().availableProcessors());
        recordScreens();
        // The script result is recorded only when it is non-null.
        String browserInfoFromJS = (String) padContainer.evalJavaScript("getBrowserTypeAndVersion()");
        if (browserInfoFromJS != null) {
            properties.setProperty("env.browser", browserInfoFromJS);
        }
        BuildInformation buildInformation = padContainer.getBuildInformation();
        properties.setProperty("env.appName", buildInformation.getProductName());
        properties.setProperty("env.appVersion", buildInformation.getProductVersion());
        properties.setProperty("env.appBuild", buildInformation.getBuildNumber());
        // Stores the md5Hex digest of the username parameter instead of the parameter itself.
        properties.setProperty("env.userHash",
                CommonUtils.md5Hex(LiveChartState.getInstance().getParameter("PARAM_USERNAME")));
        properties.setProperty("env.cbid",
                LiveChartState.getInstance().getParameter("PARAM_COBRAND_ID"));


        // first write
        this.onTimerTick();

        // The timer then calls onTimerTick every 60000 ms, refreshing the file until stop removes
        // the listener.
        timer = new SynchronizedTimer(60000L, 1);  // 1 minute timer
        timer.addListener(this, 1);

        // add listeners
        padContainer.addPadListener(this);
    }

    /**
     * Shuts down the audit manager
     */
    public final void stop() {
        if (!enabled) {
            return;
        }
        // The listener is removed before the final tick, so the timer cannot tick again after the
        // session has been sent and cleared.
        timer.removeListener(this);
        onTimerTick();
        // dirty is removed only in memory. The file still holds the copy the tick just saved with
        // dirty set, so if sending fails, the next start sends it again.
        properties.remove("dirty");

        try {
            sendSession();
        } catch (AuditSessionSendingException e) {
            log.error("", e);
        }

        // remove listeners
        padContainer.removePadListener(this);
        instance = null;
    }

    /**
     * The store is cleared only after send returns normally; a thrown exception leaves it
     * unchanged for the caller to handle.
     */
    private void sendSession() throws AuditSessionSendingException {
        this.sender.send(properties);
        clearSession();
    }

    /**
     * Empties the store and writes the empty set to the audit file, so the next start finds no
     * dirty flag.
     */
    private void clearSession() {
        this.properties.clear();
        saveProperties();
    }

    private void saveProperties() {
        try {
            OutputStream os = new FileOutputStream(LocalFileManager.getAuditFile());
            // Each save overwrites the whole file with the current store; IO errors are only
            // logged.
            this.properties.store(os, null);
            os.close();
        } catch (IOException e) {
            log.error("", e);
        }
    }

    /**
     * In a headless environment the HeadlessException is swallowed and no env.screens keys are
     * written.
     */
    private void recordScreens() {
        try {
            GraphicsEnvironment graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] devices = graphicsEnv.getScreenDevices();

            this.properties.setInt("env.screens", devices.length);
            for (int i = 0; i < devices.length; i++) {
                GraphicsDevice device = devices[i];
                DisplayMode dm = device.getDisplayMode();
                // Writes one key per device index. For example, a 1920 by 1080, 32-bit, 60 Hz mode
                // becomes 1920x1080(32)@60, and a null mode becomes N/A.
                this.properties.setProperty("env.screen." + i + ".displayMode",
                        dm != null ? dm.getWidth() + "x" + dm.getHeight() + "(" + dm.getBitDepth() + ")@" + dm.getRefreshRate() : "N/A");
            }
        } catch (HeadlessException ex) {
        }
    }

    /**
     * Records the java pad launch
     */
    public final void recordPadLaunch(LCPad pad) {
        if (!enabled) {
            return;
        }
        // Keys are built from the pad type, so launches of pads of the same type add to one
        // counter.
        String padName = pad.getType();
        String prefix = "pad." + padName + ".";
        incrementCounter(prefix + "launches");
        // the duration starts at zero
        properties.setInt(prefix + "duration", 0);
    }

    /**
     * Increments a named counter.
     *
     * @param name The counter name
     */
    public final void incrementCounter(final String name) {
        if (!enabled) {
            return;
        }
        // A missing counter is read as 0, so the first call stores 1.
        properties.setInt(name, properties.getInt(name, 0) + 1);
    }

    // ----------------------------------------------
    // Timer
    // ----------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void onTimerTick() {
        if (!enabled) {
            return;
        }
        // update props
        long endTime = System.currentTimeMillis();
        properties.setLong("endTime", endTime);
        // Example: startTime 1000 and a current time of 61000 give sessionDuration 60000. A
        // missing startTime counts as 0.
        properties.setLong("sessionDuration", endTime -
                properties.getLong("startTime", 0));
        Iterator iter = padWatches.entrySet().iterator();
        Map.Entry entry = null;
        StopWatch watch = null;
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            watch = (StopWatch) entry.getValue();
            // Each watch's running total overwrites the pad's duration key, replacing the zero
            // that recordPadLaunch wrote.
            properties.setLong("pad." + (String) entry.getKey() + ".duration",
                    watch.getTime());
        }

        LCSessionProperties lcSessionProperties;
        // When saveSession returns null, all view-state keys are skipped, and any values from
        // earlier ticks stay in place.
        if ((lcSessionProperties = padContainer.saveSession()) != null) {
            LCProperties state = LiveChartState.getInstance().getProperties();
            String lay = "state.viewmenu.";
            String x;
            // extract theme name
            x = lcSessionProperties.getProperty("themefile");
            try {
                // Takes the text between the first '/' and the first '.'. For example,
                // themes/dark.xml gives dark; with no '/', the start index is 0.
                properties.setProperty(lay + "theme", ((x != null) ?
                        x.substring(x.indexOf('/') + 1, x.indexOf('.')) : "N/A"));
            } catch (Exception e) {
                // Any exception, such as a value with no '.' or with a '.' before the '/', records
                // N/A instead.
                properties.setProperty(lay + "theme", "N/A");
            }
            // fontsize
            x = lcSessionProperties.getProperty("fontsizefile");
            try {
                // Takes the text between the first '_' and the first '.', so font_12.xml gives 12.
                properties.setProperty(lay + "fontsize", ((x != null) ?
                        x.substring(x.indexOf('_') + 1, x.indexOf('.')) : "N/A"));
            } catch (Exception e) {
                properties.setProperty(lay + "fontsize", "N/A");
            }
            // This flag and snaptogrid come from the global LiveChartState properties, not from
            // the saved session.
            properties.setBoolean(lay + "autohidetitlebar",
                    state
                            .getBoolean("AUTO_HIDE_TITLEBARS"));
            properties.setProperty(lay + "toolbarvisible",
                    lcSessionProperties.getProperty("toolbar.visible"));
            properties.setBoolean(lay + "snaptogrid",
                    state.getBoolean("SNAP_TO_GRID"));
            properties.setProperty(lay + "snapquotepos",
                    lcSessionProperties.getProperty("snapquote.position"));
            properties.setProperty(lay + "quotetickerpos",
                    lcSessionProperties.getProperty("quoteticker.position"));
            properties.setProperty(lay + "newstickerpos",
                    lcSessionProperties.getProperty("newsticker.position"));
            properties.setProperty(lay + "mclock",
                    lcSessionProperties.getProperty("mclock.isshown"));
            properties.setProperty("state.wrkspcnt",
                    lcSessionProperties.getProperty("wrkspc.count"));
            properties.setInt(
                    "state.extpads",
                    padContainer.getNumOfExternalPads());
        }

        // save props
        saveProperties();
    }


    // ----------------------------------------------
    // pads
    // ----------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void onNewPadAdded(LCPad newPad) {
    }

    /**
     * {@inheritDoc}
     */
    public void onPadClose(LCPad props, boolean framed) {
        if (!enabled) {
            return;
        }
        // A closed pad's watch is only suspended, so its time stays in padWatches and is still
        // reported on each tick.
        suspendPadWatch(props);
    }

    /**
     * {@inheritDoc}
     */
    public void onPadFocusGained(LCPad pad) {
        if (!enabled) {
            return;
        }
        // validate
        if (pad == null) {
            return;
        }
        StopWatch watch = null;
        String key = pad.getType();
        // An existing watch is resumed only when suspended; a running one is left running when a
        // second pad of the same type gains focus.
        if ((watch = (StopWatch) padWatches.get(key)) != null) {
            if (watch.isSuspended()) {
                watch.resume();
            }
        } else {
            // The first focus of a pad type creates and starts its watch.
            watch = new StopWatch();
            padWatches.put(key, watch);
            watch.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onPadFocusLost(LCPad pad) {
        if (!enabled) {
            return;
        }
        suspendPadWatch(pad);
    }

    private void suspendPadWatch(LCPad pad) {
        if (!enabled) {
            return;
        }
        // validate
        if (pad == null) {
            return;
        }
        StopWatch watch = null;
        watch = (StopWatch) this.padWatches.get(pad.getType());
        // Only a running watch is suspended, so repeated focus-lost or close events for the same
        // type have no further effect.
        if ((watch != null) && (watch.isRunning())) {
            watch.suspend();
        }
    }
}
