/*
 * Renders cells of a market depth ticker table, choosing colors by whether a record is a bid, an
 * ask or a trade, and taking text and alignment from the ticker model's field list.
 * getTableCellRendererComponent keeps the model, row and column it was last called with, and
 * paintComponent then reports the rendered text's preferred width plus 4 pixels back to that model
 * through setWidth.
 */
package com.lanvofen.livecharts.marketdepth;

import com.lanvofen.jmaf.marketdepth.MarketDepthField;
import com.lanvofen.jmaf.marketdepth.MarketDepthFields;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public final class MarketDepthTickerCellRenderer extends DefaultTableCellRenderer {
	private MarketDepthTableModel.TickerTableModel tableModel;
	private MarketDepthProperties properties;
	/**
	 * Row and column of the latest render call, -1 before any; paintComponent uses them to report
	 * widths.
	 */
	private int					   row = -1;
	private int					   column = -1;

	public MarketDepthTickerCellRenderer(MarketDepthProperties properties) {
		super();

		this.properties = properties;
		setOpaque(true);
		setBorder(new EmptyBorder(0,2,0,2));

	}

	@Override
	public final Component getTableCellRendererComponent(
			JTable table, Object value,
			boolean isSelected, boolean hasFocus,
			int row, int column) {
		MarketDepthTickerTable mdt = (MarketDepthTickerTable)table;
		tableModel = (MarketDepthTableModel.TickerTableModel)table.getModel();

		MarketDepthTableModel.TickerRecord tickerRecord = (MarketDepthTableModel.TickerRecord)value;
		// Print-friendly mode replaces all record colors with black on white.
		boolean printing =  mdt.isPrinting() && mdt.isUsePrintFriendlyColors();

		this.row = row;
		this.column = column;
		
		Color foreground, background;
		if(printing) {
			background = PrintUtils.white;
			foreground = PrintUtils.black;
    	} else {
			background = properties.background;
			foreground = properties.foreground;

			if(tickerRecord.isBid()) {
				foreground = properties.bidDarkColor;
				background = properties.bidHighlight;
			} else if(tickerRecord.isAsk()) {
				foreground = properties.askDarkColor;
				background = properties.askLightColor;
			} else {
				// Trade records use one of five color pairs for ranges -2 to 2; any other value
				// keeps the default colors set above.
				int trade = tickerRecord.getTradeRange();
				if(trade == 2) {
					foreground = properties.bidTextColor;
					background = properties.headerTextColor;
				} else if(trade == 1) {
					foreground = properties.alertColor;
					background = properties.lightText;
				} else if(trade == 0) {
					foreground = properties.greyText;
					background = properties.whiteText;
				} else if(trade == -1) {
					foreground = properties.greenHighlight;
					background = properties.whiteHighlight;
				} else if(trade == -2) {
					foreground = properties.greenDark;
					background = properties.whiteBackground;
				}
			}
    	}
		
		// If both colors come out equal the text would be unreadable, so the foreground is
		// shifted.
		if(foreground.equals(background)) {
			foreground = GuiUtil.shiftColor(foreground, 128);
		}
		

		MarketDepthTableModel.TickerTableModel tm = tableModel;
		// Columns beyond the model's field list show empty text and left alignment.
		String str = (column >= tm.fields.size()) ? null : tm.getDisplayValueAt(column, tickerRecord);

		setText(CommonUtils.stringOrDefault(str, ""));

		setHorizontalAlignment(column < tm.fields.size()
				? ((MarketDepthField)tm.fields.get(column)).getAlignment()
				: LEFT);
		this.setFont(properties.headerFont);
		this.setBackground(background);
		this.setForeground(foreground);
		
		return this;
	}

	@Override
	protected final void paintComponent(Graphics g) {
		if(tableModel != null && row >= 0 && column >= 0) {
			// The 4 extra pixels match the 2-pixel left and right empty border set in the
			// constructor.
			tableModel.setWidth(row, column, ui.getPreferredSize(this).width + 4);
		}

        super.paintComponent(g);
	}
}
