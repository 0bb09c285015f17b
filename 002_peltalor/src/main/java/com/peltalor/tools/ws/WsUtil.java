/*
 * Static lookups and text checks: findOrder scans an OrderManager's order list, findTraderAccount
 * scans the accounts of the current session's price source, and isInteger and isNumber say whether
 * the trimmed text parses as an int or as a finite double.
 */
package com.peltalor.tools.ws;

import javax.swing.ListModel;

import com.peltalor.api.Order;
import com.peltalor.api.OrderManager;
import com.peltalor.api.PriceSource;
import com.peltalor.api.TraderAccount;
import com.peltalor.generalgui.ui.context.SessionContext;

/**
 * Helpers of the web-service solvers: finding orders and accounts named in queries, and checking
 * numbers given as text.
 */
public final class WsUtil {

	private WsUtil() {
	}

	/**
	 * The order whose order id is the given id; null when there is none.
	 */
	public static Order findOrder(String id, OrderManager orderManager) {
		ListModel model = orderManager.getOrderListModel();
		// Scans in list order, and the first order whose strategy's getPATSId equals id wins; id
		// must not be null, since equals is called on it.
		for (int i = 0; i < model.getSize(); i++) {
			Order o = (Order) model.getElementAt(i);
			if (id.equals(o.getStrategy().getPATSId()))
				return o;
		}
		return null;
	}

	/**
	 * The session's trader account with the given account id or name; null when there is none.
	 */
	public static TraderAccount findTraderAccount(String name) {
		if (name == null)
			return null;
		PriceSource source = SessionContext.getInstance().getSession().getPriceSource();
		ListModel accounts = source == null ? null : source.getTraderAccounts();
		if (accounts != null)
			for (int i = 0; i < accounts.getSize(); i++) {
				TraderAccount a = (TraderAccount) accounts.getElementAt(i);
				// Either field may match, so a name equal to another account's id finds whichever
				// account comes first.
				if (name.equals(a.getAccountId()) || name.equals(a.getName()))
					return a;
			}
		return null;
	}

	/**
	 * E.g. "5" and "-3" are integers; "5.0", "" and null are not.
	 */
	public static boolean isInteger(String text) {
		if (text == null)
			return false;
		try {
			// Trimming lets " 5 " pass; parseInt rejects values beyond int range, so "3000000000"
			// gives false.
			Integer.parseInt(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * E.g. "101.25" and "-3" are numbers; "1/4", "" and null are not.
	 */
	public static boolean isNumber(String text) {
		if (text == null)
			return false;
		try {
			double d = Double.parseDouble(text.trim());
			// parseDouble accepts "1e3" and the words NaN and Infinity; these checks turn down the
			// last two, and "1e400", which overflows to infinity.
			return !Double.isNaN(d) && !Double.isInfinite(d);
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
