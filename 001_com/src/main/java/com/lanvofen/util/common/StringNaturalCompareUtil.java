/*
 * Walks both strings with separate positions, because a digit run may have a different length in
 * each string. Digit runs are compared through their digit strings and never parsed, so numbers of
 * any length compare without overflow.
 */
package com.lanvofen.util.common;

/**
 * Compares strings the way people sort names: runs of digits compare by their number, the rest
 * ignoring case, so "List 2" sorts before "List 10".
 */
public final class StringNaturalCompareUtil {

    private StringNaturalCompareUtil() {
    }

    /** Negative, zero or positive as s1 sorts before, with or after s2; null sorts first. */
    public static int compare(String s1, String s2) {
        if (s1 == null || s2 == null) {
            // Two nulls give 0; a null against text gives -1 when s1 is null and 1 when s2 is
            // null.
            return (s1 == null ? 0 : 1) - (s2 == null ? 0 : 1);
        }
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            char c1 = s1.charAt(i1);
            char c2 = s2.charAt(i2);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int end1 = digitsEnd(s1, i1);
                int end2 = digitsEnd(s2, i2);
                // Leading zeros are dropped but one zero is kept, so "007" and "7" compare equal
                // and the walk continues after both runs.
                String n1 = stripLeadingZeros(s1.substring(i1, end1));
                String n2 = stripLeadingZeros(s2.substring(i2, end2));
                // More digits is the larger number; equal lengths compare digit by digit.
                int result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
                if (result != 0) {
                    return result;
                }
                i1 = end1;
                i2 = end2;
            } else {
                // Compares the lowered characters, so "a" and "A" are equal, and the result is the
                // difference of their codes.
                int result = Character.toLowerCase(c1) - Character.toLowerCase(c2);
                if (result != 0) {
                    return result;
                }
                i1++;
                i2++;
            }
        }
        // After a common prefix, the string with more left sorts later, so "List" comes before
        // "List 2". Strings equal only as numbers, such as "a01" and "a1", give 0.
        return (s1.length() - i1) - (s2.length() - i2);
    }

    private static int digitsEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static String stripLeadingZeros(String digits) {
        int start = 0;
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        return digits.substring(start);
    }
}
