package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;

/**
 * Relays events from the wrapped definition to the placeholder, which then reports itself as the
 * source.
 */
final class LiveFormatDefPlaceholder$MyListener implements FormatDefinitionUpdateListener, StatusListener
{
  LiveFormatDefPlaceholder$MyListener(LiveFormatDefPlaceholder placeholder)
  {
    this.placeholder = placeholder; 
  }
  
  public final void onFormatDefinitionUpdated(LiveFormatDef liveFormatDef) {
    placeholder.notifyListeners();
  }
  
  public final void onStatusSet(StatusSource src, int status) {
    placeholder.setStatusWithDescription(status, src.getStatusDescription());
  }
  public final void onStatusCleared(StatusSource src, int status) {
    // A cleared status maps to 0, but the source's current description is kept.
    placeholder.setStatusWithDescription(0, src.getStatusDescription());
  }
  public final void onStatusChanged(StatusSource src, int oldStatus, int newStatus) {
    placeholder.setStatusWithDescription(newStatus, src.getStatusDescription());
  }

  private LiveFormatDefPlaceholder placeholder;
}
