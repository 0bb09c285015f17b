package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;

/**
 * Forwards an update from either source to the owner's listeners, passing the owner rather than
 * the source that changed.
 */
final class CompatibleLiveFormatDef$MyListener implements FormatDefinitionUpdateListener
 {
     private CompatibleLiveFormatDef owner;

     CompatibleLiveFormatDef$MyListener(CompatibleLiveFormatDef compatibleLiveFormatDef)
     {
         owner = compatibleLiveFormatDef;
     }

     public final void onFormatDefinitionUpdated(LiveFormatDef formatDef)
     {
         final CompatibleLiveFormatDef owner = this.owner;

        // Forward the update to every listener registered on the owner
        int numListeners = owner.listeners.size();
        for (int i = 0; i < numListeners; i++)
        {
            // Each listener receives the owner, so it sees the merged definition.
            FormatDefinitionUpdateListener listener = (FormatDefinitionUpdateListener) owner.listeners.get(i);
            listener.onFormatDefinitionUpdated(owner);
        }
     }
 }
