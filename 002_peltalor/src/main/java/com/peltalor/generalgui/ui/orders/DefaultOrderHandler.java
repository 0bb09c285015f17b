/*
 * Keeps a trading window's order context (tradable, account, lots, implied prices, MiFID II
 * fields) and reports changes as property events, including a derived "hasOrderContext" flag that
 * fires only when validity flips. New orders pass through OrderConfirmation before going to the
 * order manager of the shared SessionContext session, which is looked up on every call. Amending
 * to a target size works on working lots, either trimming from the end of the list or sharing the
 * target out in proportion. saveState and loadState keep the context in Preferences and restore
 * the account by its id.
 */
package com.peltalor.generalgui.ui.orders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.ListModel;

import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderNode;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.mifid2.Mifid2FieldsModel;
import com.peltalor.swingext.DialogPane;
import com.peltalor.util.BooleanConverter;
import com.peltalor.util.ObservableModel;

/**
 * The order handler of a trading window: it keeps the order context and sends orders, cancels and
 * amendments to the session's order manager.
 */
public class DefaultOrderHandler extends ObservableModel implements OrderHandler {

	public static final String SELECTED_TRADABLE = "selectedTradable";
	public static final String SELECTED_ACCOUNT = "selectedAccount";
	public static final String LOTS = "lots";
	public static final String IMPLIEDS = "IMPLIEDS";
	public static final String HAS_ORDER_CONTEXT = "hasOrderContext";

	/** Largest order size sent without a fat finger confirmation (a system preference). */
	public static final String MAX_ORDER_LOTS = "maxOrderLots";
	/**
	 * Used when the system preference is unset; a stored value of zero or less turns the check
	 * off.
	 */
	public static final int DEFAULT_MAX_ORDER_LOTS = 500;

	private Tradable selectedTradable;
	private TraderAccount selectedAccount;
	/**
	 * Starts at one lot, so a fresh handler needs only a tradable and an account for a valid
	 * context.
	 */
	private int lots = 1;
	private boolean autoLots;
	private String reference;
	private boolean impliedPrices = true;
	private boolean domeControlSelected;
	private String investmentDecisionShortCode;
	private boolean commodityDerivativeIndicator;
	private boolean ancillaryTrading;
	/**
	 * The last validity reported through HAS_ORDER_CONTEXT, kept so the event fires only on a
	 * change.
	 */
	private boolean validContext;

	protected OrderManager getOrderManager() {
		return SessionContext.getInstance().getSession().getOrderManager();
	}

	public Tradable getSelectedTradable() {
		return selectedTradable;
	}

	public void setSelectedTradable(Tradable tradable) {
		Tradable old = selectedTradable;
		selectedTradable = tradable;
		firePropertyChange(SELECTED_TRADABLE, old, tradable);
		// Runs after the property event, so listeners see the new tradable before any
		// hasOrderContext change.
		updateContext();
	}

	public TraderAccount getSelectedAccount() {
		return selectedAccount;
	}

	public void setSelectedAccount(TraderAccount account) {
		TraderAccount old = selectedAccount;
		selectedAccount = account;
		firePropertyChange(SELECTED_ACCOUNT, old, account);
		updateContext();
	}

	public int getLots() {
		return lots;
	}

	public void setLots(int lots) {
		int old = this.lots;
		this.lots = lots;
		firePropertyChange(LOTS, Integer.valueOf(old), Integer.valueOf(lots));
		updateContext();
	}

	public boolean getAutoLots() {
		return autoLots;
	}

	public void setAutoLots(boolean autoLots) {
		this.autoLots = autoLots;
	}

	public String getReference() {
		return reference;
	}

	public boolean getImpliedPrices() {
		return impliedPrices;
	}

	public void setImpliedPrices(boolean impliedPrices) {
		boolean old = this.impliedPrices;
		this.impliedPrices = impliedPrices;
		// The context is not rechecked, as implied prices play no part in hasValidOrderContext.
		firePropertyChange(IMPLIEDS, Boolean.valueOf(old), Boolean.valueOf(impliedPrices));
	}

	public boolean isDomeControlSelected() {
		return domeControlSelected;
	}

	/**
	 * Reported like a change of implied prices, since both change the prices the ladders show.
	 */
	public void setDomeControlSelected(boolean selected) {
		boolean old = domeControlSelected;
		domeControlSelected = selected;
		firePropertyChange(IMPLIEDS, Boolean.valueOf(old), Boolean.valueOf(selected));
	}

	public boolean hasValidOrderContext() {
		return selectedTradable != null && selectedAccount != null && lots > 0;
	}

