/*
 * Shows the legs of one strategy as read-only rows, read live from the strategy each time the
 * table asks. The row count follows the leg count, or 0 with no strategy. refresh only marks every
 * row changed, so the prices are read again.
 */
package com.peltalor.tools.spread;

import javax.swing.table.TableCellEditor;

import com.peltalor.api.Price;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyLeg;
import com.peltalor.generalgui.ui.synthtemplates.AbstractLegTableModel;

/**
 * The legs of a spread: contract, side, ratio and the leg's bid, offer and last price. Nothing is
 * edited here.
 */
public class SpreadLegTableModel extends AbstractLegTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Leg", "Side", "Ratio", "Bid", "Offer", "Last" };
	private static final int[] WIDTHS = { 140, 50, 50, 80, 80, 80 };

	private Strategy strategy;

	public void setStrategy(Strategy strategy) {
		this.strategy = strategy;
		fireTableDataChanged();
	}

	/** The prices moved: every row is drawn again. */
	public void refresh() {
		if (getRowCount() > 0)
			fireTableRowsUpdated(0, getRowCount() - 1);
	}

	public int getRowCount() {
		return strategy == null ? 0 : strategy.getLegCount();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	public Object getValueAt(int row, int column) {
		// This needs a strategy. With none set the row count is 0, so the table asks for no rows.
		StrategyLeg leg = strategy.getLeg(row);
		switch (column) {
		case 0:
			return leg.getTradable().getId();
		case 1:
			return leg.getBuySell();
		case 2:
			return leg.getVolumeRatio();
		default:
			// Bid and Offer read the tradable's prices 0 and 1, the same indexes SpreadWindow uses
			// for a strategy's bid and offer. A missing price shows blank.
			Price p = leg.getTradable().getPrice(column == 3 ? 0 : column == 4 ? 1 : 5);
			return p == null ? "" : p.getDisplayString();
		}
	}

	@Override
	public TableCellEditor getCellEditor(int column) {
		return null;
	}

	@Override
	public int getColumnWidth(int column) {
		return WIDTHS[column];
	}
}
