package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.util.i18n.LanguageManager;

/**
 * This interface represents a time series provider.
 */
public interface ChartDataSource {

    /**
     * As an interface field this is implicitly public static final and is shared by every
     * implementation.
     */
    LanguageManager languageManager = LanguageManager.getInstance();


    /**
     *
     * @return underlying time series.
     */
    TimeSeries getTimeSeries();

    /**
     *
     * @return format description corresponding to the underlying time series.
     */
    LiveFormatDef getFormatDef();

    /**
     * Returns a name suitable for expressing to the user.
     */
    ErgonomicName getErgonomicName();

    /**
     * Returns the time zone offset of the data supplied by this provider.
     */
    TimeZoneOffset getTimeZoneOffset();

    TimeSeriesField[] getFields();

    TimeSeriesField getDefaultField();

}
