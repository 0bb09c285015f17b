/*
 * Receives each status change, old and new, plus an optional message.
 */
package com.lanvofen.imaf;

public interface IApplicationManagerListener {
    public void onStatusChanged(IMAFStatus oldStatus, IMAFStatus newStatus, String message);
}
