package com.lanvofen.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names made of the prefix, compared without case, followed by a dot and at least one more
 * character. With prefix "data", "Data.1" passes, while "data", "data." and "database.txt" fail. A
 * null prefix accepts every name.
 */
final class RenamedFilesFilter implements FilenameFilter
{
    private String prefix;

    public RenamedFilesFilter(String prefix)
    {
        this.prefix = prefix == null ? prefix : prefix.toLowerCase();
    }

    /**
     * Returns true if <code>name</code> matches this filter and should be included in the current directory listing.
     *
     * @param dir directory
     * @param name name
     * @return accepted
     */
    public final boolean accept(File dir, String name)
    {
        boolean accept = true;
        String currName = name.toLowerCase();
        if (prefix != null)
        {
            accept &= currName.startsWith(prefix);

            String suffix = accept ? currName.substring(prefix.length()).trim() : "";
            accept &= suffix.length() > 1 && suffix.startsWith(".");
        }
        return accept;
    }
}
