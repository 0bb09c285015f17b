/*
 * Keeps at most one DDE server, fed by a data source over the session, from initialize until
 * shutdown. The private constructor creates and initializes the server, so initialize is what
 * starts it. shutdown disposes the server and clears the instance, so a later initialize can start
 * a new one. copyToClipboard uses no server and only builds formula text.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.dde.JavaDDEServer;
import com.lanvofen.dde.JmafDDEDataSource;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Runs the DDE server that gives other Windows applications the session's quotes, and puts DDE
 * link formulas on the clipboard.
 */
public final class DDEManager {

    /**
     * Service and topic the DDE server registers; a link item is "fld:SYMBOL.FIELD".
     */
    private static final String SERVICE = "MQDDE";
    private static final String TOPIC = "Quote";

    private static DDEManager instance = null;

    /**
     * Set to null by shutdown after dispose.
     */
    private JavaDDEServer server;

    private DDEManager(Session session) {
        server = new JavaDDEServer(new JmafDDEDataSource(session));
        server.initializeDDEServer();
    }

    /**
     * Starts the server once, on Windows only.
     */
    public static synchronized void initialize(Session session) {
        // A call while a server runs keeps the first server and ignores the new session.
        if (instance == null && CommonUtils.isWindowsOS())
            instance = new DDEManager(session);
    }

    public static synchronized DDEManager getInstance() {
        return instance;
    }

    public static synchronized void shutdown() {
        if (instance != null) {
            if (instance.server != null)
                instance.server.dispose();
            instance.server = null;
            instance = null;
        }
    }

    /**
     * The DDE link formula of one field of one symbol.
     */
    static String formula(String symbol, ActiveField field) {
        // For symbol IBM and a field named Last this gives =MQDDE|Quote!'fld:IBM.Last'.
        return "=" + SERVICE + "|" + TOPIC + "!'fld:" + symbol + "." + field.getName() + "'";
    }

    /**
     * Puts a table of link formulas on the system clipboard: a row per symbol, a tab-separated
     * column per field. Empty symbols and null fields are skipped.
     */
    public static void copyToClipboard(String[] symbols, ActiveField[] fields) {
        if (symbols == null || symbols.length == 0 || fields == null || fields.length == 0)
            return;
        StringBuilder sb = new StringBuilder();
        for (int s = 0; s < symbols.length; s++) {
            // A skipped symbol writes no row, while a symbol whose fields are all null still
            // writes an empty line.
            if (CommonUtils.isEmpty(symbols[s]))
                continue;
            StringBuilder row = new StringBuilder();
            for (int f = 0; f < fields.length; f++) {
                if (fields[f] == null)
                    continue;
                // Tabs go only between written cells, so null fields leave no empty columns:
                // fields {Last, null, Bid} give two cells in a row.
                if (row.length() > 0)
                    row.append('\t');
                row.append(formula(symbols[s], fields[f]));
            }
            sb.append(row).append('\n');
        }
        // The null owner means nothing is told when another copy later replaces the contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sb.toString()), null);
    }
}
