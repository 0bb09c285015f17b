package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;

/**
 * Forwards delegate events to the owner. Name changes reach the owner's listeners, and every
 * status event copies the delegate's status and description onto the owner.
 */
final class ErgonomicNamePlaceholder$MyListener implements ErgonomicNameListener, StatusListener {

    private ErgonomicNamePlaceholder owner;

    ErgonomicNamePlaceholder$MyListener(ErgonomicNamePlaceholder owner) {
        this.owner = owner;
    }

    public final void onErgonomicNameChanged(ErgonomicName source) {
        owner.fireNameChanged();
    }

    public final void onStatusSet(StatusSource source, int status) {
        owner.setStatus(status, source.getStatusDescription());
    }

    public final void onStatusCleared(StatusSource source, int status) {
        owner.setStatus(status, source.getStatusDescription());
    }

    public final void onStatusChanged(StatusSource source, int prevStatus, int newStatus) {
        owner.setStatus(newStatus, source.getStatusDescription());
    }
}
