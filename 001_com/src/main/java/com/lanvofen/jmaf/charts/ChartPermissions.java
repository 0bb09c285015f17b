package com.lanvofen.jmaf.charts;

/**
 * What the chart pad allows: the studies and annotations offered, and scrolling. The pad sets
 * these from its parameters when it is built.
 */
public final class ChartPermissions {
    public static String[] allowedStudies = new String[0];
    public static String[] allowedAnnotations = new String[0];
    public static boolean scrollable = true;

    private ChartPermissions() {
    }
}
