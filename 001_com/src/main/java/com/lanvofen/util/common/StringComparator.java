package com.lanvofen.util.common;

import java.util.Comparator;

/**
 * A comparator that sorts on two strings that are presumably alphabetical in nature.
 */
public final class StringComparator implements Comparator {

    /**
     * Return the singleton.
     *
     * @return StringComparator
     */
   public static StringComparator getInstance() {
        if (instance == null) {
            instance = new StringComparator();
        }

        return instance;
    }

    public final int compare(Object o1, Object o2) {
        // Nulls sort before everything else, and two nulls are equal.
        if (o1 == null) {
            if (o2 == null) {
                return 0;
            }

            return -1;
        } else if (o2 == null) {
            return 1;
        }

        // Compares toString results ignoring case: "apple" sorts before "Banana".
        return o1.toString().compareToIgnoreCase(o2.toString());
    }

    private static StringComparator instance;
}
