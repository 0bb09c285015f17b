package com.lanvofen.jmaf.extintegration;

import com.lanvofen.imaf.widget.extintegration.ExtPriceSubscriber;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.session.SessionFacet;
import com.lanvofen.jmafkit.pats.SymbolTranslator;

/** 
 * Session facet giving access to the external-to-MAF integration API.
 */
public interface ExternallyUpdateableSession extends ExtPriceSubscriber, SessionFacet {
    /** 
     * Returns {@link DelayedActiveRecord} associated with specified <code>rawSymbolName</code>
     */    
    public DelayedActiveRecord getDelayedActiveRecordFor(RawSymbolName rawSymbolName);
    /** 
     * Returns the symbol translator.
     */
    public SymbolTranslator getSymbolTranslator();
}
