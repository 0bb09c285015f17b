/*
 * Adds two public id fields to the inherited sessionId; both start null.
 */
package com.peltalor.tools.ws.services.ordercancel;

import com.peltalor.tools.ws.webserver.XQuery;

/**
 * Cancels an order, found by orderId, else by the client's tempOrderId.
 */
public class OrderCancelQuery extends XQuery {

	public String orderId;
	public String tempOrderId;
}
