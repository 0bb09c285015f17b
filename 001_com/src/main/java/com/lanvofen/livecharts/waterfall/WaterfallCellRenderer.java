/*
 * Renders each waterfall cell. DefaultTableCellRenderer first sets the text, then this code
 * applies colours, alignment, border, tooltip and font from the shared WaterfallProperties and the
 * row's tick. Info rows get centred italic text and return early. On trade rows, outside
 * print-friendly printing, the background is blended toward the selection colour: 0.5 for selected
 * rows and 0.75 for rows whose symbol matches the first selected row. The foreground follows the
 * sign of the net change. Price cells show the trend as a sign prefix or as an arrow border,
 * depending on the trend indicator mode.
 */
package com.lanvofen.livecharts.waterfall;

import com.lanvofen.jmaf.waterfall.TradeTick;
import com.lanvofen.livecharts.common.TrendArrowBorder;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public final class WaterfallCellRenderer extends DefaultTableCellRenderer
{
	/**
	 * Adds two pixels of padding on the left and right. It is used for every column except price.
	 */
	private static final Border cellBorder = new EmptyBorder(0, 2, 0, 2);

	private WaterfallTableModel tableModel;
	private WaterfallProperties properties;

	/// Creates a new instance of WaterfallCellRenderer
	public WaterfallCellRenderer( final WaterfallTableModel tableModel )
	{
		this.tableModel = tableModel;
		properties = tableModel.getProperties();
	}

	/**
	 * Method comes from TableCellRenderer interface
	 */
	public final Component getTableCellRendererComponent( final JTable table, final Object value, 
			boolean isSelected, final boolean hasFocus, final int row, final int column )
	{
		super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
		final WaterfallTable tbl = (WaterfallTable)table;
		// Print-friendly colours apply only when the table is printing and the option is on. In
		// that case selection and net-change colouring are skipped.
		boolean printing = (tbl.isPrinting() && tbl.isUsePrintFriendlyColors());

		Color bg = printing ? PrintUtils.white : properties.background;
		Color fg = printing ? PrintUtils.black : properties.foreground;

		// Info rows return before the border and tooltip are set, so they keep what the superclass
		// call set.
		if ( tableModel.isInfoRow( row ) )
		{
			setBackground( bg );
			setForeground( fg );
			setHorizontalAlignment( SwingConstants.CENTER );
			setFont( properties.font.deriveFont( Font.ITALIC ) );
			return this;
		}

		final TradeTick trade = tableModel.getTick( row );
		final String symbol = trade.getSymbol();

		if ( !printing )
		{
			if ( isSelected )
				bg = GuiUtil.blendColors( bg, properties.selectionColor, .5f );
			else
			{
				// The minimum selected index is used, so when several rows are selected only the
				// topmost one's symbol drives the same-symbol highlight.
				final int sel = tbl.getSelectionModel().getMinSelectionIndex();
				if ( sel != -1 )
				{
					final TradeTick selTick = tableModel.getTick( sel );
					if ( selTick != null && symbol.equals( selTick.getSymbol() ) )
						bg = GuiUtil.blendColors( bg, properties.selectionColor, .75f );
				}
			}

			if ( properties.colorByNetChange )
			{
				final double netChange = trade.getNetChange();
				if ( !Double.isNaN( netChange ) )
				{
					// A net change of zero or NaN leaves the default foreground.
					if ( netChange < 0 )
						fg = properties.downColor;
					else
						if ( netChange > 0 )
							fg = properties.upColor;
				}
			}
		}

		setBackground( bg );
		setForeground( fg );

		setHorizontalAlignment( tableModel.getAlignment( column ) );

		final WaterfallField field = tableModel.getField( column );

		if ( field == WaterfallField.PRICE )
		{
			if ( properties.trendIndicatorMode == WaterfallProperties.IDENTYFY_BY_SIGN )
			{
				// Trend 1 prefixes "+" and -1 prefixes "-", so a price of 10.5 with trend 1 shows
				// "+10.5". Any other trend value leaves the text unchanged.
				switch ( trade.getTrend() )
				{
					case 1:
						setText( "+" + getText() );
						break;
					case -1:
						setText( "-" + getText() );
						break;
				}
			}
			else
			if ( properties.trendIndicatorMode == WaterfallProperties.IDENTIFY_BY_ARROW )
			{
				// A flat trend uses the same arrow border whether printing or not. Trend values
				// outside -1..1 set no border here.
				switch ( trade.getTrend() )
				{
					case 1:
						setBorder( printing ? TrendArrowBorder.upPrintBorder : TrendArrowBorder.upArrowBorder );
						break;
					case -1:
						setBorder( printing ? TrendArrowBorder.downPrintBorder : TrendArrowBorder.downArrowBorder );
						break;
					case 0:
						setBorder( TrendArrowBorder.flatArrowBorder );
						break;
				}
			}
		}
		else
			setBorder( cellBorder );

		// Only symbol, buyer and seller cells get tooltips. The null case clears a tooltip left
		// over from an earlier cell, because one renderer component is reused for every cell.
		if ( field == WaterfallField.SYMBOL )
			setToolTipText( trade.getSymbolDescription() );
		else 
			if ( field == WaterfallField.BUYER_ID )
				setToolTipText( trade.getBuyerName() );
			else 
				if ( field == WaterfallField.SELLER_ID )
					setToolTipText( trade.getSellerName() );
				else
					setToolTipText( null );

		// The base font is reset on each call because info rows put an italic font on the same
		// shared component.
		setFont( properties.font );

		return this;
	}
}
