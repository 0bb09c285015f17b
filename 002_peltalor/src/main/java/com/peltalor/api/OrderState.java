/*
 * A read-only view of an order's progress. The two shared constants are OrderData instances built
 * from OrderData's state codes, so they can be passed wherever a target state is wanted, as
 * OrderManager.deactivateOrder takes.
 */
package com.peltalor.api;

/**
 * The state of an order as the order lists show it: lots working and filled, and whether it is
 * finished, inactive or triggered.
 * <p>
 * {@link #LOCAL_INACTIVE} and {@link #REMOTE_INACTIVE} are the two inactive states an order can be
 * put in: held by this client only, or held inactive by the host.
 */
public interface OrderState {

	OrderState LOCAL_INACTIVE = new OrderData(OrderData.LOCAL_INACTIVE_STATE);

	OrderState REMOTE_INACTIVE = new OrderData(OrderData.REMOTE_INACTIVE_STATE);

	int getWorkingLots();

	int getFilledLots();

	boolean isCompleted();

	boolean isInactive();

	boolean isTriggered();

	TraderAccount getTraderAccount();
}
