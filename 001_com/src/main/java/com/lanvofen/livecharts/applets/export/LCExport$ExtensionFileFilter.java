package com.lanvofen.livecharts.applets.export;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Chooser filter for a single extension. Directories are always accepted so the user can still
 * navigate.
 */
final class LCExport$ExtensionFileFilter extends FileFilter {
    private String extension;

    LCExport$ExtensionFileFilter(String extension) {
        this.extension = extension;
    }

    public final String getExtension() {
        return extension;
    }

    public final boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        String extension = null;
        String s = f.getName();

        extension = s.toLowerCase();
        // Case-insensitive, so "DATA.CSV" passes the "csv" filter.
        return extension.endsWith("." + this.extension.toLowerCase());
    }

    public final String getDescription() {
        // For example, "csv" gives "CSV files (*.csv)".
        return extension.toUpperCase() + " files (*." + extension.toLowerCase() + ")";
    }
}
