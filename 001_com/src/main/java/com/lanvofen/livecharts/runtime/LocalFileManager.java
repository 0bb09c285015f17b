/*
 * Resolves the per-cobrand folders under the local root, creating them when needed, and reads and
 * writes files in them. initialize fixes the root from the properties and the cobrand, and the
 * user name used in audit and alert file names. folder runs initialize with no properties when it
 * has not yet run, and dispose resets both values, so the next access initializes again. Objects
 * are stored with Java serialization, and alert messages are appended to one text file per user
 * and day.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import com.lanvofen.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The application's local files, kept per cobrand under one root folder: workspace history
 * (WorkspaceHistoryFiles names and prunes those files), time and sales caches, alert logs and the
 * audit file. The root is "localfiles.folder" of the session properties, by default
 * ".livecharts" in the user's home.
 */
public final class LocalFileManager {

    private static final Logger logger = Logger.getLogger(LocalFileManager.class);

    private static final String ALERT_LOG_SUFFIX = ".alerts.log";

    /**
     * Null before initialize and after dispose; it is read only through folder, which initializes
     * first.
     */
    private static File root = null;

    /**
     * Made file-safe by safeName, or "default" when there is no user name.
     */
    private static String user = "default";

    private LocalFileManager() {
    }

    public static synchronized void initialize(LCSessionProperties properties) {
        String base = properties != null ? properties.getProperty("localfiles.folder") : null;
        if (CommonUtils.isEmpty(base))
            base = System.getProperty("user.home") + File.separator + ".livecharts";
        LiveChartState state = LiveChartState.getInstance();
        // Cobrand and user come from the shared LiveChartState, so without a state both are
        // "default".
        String cobrand = state != null ? state.getParameter("PARAM_COBRAND_ID") : null;
        String userName = state != null ? state.getParameter("PARAM_USERNAME") : null;
        user = CommonUtils.isEmpty(userName) ? "default" : safeName(userName);
        // With base /home/u/.livecharts and cobrand a:b the root is /home/u/.livecharts/a_b.
        root = new File(base, CommonUtils.isEmpty(cobrand) ? "default" : safeName(cobrand));
    }

    public static synchronized void dispose() {
        root = null;
        user = "default";
    }

    /**
     * Characters that cannot stand in a file name become '_'.
     */
    static String safeName(String name) {
        // Replaces each of \ / : * ? " < > | with '_', so x/y:z becomes x_y_z; every other
        // character, dots included, is kept.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static synchronized File folder(String name) {
        // Without an earlier initialize, the root comes from the default base and the current
        // state.
        if (root == null)
            initialize(null);
        File f = new File(root, name);
        // A folder that cannot be created is still returned; the failure shows up when a file in
        // it is opened.
        if (!f.exists() && !f.mkdirs())
            logger.warn("Cannot create " + f);
        return f;
    }

    public static File getWorkspacesFolder() {
        return folder("workspaces");
    }

    public static File getTimeSalesDataFolder() {
        return folder("timesales");
    }

    public static File getAlertLogFolder() {
        return folder("alerts");
    }

    /**
     * The audit file of the current user.
     */
    public static File getAuditFile() {
        return new File(folder("audit"), user + ".audit");
    }

    /**
     * Reads one serialized object; a class unknown here becomes an IOException, and the stream is
     * closed on every path.
     */
    public static Object loadObject(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown class in " + file, e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the object; a failure is logged and leaves no partial file.
     */
    public static void saveObject(File file, Object object) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try {
                out.writeObject(object);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logger.error("Cannot save " + file, e);
            // After the delete, a later loadObject of this file fails as a missing file rather
            // than reading a cut-off stream.
            file.delete();
        }
    }

    /**
     * Appends a time-stamped line to the current user's alert log of the day.
     */
    public static synchronized void appendToAlertLog(String message) {
        Date now = new Date();
        // The day in the name and the time in the line come from the same Date, so a message
        // written at midnight goes into the file of the day it is stamped with. User u gives
        // u_yyyy-MM-dd.alerts.log.
        File file = new File(getAlertLogFolder(),
            user + "_" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ALERT_LOG_SUFFIX);
        try {
            // Opened for appending, so each call adds one line to the day's file.
            Writer w = new FileWriter(file, true);
            try {
                w.write(new SimpleDateFormat("HH:mm:ss").format(now) + " " + message + System.getProperty("line.separator"));
            } finally {
                w.close();
            }
        } catch (IOException e) {
            logger.error("Cannot write alert log " + file, e);
        }
    }

    /**
     * The current user's alert logs, one per day; empty when there are none.
     */
    public static File[] getAvailableAlertLogFiles() {
        final String prefix = user + "_";
        // Only names with this user's prefix and the alert suffix pass, so other users' logs in
        // the shared folder are left out.
        File[] files = getAlertLogFolder().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(ALERT_LOG_SUFFIX);
            }
        });
        // listFiles returns null when the folder cannot be listed; that case also becomes an empty
        // array.
        return files == null ? new File[0] : files;
    }
}
