/*
 * Queues amendments and cancellations for one managed order and sends them through the session's
 * OrderManager once the order is no longer pending. The constructor registers for the order's
 * "orderInfo" changes. Each change runs a background task through session.execute. That task
 * disposes when the order is completed, retries when something was already sent, and otherwise
 * sends the queued action for the first time. A queued cancel takes precedence over any amendment,
 * and successive amendments are merged field by field into one pending amendment.
 */
package com.peltalor.api.common;

import com.peltalor.api.OrderAttributes;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderState;
import com.peltalor.api.Price;
import com.peltalor.api.TraderAccount;
import com.peltalor.util.Disposable;
import com.peltalor.util.Message;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

public class OrderAmendment implements Disposable, PropertyChangeListener {

	private static Logger logger = Logger.getLogger(OrderAmendment.class);

	/**
	 * Set by queueCancel or queueInactiveCancel; once true, queueAmendment drops amendments and
	 * performQueued cancels instead of amending.
	 */
	boolean cancelQueued = false;

	/**
	 * Chooses the cancel call: true cancels to OrderState.LOCAL_INACTIVE, false uses
	 * cancelOrder(order, true).
	 */
	boolean cancelInactive = false;

	/**
	 * Retry counter for retryOrRelease, reset to 0 whenever anything is queued; it is checked
	 * before incrementing, so there are 21 retries before the alert and dispose.
	 */
	int attempts = 0;
	
	private com.peltalor.api.OrderAmendment pendingAmendment;

	private AbstractSession session;

	private OrderManager orderManager;

	private ManagedOrder order;

	/**
	 * Set once performQueued has sent a cancel or amendment; from then on, order changes go to
	 * retryOrRelease instead of the first send.
	 */
	private boolean amendmentSent = false;

	
	public OrderAmendment(ManagedOrder order, AbstractSession session) {
		this.session = session;
		this.orderManager = session.getOrderManager();
		this.order = order;
		this.order.addPropertyChangeListener("orderInfo", this);
	}

	/**
	 * A null amendment throws IllegalArgumentException after attempts has already been reset. With
	 * a cancel queued, both the new and the pending amendment are discarded.
	 */
	public void queueAmendment(com.peltalor.api.OrderAmendment amendment) throws OrderException {
		attempts = 0;
		if (amendment == null) {
			throw new IllegalArgumentException();
		}

		if (cancelQueued) {
			pendingAmendment = null;
			return;
		}

		if (pendingAmendment == null) {
			pendingAmendment = amendment;
		} else {
			// Copy changes in by merging here
			mergeAmendment(amendment);
		}

	}

	public void queueCancel() {
		cancelInactive = false;
		attempts = 0;
		cancelQueued = true;
	}

	public void queueInactiveCancel() {
		cancelInactive = true;
		attempts = 0;
		cancelQueued = true;
	}

	@Override
	public void dispose() {
		order.removeAmendment(this);
		order.removePropertyChangeListener("orderInfo", this);

	}

	/**
	 * Each field comes from the new amendment unless it holds its "unchanged" marker
	 * (LOTS_UNCHANGED, OPEN_CLOSE_UNCHANGED, CLIP_SIZE_UNCHANGED) or null, in which case the
	 * pending value is kept. Example: pending lots 10 at price P, then new lots unchanged at price
	 * Q, gives lots 10 at Q.
	 */
	private void mergeAmendment(com.peltalor.api.OrderAmendment amendment) {
		logger.debug("Order amendment merge for " + pendingAmendment.toString() + " to " + amendment.toString());
		final int lots;
		if (amendment.getLots() != com.peltalor.api.OrderAmendment.LOTS_UNCHANGED) {
			lots = amendment.getLots();
		} else {
			lots = pendingAmendment.getLots();
		}
		final Price price;
		if (amendment.getPrice() != null) {
			price = amendment.getPrice();
		} else {
			price = pendingAmendment.getPrice();
		}
		final Price price2;
		if (amendment.getPrice2() != null) {
			price2 = amendment.getPrice2();
		} else {
			price2 = pendingAmendment.getPrice2();
		}
		final TraderAccount account;
		if (amendment.getTraderAccount() != null) {
			account = amendment.getTraderAccount();
		} else {
			account = pendingAmendment.getTraderAccount();
		}
		final int openClose;
		if (amendment.getOpenClose() != com.peltalor.api.OrderAmendment.OPEN_CLOSE_UNCHANGED) {
			openClose = amendment.getOpenClose();
		} else {
			openClose = pendingAmendment.getOpenClose();
		}
		final String reference;
		if (amendment.getReference() != null) {
			reference = amendment.getReference();
		} else {
			reference = pendingAmendment.getReference();
		}
		final Price ticksOffMarket;
		if (amendment.getTicksOffMarket() != null) {
			ticksOffMarket = amendment.getTicksOffMarket();
		} else {
			ticksOffMarket = pendingAmendment.getTicksOffMarket();
		}
		final int clipSize;
		if (amendment.getClipSize() != com.peltalor.api.OrderAmendment.CLIP_SIZE_UNCHANGED) {
			clipSize = amendment.getClipSize();
		} else {
			clipSize = pendingAmendment.getClipSize();
		}
		// The constructor takes no clip size, so an anonymous subclass carries the merged clip
		// size through getClipSize.
		pendingAmendment = new com.peltalor.api.OrderAmendment(account, price, price2, lots, openClose,
				ticksOffMarket, reference) {
			@Override
			public int getClipSize() {
				return clipSize;
			}
		};
	}

