package com.lanvofen.util.common;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class filters only files that start with a certain
 * prefix and/or end with a certain suffix.
 */
public final class NameFileFilter implements FilenameFilter {

    public NameFileFilter(String prefix, String suffix) {
        // Ensure that all prefixes and suffixes are all lower case.
        this.prefix = (prefix != null) ? prefix.toLowerCase() : prefix;
        this.suffix = (suffix != null) ? suffix.toLowerCase() : suffix;
    }

    public final boolean accept(File file, String name) {
        boolean matches = true;

        // Convert name to lower case
        name = name.toLowerCase();
        // A null prefix or suffix imposes no constraint; with both null every name passes.
        // Matching ignores case.
        if (prefix != null) {
            matches &= name.startsWith(prefix);
        }

        if (suffix != null) {
            // The dot is added here, so suffix "txt" accepts "a.TXT" but not "atxt".
            matches &= name.endsWith('.' + suffix);
        }

        return matches;
    }


    private String prefix;
    private String suffix;
}
