/*
 * The session-wide order service. The abstract methods place, amend, cancel, activate and
 * deactivate orders and expose the order lists as Swing list models. The default methods are
 * aliases that forward to those methods unchanged. Order types run outside the host plug in
 * through registerPlacer, and registerOrderType wraps an OrderHandler as such a placer. Progress
 * models and order logs are looked up by the order's patsId, the same key that getOrder takes.
 */
package com.peltalor.api;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * Places, amends, cancels, activates and deactivates the orders of a session, and keeps its order
 * lists.
 */
public interface OrderManager {

	/**
	 * A step in the progress of an order request.
	 */
	interface OrderProgressNotification {

		Order getOrder();

		int getType();
	}

	ListModel getAllOrders();

	ListModel getActiveOrders();

	ListModel getCompletedOrders();

	/**
	 * Orders queued but not yet sent to the host.
	 */
	ListModel getOrdersToSend();

	/**
	 * Orders sent to the host and not yet acknowledged.
	 */
	ListModel getSentOrders();

	ListModel getAccountOrders(TraderAccount account);

	Order getOrder(String patsId);

	Order placeOrder(OrderSpecification orderSpec) throws OrderException;

	List<Order> placeOrders(List<OrderSpecification> orderSpecs) throws OrderException;

	void amendOrder(Order order, OrderAmendment amendment) throws OrderException;

	void amendOrder(Order order, OrderAmendment amendment, boolean childAmend) throws OrderException;

	Order deactivateOrder(Order order, OrderState state, OrderActionReason reason) throws OrderException;

	Order activateOrder(Order order, OrderActionReason reason) throws OrderException;

	boolean canActivate(Order order);

	boolean canDeactivate(Order order);

	void setOcoChild(Order order, boolean ocoChild) throws OrderException;

	ArrayList findCancellableOrders(Side side, Tradable tradable, Price price, TraderAccount account);

	void cancelOrder(Order order) throws OrderException;

	void cancelOrder(Order order, CancelReason reason) throws OrderException;

	void cancelOrder(Order order, boolean propagate) throws OrderException;

	void cancelOrder(Order order, boolean propagate, CancelReason reason) throws OrderException;

	void cancelOrders(List<Order> orders, boolean propagate, CancelReason reason) throws OrderException;

	void cancelAllOrders() throws OrderException;

	void stopOrder(StoppableOrder order) throws OrderException;

	void sendToMarket(Order order) throws OrderException;

	void flattenPosition(Position position, TraderAccount account) throws OrderException;

	void reversePosition(Position position, TraderAccount account) throws OrderException;

	DefaultListModel getProgressModel(String patsId);

	DefaultListModel getOrderLog(String patsId);

	void removeOrderLog(String patsId);

	void registerPlacer(OrderType type, OrderPlacer placer);

	OrderStats getOrderStats();

	void setOrderValidator(OrderValidator orderValidator);

	void onTradableUpdate(Tradable tradable);

	void removeOrder(Order order);

	/**
	 * All orders of the session.
	 */
	default ListModel getOrders() {
		// Returns the same model as getAllOrders, as getOrderListModel below does, so an
		// implementation only has to override getAllOrders to change all three.
		return getAllOrders();
	}

	default ListModel getOrderListModel() {
		return getAllOrders();
	}

	/**
	 * An alias of placeOrder, so any OrderException comes straight from placeOrder.
	 */
	default Order submitOrder(OrderSpecification orderSpec) throws OrderException {
		return placeOrder(orderSpec);
	}

	/**
	 * Places a child order (e.g. a leg of a strategy order).
	 */
	default Order submit(ChildOrderRequest request) throws OrderException {
		// This compiles only because a ChildOrderRequest can be passed as an OrderSpecification.
		// The child is placed through the same placeOrder path as any other order.
		return placeOrder(request);
	}

	default void amend(Order order, OrderAmendment amendment, boolean childAmend) throws OrderException {
		// The same as the three-argument amendOrder with the childAmend flag. The two-argument
		// amendOrder is a separate method that this does not call.
		amendOrder(order, amendment, childAmend);
	}

	/**
	 * Takes the order off the market into the given inactive state.
	 */
	default Order cancelOrder(Order order, OrderState state, OrderActionReason reason) throws OrderException {
		// This overload calls deactivateOrder and returns what that returns. The cancelOrder
		// overloads that take no state are separate abstract methods.
		return deactivateOrder(order, state, reason);
	}

	/**
	 * An expired order leaves the order lists.
	 */
	default void removeExpiredOrder(Order order) {
		// Expiry gets no handling of its own here: the order goes through removeOrder like any
		// other.
		removeOrder(order);
	}

	/**
	 * Lets the handler place and manage the orders of the type.
	 */
	default void registerOrderType(OrderType type, final OrderHandler handler) {
		// The adapter holds the handler and forwards each call with the same arguments. Any
		// OrderException the handler throws therefore reaches the caller of the placer unchanged.
		registerPlacer(type, new OrderPlacer() {

			@Override
			public Order placeOrder(OrderSpecification orderSpec) throws OrderException {
				return handler.placeOrder(orderSpec);
			}

			@Override
			public void amend(Order order, OrderAmendment amendment) throws OrderException {
				handler.amend(order, amendment);
			}

			@Override
			public void cancel(Order order, CancelReason reason) throws OrderException {
				handler.cancel(order, reason);
			}

			@Override
			public void stop(StoppableOrder order) throws OrderException {
				handler.stop(order);
			}
		});
	}
}
