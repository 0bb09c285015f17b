package com.peltalor.tools.wholesale;

import com.peltalor.api.CrossOrderSpecification;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.Tradable;
import com.peltalor.api.Order;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.mifid2.Mifid2FieldsModel;
import com.peltalor.generalgui.ui.orders.OrderConfirmation;
import com.peltalor.swingext.GuiUtils;
import com.peltalor.swingext.desktop.DesktopController;
import com.peltalor.swingext.desktop.ManagedWindow;

import java.awt.Component;
import java.awt.Frame;

import org.apache.log4j.Logger;

/**
 * Routes cross orders through fat-finger limits, two-sided confirmation and a market check before
 * placing. Other orders keep the parent's handling.
 */
public class CrossOrderHandler extends FatFingerOrderHandler {
	/**
	 * Property fired when a cross order that the user elected to wait for
	 * can be placed.
	 */
	public static final String CROSS_READY_PROPERTY = "crossReady";

	public static final String CROSS_NOTIFY_STATE_PROPERTY = "crossNotifyState";

	private static final Logger logger = Logger.getLogger(CrossOrderHandler.class);

	private Price betterPrice;

	private CrossPriceListener priceListener;

	/**
	 * Override the ordering for cross orders, but call the originating method
	 * for non-cross orders.
	 */
	@Override
	public Order newOrder(OrderSpecification orderSpec, boolean confirm,
			Component owner) throws OrderException {
		if (orderSpec instanceof CrossOrderSpecification)
			return placeCrossOrder ((CrossOrderSpecification) orderSpec, confirm, owner);
		return super.newOrder(orderSpec, confirm, owner);
	}

	public Order placeCrossOrder (CrossOrderSpecification orderSpec, boolean confirm,
			Component owner) throws OrderException {
		OrderManager orderManager = SessionContext.getInstance()
				.getSession().getOrderManager();

		// Check on size limits.
		if (!verifyFatFingerLimits(true, orderSpec, null, owner))
			return null;

		// Verify order confirmation.
		OrderSpecification flipSpec = orderSpec.flipSide();
		if (!OrderConfirmation.confirm(orderSpec, flipSpec, owner, confirm)) {
			return null;
		}

		// Both legs carry the same MiFID II fields.
		orderSpec.setPTATradeTicketMiFID2Data(getInvestmentDecisionShortCode(), 
				com.peltalor.util.BooleanConverter.convert(isCommodityDerivativeIndicator()), com.peltalor.util.BooleanConverter.convert(isAncillaryTrading()));
		flipSpec.setPTATradeTicketMiFID2Data(getInvestmentDecisionShortCode(), 
				com.peltalor.util.BooleanConverter.convert(isCommodityDerivativeIndicator()), com.peltalor.util.BooleanConverter.convert(isAncillaryTrading()));

		// Save investment decision state to the shared model.
		Mifid2FieldsModel.getInstance().setDecisionState(
				getInvestmentDecisionShortCode(),
				isCommodityDerivativeIndicator(),
				isAncillaryTrading());

		// Check the BBO to see whether the order can be executed without
		// crossing the other side of the market
		while (!isPriceStillCrossable(orderSpec.getPrice())) {
			// Order cannot be crossed, so show a dialog to prompt for the next
			// action, or cancel altogether.
			Frame mainFrame = null;
			ManagedWindow window = DesktopController
					.getInstance().getWindowManager()
					.getActiveWindow();
			if (window != null) {
				Component root = GuiUtils.getRootComponent((Component) window);
				if (root instanceof Frame)
					mainFrame = (Frame) root;
			}

			// Relies on isPriceStillCrossable having just returned false, which stores the
			// betterPrice the dialog displays.
			int selection = CrossCheckDialog.showModal(mainFrame, this);
			if (selection == CrossCheckDialog.OK)
				break;
			if (selection == CrossCheckDialog.CANCEL)
				return null;
			// Only one waiting listener exists per handler, so an earlier one is unregistered
			// first.
			if (selection == CrossCheckDialog.NOTIFY) {
				if (priceListener != null)
					priceListener.dispose();
				firePropertyChange(CROSS_NOTIFY_STATE_PROPERTY, false, true);
				priceListener = new CrossPriceListener(orderSpec.getTradable(), orderSpec.getPrice());
				return null;
			}
			// RETRY loops back and re-reads the market. Any unknown value aborts without placing.
			if (selection != CrossCheckDialog.RETRY)
				return null;
		}

		// Only the original spec is submitted. The flipped spec served for confirmation.
		Order retVal = orderManager.placeOrder(orderSpec);

		setSelectedTradable(getSelectedTradable());
		return retVal;

	}

