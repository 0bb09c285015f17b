package com.lanvofen.livecharts.waterfall;

import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.portfolio.PortfolioManager;
import com.lanvofen.livecharts.portfolio.TreeButtonPortfolioSelector;

import java.awt.Dimension;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree button for choosing the pad's portfolio. Selections only take effect while pad.mode is 1.
 */
final class WaterfallPad$3 extends LCTreeButton
{
	private WaterfallPad pad;

	WaterfallPad$3( final WaterfallPad pad, DefaultMutableTreeNode root )
	{
		super( root );
		this.pad = pad;
	}

	@Override
	public void onValueSelected( final Object value )
	{
		if ( pad.mode != 1 )
			return;

		// A non-portfolio value clears the portfolio and shows its text, or the select prompt when
		// it is null. portfolioChanged runs in both cases.
		IPortfolio portfolio = null;
		if ( value instanceof IPortfolio )
		{
			portfolio = (IPortfolio)value;
			// A list whose positions stay on the server is loaded first and comes back here.
			if ( !portfolio.isLoaded() && portfolio.getPortfolioType().isExportable() )
			{
				PortfolioManager.getInstance().loadPortfolio( portfolio, new TreeButtonPortfolioSelector( this ) );
				return;
			}
			setText( portfolio.getName() );
			pad.dataSource.setPortfolio( portfolio );
		}
		else
		{
			setText( value != null ? value.toString() : WaterfallPad.languageManager.getText( "comp.waterfall.selectwl" ) );
			pad.dataSource.setPortfolio( null );
		}
		pad.portfolioChanged();
	}

	@Override
	public void initialize()
	{
		expandAll();
	}

	@Override
	public final Dimension getPreferredSize()
	{
		// Width is at least 120 pixels, and the height is unchanged.
		final Dimension dims = super.getPreferredSize();
		if ( dims.width < 120 )
			return new Dimension( 120, dims.height );
		else
			return dims;
	}
}
