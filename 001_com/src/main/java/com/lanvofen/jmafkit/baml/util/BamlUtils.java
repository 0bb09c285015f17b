package com.lanvofen.jmafkit.baml.util;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.runtime.LiveChartState;

import java.util.TimeZone;

/**
 * Various BAML utilities.
 */
public final class BamlUtils {

    private static String defaultZoneId = "US/Eastern";


    private static TimeZone bamlTimeZone;

    /**
     * Return the BAML timezone.  This is the value specified by the initial
     * property <b>baml.timezone</b>, or US/Eastern when it is not set.
     */
    public static synchronized TimeZone getBamlTimeZone() {
        if (bamlTimeZone == null) {
            initTimeZone();
        }
        return bamlTimeZone;
    }

    /**
     * Return DateTime representing the current time in BAML time-zone.
     */
    public static synchronized DateTime getCurrentTime() {
        if (bamlTimeZone == null) {
            initTimeZone();
        }
        return DateTime.getCurrentTimeIn (getBamlTimeZone());
    }

    /**
     * Called only from the synchronized getters, so the property is read at most once. An
     * unrecognised zone name yields GMT rather than an error.
     */
    private static void initTimeZone() {

        String bamlTimezoneName = LiveChartState.getInstance().getLcPadContainer().getInitialProperties().getProperty("baml.timezone", defaultZoneId);
        bamlTimeZone = TimeZone.getTimeZone (bamlTimezoneName);
    }
}
