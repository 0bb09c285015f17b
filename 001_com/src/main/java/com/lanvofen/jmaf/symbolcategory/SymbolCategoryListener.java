/*
 * Passes each symbol to the research pad's updateSymbol with a true flag, but only while the
 * public muted field is false.
 */
package com.lanvofen.jmaf.symbolcategory;

import com.lanvofen.livecharts.research.ResearchPad;

/**
 * Forwards symbols to a research pad unless muted.
 */

public class SymbolCategoryListener
{
    public final ResearchPad       pad;
    public boolean muted;

    public void onSymbol(String symbol)
    {
        if (!muted)
          pad.updateSymbol(symbol, true);
    }





    public SymbolCategoryListener(ResearchPad pad)
    {
        this.pad  = pad;
        // A new listener starts unmuted, so symbols forward at once.
        muted = false;
    }
}
