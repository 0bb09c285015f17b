/*
 * Describes a status source that offers several alert logs: listeners can register for opinion
 * info, a log is chosen by filename, and the source reports its as-of date.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.DateTime;

import java.util.Collection;

public interface AlertLogSource extends StatusSource
{
    void addOpinionInfoListener(OpinionInfoListener listener);

    Collection getAvailableLogs();

    void selectLog(String filename);

    DateTime getAsOfDate();

}
