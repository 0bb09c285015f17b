/*
 * execute records a workspace-import audit count and then asks the applet to load from a file. The
 * static methods manage timestamped history files in the local workspaces folder. historyFileFor
 * names a new file for the current user and cobrand, listHistoryFiles finds that user's files of
 * one type sorted by name, and pruneHistory deletes the oldest files beyond a limit. Type 0 uses
 * the pad container's save extension and every other type uses lst, so naming, listing and pruning
 * must agree on the type numbers.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.LocalFileManager;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.NameFileFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class WorkspaceHistoryFiles implements Command {
    private MonsoonApplet applet;

    WorkspaceHistoryFiles(MonsoonApplet applet) {
        this.applet = applet;
    }

    public final void execute() {
        this.applet.auditManager.incrementCounter("action.workspace.import");
        this.applet.loadFromFile();
    }

    public WorkspaceHistoryFiles() {
    }

    public static File getHistoryFolder() {
        return LocalFileManager.getWorkspacesFolder();
    }

    /**
     * Workspace files (type 0) and list files (type 1) are each pruned separately, down to max
     * files.
     */
    public static void pruneHistory(int max) {
        pruneHistoryType(max, 0);
        pruneHistoryType(max, 1);
    }

    /**
     * Files are sorted by name ascending, and the yyyy-MM-dd_HH-mm-ss-SSS stamp sorts in time
     * order, so deleting from the front keeps the newest max. Example: 12 files with max 10
     * deletes the first 2. An exception on one file is logged and the rest are still tried.
     */
    public static void pruneHistoryType(int max, int type) {
        File[] files = getHistoryFiles(type);
        if (files != null) {
            // Example: max 0 deletes every listed file, and a max at or above the file count
            // deletes none.
            for (int i = 0; i < Math.max(0, files.length - max); i++) {
                try {
                    files[i].delete();
                } catch (Exception e) {
                    Debug.logUnwrapped(e);
                }
            }
        }
    }

    public static void sortFilesByName(File[] files, final boolean asc) {
        Arrays.sort(files, new Comparator() {
            private boolean ascending = asc;

            public final int compare(Object o1, Object o2) {
                // Multiplying by -1 gives descending order.
                return (this.ascending ? 1 : -1) * ((File) o1).getName().compareTo(((File) o2).getName());
            }
        });
    }

    /**
     * Returns null when the history folder does not exist. Names take the form
     * user_cobrand_timestamp[_symbol]_lang.ext, with the pad container's save extension for type 0
     * and lst for any other type. Underscores in the symbol become "#-#" so they cannot be
     * confused with the field separators.
     */
    public static File historyFileFor(String symbol, String lang, int type) {
        File histFile = getHistoryFolder();
        if (!histFile.exists()) {
            // A missing folder is not created here, so callers must handle the null.
            return null;
        }
        String sym = "";
        // A separator is added only when the folder path does not already end with one.
        if (!histFile.getAbsolutePath().endsWith(File.separator)) {
            sym = File.separator;
        }
        String symLabel;
        if (CommonUtils.isEmpty(symbol)) {
            symLabel = "";
        } else {
            // Example: symbol AB_C becomes _AB#-#C in the name.
            symLabel = "_" + CommonUtils.replaceAllCopy(symbol, "_", "#-#");
        }
        LiveChartState state = LiveChartState.getInstance();
        String user = state.getParameter("PARAM_USERNAME");
        String cobrand = state.getParameter("PARAM_COBRAND_ID");
        // The stamp has millisecond resolution, so two files built in the same millisecond with
        // the same symbol, language and type get the same name.
        String addDateSignature = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date());
        // Example: user u, cobrand 7, symbol X, language en and type 1 give u_7_<stamp>_X_en.lst,
        // and without a symbol u_7_<stamp>_en.lst.
        String fname = type == 0 ? sym + user + "_" + cobrand + "_" + addDateSignature + symLabel + "_" + lang + "." + state.getLcPadContainer().getLocalFileInfo().getSaveExtension() : sym + user + "_" + cobrand + "_" + addDateSignature + symLabel + "_" + lang + ".lst";
        // Only the File object is built here; nothing is created on disk.
        return new File(histFile.getAbsolutePath() + fname);
    }

    public static File[] getHistoryFiles(int type) {
        return listHistoryFiles(type, true);
    }

    /**
     * Files are filtered by the current user_cobrand_ prefix and the type's extension. Returns
     * null when the folder cannot be listed.
     */
    public static File[] listHistoryFiles(int type, boolean asc) {
        File histFolder = getHistoryFolder();
        LiveChartState state = LiveChartState.getInstance();
        String user = state.getParameter("PARAM_USERNAME");
        String cobrand = state.getParameter("PARAM_COBRAND_ID");
        // The prefix and the extension given to the filter are the same ones historyFileFor writes
        // for the same type.
        NameFileFilter ff = type == 0 ? new NameFileFilter(user + "_" + cobrand + "_", state.getLcPadContainer().getLocalFileInfo().getSaveExtension()) : new NameFileFilter(user + "_" + cobrand + "_", "lst");
        File[] files = histFolder.listFiles(ff);
        if (files != null) {
            // The array is sorted in place; asc true puts the oldest first, which pruneHistoryType
            // relies on.
            sortFilesByName(files, asc);
        }
        return files;
    }
}
