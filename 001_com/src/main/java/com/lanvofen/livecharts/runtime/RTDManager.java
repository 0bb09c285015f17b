/*
 * Holds at most one JavaRTDServer, fed by a JmafRTDDataSource built from the session and the
 * limits passed to start, and builds spreadsheet RTD formulas for tickers. start creates and
 * starts the server only on Windows and only while no instance exists. stop disposes the server
 * and clears the instance. getInstance therefore returns null before start, after stop and off
 * Windows, so callers check it before using copyFormulasToClipboard or the version checks, which
 * all read the server.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.rtd.JavaRTDServer;
import com.lanvofen.rtd.JmafRTDDataSource;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

/**
 * This is a facade to the live charts RTD Server. It holds a single server instance, which is only
 * created on Windows.
 */
public final class RTDManager
{
    private static RTDManager instance = null;

    private JavaRTDServer server = null;

    public static void start(Session liveChartsSession, int maxConcurrentRefreshThreads,
                             int maxSpawnedRefreshesPerMinute, int maxTimeSeriesRecords,
                             int maxHistoricTimeSeriesRecords, int maxActiveQuotes, int maxHistoricQuotes)
    {
        // While an instance exists, further start calls are ignored, so limits passed to them are
        // never applied.
        if (CommonUtils.isWindowsOS() && instance == null)
        {
            instance = new RTDManager(liveChartsSession, maxConcurrentRefreshThreads, maxSpawnedRefreshesPerMinute,
                                      maxTimeSeriesRecords, maxHistoricTimeSeriesRecords, maxActiveQuotes,
                                      maxHistoricQuotes);
        }
    }

    /**
     * Gets the only instance of this class.
     *
     * @return the only instance
     */
    public static RTDManager getInstance()
    {
        return instance;
    }

    public static void stop()
    {
        if (instance != null)
        {
            // The server is disposed before the instance is dropped, so a later start builds a new
            // server.
            if (instance.server != null)
            {
                instance.server.dispose();
                instance.server = null;
            }
            instance = null;
        }
    }

    private RTDManager(Session liveChartsSession, int maxConcurrentRefreshThreads, int maxSpawnedRefreshesPerMinute,
                       int maxTimeSeriesRecords, int maxHistoricTimeSeriesRecords, int maxActiveQuotes,
                       int maxHistoricQuotes)
    {
        this.server = new JavaRTDServer(new JmafRTDDataSource(liveChartsSession, maxConcurrentRefreshThreads,
                                                              maxSpawnedRefreshesPerMinute, maxTimeSeriesRecords,
                                                              maxHistoricTimeSeriesRecords, maxActiveQuotes,
                                                              maxHistoricQuotes));
        // The server is started inside the constructor, so any instance returned by getInstance is
        // already running.
        this.server.startRTDServer();
    }

    public final boolean isRTDServerStarted()
    {
        // Returns false rather than throwing when the server reference has been cleared.
        if ((this.server != null) && this.server.isRTDServerStarted())
        {
            return true;
        }
        return false;
    }

    public final void copyFormulasToClipboard(String tickers[], ActiveField[] activeFields, boolean includeColumnTitles)
    {
        // A null or empty ticker array, or no fields at all, returns without touching the
        // clipboard.
        if ((tickers != null) && (tickers.length != 0))
        {
            if ((activeFields == null) || (activeFields.length == 0))
            {
                return;
            }

            String listSeparator = this.server.getListSeparator();
            // Note that list separator, and not numberSeparator should be used below!!

            String headers = "";
            for (int fi = 0; fi < activeFields.length; fi++)
            {
                // Null fields are skipped here and in the row loop below, so each header stays
                // above its own formula column.
                if ((activeFields[fi] == null))
                {
                    continue;
                }
                String fieldHeader = activeFields[fi].getDisplayName();
                // A tab goes before every display name except the first, which gives one header
                // cell per field.
                headers += ((CommonUtils.isEmpty(headers)) ? "" : "\t") + fieldHeader;
            }

            String fullstring = (includeColumnTitles) ? headers + "\n" : "";
            for (int ti = 0; ti < tickers.length; ti++)
            {
                String ticker = tickers[ti];
                // Empty tickers produce no row at all, not a blank line.
                if (CommonUtils.isEmpty(ticker))
                {
                    continue;
                }

                // Worked example: with list separator ";" and ticker ABC, the prefix is
                // =RTD("ESRTD";;"ABC";" and a field named F completes it to
                // =RTD("ESRTD";;"ABC";"F"); the second argument is left empty between the two
                // separators.
                String formulaNoFields =
                    "=RTD(\"ESRTD\"" + listSeparator + listSeparator + "\"" + ticker + "\"" + listSeparator + "\"";
                String rowString = "";
                for (int fi = 0; fi < activeFields.length; fi++)
                {
                    if ((activeFields[fi] == null))
                    {
                        continue;
                    }
                    String fStr = formulaNoFields + activeFields[fi].getName() + "\")";
                    rowString += ((CommonUtils.isEmpty(rowString)) ? "" : "\t") + fStr;
                }

                // Each ticker row ends with a newline and its cells are tab-separated, so the text
                // pastes as one spreadsheet row per ticker.
                fullstring += rowString + "\n";
            }

            Clipboard sys = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The null owner means no callback is made when the clipboard content is later
            // replaced.
            sys.setContents(new StringSelection(fullstring), null);
        }
    }

    public final boolean isCompatible(int version)
    {
        // Example: a server version of 3 checked against 3 gives true; isOlderThan is the exact
        // complement of this check.
        if (this.server.getRTDVersion() >= version)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean isOlderThan(int version)
    {
        if (this.server.getRTDVersion() < version)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
