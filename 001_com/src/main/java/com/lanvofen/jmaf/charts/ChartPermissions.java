/*
 * Holds process-wide static chart permissions that every pad shares. A pad built later overwrites
 * whatever an earlier pad set.
 */
package com.lanvofen.jmaf.charts;

/**
 * What the chart pad allows: the studies and annotations offered, and scrolling. The pad sets
 * these from its parameters when it is built; null (until a pad names a list) offers every one.
 */
public final class ChartPermissions {
    public static String[] allowedStudies = null;
    public static String[] allowedAnnotations = null;
    public static boolean scrollable = true;

    private ChartPermissions() {
    }
}
