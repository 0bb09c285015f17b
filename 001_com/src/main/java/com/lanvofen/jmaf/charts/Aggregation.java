/*
 * Defines a fixed set of six Aggregation instances: none, tick, intraday, daily, weekly and
 * monthly. Callers compare them by identity, and static helpers map each one to a display name or
 * a letter code and back. The private constructor means no other instances can be made. Two code
 * mappings exist: toCode gives "N" for none, while getCode gives null for it, and parse and
 * fromCode never return none.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;

/**
 * This is a type-safe enum class.
 */
public final class Aggregation {
    /**
     * Private, so outside code cannot get this value except through a method that returns it, and
     * none of the parsers here return it.
     */
    private static Aggregation none = new Aggregation();

    public static final Aggregation tick = new Aggregation();
    public static final Aggregation intraday = new Aggregation();
    public static final Aggregation daily = new Aggregation();
    public static final Aggregation weekly = new Aggregation();
    public static final Aggregation monthly = new Aggregation();

    private Aggregation() {
    }

    /**
     * @param agg the aggregation to test. Must not be null. (checked)
     * @return whether it is periodic.
     */
    public static boolean isPeriodic(Aggregation agg) {
        // Only daily, weekly and monthly count as periodic; tick, intraday and none give false.
        if (Debug.parametersChecked) {
            Debug.requireTrue(agg != null);
        }

        if (agg == daily || agg == weekly || agg == monthly) {
            return true;
        } else {
            return false;
        }
    }

    public static String toDisplayName(Aggregation agg) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(agg != null);
        }

        if (agg == none) {
            return "None";
        } else if (agg == tick) {
            return "Tick";
        } else if (agg == intraday) {
            return "Intraday";
        } else if (agg == daily) {
            return "Daily";
        } else if (agg == weekly) {
            return "Weekly";
        } else if (agg == monthly) {
            return "Monthly";
        } else {
            // Reached only by an instance outside the six known ones; it fails the assertion when
            // asserts are on and otherwise returns null.
            if (Debug.assertsEnabled) {
                Debug.assertTrue(false);
            }
            return null;
        }
    }

    /**
     * This is different from display name.
     * @param agg the aggregation
     * @return code.
     */
    public static String toCode(Aggregation agg) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(agg != null);
        }

        // Unlike getCode, this gives none the code "N", so its result cannot always be fed back
        // into fromCode.
        if (agg == none) {
            return "N";
        } else if (agg == tick) {
            return "T";
        } else if (agg == intraday) {
            return "I";
        } else if (agg == daily) {
            return "D";
        } else if (agg == weekly) {
            return "W";
        } else if (agg == monthly) {
            return "M";
        } else {
            if (Debug.assertsEnabled) {
                Debug.assertTrue(false);
            }
            return null;
        }
    }

    /**
     * @param text the text to parse
     * @return the aggregation or null if not able to parse properly
     */
    public static Aggregation parse(String text) {
        // Of the display names, only "Tick" is matched by name; "I" is not accepted here. Intraday
        // is chosen by a number instead.
        if ("Tick".equalsIgnoreCase(text) || "T".equalsIgnoreCase(text)) {
            return tick;
        } else if ("D".equalsIgnoreCase(text)) {
            return daily;
        } else if ("W".equalsIgnoreCase(text)) {
            return weekly;
        } else if ("M".equalsIgnoreCase(text)) {
            return monthly;
        } else {
            // intraday parsing
            int intraday = CommonUtils.toInt((Object) text, -1);
            if (CommonUtils.isValidMinutesOfDay(intraday, 1, 1440)) {
                return Aggregation.intraday;
            }
        }

        return null;
    }

    /**
     * @return the code. This usually is the first character of the aggregation. Returns null if none.
     */
    public final String getCode() {
        // Falls through to null only for none.
        if (this == tick) {
            return "T";
        } else if (this == intraday) {
            return "I";
        } else if (this == daily) {
            return "D";
        } else if (this == weekly) {
            return "W";
        } else if (this == monthly) {
            return "M";
        } else {
            return null;
        }
    }

    /**
     * Inverse of getCode: each of the letters T, I, D, W and M maps back to its instance, ignoring
     * case. "N", null or any other text gives null.
     */
    public static Aggregation fromCode(String s) {
        if ("T".equalsIgnoreCase(s)) {
            return tick;
        } else if ("D".equalsIgnoreCase(s)) {
            return daily;
        } else if ("W".equalsIgnoreCase(s)) {
            return weekly;
        } else if ("M".equalsIgnoreCase(s)) {
            return monthly;
        } else if ("I".equalsIgnoreCase(s)) {
            return intraday;
        } else {
            return null;
        }
    }
}
