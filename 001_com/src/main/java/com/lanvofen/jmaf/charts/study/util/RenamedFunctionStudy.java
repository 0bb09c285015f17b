/*
 * Builds a FunctionStudy that applies the same function to the same input series and fields as an
 * existing study, with the same format and time zone offset, but under a new display name. The
 * original study is kept and is disposed together with the copy.
 */
package com.lanvofen.jmaf.charts.study.util;

import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.charts.study.FunctionStudy;

//---------------------------------------------------------------------------
/**
 * Subclass of FunctionStudy that can be renamed.
 */
public final class RenamedFunctionStudy extends FunctionStudy {
//---------------------------------------------------------------------------
    private FunctionStudy source;

//---------------------------------------------------------------------------
    public RenamedFunctionStudy(String displayName, FunctionStudy source) {
        super(source.getOutputFunctionSeries().getInputSeries(),
            source.getOutputFunctionSeries().getInputFields(),
            source.getFunction(), source.getFormatDef(),
            new SimpleErgonomicName(displayName, displayName, 0),
            source.getTimeZoneOffset());
            
        this.source = source;
    }

//---------------------------------------------------------------------------
    @Override
    public final void dispose() {
        super.dispose();
        // The wrapped study is disposed after this one, because the copy took it over in the
        // constructor.
        source.dispose();
    }
}

//---------------------------------------------------------------------------
// End of File
