/*
 * Renders every ladder cell by its kind: a volume cell shows its quantity, a price cell its price
 * and last traded volume, and an own-orders cell the sum of working lots. Anything else falls back
 * to the grid renderer. Background colours follow the same kinds, checked in the order bid, offer,
 * then own lots.
 */
package com.peltalor.tools.reflector;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import com.peltalor.api.OrderNode;
import com.peltalor.swingext.grid.GridCellRenderer;
import com.peltalor.tools.reflector.model.LadderCell;
import com.peltalor.tools.reflector.model.OrderSummary;
import com.peltalor.tools.reflector.model.PriceCell;

/**
 * The cells of the ladder: a volume (blank for none), a price (the best bid and offer coloured)
 * and the trader's own working lots at a price.
 */
public class LadderCellRenderer extends GridCellRenderer {

	private static final long serialVersionUID = 1L;
	private static final Color BID = new Color(200, 220, 255), OFFER = new Color(255, 210, 210), OWN = new Color(255, 245, 180);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The super call runs first, so the centring and backgrounds below apply on top of it. A
		// cell matching none of the three cases keeps the background it set.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setHorizontalAlignment(SwingConstants.CENTER);
		if (value instanceof PriceCell && ((PriceCell) value).isBidPrice())
			setBackground(BID);
		else if (value instanceof PriceCell && ((PriceCell) value).isOfferPrice())
			setBackground(OFFER);
		else if (value instanceof OrderSummary && workingLots((OrderSummary) value) > 0)
			setBackground(OWN);
		return this;
	}

	/** The working lots of the trader's open orders at the cell's price and side. */
	static int workingLots(OrderSummary summary) {
		int lots = 0;
		// A missing active-order list counts as zero lots. For example, two open orders working 2
		// and 5 lots give 7.
		java.util.List<OrderNode> open = summary.getActiveOrders();
		if (open != null)
			for (OrderNode node : open)
				lots += node.getState().getWorkingLots();
		return lots;
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof LadderCell) {
			int q = ((LadderCell) value).getQuantity();
			setText(q > 0 ? String.valueOf(q) : "");
		} else if (value instanceof PriceCell) {
			PriceCell cell = (PriceCell) value;
			String text = cell.getPrice() == null ? "" : cell.getPrice().getDisplayString();
			// A price shown as "101.5" with a last volume of 3 becomes "101.5 (3)". A last volume
			// of 0 leaves the price text alone.
			setText(cell.getLastVolume() > 0 ? text + " (" + cell.getLastVolume() + ")" : text);
		} else if (value instanceof OrderSummary) {
			int own = workingLots((OrderSummary) value);
			setText(own > 0 ? String.valueOf(own) : "");
		} else {
			super.setValue(value);
		}
	}
}
