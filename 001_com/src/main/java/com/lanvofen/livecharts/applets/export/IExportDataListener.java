/*
 * Receives progress row counts, completion and failures of one export, each tagged with its output
 * file.
 */
package com.lanvofen.livecharts.applets.export;

import java.io.File;

public interface IExportDataListener {
    void onExportProgress(File file, int count);

    void onExportDone(File file, int count);

    void onExportError(File file, Exception e);
}
