/*
 * Converts a typed symbol, either by stripping a '-US' suffix directly or by passing the active
 * group's extensions to the session's SymbolConverter. The result comes back through onConverted.
 * convertSymbol returns false when the symbol is rejected or no lookup can be set up.
 */
package com.lanvofen.livecharts.runtime.symext;

import com.lanvofen.jmaf.symbolconverter.SymbolConvertListener;
import com.lanvofen.jmaf.symbolconverter.SymbolConverter;
import com.lanvofen.jmaf.symbolconverter.SymbolConverterSession;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;

public abstract class SymbolExtensionConverter {
    public void onStart() {
    }

    public abstract void onConverted(String symbol);

    public final boolean convertSymbol(String symbol) {
        String isValid = symbol.trim();
        String trimmedSymbol;
        boolean isSyntaxValid;
        // a symbol containing ',' or '=' is not converted
        if (!(isSyntaxValid = (!CommonUtils.isEmpty((Object) isValid) ? (trimmedSymbol = isValid.trim()).indexOf(44) < 0 && trimmedSymbol
                .indexOf(61) < 0 : false))) {
            return false;
        } else if (isValid.length() > 3 && isValid.toUpperCase().endsWith("-US")) {
            this.onConverted(isValid.substring(0, isValid.length() - 3));
            return true;
        } else {
            SymbolExtensionGroup symbolExtensionGroup;
            String[] resultSymbols;
            SymbolConverterSession symbolConverterSession;
            // Every link must exist: an active group, at least one extension string, and a
            // SymbolConverterSession facet on the current session.
            if ((symbolExtensionGroup = (SymbolExtensionManager.getInstance())
                    .getActiveExtensionGroup()) != null
                    && (resultSymbols = symbolExtensionGroup
                    .getExtensionsStrings()) != null
                    && resultSymbols.length > 0
                    && (symbolConverterSession = (SymbolConverterSession) (LiveChartState
                    .getInstance()).getSession().getFacet(
                            SymbolConverterSession.class)) != null) {
                SymbolConverter symbolConverter;
                // When the session has no converter, true is still returned, but neither onStart
                // nor onConverted is called.
                if ((symbolConverter = symbolConverterSession
                        .getSymbolConverter()) != null) {
                    this.onStart();
                    // The listener gets this converter and the trimmed symbol; any result arrives
                    // later through it rather than from this call.
                    symbolConverter.convert(isValid, resultSymbols, new SymbolConvertListener(this,isValid));
                }
                return true;
            }
            return false;
        }
    }
}
