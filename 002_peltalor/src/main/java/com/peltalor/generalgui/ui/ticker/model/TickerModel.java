/*
 * Holds the ticker's rows for a Swing table, plus per-tradable state that the subscriptions read
 * and update. All state is guarded by the model's own lock. addDisplayObject and removeCommodity
 * change the rows under that lock and fire the table event only after releasing it. Rows are kept
 * newest first, and the oldest are dropped past maxRows. Removing a commodity clears both its rows
 * and its counts, limits and prices.
 */
package com.peltalor.generalgui.ui.ticker.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import com.peltalor.api.Commodity;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.generalgui.ui.ticker.TickerDisplayObject;

/**
 * The rows of the ticker (time and sales), newest first and at most maxRows, with the running
 * trade counts, volume limits and last prices per tradable that the subscriptions compare new
 * prices against. In bulk mode the subscriptions report traded volume (implied changes) instead
 * of each trade.
 */
public class TickerModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Time", "Market", "Price", "Volume" };

	private final List<TickerDisplayObject> rows = new ArrayList<TickerDisplayObject>();
	/**
	 * Per-tradable counters; getCount and getLimit read an absent tradable as 0.
	 */
	private final Map<Tradable, Integer> counts = new HashMap<Tradable, Integer>();
	private final Map<Tradable, Integer> limits = new HashMap<Tradable, Integer>();
	private final Map<Tradable, Price> prices = new HashMap<Tradable, Price>();
	private final int maxRows;
	/**
	 * Read and written only under the lock, so a change made on one thread is seen by readers on
	 * another.
	 */
	private boolean bulkMode;

	public TickerModel(int maxRows, boolean bulkMode) {
		this.maxRows = maxRows;
		this.bulkMode = bulkMode;
	}

	public synchronized boolean isBulkMode() {
		return bulkMode;
	}

	public synchronized void setBulkMode(boolean bulkMode) {
		this.bulkMode = bulkMode;
	}

	/**
	 * Puts the row first, dropping the oldest row beyond the maximum.
	 */
	public void addDisplayObject(TickerDisplayObject row) {
		synchronized (this) {
			// Inserting at 0 keeps the newest row first. With maxRows 3 and rows [c, b, a], adding
			// d gives [d, c, b].
			rows.add(0, row);
			while (rows.size() > maxRows)
				rows.remove(rows.size() - 1);
		}
		// Fired outside the lock, so listeners run without holding the model.
		fireTableDataChanged();
	}

	public synchronized int getCount(Tradable tradable) {
		Integer c = counts.get(tradable);
		return c == null ? 0 : c.intValue();
	}

	public synchronized void setCount(Tradable tradable, int count) {
		counts.put(tradable, Integer.valueOf(count));
	}

	public synchronized int getLimit(Tradable tradable) {
		Integer l = limits.get(tradable);
		return l == null ? 0 : l.intValue();
	}

	public synchronized void setLimit(Tradable tradable, int limit) {
		limits.put(tradable, Integer.valueOf(limit));
	}

	public synchronized Price getPrice(Tradable tradable) {
		// Null when no price has been stored for the tradable.
		return prices.get(tradable);
	}

	public synchronized void setPrice(Tradable tradable, Price price) {
		prices.put(tradable, price);
	}

	/**
	 * Forgets the commodity's tradables and removes their rows.
	 */
	public void removeCommodity(Commodity commodity) {
		synchronized (this) {
			for (Iterator<TickerDisplayObject> it = rows.iterator(); it.hasNext();) {
				Tradable t = it.next().market;
				// Rows without a market are always kept.
				if (t != null && commodity.equals(t.getCommodity()))
					it.remove();
			}
			// The same commodity test clears all three per-tradable maps, so later lookups for
			// those tradables start again from 0 or null.
			for (Map<Tradable, ?> m : java.util.Arrays.<Map<Tradable, ?>> asList(counts, limits, prices))
				m.keySet().removeIf(t -> commodity.equals(t.getCommodity()));
		}
		fireTableDataChanged();
	}

	public synchronized int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	public synchronized Object getValueAt(int row, int column) {
		// row must be below getRowCount, or ArrayList.get throws.
		TickerDisplayObject o = rows.get(row);
		switch (column) {
		case 0:
			return o.date;
		case 1:
			return o.getMarketName();
		case 2:
			return o.getPrice();
		// Column 3 and any higher index return the volume.
		default:
			return o.getVolume();
		}
	}
}
