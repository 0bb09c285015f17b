/*
 * A client's cancel: client id and price injection model set, regulatory fields left null.
 */
package com.peltalor.api;

/**
 * A cancel asked for by a client of the host, with the client's order id and price injection
 * model.
 */
public class CancelRequest extends CancelReason {

	public CancelRequest(String clientOrderId, PriceInjectionModel apim, String apimUser) {
		super(clientOrderId, apim, apimUser);
	}
}