	private void updateContext() {
		boolean old = validContext;
		validContext = hasValidOrderContext();
		if (old != validContext)
			firePropertyChange(HAS_ORDER_CONTEXT, Boolean.valueOf(old), Boolean.valueOf(validContext));
	}

	public String getInvestmentDecisionShortCode() {
		return investmentDecisionShortCode;
	}

	public void setInvestmentDecisionShortCode(String code) {
		investmentDecisionShortCode = code;
	}

	public boolean isCommodityDerivativeIndicator() {
		return commodityDerivativeIndicator;
	}

	public void setCommodityDerivativeIndicator(boolean indicator) {
		commodityDerivativeIndicator = indicator;
	}

	public boolean isAncillaryTrading() {
		return ancillaryTrading;
	}

	public void setAncillaryTrading(boolean ancillary) {
		ancillaryTrading = ancillary;
	}

	/**
	 * A price-taking order needs a price on the tradable's tick grid. The component, when given,
	 * shows the refusal.
	 */
	public static boolean verifyOrderPrice(OrderSpecification spec, Component component) {
		// An order type that needs no prices, or a missing type, always passes.
		int needed = spec.getOrderType() == null ? 0 : spec.getOrderType().getNumPricesReqd();
		String problem = null;
		if (needed > 0 && (spec.getPrice() == null || !spec.getPrice().hasValue()))
			problem = "The order needs a price.";
		else if (needed > 0 && !spec.getPrice().isTickAligned())
			problem = "The price " + spec.getPrice().getDisplayString() + " is not a valid tick.";
		if (problem == null)
			return true;
		if (component != null)
			DialogPane.showMessageDialog(component, problem, "Order error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Orders above the maximum lots need the user's confirmation (when asked for) and are refused
	 * otherwise.
	 */
	public boolean verifyFatFingerLimits(boolean ask, OrderSpecification spec, Order amended, Component component) {
		// With the default of 500, a 600-lot order is refused outright when ask is false, and
		// otherwise needs the user to press OK.
		int max = com.peltalor.util.config.Config.getSystemNode().getInt(MAX_ORDER_LOTS, DEFAULT_MAX_ORDER_LOTS);
		if (max <= 0 || spec.getLots() <= max)
			return true;
		if (!ask)
			return false;
		return DialogPane.showConfirmDialog(component,
				new String[] { "The order of " + spec.getLots() + " lots is above the limit of " + max + " lots.", "Send it anyway?" },
				"Order size", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/**
	 * Copies the handler's MiFID II fields into the order and records them as the shared model's
	 * current decision state.
	 */
	private void applyMifid2(OrderSpecification spec) {
		spec.setPTATradeTicketMiFID2Data(investmentDecisionShortCode, BooleanConverter.convert(commodityDerivativeIndicator),
				BooleanConverter.convert(ancillaryTrading));
		Mifid2FieldsModel.getInstance().setDecisionState(investmentDecisionShortCode, commodityDerivativeIndicator, ancillaryTrading);
	}

	public Order newOrder(OrderSpecification orderSpec, boolean confirm, Component linkedComponent) throws OrderException {
		// A null other side gives a one-line confirmation; a refusal returns null and nothing is
		// sent.
		if (!OrderConfirmation.confirm(orderSpec, null, linkedComponent, confirm))
			return null;
		// The MiFID II fields are added only after the user agrees.
		applyMifid2(orderSpec);
		return getOrderManager().placeOrder(orderSpec);
	}

	/**
	 * A two-sided order: both sides are confirmed together, then the order is sent.
	 */
	public Order newOrder(OrderSpecification orderSpec, OrderSpecification otherSide, boolean confirm, Component linkedComponent) throws OrderException {
		if (!OrderConfirmation.confirm(orderSpec, otherSide, linkedComponent, confirm))
			return null;
		applyMifid2(orderSpec);
		return getOrderManager().placeOrder(orderSpec);
	}

	public void cancelOrders(Side side, Tradable tradable, Price price, TraderAccount account, Component component) throws OrderException {
		// The manager chooses which orders match; each is cancelled in turn, and an exception
		// stops the ones not yet reached.
		List<?> orders = getOrderManager().findCancellableOrders(side, tradable, price, account);
		if (orders != null)
			for (Object o : orders)
				getOrderManager().cancelOrder((Order) o);
	}

	public void amendOrders(ArrayList<OrderNode> orders, OrderAmendment amendment, Component component) throws OrderException {
		for (OrderNode node : orders)
			if (node instanceof Order)
				getOrderManager().amendOrder((Order) node, amendment);
	}

	public void lifoAmendOrders(List<Order> orders, int totalLots, Component component) throws OrderException {
		// A positive excess is the number of lots to take off; a negative one is the number of
		// lots to add.
		int excess = workingLots(orders) - totalLots;
		// Walks from the end of the list, cancelling whole orders that fit within the excess and
		// reducing the first order that does not. For example, working lots of 3, 4 and 5 with a
		// total of 6 give an excess of 6: the 5 is cancelled, leaving 1, then the 4 is amended
		// down by 1, giving 3 + 3.
		for (int i = orders.size() - 1; i >= 0 && excess > 0; i--) {
			Order o = orders.get(i);
			int working = o.getStrategy().getWorkingLots();
			if (working <= excess) {
				getOrderManager().cancelOrder(o);
				excess -= working;
			} else {
				getOrderManager().amendOrder(o, new OrderAmendment(o.getStrategy().getLots() - excess));
				excess = 0;
			}
		}
		// With too few working lots, the last order in the list takes all the extra: 5 working
		// lots and a total of 8 add 3 to its lots. An empty list has no order to grow.
		if (excess < 0 && !orders.isEmpty()) {
			Order newest = orders.get(orders.size() - 1);
			getOrderManager().amendOrder(newest, new OrderAmendment(newest.getStrategy().getLots() - excess));
		}
	}

	public void splitAmendOrders(List<Order> orders, int totalLots, Component component) throws OrderException {
		int working = workingLots(orders);
		// Nothing to share out when no lots are working, and nothing to do when the total already
		// matches.
		if (working <= 0 || totalLots == working)
			return;
		int left = totalLots;
		for (int i = 0; i < orders.size(); i++) {
			Order o = orders.get(i);
			int w = o.getStrategy().getWorkingLots();
			// Each share is the order's working lots times the total, divided by all working lots
			// and rounded down; the product is taken in long so the multiplication cannot
			// overflow. The last order takes whatever is left, so the shares always sum to the
			// total. For example, working lots of 2, 3 and 5 with a total of 5 give shares of 1,
			// 1, then 3.
			int share = i == orders.size() - 1 ? left : (int) ((long) w * totalLots / working);
			left -= share;
			// A zero share cancels the order; a changed share shifts its lots by the difference,
			// so 5 working lots with a share of 3 take 2 off.
			if (share <= 0)
				getOrderManager().cancelOrder(o);
			else if (share != w)
				getOrderManager().amendOrder(o, new OrderAmendment(o.getStrategy().getLots() - w + share));
		}
	}

	private static int workingLots(List<Order> orders) {
		int sum = 0;
		for (Order o : orders)
			sum += o.getStrategy().getWorkingLots();
		return sum;
	}

	public void saveState(Preferences node) throws BackingStoreException {
		// Preferences rejects null values, so the reference and the account are written only when
		// set; the account is stored by its id.
		node.putInt(LOTS, lots);
		node.putBoolean("autoLots", autoLots);
		node.putBoolean(IMPLIEDS, impliedPrices);
		if (reference != null)
			node.put("reference", reference);
		if (selectedAccount != null)
			node.put(SELECTED_ACCOUNT, selectedAccount.getAccountId());
	}

	public void loadState(Preferences node) throws BackingStoreException {
		// Each key falls back to the current value, so a missing key leaves that value unchanged;
		// lots and implied prices go through their setters so listeners hear the change.
		setLots(node.getInt(LOTS, lots));
		autoLots = node.getBoolean("autoLots", autoLots);
		setImpliedPrices(node.getBoolean(IMPLIEDS, impliedPrices));
		reference = node.get("reference", reference);
		String accountId = node.get(SELECTED_ACCOUNT, null);
		if (accountId != null) {
			// The id is matched against the price source's trader accounts. With no price source
			// or no match, the selection stays as it was; with several matches, the last one wins.
			ListModel accounts = SessionContext.getInstance().getSession().getPriceSource() == null ? null
					: SessionContext.getInstance().getSession().getPriceSource().getTraderAccounts();
			if (accounts != null)
				for (int i = 0; i < accounts.getSize(); i++)
					if (accounts.getElementAt(i) instanceof TraderAccount
							&& accountId.equals(((TraderAccount) accounts.getElementAt(i)).getAccountId()))
						setSelectedAccount((TraderAccount) accounts.getElementAt(i));
		}
	}

	/**
	 * Drops the order context, so nothing more is traded through this handler.
	 */
	public void dispose() {
		selectedTradable = null;
		selectedAccount = null;
		validContext = false;
	}
}
