package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;

/**
 * Forwards change and status events from the wrapped offset to the placeholder, which republishes
 * them as its own.
 */
final class TimeZoneOffsetPlaceholder$MyListener implements StatusListener, TimeZoneOffsetListener
{
    private TimeZoneOffsetPlaceholder placeholder;

    TimeZoneOffsetPlaceholder$MyListener(TimeZoneOffsetPlaceholder _placeholder)
    { placeholder = _placeholder; }

    public final void onTimeZoneOffsetChanged(TimeZoneOffset offset)
    { placeholder.notifyListeners(); }

    /**
     * The status is copied along with the source's current description, so the placeholder reports
     * the same text.
     */
    public final void onStatusSet(StatusSource src, int status)
    { placeholder.setStatus(status, src.getStatusDescription()); }

    public final void onStatusCleared(StatusSource src, int status)
    { placeholder.setStatus(status, src.getStatusDescription()); }

    public final void onStatusChanged(StatusSource src, int oldStatus, int newStatus)
    { placeholder.setStatus(newStatus, src.getStatusDescription()); }
}
