/*
 * Checks the default columns of the autocomplete list when the session has no column count
 * setting. The test installs a LiveChartState whose container is a dynamic proxy and builds a
 * minimal anonymous manager. It then fits columns to one entry and formats that entry through each
 * column's text.
 */
package com.lanvofen.livecharts.utils.autocomplete;

import static org.junit.Assert.assertEquals;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The columns of the autocomplete list.
 */
public class SymbolAutocompleteManagerTest {

    /**
     * The proxy answers each call that returns LCSessionProperties with a new empty instance, and
     * every other call with null, so the state finds no settings.
     */
    @Test
    public void defaultColumnsShowSymbolAndDescription() {
        // a page with no symautocomplete.colcount setting
        LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
                new Class[] { LCPadContainer.class }, (proxy, method, args) ->
                        method.getReturnType() == LCSessionProperties.class ? new LCSessionProperties() : null));
        // The instance initializer calls initColumns, so the columns exist before fitColumns runs.
        // The stubbed lookups do nothing.
        SymbolAutocompleteManager manager = new SymbolAutocompleteManager() {
            { initColumns(); }
            public void autocomplete(String symbol, String instrumentType, SymbolAutocompleteCommand command) {}
            public void cancelAutocomplete(SymbolAutocompleteCommand command) {}
            public void sendFeedback(String symbol, String instrumentType) {}
            public String[] getInstrumentTypes() { return new String[0]; }
            public String getInstrumentTypeName(String instType) { return null; }
            public boolean isEnabled() { return true; }
        };
        SymbolAutocompleteInfo info = new SymbolAutocompleteInfo("IBM", "International Business Machines");
        // fitColumns gets only this one entry and null for its second argument.
        SymbolAutocompleteColumnInfo[] columns = manager.fitColumns(new SymbolAutocompleteInfo[] { info }, null);
        // format2 on a column's text gives that column's value for the entry: the symbol for
        // column 0 and the description for column 1.
        assertEquals("IBM", info.format2(columns[0].getText()));
        assertEquals("International Business Machines", info.format2(columns[1].getText()));
    }
}
