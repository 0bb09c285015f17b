/*
 * The three request values that every cancel reason exposes; OrderActionReason implements them.
 */
package com.peltalor.api;

/**
 * Why and by whom an order is cancelled.
 */
public interface OrderCancel {

	String getClientOrderId();

	PriceInjectionModel getApim();

	String getApimUser();
}
