/*
 * Opens a pad of a configured type for the current symbol. The pad info is looked up once by id in
 * the constructor. execute later opens a pad of that type on the event queue, using the symbol
 * read at that moment and -1 as the last argument.
 */
package com.lanvofen.livecharts.runtime.symbolactions;

import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.SymbolPadOpener;
import com.lanvofen.livecharts.runtime.LiveChartState;

import javax.swing.SwingUtilities;

public final class PadSymbolAction extends ActiveFieldResolver
{
    LCPadInfo padInfo;

    public PadSymbolAction(SymbolActionSourceProvider sourceProvider, String padId)
    {
        super(sourceProvider);

        // getLabel falls back to an empty label when this lookup yields null.
        padInfo = LiveChartState.getInstance().getLcPadContainer().getPadInfo(padId);
    }

    public final void execute()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
                SymbolPadOpener.openPadForSymbols(
                    LiveChartState.getInstance().getLcPadContainer(), padInfo.getType(),
                    PadSymbolAction.this.sourceProvider.getSymbolActionSource().getSymbolAttribute(), -1);
            }
        });
    }

    @Override
    public final String getLabel()
    {
        if (padInfo != null)
            return padInfo.getLabel();

        return "";
    }
}
