/*
 * Declares the session facet a caller asks for a symbol's live format, display name and time zone
 * offset. Each comes in a plain form and in a form that chooses the snapshot record.
 */
package com.lanvofen.jmaf;

import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Facet giving the live properties of a symbol: its price format, its display names and its
 * time zone. The forms with useSnapshot ask for the values of the snapshot (delayed) record.
 */
public interface SymbolPropertiesSession extends SessionFacet
{
    public LiveFormatDef getFormatDefinitionFor(RawSymbolName symbol);

    public ErgonomicName getErgonomicNameFor(RawSymbolName symbol);

    public TimeZoneOffset getTimeZoneOffsetFor(RawSymbolName symbol);

    /**
     * With useSnapshot true the values come from the snapshot record. The returned LiveFormatDef
     * still reports later format replacements to its listeners.
     */
    public LiveFormatDef getFormatDefinitionFor(RawSymbolName symbol, boolean useSnapshot);

    public ErgonomicName getErgonomicNameFor(RawSymbolName symbol, boolean useSnapshot);

    public TimeZoneOffset getTimeZoneOffsetFor(RawSymbolName symbol, boolean useSnapshot);
}
