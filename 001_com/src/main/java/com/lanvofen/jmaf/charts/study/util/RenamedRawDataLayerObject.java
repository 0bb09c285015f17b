/*
 * Creates a RawDataLayerObject for the same symbol, chart session and chart properties as an
 * existing one, shown under a new display name. The original object is kept and is disposed along
 * with the copy.
 */
package com.lanvofen.jmaf.charts.study.util;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.charts.RawDataLayerObject;

//---------------------------------------------------------------------------
/**
 * Allows the RawDataLayerObject to be renamed.
 */
public final class RenamedRawDataLayerObject extends RawDataLayerObject {
//---------------------------------------------------------------------------
    private RawDataLayerObject source;

//---------------------------------------------------------------------------
    public RenamedRawDataLayerObject(String displayName,
            RawDataLayerObject source) {
        super(new RawSymbolName(source.getSymbol()),
            source.getChartSession(), source.getChartProperties());
        this.source = source;
        // The name is set after the superclass constructor has run, so it replaces any name set
        // during that construction.
        setErgonomicName(new SimpleErgonomicName(displayName, displayName, 0));
    }

//---------------------------------------------------------------------------
    @Override
    public final void dispose() {
        super.dispose();
        // Disposing this copy also disposes the source it was built from.
        source.dispose();
    }
    
//---------------------------------------------------------------------------
}

//---------------------------------------------------------------------------
// End of File
