package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;

////////////////////////////////////////////////////////////////////////////////
//class MyFormatDefListener
////////////////////////////////////////////////////////////////////////////////
final class OscillatorFormatDef$MyFormatDefListener implements FormatDefinitionUpdateListener {
    private OscillatorFormatDef owner;

    //-------------------------------------------------------------------------
    OscillatorFormatDef$MyFormatDefListener(OscillatorFormatDef owner) {
        this.owner = owner;
    }

    // FormatDefinitionUpdateListener interface
    //-------------------------------------------------------------------------
    public final void onFormatDefinitionUpdated(LiveFormatDef src) {
        // The format is recomputed inside the loop, just before each listener is told. With no
        // listeners registered it is not recomputed, and each listener receives the owner, not the
        // source.
        for (int i = 0; i < owner.listeners.size(); i++) {
            owner.updateFormatDefinition();
            ((FormatDefinitionUpdateListener) owner.listeners.get(i)).onFormatDefinitionUpdated(owner);
        }
    }
}
