/*
 * File chooser filter that shows directories, so the user can move through folders, and files
 * whose names end in one of the given extensions.
 */
package com.lanvofen.livecharts.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter {
    private String[] extensions;
    private String description;

    public ExtensionFileFilter(String ext, String desc) {
        this(new String[]{ext}, desc);
    }

    public ExtensionFileFilter(String[] ext, String desc) {
        this.extensions = ext;
        this.description = desc;
    }

    public final boolean accept(File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        // Only the file name is lower-cased, so extensions must be given in lower case and without
        // the dot: "csv" matches "DATA.CSV".
        String fileName = file.getName().toLowerCase();
        String[] allExtensions = extensions;
        for (String ext : allExtensions) {
            if (fileName.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Returns the same array passed to the constructor.
     */
    public final String[] getExtension() {
        return extensions;
    }
}
