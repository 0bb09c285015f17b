/*
 * Builds a one-line text for each order side and shows the lines in an OK/Cancel dialog; only OK
 * lets the order go on.
 */
package com.peltalor.generalgui.ui.orders;

import java.awt.Component;

import javax.swing.JOptionPane;

import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.swingext.DialogPane;

/**
 * Asks the user to confirm an order (and the other side of a two-sided order) before it is sent.
 */
public final class OrderConfirmation {

	private OrderConfirmation() {
	}

	/**
	 * True when no confirmation is asked for or the user presses OK.
	 */
	public static boolean confirm(OrderSpecification spec, OrderSpecification otherSide, Component owner, boolean confirm) {
		if (!confirm)
			return true;
		// A two-sided order shows its two descriptions as two lines of one dialog.
		String[] lines = otherSide == null ? new String[] { describe(spec) } : new String[] { describe(spec), describe(otherSide) };
		// Any answer other than OK_OPTION counts as a refusal.
		return DialogPane.showConfirmDialog(owner, lines, "Confirm order", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/**
	 * E.g. "BUY 5 FGBL DEC26 @ 131.25 (Limit)".
	 */
	public static String describe(OrderSpecification spec) {
		StringBuilder sb = new StringBuilder();
		sb.append(spec.getSide()).append(' ').append(spec.getLots()).append(' ');
		// A missing tradable leaves the name blank instead of failing.
		sb.append(spec.getTradable() == null ? "" : spec.getTradable().getName());
		Price price = spec.getPrice();
		// Price and type are added only when present, so a spec without them reads as just side,
		// lots and name.
		if (price != null)
			sb.append(" @ ").append(price.getDisplayString());
		if (spec.getOrderType() != null)
			sb.append(" (").append(spec.getOrderType().getOrderType()).append(')');
		return sb.toString();
	}
}