	/**
	 * Checks whether the best bid and offer of the tradable match.
	 */
	public boolean hasMatchedQuotes(Tradable tradable) {
		// Type 0 is the bid side, type 1 the offer side.
		Price bid = tradable.getBestPrice(0, true);
		Price offer = tradable.getBestPrice(1, true);
		return bid != null && offer != null
			&& bid.withPriceType(1).equals(offer);
	}

	/**
	 * Checks the selected tradable, not the one in the order spec. Returns true when nothing is
	 * selected. With a cross at 100, a bid of 100 or 101 with volume blocks it, as does an offer
	 * of 100 or 99. A bid of 99 with an offer of 101 lets it through.
	 */
	public boolean isPriceStillCrossable(Price crossPrice) {
		return isPriceStillCrossable(this.getSelectedTradable(), crossPrice);
	}

	private boolean isPriceStillCrossable(Tradable selected, Price crossPrice) {
		if (selected != null) {
			Price bid = selected.getBestPrice(0, true);
			Price offer = selected.getBestPrice(1, true);
			// When the quotes match, only the cross price sitting on one side decides. The volume
			// tests below are skipped.
			if (bid != null && offer != null && hasMatchedQuotes(selected)) {
				// Allow if either side of market is the Cross limit price.
				return bid.equals(crossPrice) || offer.equals(crossPrice);
			}
			/*
			 * A better bid or offer with volume in the market prevents
			 * the cross.
			 */
			if (bid != null && bid.getVolume() > 0 && bid.getValue() >= crossPrice.getValue()) {
				// Never cleared on a true result, so it keeps the last blocking price.
				this.betterPrice = bid.copy();
				if (logger.isDebugEnabled())
					logger.debug("Better bid in market @ "+betterPrice.getDisplayString());
				return false;
			}
			if (offer != null && offer.getVolume() > 0 && offer.getValue() <= crossPrice.getValue()) {
				this.betterPrice = offer.copy();
				if (logger.isDebugEnabled())
					logger.debug("Better offer in market @ "+betterPrice.getDisplayString());
				return false;
			}
		}
		return true;
	}

	public Price getBetterPrice() {
		return betterPrice;
	}

	@Override
	public void dispose() {
		super.dispose();
		if (priceListener != null)
			priceListener.dispose();
	}

	/**
	 * Internal PriceChangeListener implementation to be used when a user elects
	 * to wait for the "Cross" to be ready. When the order can be placed,
	 * the crossReady property fires.
	 */
	private class CrossPriceListener implements PriceChangeListener {

		private Tradable tradable;
		private Price price;

		/**
		 * Registers itself on construction. Its dispose must run to unregister.
		 */
		public CrossPriceListener(Tradable t, Price crossPrice) {
			tradable = t;
			price = crossPrice;
			tradable.addPriceChangeListener(this);
		}

		public void priceChange(PriceChangeEvent evt) {
			// Fires at most once per listener, because it unregisters right after.
			if (isPriceStillCrossable(tradable, price)) {
				firePropertyChange(CROSS_READY_PROPERTY, false, true);
				// Resolves to this listener's own dispose, not the handler's, so the handler stays
				// usable.
				dispose();
			}
		}

		public void dispose() {
			tradable.removePriceChangeListener(this);
		}
	}
}
