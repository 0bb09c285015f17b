/*
 * Symbol action that opens a pad of a configured type for the current symbol, labelled with that
 * pad type's label.
 */
package com.lanvofen.livecharts.cobrand.baml;

import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.SymbolPadOpener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;

import javax.swing.SwingUtilities;

public final class BamlSymbolAction extends ActiveFieldResolver
{

	LCPadInfo padInfo;

	public BamlSymbolAction(final SymbolActionSourceProvider symbolActionSourceProvider, String padType)
	{
		super(symbolActionSourceProvider);
		// Pad info is resolved once here; when the pad container does not know the type it stays
		// null and the label falls back to empty.
		padInfo = LiveChartState.getInstance().getLcPadContainer().getPadInfo(padType);
	}

	public void execute()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the Swing event thread and reads the symbol attribute at that moment,
				// not at construction.
				SymbolPadOpener.openPadForSymbols(LiveChartState.getInstance().getLcPadContainer(), padInfo.getType(), sourceProvider.getSymbolActionSource().getSymbolAttribute(), -1);
			}
		});
	}

	@Override
	public String getLabel()
	{
		if (null != padInfo)
		{
			return padInfo.getLabel();
		}
		return "";
	}

}
