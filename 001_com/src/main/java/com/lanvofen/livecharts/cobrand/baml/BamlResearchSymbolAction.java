/*
 * Symbol action that opens a browser window for the current source's symbol attribute. Its label
 * is localized research-link text that carries the source's additional attribute.
 */
package com.lanvofen.livecharts.cobrand.baml;

import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.util.i18n.LanguageManager;

import javax.swing.SwingUtilities;

public final class BamlResearchSymbolAction extends ActiveFieldResolver
{

	public BamlResearchSymbolAction(final SymbolActionSourceProvider symbolActionSourceProvider)
	{
		super(symbolActionSourceProvider);
	}

	public void execute()
	{
		// The browser is opened later on the Swing event thread, and the symbol attribute is read
		// and null-checked there, so an attribute missing at that moment means nothing opens.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (null != sourceProvider.getSymbolActionSource().getSymbolAttribute())
				{
					LiveChartState.getInstance().getLcPadContainer().openBrowserWindow(sourceProvider.getSymbolActionSource().getSymbolAttribute());
				}

			}
		});
	}

	@Override
	public String getLabel()
	{
		// With no source or no symbol attribute the label is empty; a missing additional attribute
		// is shown as "?" in the formatted text.
		if (null != sourceProvider.getSymbolActionSource() && null != sourceProvider.getSymbolActionSource().getSymbolAttribute())
		{
			return LanguageManager.getInstance()
					.format3("comp.ratings.researchlink",
							new Object[]{sourceProvider.getSymbolActionSource().getAdditionalAttribute() != null ? sourceProvider.getSymbolActionSource().getAdditionalAttribute() : "?"});
		}

		return "";
	}
}