	/**
	 * A cancel wins over an amendment. An amendment whose lot count is at or below the filled lots
	 * is sent as a cancel instead: filled 5, amend to 5, cancel. An OrderException is logged and
	 * not rethrown, and amendmentSent is not set by that call.
	 */
	private void performQueued() {
		try {
			if (cancelQueued) {
				logger.info("Queued cancellation performed " + order.getOrderData().getPATSId());
				if (cancelInactive) {
					orderManager.cancelOrder(order, OrderState.LOCAL_INACTIVE, new OrderAttributes());
				} else {
					orderManager.cancelOrder(order, true);
				}
				amendmentSent = true;
			} else if (pendingAmendment != null) {
				logger.info("Queued amendment performed " + order.getOrderData().getPATSId());
				if (pendingAmendment.getLots() != com.peltalor.api.OrderAmendment.LOTS_UNCHANGED && order.getOrderData().getFilledLots() >= pendingAmendment.getLots()) {
					if (cancelInactive) {
						orderManager.cancelOrder(order, OrderState.LOCAL_INACTIVE, new OrderAttributes());
					} else {
						orderManager.cancelOrder(order, true);
					}
					logger.info("Actually it is cancelled " + order.getOrderData().getPATSId());
				} else {
					orderManager.amendOrder(order, pendingAmendment, true);
				}
				amendmentSent = true;
			}
		} catch (OrderException e) {
			logger.error("Failed while amending or cancelling an order", e);
		}
	}

	/**
	 * Nothing happens while the order is completed or pending. After that, an inactive cancel
	 * already reached (isLocalInactive) clears the flags and disposes. A queued cancel, or an
	 * amendment that isAmendmentApplicable still rejects, is sent again. Any other case means the
	 * change took effect, so this disposes.
	 */
	private void retryOrRelease() {
		if (order.getOrderData().isCompleted()) {
			return;
		}
		if (!order.getOrderData().isPending()) {
			if (attempts > 20) {
				logger.error("Unable to achieve amend / cancel for order " + order.getOrderData().getPATSId());
				session.postMessage(new Message(Message.MessageSeverity.ALERT, "APIMESSAGE", "Unable to achieve amend / cancel for order " + order.getOrderData().getPATSId()));
				dispose();
			} else {
				attempts++;
				if (cancelInactive && cancelQueued && order.getOrderData().isLocalInactive()) {
					cancelQueued = false;
					cancelInactive = false;
					dispose();
				} else if (cancelQueued) {
					performQueued();
				} else if (pendingAmendment != null && !order.isAmendmentApplicable(pendingAmendment)) {
					performQueued();
				} else {
					dispose();
				}
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The OrderData carried by the event, not a fresh read of the order, decides which branch
		// the background task takes.
		final OrderData orderInfo = (OrderData) evt.getNewValue();
		session.execute(new Task() {
			@Override
			public void runInBackground() {
				if (orderInfo.isCompleted()) {
					OrderAmendment.this.dispose();
				} else if (amendmentSent) {
					retryOrRelease();
				} else if (!orderInfo.isPending()) {
					performQueued();
				}
			}
		});
	}

}
