/*
 * Answers every StatusSource query with fixed values: opinion info is always valid, dates and text
 * are null, and status is 0 with the description SimpleStatusSource gives for 0.
 */
package com.lanvofen.jmaf.opinioninfo;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.util.Disposable;

public class OpinionInfoProvider implements StatusSource, Disposable {

    public boolean isOpinionInfoValid() {
        return true;
    }

    public DateTime[] getOpinionDates() {
        return null;
    }

    public String getOpinionInfo() {
        return null;
    }

    public int getStatus() {
        return 0;
    }

    public OpinionInfoListener getStatusDescription() {
        return SimpleStatusSource.getDescriptionFor(0);
    }

    /**
     * Listeners are not stored, so none is ever told of a status change.
     */
    public void addStatusListener(StatusListener listener) {
        // Nothing to do here
    }

    public void removeStatusListener(StatusListener listener) {
        // Nothing to do here
    }

    public void dispose() {
        // Nothing to do here
    }
}
