/*
 * Callback through which a host hears that an attached SymbolActionPanel changed, for example its
 * label color.
 */
package com.lanvofen.livecharts.runtime.symbolactions;

public interface SymbolActionPanelListener
{
    public void onPanelChanged();
}
